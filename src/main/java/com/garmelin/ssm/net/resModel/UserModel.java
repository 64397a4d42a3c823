/*
 * One user or group entry with UID and ParentUID, names, a long Permission value, and int
 * authority, group and type codes.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class UserModel extends Payload{
	public long Permission;
	public String UID;
	public int AuthorityLevel;
	public String ParentUID;
	public String NameExt;
	public int GroupType;
	public String Description;
	public String Name;
	public int Type;
}
