package app.net;

/**
 * Network Request 결과 수신
 * */
public interface ResultListener {
    /**
     * 파라미터 없는 HTTP Request 결과 리턴
     * */
    public void submit(Endpoint entry);

    /**
     * 파라미터가 필요한 HTTP Request 결과 리턴
     * */
    public void submitWith(Endpoint entry, Object params);
}
