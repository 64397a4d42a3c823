/*
 * Five int ports, matching the five string fields of AddressListModel by name.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class PortListModel extends Payload {
	public int tcpPort;
	public int rtspPort;
	public int httpsPort;
	public int httpPort;
	public int wanPort;
}
