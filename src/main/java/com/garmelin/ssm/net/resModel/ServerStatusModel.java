/*
 * Holds two integers, ServerStatus and sslport.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class ServerStatusModel extends Payload {
	public int ServerStatus;
	public int sslport;

}
