package com.garmelin.ssm.common;

/**
 * One content-list entry. ItemData reads its titles and counts by position.
 */
public class ContentInfo {
	private long identifier;
	private String subject;
	private String extra;

	private String primaryTitle;
	private String secondaryTitle;
	private String primaryLabel;
	private String secondaryLabel;
	private String alternateTitle;
	private int countA;
	private int countB;
	private String httpsAddress;
	private String rtspAddress;
	private int tcpPort;
	private int httpsPort;
	private int wanPort;
	
	private boolean enabled = false;
	private boolean alternate = false;

	/**
	 * p3 is not stored.
	 */
	public ContentInfo(long identifier, String subject, int p3, String extra) {
		this.identifier = identifier;
		this.subject = subject;
		this.extra = extra;
	}
	
	public long getSortKey() {
		return identifier;
	}
	public void setFields(String primaryTitle, String secondaryTitle, String primaryLabel, String secondaryLabel, String a, String b, String alternateTitle, int e, int countA, int f, int countB, int g) {
		this.primaryTitle = primaryTitle;
		this.secondaryTitle = secondaryTitle;
		this.primaryLabel = primaryLabel;
		this.secondaryLabel = secondaryLabel;
		this.alternateTitle = alternateTitle;
		this.countA = countA;
		this.countB = countB;
		this.httpsAddress = a;
		this.rtspAddress = b;
		this.tcpPort = e;
		this.httpsPort = f;
		this.wanPort = g;
	}
	public String getSecondaryTitle() {
		return secondaryTitle;
	}
	public void setEnabled(boolean flag) {
		this.enabled = flag;
	}
	public String getPrimaryTitle() {
		return primaryTitle;
	}
	public String getSubject() {
		return subject;
	}
	public int getAlternateCount() {
		return wanPort;
	}
	public void setAlternate(boolean flag) {
		this.alternate = flag;
	}
	public String getSecondaryLabel() {
		return secondaryLabel;
	}

	public int getDisplayCount() {
		if(alternate) {
			return getAlternateCount();
		} else {
			return getCount();
		}
	}
	public int getCount() {
		return countA;
	}
	/**
	 * When alternate is set this gives alternateTitle, otherwise primaryLabel. ItemData.getTitle
	 * uses it.
	 */
	public String getDisplayTitle() {
		if(alternate) {
			return getAlternateTitle();
		} else {
			return getPrimaryLabel();
		}
	}
	public int getCountB() {
		return countB;
	}
	public String getAlternateTitle() {
		return alternateTitle;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getExtra() {
		return extra;
	}
	public String getPrimaryLabel() {
		return primaryLabel;
	}
}
