/*
 * Four strings: version, code, description and message, so even code is kept as text.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class NetManagerErrorModel extends Payload {
	public String version;
	public String code;
	public String description;
	public String message;
}
