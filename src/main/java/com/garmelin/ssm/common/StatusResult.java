/*
 * Holds a result code and a message, both set once by the only constructor, which overwrites the
 * -1 and empty defaults.
 */
package com.garmelin.ssm.common;

public class StatusResult {

	private int code = -1;
	private String message = "";
	
	public StatusResult(int resultCode, String resultMessage) {
		code = resultCode;
		message = resultMessage;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getCode() {
		return code;
	}
	
}
