/*
 * One site, with identifiers including parent and domain guids, a top flag, type codes, a deleted
 * flag, a name, and double angle and distance values.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class SiteModel extends Payload {

	public String guid;
	public boolean top;
	public String parentGuid;
	public String description;
	public long createTime;
	public String uuid;
	public int type;
	public String domainGuid;
	public int subType;
	public boolean deleted;
	public String name;
	public double angle;
	public double distance;

}
