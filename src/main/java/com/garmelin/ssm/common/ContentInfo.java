/*
 * Holds one server entry's identity, credentials and several address and port pairs, filled in two
 * steps: the constructor sets creation time, guid and name, and setFields sets the rest. The
 * alternate flag, set through setAlternate, decides which address and port getHost and getPort
 * return, so set it before reading them.
 */
package com.garmelin.ssm.common;

/**
 * One content-list entry. ItemData reads its host, user name, password and ports by index.
 */
public class ContentInfo {
	private long createTime;
	private String guid;
	private String name;

	private String userName;
	private String password;
	private String tcpAddress;
	private String httpAddress;
	private String wanAddress;
	private int httpPort;
	private int rtspPort;
	private String httpsAddress;
	private String rtspAddress;
	private int tcpPort;
	private int httpsPort;
	private int wanPort;
	
	private boolean enabled = false;
	/**
	 * Defaults to false, so until setAlternate(true) is called the host is tcpAddress and the port
	 * is httpPort.
	 */
	private boolean alternate = false;

	/**
	 * type is not stored.
	 */
	public ContentInfo(long createTime, String guid, int type, String name) {
		this.createTime = createTime;
		this.guid = guid;
		this.name = name;
	}
	
	/**
	 * The creation time serves as the sort key, so entries order by when they were created.
	 */
	public long getSortKey() {
		return createTime;
	}
	/**
	 * Argument order differs from field order: the addresses come first, then the five ports in
	 * the order tcp, http, https, rtsp, wan.
	 */
	public void setFields(String userName, String password, String tcpAddress, String httpAddress, String httpsAddress, String rtspAddress, String wanAddress, int tcpPort, int httpPort, int httpsPort, int rtspPort, int wanPort) {
		this.userName = userName;
		this.password = password;
		this.tcpAddress = tcpAddress;
		this.httpAddress = httpAddress;
		this.wanAddress = wanAddress;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.httpsAddress = httpsAddress;
		this.rtspAddress = rtspAddress;
		this.tcpPort = tcpPort;
		this.httpsPort = httpsPort;
		this.wanPort = wanPort;
	}
	public String getPassword() {
		return password;
	}
	public void setEnabled(boolean flag) {
		this.enabled = flag;
	}
	public String getUserName() {
		return userName;
	}
	public String getGuid() {
		return guid;
	}
	public int getWanPort() {
		return wanPort;
	}
	public void setAlternate(boolean flag) {
		this.alternate = flag;
	}
	public String getHttpAddress() {
		return httpAddress;
	}

	/**
	 * Pairs with getHost. When alternate is set it returns wanPort; otherwise it returns httpPort,
	 * not tcpPort. Example: tcpPort 9000, httpPort 80 and alternate false returns 80.
	 */
	public int getPort() {
		if(alternate) {
			return getWanPort();
		} else {
			return getHttpPort();
		}
	}
	public int getHttpPort() {
		return httpPort;
	}
	/**
	 * When alternate is set this gives wanAddress, otherwise tcpAddress. ItemData.getHost
	 * uses it.
	 */
	public String getHost() {
		if(alternate) {
			return getWanAddress();
		} else {
			return getTcpAddress();
		}
	}
	public int getRtspPort() {
		return rtspPort;
	}
	public String getWanAddress() {
		return wanAddress;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getName() {
		return name;
	}
	public String getTcpAddress() {
		return tcpAddress;
	}
}
