/*
 * Plain data holder for one bookmark, with public fields that readers fill and the bookmark
 * screens read directly; fields start at Java defaults.
 */
package com.garmelin.ssm.bookmark;

/**
 * One stored bookmark, one row of the bookmark table as DbFacade.getBookmarkList reads it. time is
 * the bookmarked moment in epoch milliseconds, dst the "Z" suffix of the search start time or "".
 */
public class BookmarkItem {
	public int rowId;
	public byte[] thumbnail;
	public String deviceName;
	public long time;
	public String comment;
	public String cameraUid;
	public String cameraName;
	public int overlap;
	public String dst;
}
