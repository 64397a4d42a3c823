/*
 * Grid overlay that maps touches on the live view to channel cells and passes layout, visibility,
 * single mode and favourites to a StreamCoverAdapter. initialize stores the channel list, the last
 * valid index and the column count. setLayoutInfo then creates the adapter once both sizes are
 * nonzero. getIndexAt turns a touch point into a cell index counted from the page start, and
 * adjustOffset slides the view sideways through its RelativeLayout margins.
 */
package com.garmelin.ssm.live;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.garmelin.ssm.common.ItemData;
import app.util.Logger;

import java.util.ArrayList;

/**
 * Grid overlay over the live view; initialize must run before setLayoutInfo so the adapter gets
 * channels, maxIndex and columnCount.
 */
public class LiveGLStreamCover extends GridView {
	private Context context;

	private ArrayList<ItemData> channels;
	private int coverWidth = 0;
	private int coverHeight = 0;

	private StreamCoverAdapter adapter = null;

	private int startIndex;	
	private int maxIndex;
	private int columnCount;
	private ArrayList<Float> networkIconTimes;

	private int leftMargin = 0;
	
	public LiveGLStreamCover(Context c, AttributeSet attrs) {
		super(c, attrs);
		Logger.log("LiveGLStreamCover", "############ LiveGLStreamCover()");

		context = c;
	}

	/**
	 * x is added to the current left margin, and the right margin is set to the negative of the
	 * new left margin. An x of -1 resets both margins to 0 but still returns leftMargin - 1.
	 * Example: margin 100 and x 20 give margins 120 and -120, and the method returns 120.
	 */
	public int adjustOffset(int x) {
		Logger.log("LiveGLStreamCover", "setLocation() Touch move : " + x);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();

		leftMargin = params.leftMargin;

		if(x == -1) {
			params.leftMargin = 0;
			params.rightMargin = 0;
		} else {
			params.leftMargin = leftMargin + x;
			params.rightMargin = -(leftMargin + x);
		}

		this.setLayoutParams(params);

		return leftMargin + x;
	}

	public int getIndexAt(int touchX, int touchY) {
		// Example with 2 columns, coverHeight 800, coverWidth 600 and startIndex 0: a touch at
		// (500, 400) passes 400 on x (+1) and 300 on y (+2), giving 3.
		int selIndex = startIndex;

		for(int i = 1; i < columnCount; i++) {
			if(touchX > (coverHeight / columnCount) * i) ++selIndex;
			if(touchY > (coverWidth / columnCount) * i) selIndex += columnCount;
		}

		// setChangeChannel uses adapter, so setLayoutInfo must have created it first.
		setChangeChannel(true);

		// A cell past the last channel gives -1 and turns single mode back off; -1 % n stays -1 in
		// Java.
		if(selIndex > maxIndex) {
			selIndex = -1;
			setChangeChannel(false);
		}

		setStreamCoverEnable(true);

		Logger.log("LiveGLStreamCover", "getSelectCameraIndex() Index : " + selIndex);

		// Example with 2 columns: startIndex 4 plus cell 1 gives 5, and 5 % 4 = 1.
		return selIndex % (columnCount * columnCount);
	}

	public void setLayoutInfo(int screenWidth, int screenHeight, int index, int serverUid, ArrayList<Float> networkIconTimes) {
		Logger.log("LiveGLStreamCover", "############ setStreamCover() width : " + screenHeight + ", height : " + screenWidth + ", index : " + index);

		coverWidth = screenWidth;
		coverHeight = screenHeight;

		startIndex = index;

		this.networkIconTimes = networkIconTimes;

		// With either size zero nothing reaches the adapter. Only the first call with both sizes
		// nonzero creates it, so later changes to channels, maxIndex or columnCount do not reach
		// it.
		if(screenWidth != 0 && screenHeight != 0) {

			if (adapter == null) {
				adapter = new StreamCoverAdapter(context, channels, maxIndex, columnCount, serverUid, LiveGLStreamCover.this.networkIconTimes);
				this.setAdapter(adapter);
			}

			adapter.setLayout(screenWidth, screenHeight, index);
		}
	}

	public void initialize(ArrayList<ItemData> channelList, int deviceCount, int horizontalCount) {
		Logger.log("LiveGLStreamCover", "############ initialize()");

		channels = channelList;
		// A deviceCount of 0 makes maxIndex -1, so any non-negative cell index counts as out of
		// range.
		maxIndex = deviceCount - 1;
		columnCount = horizontalCount;

		this.setNumColumns(columnCount);
	}
	
	public int[] getOnboardviewRect() {
		int[] rect = new int[4];

		rect[0] = 0;
		rect[1] = 0;
		// The third and fourth entries take coverHeight and then coverWidth, the same pairing
		// getIndexAt uses when it measures touchX against coverHeight.
		rect[2] = coverHeight;
		rect[3] = coverWidth;
		
		return rect;
	}
	
	/**
	 * Resets the margins through adjustOffset(-1) first. The adapter must already exist.
	 */
	public void setChangeChannel(boolean flag) {
		adjustOffset(-1);
		
		adapter.setSingleMode(flag);
	}
	
	public void setFavoriteList(int serverUid) {
		// Unlike setNetworkIconTime and setStreamCoverEnable, there is no null check, so this
		// needs setLayoutInfo to have created the adapter; setStreamCoverStartIndex has the same
		// need.
		adapter.loadFavorites(serverUid);
	}

	public void setNetworkIconTime(ArrayList<Float> networkIconTimes) {
		Logger.log("LiveGLStreamCover", "setNetworkIconTime() " );
		// Before the adapter exists, the new list is not stored either.
		if(adapter == null)
			return;
		this.networkIconTimes = networkIconTimes;
		adapter.setRatios(this.networkIconTimes);
	}

	public void setStreamCoverEnable(boolean enable) {
		Logger.log("LiveGLStreamCover", "setStreamCoverEnable() Enable : " + enable);

		if(adapter == null)
			return;

		adapter.setVisible(enable);
	}

	public void setStreamCoverStartIndex(int index) {
		startIndex = index;
		adapter.setOffset(startIndex);
	}

}
