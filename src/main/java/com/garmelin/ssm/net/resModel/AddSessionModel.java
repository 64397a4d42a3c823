/*
 * Payload subclass whose public fields carry session details: string identifiers, a Token, license
 * values, a code string, and integer status, timing and server type settings.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class AddSessionModel extends Payload {
	public String SessionId;
	public String LicenseCap;
	public int LicenseFeatureID;
	public int userStatus;
	public String UID;
	public String UserGroupUID;
	
	public int ServerType;

	public String Token;

	public int HeartbeatInterval;
	public int PasswordChangePeriod;
	public int LockTime;
	public String code;
}
