/*
 * Serializable record for one item. It holds a name, a key, a flags array, three profile numbers,
 * guids, and audio, video and covert switches, plus an optional encrypted values array and a
 * WeekSchedule search result. Connection details are looked up by index in AppSession.getServers()
 * on each call, and any index outside that list gives null or 0. setValues and clearValues switch
 * the loaded flag, which getDecodedValues checks before decrypting with CryptoUtil. The count
 * field, set separately, limits how many values are decoded.
 */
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
	/**
	 * The flag getters read slots 0, 1 and 3, so the array needs at least four entries. The
	 * four-argument constructor creates one of that size, while the no-argument and key-only
	 * constructors leave it null.
	 */
	private int[] flags;
	private String[] values;
	private int ordering;
	private boolean audioOn;
	private boolean covert;
	private boolean videoOn;
	private int recorderType;
	private int highProfile;
	private int mediumProfile;
	private int lowProfile;
	private String componentGuid;
	private String modelName;
	private String serverGuid;
	
	private WeekSchedule searchResult = null;
	/**
	 * Defaults to 0, so an item never given setIndex reads the first server entry whenever the
	 * list is not empty.
	 */
	private int index;
	private boolean loaded = false;
	
	/**
	 * The number of leading values that getDecodedValues decrypts. It must not exceed
	 * values.length.
	 */
	private int count = 0;
	
	//기본 생성자
	public ItemData() {
	}
	
	public ItemData(int profile, int channel, String key) {
		this.key = key;		
	}

	public ItemData(String name, int type, String key, long createTime) {
		this.name = name;
		this.key = key;
		this.flags = new int[4];
	}
	
	public ItemData(String name, int type, String key, long createTime, int[] flags, String name2, int ordering, boolean disable, boolean audioOn, boolean covert, boolean videoOn, long ptzCap, int recorderType, int addressType, String ddnsId, String httpAddress, String tcpAddress, String wanAddress, int httpPort, int tcpPort, int wanPort, int highProfile, int mediumProfile, int lowProfile, String componentGuid, String modelName, String serverGuid) {
		this.name = name;
		this.key = key;
		this.flags = flags;
		this.ordering = ordering;
		this.audioOn = audioOn;
		this.covert = covert;
		this.videoOn = videoOn;
		this.recorderType = recorderType;
		this.highProfile = highProfile;
		this.mediumProfile = mediumProfile;
		
		this.lowProfile = lowProfile;
		
		this.componentGuid = componentGuid;
		this.modelName = modelName;
		this.serverGuid = serverGuid;
	}

	public ItemData(String key, int ordering) {
		this.key = key;
		this.ordering = ordering;
	}

	public boolean isVideoOn() {
		return this.videoOn;
	}

	/**
	 * False only for recorder types 1 and 3. Any other value, including 0, is allowed.
	 */
	public boolean isModeAllowed() {
		return this.recorderType != 1 && this.recorderType != 3;
	}
	
	/**
	 * Tests bit 0x800 of flags[3]. The int is widened to long before the mask is applied.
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
	 * An inverted test: the item is visible when bit 1 of flags[0] is clear. Example: flags[0] = 5
	 * has bits 1 and 4 set, so isVisible is false and isExpandable is true.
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
	 * Resets loaded so that getDecodedValues returns null until setValues runs again.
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
	
	/**
	 * Unlike setFields, this also replaces the name. Like setFields, it stores flags as passed,
	 * without copying.
	 */
	public void setAll(int[] flags, int type, String name, String name2, int ordering, boolean disable, boolean audioOn, boolean covert, boolean videoOn, long ptzCap, int recorderType, int addressType, String ddnsId, String httpAddress, String tcpAddress, String wanAddress, int httpPort, int tcpPort, int wanPort, int highProfile, int mediumProfile, int lowProfile, String componentGuid, String modelName, long createTime, String serverGuid) {
		this.flags = flags;
		this.ordering = ordering;
		this.name = name;
		this.audioOn = audioOn;
		this.covert = covert;
		this.videoOn = videoOn;
		this.recorderType = recorderType;
		this.highProfile = highProfile;
		this.mediumProfile = mediumProfile;
		this.lowProfile = lowProfile;
		this.componentGuid = componentGuid;
		this.modelName = modelName;
		this.serverGuid = serverGuid;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setFields(int[] flags, String name2, int ordering, boolean disable, boolean audioOn, boolean covert, boolean videoOn, long ptzCap, int recorderType, int addressType, String ddnsId, String httpAddress, String tcpAddress, String wanAddress, int httpPort, int tcpPort, int wanPort, int highProfile, int mediumProfile, int lowProfile, String componentGuid, String modelName, String serverGuid) {
		this.flags = flags;
		this.ordering = ordering;
		this.audioOn = audioOn;
		this.covert = covert;
		this.videoOn = videoOn;
		this.recorderType = recorderType;
		this.highProfile = highProfile;
		this.mediumProfile = mediumProfile;
		this.lowProfile = lowProfile;
		this.componentGuid = componentGuid;
		this.modelName = modelName;
		this.serverGuid = serverGuid;
	}
	
	/**
	 * The values array must not be null, because once loaded is true getDecodedValues reads
	 * values.length.
	 */
	public void setValues(String[] values) {
		loaded = true;
		this.values = values;
	}

	public String getComponentGuid() {
		return componentGuid;
	}

	public String getModelName() {
		return modelName;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The bounds check runs against the current server list on every call, so the result follows
	 * any later change to that list.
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

	public String[] getDecodedValues() {
		
		// Returns null, not an empty array, until setValues has run.
		if(!loaded) return null;
		// The result has values.length slots, but only the first count slots are filled. For
		// example, with count 2 and three values, slot 2 stays null.
		String[] decodedValues = new String[values.length];
		for(int i=0; i < count; i++) {
			try {
				// Null and empty entries become an empty string without a call to decrypt.
				if(!"".equals(values[i]) && values[i] != null) {
					decodedValues[i] = CryptoUtil.decrypt(values[i]);
				}
				else {
					decodedValues[i] = "";
				}
			}
			catch(Exception e) {
				// A value that fails to decrypt also becomes an empty string, so the loop goes on
				// to the remaining entries.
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

	public int getOrdering() {
		return ordering;
	}

	public boolean isAudioOn() {
		return audioOn;
	}

	public boolean isCovert() {
		return covert;
	}

	public int getHighProfile() {
		return highProfile;
	}

	public int getLowProfile() {
		return lowProfile;
	}

	public int getMediumProfile() {
		return mediumProfile;
	}

	public String getServerGuid() {
		return serverGuid;
	}
}
