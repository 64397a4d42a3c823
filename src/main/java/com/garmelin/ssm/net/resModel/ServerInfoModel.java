/*
 * Describes one server through names, addresses, ports with a separate SSL port and flag, DDNS and
 * failover settings, ordering and type codes. timeZone, profile and networkInfo nest
 * TimeZoneModel, ProfileModel and NetworkInfoModel. DeviceServerModel declares the identical field
 * list, so edits here usually need matching edits there.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class ServerInfoModel extends Payload {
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
