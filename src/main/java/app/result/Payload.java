package app.result;

import java.io.Serializable;

/**
 * 페이로드 공통 상위 클래스
 * */

public class Payload implements Serializable {
}
