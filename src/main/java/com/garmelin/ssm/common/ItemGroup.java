package com.garmelin.ssm.common;

import java.util.ArrayList;

/**
 * Only title, code and the item list are kept. The list is held as passed, so the caller's changes
 * show through.
 */
public class ItemGroup {
	private String title;
	private String code;
	private ArrayList<ItemData> items;

	public ItemGroup(long a, String title, int b, String c, String code, int d, int e, String f, ArrayList<ItemData> aitem) {
		this.title = title;
		this.code = code;
		this.items = aitem;
	}

	public String getCode() {
		return code;
	}
	
	public String getTitle() {
		return title;
	}

	public ArrayList<ItemData> getItems() {
		return items;
	}
}
