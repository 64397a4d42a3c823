/*
 * Fuller record than SimpleContentModel: it repeats that class's oid, externalId, name, type, guid
 * and createTime, and adds placement, audio, video, lens and profile fields. networkInfo nests
 * NetworkInfoModel and profile nests ProfileModel, so one instance carries connection and profile
 * settings together.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class ContentModel extends Payload {
	public String oid;
	public String externalId;
	public String name;
	public String description;
	public String peerAddress;
	public String serverGuid;
	public String domainGuid;
	public int ordering;
	public int type;
	public int subType;
	public String guid;
	public String nameExt;
	public String name2;
	public long createTime;
	public boolean deleted;
	public boolean extension;
	public boolean disable;
	public NetworkInfoModel networkInfo;
	public String componentGuid;
	public String siteGuid;
	public boolean audioOn;
	public boolean videoOn;
	public long ptzCap;
	public int installType;
	public int lensType;
	public ProfileModel profile;
	public int recorderType;
	public int profileType;
	public int frameRate;
	public double angle;
	public String shortCut;
	public int mediaProtocol;
	public String capability;
	public boolean covert;
	public int relayType;
	public String svmChannel;
	public String maskList;
	
}
