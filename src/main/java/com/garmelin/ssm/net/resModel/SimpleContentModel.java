/*
 * Lean content entry listed by ComponentChannelModel, and ContentModel repeats all six of its
 * fields.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class SimpleContentModel extends Payload{
	public String oid;
	public String externalId;
	public String name;
	public int type;
	public String guid;
	public long createTime;
}
