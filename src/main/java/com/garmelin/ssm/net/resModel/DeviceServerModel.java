/*
 * Declares the same field names and types as ServerInfoModel, in the same order, so a change to
 * one usually needs the same change in the other. Its timeZone, profile and networkInfo fields
 * reuse TimeZoneModel, ProfileModel and NetworkInfoModel.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class DeviceServerModel extends Payload {

	public String capability;
	public String name;
	public boolean audioOn;	
	public String peerAddress;	
	public boolean useDdns;	
	public String svmComponent;	
	public String name2;	
	public long createTime;	
	public boolean covert;	
	public boolean videoOn;	
	/**
	 * serverPort and serverSslPort are separate ints and useSSL is a separate flag, and nothing in
	 * this class ties them together.
	 */
	public int serverSslPort;	
	public int failOver;	
	public String parentGuid;	
	public String failOverParentGuid;	
	public boolean useFailOver;	
	public int subType;	
	public TimeZoneModel timeZone;	
	public String description;	
	public int ddnsStatus;	
	public String guid;	
	public String deviceId;	
	public int serverPort;	
	public String oid;	
	public String siteGuid;	
	public int ordering;	
	public ProfileModel profile;	
	public String domainGuid;	
	public boolean deleted;	
	public boolean disable;	
	public String serverVersion;	
	public NetworkInfoModel networkInfo;	
	public String ddnsPassword;	
	public String serverAddress;	
	public String nameExt;	
	public String currentDomainGuid;	
	public boolean extension;	
	public int type;	
	public boolean useSSL;	
	public int recorderType;

}
