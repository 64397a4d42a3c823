/*
 * Identifiers, name, type and creation time, plus a list of EntityModel entries nested under them.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class ChannelModel extends Payload {
	public String oid;
	public String externalId;
	public String name;
	public String guid;
	public int type;
	public long createTime;
	public ArrayList<EntityModel> entities;
}
