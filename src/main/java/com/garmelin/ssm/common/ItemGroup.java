package com.garmelin.ssm.common;

import java.util.ArrayList;

/**
 * Only uid, name and the item list are kept. The list is held as passed, so the caller's changes
 * show through.
 */
public class ItemGroup {
	private String uid;
	private String name;
	private ArrayList<ItemData> items;

	public ItemGroup(long createTime, String uid, int type, String parentUid, String name, int layoutType, int screenMode, String ownership, ArrayList<ItemData> items) {
		this.uid = uid;
		this.name = name;
		this.items = items;
	}

	public String getName() {
		return name;
	}
	
	public String getUid() {
		return uid;
	}

	public ArrayList<ItemData> getItems() {
		return items;
	}
}
