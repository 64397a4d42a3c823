/*
 * Describes one federated site with status and error code, identifiers, credentials, ip and port
 * kept as strings, and the syncJob and mqInfo strings.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class FederationSitesModel extends Payload {
	public int status;
	public String guid;
	public String parentguid;
	public String description;
	public String token;
	public String userName;
	public String password;
	public String requestid;
	public int errorcode;
	public String siteName;
	public String version;
	public String ip;
	public String port;
	public String syncJob;
	public String mqInfo;
}
