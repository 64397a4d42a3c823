/*
 * Holds one channel's item data and exposes its create time again as a sort key, fixed at
 * construction.
 */
package com.garmelin.ssm.common;

/**
 * A channel of a component: an ItemData of (name, type, guid, create time) that keeps the create
 * time as its sort key.
 */
public class ChannelInfo extends ItemData {
	private long sortKey;

	public ChannelInfo(String name, int type, String guid, long createTime) {
		super(name, type, guid, createTime);
		this.sortKey = createTime;
	}

	public long getSortKey() {
		return sortKey;
	}
}
