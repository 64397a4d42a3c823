/*
 * Adds nothing to ContentInfo beyond its type; constructor arguments pass through unchanged.
 */
package com.garmelin.ssm.common;

/**
 * A recorder component of a server: a ContentInfo of (create time, guid, type, name).
 */
public class ComponentInfo extends ContentInfo {

	public ComponentInfo(long createTime, String guid, int type, String name) {
		super(createTime, guid, type, name);
	}
}
