/*
 * Describes one component through identifiers, names, ordering, type codes and boolean flags. Its
 * networkInfo and timeZone fields nest NetworkInfoModel and TimeZoneModel, so a single instance
 * also carries addresses, ports and zone settings.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class ComponentInfoModel extends Payload{
	   public String description;
	   public String domainGuid;
	   public String externalId;
	   public String guid;
	   public String name;
	   public String oid;

	   public String serverGuid;
	    public String name2;
	    public String nameExt;
	    public String userAuthorityKey;
	    public int ordering;
	    public String peerAddress;
	    public int recorderType;
	    public String svmComponent;
	    public int type;
	    public int subType;
	    public long createTime;
	    public NetworkInfoModel networkInfo;
	    public TimeZoneModel timeZone;
	    public String capability;
	    public boolean deleted;
	    public boolean extension;
	    public boolean disable;
	    public boolean configurable;

}
