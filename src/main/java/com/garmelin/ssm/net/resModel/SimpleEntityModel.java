/*
 * Four fields, oid, guid, type and createTime, which are a subset of EntityModel's fields.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class SimpleEntityModel extends Payload {
	public String oid;
	public String guid;
	public int type;
	public long createTime;
}
