/*
 * Set once by its constructor and never changed; create time, type and domain guid are stored, but
 * only guid, parent guid and name have getters.
 */
package com.garmelin.ssm.common;

/**
 * One site of the site tree, as listed by the site requests.
 */
public class SiteItem {
	private long createTime;
	private String guid;
	private int type;
	private String parentGuid;
	private String domainGuid;
	private String name;

	public SiteItem(long createTime, String guid, int type, String parentGuid, String domainGuid, String name) {
		this.createTime = createTime;
		this.guid = guid;
		this.type = type;
		this.parentGuid = parentGuid;
		this.domainGuid = domainGuid;
		this.name = name;
	}

	public String getGuid() {
		return guid;
	}

	public String getParentGuid() {
		return parentGuid;
	}

	public String getName() {
		return name;
	}
}
