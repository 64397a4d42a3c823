package com.garmelin.ssm.common;

import app.util.CryptoUtil;
import com.garmelin.ssm.search.WeekSchedule;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable item record. Host, user name, password and the two ports are not stored here; they
 * are read from the AppSession content list at this item's index.
 */
public class ItemData implements Serializable {
	private String name;
	private String key;
	private int[] flags;
	private String[] values;
	private int kind;
	private boolean enabled;
	private boolean highlighted;
	private boolean selected;
	private int mode;
	private int level;
	private int rank;
	private int order;
	private String description;
	private String summary;
	private String footer;
	
	private WeekSchedule searchResult = null;
	private int index;
	private boolean loaded = false;
	
	private int count = 0;
	
	//기본 생성자
	public ItemData() {
	}
	
	/**
	 * Only key is kept. flags stays null, so the flag tests throw until setFlags is called.
	 */
	public ItemData(int c, int m, String key) {
		this.key = key;		
	}

	/**
	 * flags gets four zeroed words, so every flag test starts false except isVisible, which is
	 * true when bit 0 is clear.
	 */
	public ItemData(String name, int s, String key, long c) {
		this.name = name;
		this.key = key;
		this.flags = new int[4];
	}
	
	/**
	 * Only some arguments are stored. values and index keep their defaults until their setters
	 * run.
	 */
	public ItemData(String name, int s, String key, long c, int[] flags, String a, int kind, boolean b1, boolean enabled, boolean highlighted, boolean selected, long g, int mode, int h, String i, String j, String k, String l, int m, int n, int o, int level, int rank, int order, String description, String summary, String footer) {
		this.name = name;
		this.key = key;
		this.flags = flags;
		this.kind = kind;
		this.enabled = enabled;
		this.highlighted = highlighted;
		this.selected = selected;
		this.mode = mode;
		this.level = level;
		this.rank = rank;
		
		this.order = order;
		
		this.description = description;
		this.summary = summary;
		this.footer = footer;
	}

	public ItemData(String key, int index) {
		this.key = key;
		this.kind = index;
	}

	public boolean isSelected() {
		return this.selected;
	}

	/**
	 * False only for modes 1 and 3. Any other value, including 0, is allowed.
	 */
	public boolean isModeAllowed() {
		return this.mode != 1 && this.mode != 3;
	}
	
	/**
	 * flags must be non-null and have at least 4 entries here, and at least 2 for isLocked. The
	 * int word is widened to long before masking.
	 */
	public boolean isPinned() {
		return (flags[3] & 0x800L) != 0;
	}

	public boolean isRemovable() {
		return (flags[0] & 0x08L) != 0;
	}
	
	public boolean isExpandable() {
		return (flags[0] & 0x04L) != 0;
	}
	
	/**
	 * Unlike its neighbours, this tests for a clear bit: bit 0 set means not visible.
	 */
	public boolean isVisible() {
		return (flags[0] & 1L) == 0;
	}
	
	public boolean isHidden() {
		return (flags[0] & 0x80L) != 0;
	}
	
	public boolean isLocked() {
		return (flags[1] & 0x200L) != 0;
	}

	public void splitFlags(int flags) {
		ArrayList<Integer> arrayFlad = new  ArrayList<Integer>();
		for (int flag = 1; flag <= 8; flag *= 2) {
			if ((flags & flag) != 0) {
				arrayFlad.add(flag);
			}
		}
	}
	
	/**
	 * After this call, getDecodedValues returns null until setValues is called again.
	 */
	public void clearValues() {
		loaded = false;
		values = null;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setSearchResult(WeekSchedule searchResult) {
		this.searchResult = searchResult;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setFlags(int[] flags) {
		this.flags = flags;
	}
	
	public void setAll(int[] flags, int kind, String name, String description, int s2, boolean b1, boolean enabled, boolean highlighted, boolean selected, long g, int mode, int v1, String key, String s4, String footer, String summary, int s8, int s9, int s10, int level, int rank, int order, String description2, String summary2, long c, String footer2) {
		this.flags = flags;
		this.kind = s2;
		this.name = name;
		this.enabled = enabled;
		this.highlighted = highlighted;
		this.selected = selected;
		this.mode = mode;
		this.level = level;
		this.rank = rank;
		this.order = order;
		this.description = description2;
		this.summary = summary2;
		this.footer = footer2;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setFields(int[] flags, String key, int kind, boolean b, boolean enabled, boolean highlighted, boolean selected, long g, int mode, int r, String s, String footer2, String summary2, String description2, int s1, int s2, int s3, int level, int rank, int order, String description, String summary, String footer) {
		this.flags = flags;
		this.kind = kind;
		this.enabled = enabled;
		this.highlighted = highlighted;
		this.selected = selected;
		this.mode = mode;
		this.level = level;
		this.rank = rank;
		this.order = order;
		this.description = description;
		this.summary = summary;
		this.footer = footer;
	}
	
	/**
	 * Marks the values as present. How many get decoded is set separately by setCount.
	 */
	public void setValues(String[] values) {
		loaded = true;
		this.values = values;
	}

	public String getDescription() {
		return description;
	}

	public String getSummary() {
		return summary;
	}

	public String getKey() {
		return key;
	}

	/**
	 * index must fall inside the shared content list. Out of range gives null, and the element
	 * there must be a ContentInfo.
	 */
	public String getHost() {
		if(index >= 0 && index < AppSession.getServers().size()) {
			return AppSession.getServers().get(index).getHost();
		}
		return null;
	}

	public String getUserName() {
		if(index >= 0 && index < AppSession.getServers().size()) {
			return AppSession.getServers().get(index).getUserName();
		}
		return null;
	}

	public String getPassword() {
		if(index >= 0 && index < AppSession.getServers().size()) {
			return AppSession.getServers().get(index).getPassword();
		}
		return null;
	}
	
	/**
	 * Returns the entry's port, or 0 when index is out of range.
	 */
	public int getPort() {
		if(index >= 0 && index < AppSession.getServers().size()) {
			return AppSession.getServers().get(index).getPort();
		}
		return 0;
	}

	public int getCount() {
		return count;
	}

	public int getRtspPort() {
		if(index >= 0 && index < AppSession.getServers().size()) {
			return AppSession.getServers().get(index).getRtspPort();
		}
		return 0;
	}

	/**
	 * Returns null unless setValues was called. The array has values.length slots, but only the
	 * first count are filled, so count must not exceed values.length and later slots stay null.
	 */
	public String[] getDecodedValues() {
		
		if(!loaded) return null;
		String[] decodedValues = new String[values.length];
		for(int i=0; i < count; i++) {
			try {
				// A null entry, an empty entry and an entry that fails to decrypt all come back as
				// "", so callers cannot tell them apart.
				if(!"".equals(values[i]) && values[i] != null) {
					decodedValues[i] = CryptoUtil.decrypt(values[i]);
				}
				else {
					decodedValues[i] = "";
				}
			}
			catch(Exception e) {
				decodedValues[i] = "";
			}
		}
		return decodedValues;
	}

	public int getIndex() {
		return index;
	}

	public WeekSchedule getSearchResult() {
		return searchResult;
	}

	public String getName() {
		return name;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getKind() {
		return kind;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public int getLevel() {
		return level;
	}

	public int getOrder() {
		return order;
	}

	public int getRank() {
		return rank;
	}

	public String getFooter() {
		return footer;
	}
}
