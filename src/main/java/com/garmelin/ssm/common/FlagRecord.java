package com.garmelin.ssm.common;

public class FlagRecord {
	private String label;
	private String tag;
	private long flags;
	private int state;

	public FlagRecord(int i, String s, int j, String s1, String s2, String s3, long l, int k, String tag) {
		label = s3;
		flags = l;
		this.tag = tag;
		state = k;
	}

	public boolean isActive() {
		return state != 0;
	}
	
	/**
	 * flag is an int widened to long, so only the low 32 bits can be tested. A negative flag
	 * sign-extends and also matches bits 32 to 63.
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
		return label;
	}

	public String getUserGuid() {
		return tag;
	}

	public long getFlags() {
		return flags;
	}
}
