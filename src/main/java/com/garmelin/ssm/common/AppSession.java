/*
 * Single process-wide holder of login state; static setters and most getters act on the one
 * instance, while a few getters need getInstance. Login code fills in the server, session, user
 * group and server list, and other code reads them. clearLoginInfo resets everything except the
 * server on logout.
 */
package com.garmelin.ssm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The login session of the running app: the server logged in to, the session returned by
 * AddSession, the user group record and the server list of the management server.
 */
public class AppSession {
	private static final AppSession instance = new AppSession();

	private ServerInfo serverInfo;
	private boolean loggedIn = false;
	private String uid;
	private String userGroupUid;
	private String sessionId;
	private FlagRecord userInfo;
	/**
	 * Starts as an empty list, and clearLoginInfo puts a new empty one back, so getServers returns
	 * null only if setServers was given null.
	 */
	private List<ContentInfo> servers = new ArrayList<ContentInfo>();

	public static AppSession getInstance() {
		return instance;
	}

	/** The server being logged in to; its getPassword() signs requests. */
	public static void setServerInfo(ServerInfo serverInfo) {
		instance.serverInfo = serverInfo;
	}

	public static ServerInfo getServerInfo() {
		return instance.serverInfo;
	}

	public static void setLoggedIn(boolean loggedIn) {
		instance.loggedIn = loggedIn;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/** Values of the AddSession reply. */
	public static void setSession(String uid, String userGroupUid, int type, String sessionId) {
		instance.uid = uid;
		instance.userGroupUid = userGroupUid;
		instance.sessionId = sessionId;
	}

	/** The user UID sent in the Authorization header; null before AddSession. */
	public String getUserId() {
		return uid;
	}

	public String getUserGuid() {
		return userGroupUid;
	}

	/** The user group of GetUserGroup, with its permission flags. */
	public static void setUserInfo(int authorityLevel, String description, int groupType, String name, String nameExt,
			String parentUid, long permission, int type, String uid) {
		// Each call replaces the previous record with a new FlagRecord built from these values.
		instance.userInfo = new FlagRecord(authorityLevel, description, groupType, name, nameExt, parentUid, permission, type, uid);
	}

	public static FlagRecord getUserInfo() {
		return instance.userInfo;
	}

	/** The servers of the management server (type 4097), sorted; ItemData indexes refer to it. */
	public static void setServers(List<ContentInfo> servers) {
		// The list is stored as given, not copied, so later changes made by the caller show up
		// here.
		instance.servers = servers;
	}

	public static List<ContentInfo> getServers() {
		return instance.servers;
	}

	/** Clears the login info on logout; the server stays for the login screen. */
	public static void clearLoginInfo() {
		instance.loggedIn = false;
		instance.uid = null;
		instance.userGroupUid = null;
		instance.sessionId = null;
		instance.userInfo = null;
		instance.servers = new ArrayList<ContentInfo>();
	}
}
