/*
 * Serializable record of one server's settings: name, address type, host and port or a DDNS id,
 * credentials, and login options. setConnection and setRemote switch between two address modes by
 * setting addressType to 1 or 0. update and the full constructor replace nearly every field at
 * once. A secure port is opt-in: getScheme and getEffectivePort give https or the secure port only
 * after setSecurePort has run.
 */
package com.garmelin.ssm.common;

import java.io.Serializable;

public class ServerInfo implements Serializable {

	private int serverId = 0;
	private String name;
	private int addressType = 0;
	private String ddnsId;
	private String host;
	private String userId;
	private String password;
	private boolean autoLogin = false;
	private boolean saveId = false;
	private int port = 0;
	/**
	 * Only setSecurePort sets this to true, and no method resets it. It gates both getScheme and
	 * getEffectivePort.
	 */
	private boolean securePortSet = false;
	private int securePort = 0;
	
	public ServerInfo() { }
	
	/**
	 * Leaves the secure-port fields unset, so a new object reports http and the plain port.
	 */
	public ServerInfo(int serverId, String name, int addressType, String host, int port, String ddnsId, String userId, 
									String password, boolean saveId, boolean autoLogin) {
		this.serverId = serverId;
		this.name = name;
		this.addressType = addressType;
		this.host = host;
		this.port = port;
		this.ddnsId = ddnsId;
		this.userId = userId;
		this.password = password;
		this.saveId = saveId;
		this.autoLogin = autoLogin;
	}
	
	public int getAddressType() {
		return this.addressType;
	}
	
	/**
	 * Example: secure true before setSecurePort gives http; after setSecurePort(443), the same
	 * call gives https.
	 */
	public String getScheme(boolean secure) {
		if (secure && securePortSet)
			return "https";
		else
			return "http";
	}
		
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setHostAndPort(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * serverId and the secure-port settings are not touched, so they survive an update.
	 */
	public void update(String name, int addressType, String host, int port, String ddnsId, String userId,
									String password, boolean saveId, boolean autoLogin) {
		this.name = name;
		this.addressType = addressType;
		this.host = host;
		this.port = port;
		this.ddnsId = ddnsId;
		this.userId = userId;
		this.password = password;
		this.saveId = saveId;
		this.autoLogin = autoLogin;
	}
	
	// connection
	public void setConnection(String userId, String password, String ddnsId) {
		this.userId = userId;
		this.password = password;
		this.ddnsId = ddnsId;
		// addressType is set to 1 here and to 0 in setRemote, whatever userId is passed.
		this.addressType = 1;
	}
	
	// remote
	public void setRemote(String userId, String password, String host, int port) {
		this.userId = userId;
		this.password = password;
		this.host = host;
		this.port = port;
		this.addressType = 0;
	}

	/**
	 * Example: with setSecurePort(443) called, secure gives 443; without it, port is returned
	 * even when secure is true.
	 */
	public int getEffectivePort(boolean secure) {
		return (secure && securePortSet) ? this.securePort : this.port;
	}
	
	public String getDdnsId() {
		return ddnsId;
	}

	public void setSecurePort(int securePort) {
		this.securePortSet = true;
		this.securePort = securePort;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public String getUserId() { return userId; }

	public String getName() {
		return name;
	}

	public String getPassword() {
		return this.password;
	}

	public int getServerId() {
		return serverId;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public boolean isSaveId() {
		return saveId;
	}
}
