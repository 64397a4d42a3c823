package com.garmelin.ssm.common;

import java.io.Serializable;

/**
 * Server record; the secure port is used only after setSecurePort has been called.
 */
public class ServerInfo implements Serializable {

	private int serverId = 0;
	private String host;
	private int port = 0;
	private String label;
	private String path;
	private String address;
	private String username;
	private boolean enabled = false;
	private boolean favorite = false;
	private int plainPort = 0;
	private boolean securePortSet = false;
	private int securePort = 0;
	
	public ServerInfo() { }
	
	public ServerInfo(int serverId, String host, int port, String rawQuery, int plainPort, String label, String address, 
									String username, boolean favorite, boolean enabled) {
		this.serverId = serverId;
		this.host = host;
		this.port = port;
		// The rawQuery argument is stored as path.
		this.path = rawQuery;
		this.plainPort = plainPort;
		this.label = label;
		this.address = address;
		this.username = username;
		this.favorite = favorite;
		this.enabled = enabled;
	}
	
	public int getPort() {
		return this.port;
	}
	
	/**
	 * https only when secure is requested and a secure port was set, the same condition
	 * getEffectivePort uses.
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
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setPathAndPlainPort(String path, int plainPort) {
		this.path = path;
		this.plainPort = plainPort;
	}
	
	public void update(String host, int port, String rawQuery, int plainPort, String label, String address,
									String username, boolean favorite, boolean enabled) {
		this.host = host;
		this.port = port;
		this.path = rawQuery;
		this.plainPort = plainPort;
		this.label = label;
		this.address = address;
		this.username = username;
		this.favorite = favorite;
		this.enabled = enabled;
	}
	
	// connection
	public void setConnection(String address, String username, String label) {
		this.address = address;
		this.username = username;
		this.label = label;
		// port is set to 1 here and to 0 in setRemote, whatever address is passed.
		this.port = 1;
	}
	
	// remote
	public void setRemote(String address, String username, String rawQuery, int plainPort) {
		this.address = address;
		this.username = username;
		this.path = rawQuery;
		this.plainPort = plainPort;
		this.port = 0;
	}

	/**
	 * Example: with setSecurePort(443) called, secure gives 443; without it, plainPort is returned
	 * even when secure is true.
	 */
	public int getEffectivePort(boolean secure) {
		return (secure && securePortSet) ? this.securePort : this.plainPort;
	}
	
	public String getLabel() {
		return label;
	}

	public void setSecurePort(int securePort) {
		// Nothing clears this flag, so once set, secure requests always use securePort.
		this.securePortSet = true;
		this.securePort = securePort;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPath() {
		return path;
	}

	public String getAddress() { return address; }

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return this.username;
	}

	public int getServerId() {
		return serverId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isFavorite() {
		return favorite;
	}
}
