package app.result;

import java.io.Serializable;

/**
 * 요청 옵션 공통 상위 클래스
 * */

public class RequestParams implements Serializable {
}
