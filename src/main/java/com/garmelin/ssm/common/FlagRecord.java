/*
 * Keeps the parent uid, uid, type and permission bit mask from its constructor arguments, and
 * answers bit tests against that mask.
 */
package com.garmelin.ssm.common;

public class FlagRecord {
	private String parentUid;
	private String uid;
	private long flags;
	private int type;

	public FlagRecord(int authorityLevel, String description, int groupType, String name, String nameExt, String parentUid, long permission, int type, String uid) {
		this.parentUid = parentUid;
		flags = permission;
		this.uid = uid;
		this.type = type;
	}

	/**
	 * Any nonzero type counts as active.
	 */
	public boolean isActive() {
		return type != 0;
	}
	
	/**
	 * True when any bit of flag is also set in flags. A flag of 0 always gives false.
	 */
	public boolean hasPermission(int flag) {
		return (flags & flag) != 0;
	}

	public boolean isAudioRestricted() {
		return (flags & 0x8000L) != 0;
	}

	public boolean isAudioAllowed() {
		return (flags & 0x0400L) != 0;
	}

	public boolean isMuteConfigured() {
		return (flags & 0x00080000L) != 0;
	}
	
	public boolean isMuted() {
		return (flags & 0x00000800L) != 0;
	}
	
	public String getRootSiteGuid() {
		return parentUid;
	}

	public String getUserGuid() {
		return uid;
	}

	public long getFlags() {
		return flags;
	}
}
