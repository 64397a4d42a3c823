/*
 * Connection settings nested in several models. addressList and portList group addresses and
 * ports, alongside identity strings, credentials and protocol type integers.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class NetworkInfoModel extends Payload {

	public AddressListModel addressList;
	public int addressType;
	public String modelName;
	public int devProtocolType;
	public String password;
	public String modelType;
	public String ddnsID;
	public String vendorName;
	public PortListModel portList;
	public String version;
	public String macAddress;
	public int medProtocolType;
	public String id;
}
