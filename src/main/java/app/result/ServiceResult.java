/*
 * Carries one request's outcome from a request thread to its Handler: status, raw body, parsed
 * data, success flag, request code and version-check fields.
 */
package app.result;

import app.api.ApiEndpoint;
import app.net.HttpConstants;
import com.samsung.techwin.ssm.control.ResultCode;

import java.io.Serializable;

/**
 * 요청한 API 실행 결과 응답값 객체
 * */

public class ServiceResult implements Serializable{
    public ApiEndpoint target;
    public boolean success = false;
    /**
     * Starts as DEVICE_NG, so a result sent without a status set reads as a failure.
     */
    public ResultCode status = ResultCode.DEVICE_NG;
    public String body = HttpConstants.EMPTY_VALUE;
    public Object data;
    public String sslPort;
    public boolean serverVersionNewer = false;
    public int code;
    public String extra;
}
