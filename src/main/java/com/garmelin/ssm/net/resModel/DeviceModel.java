/*
 * Identifiers, name, type and creation time, the same fields as ChannelModel without entities.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class DeviceModel extends Payload {
	public String oid;
	public String externalId;
	public String name;
	public String guid;
	public int type;
	public long createTime;
}
