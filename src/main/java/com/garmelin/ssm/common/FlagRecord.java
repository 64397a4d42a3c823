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
		// assigns the field to itself, so state stays 0
		state = state;
	}

	public boolean isActive() {
		return state != 0;
	}
	
	/**
	 * flag is an int widened to long, so only the low 32 bits can be tested. A negative flag
	 * sign-extends and also matches bits 32 to 63.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public boolean hasHighFlag() {
		return (flags & 0x8000L) != 0;
	}

	public boolean hasMidFlag() {
		return (flags & 0x0400L) != 0;
	}

	public boolean hasWideFlag() {
		return (flags & 0x00080000L) != 0;
	}
	
	public boolean hasLowFlag() {
		return (flags & 0x00000800L) != 0;
	}
	
	public String getLabel() {
		return label;
	}

	public String getTag() {
		return tag;
	}

	public long getFlags() {
		return flags;
	}
}
