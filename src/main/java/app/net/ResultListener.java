package app.net;

/**
 * Network Request 결과 수신
 * */
public interface ResultListener {
    /**
     * Called on the UI thread before the request is sent.
     * */
    public void onRequestStart(Endpoint entry);

    /**
     * 파라미터가 필요한 HTTP Request 결과 리턴
     * */
    public void onRequestResult(Endpoint entry, Object result);
}
