/*
 * Shows live camera streams on a GL surface, either as a grid page of streamCount cells or as one
 * selected channel when selectedChannel is zero or more. Incoming frames go to onDeliverVideo,
 * which hands each one to the StreamMesh whose channel id matches the frame's stream handle and
 * logs frame rates at intervals. A horizontal page swipe works in three steps: setLocation follows
 * the drag, finishDrag decides whether the page turns and eases the offset back on a worker
 * thread, then onDeliverVideo commits the new page half a second later by closing and reopening
 * the streams. selectCamera and setStandalong change page or layout directly and also end with
 * closeAll then open, while surfaceCreated builds one StreamMesh per camera the first time and
 * only refreshes them afterwards.
 */
package com.garmelin.ssm.live;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import app.db.DbFacade;
import app.gl.overlay.AbstractGLStreamView;
import app.gl.overlay.GlState;
import app.gl.overlay.IconRenderer;
import app.gl.overlay.StreamMesh;
import app.gl.overlay.TextMeshBase;
import app.util.AppUtils;
import app.util.ElapsedTimer;

import app.util.Logger;
import c.c.a.a.stream.StreamUrl;
import c.c.a.a.stream.TimeRange;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ItemData;
import com.samsung.techwin.ipolis.stream.VideoInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Live streaming view
 */
public class LiveGLStreamView extends AbstractGLStreamView {

	/**
	 * Set through setChangeProfileIndex so that selectCamera will reopen the camera already on
	 * screen. selectCamera clears it after its check, so it covers one call only.
	 */
	private boolean profileIndexChanged = false;	// chagned profile index
	/**
	 * While true, onDeliverVideo returns at once. It is raised around the GlState offset shifts
	 * and during setStandalong.
	 */
	private boolean updatingView = false;
	private boolean dragging = false;

	private ElapsedTimer swipeTracker = new ElapsedTimer();
	/**
	 * True while the easing thread started by finishDrag runs. That thread clears it, so it is
	 * volatile.
	 */
	private volatile boolean swiping = false;

	/**
	 * Set when finishDrag turns a page. onDeliverVideo commits the page once swipeTracker passes
	 * 0.5 s, and setLocation ignores drags until then.
	 */
	private boolean swipePending = false;
	
	
	/**
	 * Horizontal drag offset in pixels, passed to GlState.setOffsetY. It is written both by UI
	 * calls and by the easing thread.
	 */
	private volatile int swipeOffset = 0;
	private boolean notifyEnabled = true;

	/**
	 * Filled by setFavoriteList. getFavoriteChannel returns this same list object.
	 */
	protected ArrayList<FavoriteItem> favoriteChannels = new ArrayList<FavoriteItem>();

	public LiveGLStreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Logger.log("LiveGLStreamView", "############ LiveGLStreamView()");

	}
/**
 * getFpsOfWholeFrames.
 * @return double Fps of whole frames.
 */
	private double getFpsOfWholeFrames() {
		// A zero startingTime means no measuring window is open, so there is no rate yet.
		if (startingTime == 0) {
			return 0;
		}
		// Frames per second per stream. For example, 200 frames over 5000 ms with streamCount 4
		// gives 200 / 5 / 4 = 10.
		return (double)(frameCount) / ((double)(lastFrameTime - startingTime) / 1000) / (double)(streamCount);
	}
/**
 * findCameraByUid.
 * @param vtCameraList vtCameraList.
 * @param strUid String data.
 * @return ItemData.
 */
	public ItemData findCamera(ArrayList<ItemData> vtCameraList, String strUid) {
		ItemData data;

		// Linear scan that returns the first item whose key equals strUid. strUid must be non-null
		// because equals is called on it.
		for (int i = 0; i < vtCameraList.size(); i++) {
			data = vtCameraList.get(i);
			if (strUid.equals(data.getKey())) {
				return data;
			}
		}
		
		return null;
	}
	
	
	/**
	 * One rate per cell of a page. It is allocated in setConfig, so that method must run before
	 * grid mode logs rates.
	 */
	private double channelFps[] = null;
	
	/**
	 * Counts frames that matched a grid channel in the current window. It is zeroed only after a
	 * rate is logged.
	 */
	private int frameCount = 0;
	private long startingTime = 0;
	/**
	 * In grid mode this is the time of the last matched frame, and in single mode the time of the
	 * last call.
	 */
	private long lastFrameTime = 0;
	
	/**
	 * Called for each delivered frame. The grid branch handles any pending swipe first and then
	 * offers the frame to every channel near the current page. The single branch offers it to the
	 * selected channel only. Channels whose id does not match get null.
	 */
	@Override
	protected void onDeliverVideo(VideoInfo videoInfo) {
		
		if (updatingView) return;
		// Grid mode needs no selected channel and more than one channel. A lone channel always
		// takes the single branch.
		if (selectedChannel < 0 && channels.size() > 1) {
			// handle swipe animation
			if (swipePending && swipeTracker.elapsedSeconds() > 0.5f) {

				swipePending = false;
				swipeOffset = 0;
				GlState.setOffsetY(swipeOffset, surfaceWidth);
				// Zeroing the offset happens on every settle, but streams are reopened only when
				// the swipe actually moved pageIndex away from channelOffset.
				if (channelOffset != pageIndex) {
					Logger.log("LiveGLStreamView","onDeliverVideo() Swipe = " + pageIndex);
					if (!notifyEnabled) {
						postMessage(20, 0, 0, null);
					}

					channelOffset = pageIndex;

					// Streams are closed and every mesh blanked before open, so no cell keeps
					// showing a frame from the old page.
					this.closeAll();

					for (int i = 0; i < channels.size(); i++) {
						channels.get(i).showBlank();
					}
					this.open();
					
				}
			}

			int channelIndex;
			// The window covers the current page plus one page on each side. For example,
			// pageIndex 8 with streamCount 4 gives channels 4 up to min(16, size).
			final int firstIndex = Math.max(pageIndex - streamCount, 0);
			final int lastIndex = Math.min(firstIndex + (streamCount*3), channels.size());
			
			if(startingTime == 0) {
				
				startingTime = System.currentTimeMillis();
			}

			for (channelIndex = firstIndex; channelIndex < lastIndex; channelIndex++) {
				// While paused, every channel in the window receives null instead of the frame.
				if (paused) videoInfo = null;
				StreamMesh channel = channels.get(channelIndex);
				synchronized (channels) {
					// A frame reaches a channel only when its stream handle equals that channel's
					// id. Only those matches advance frameCount and lastFrameTime.
					if (videoInfo != null &&
						videoInfo.getStreamHandle() == channels.get(channelIndex).getChannelId()) {
						channel.onReceiveVideo(videoInfo);
						lastFrameTime = System.currentTimeMillis();
						frameCount++;
					} else {
						channel.onReceiveVideo(null);
					}
				}
			}

			// compute frame rate
			if ((lastFrameTime - startingTime) < 5*1000){
				return;
			}
			// Reached once the window spans at least 5 s. Before any frame matches, lastFrameTime
			// is 0 and the difference is negative, so the method returns early.
			Logger.log("LiveGLStreamView", "onDeliverVideo() FPS of whole: " + String.format("%2.2f,", getFpsOfWholeFrames()));
			String strFPSof4CH = "[";
			int index = 0;
			
			// Walks streamCount channels starting at channelOffset and stores each rate in slot
			// index % streamCount. Each channel's frame count is then reset for the next window.
			for (index = channelOffset; index < channelFps.length + channelOffset; index++) {
				final int idx = index % streamCount;
				StreamMesh channel = channels.get(index);
				channelFps[idx] = channel.computeFrameRate(startingTime, lastFrameTime);

				strFPSof4CH = strFPSof4CH.concat((idx != channelFps.length - 1 ? String.format("%2.2f,", channelFps[idx])
						: String.format("%2.2f]", channelFps[idx]) ));
				channel.resetFrameCount();
			}
			Logger.log("LiveGLStreamView", "onDeliverVideo() FPS of each : " + strFPSof4CH);
			// Opens the next window at once. The shared counters are cleared at the end of the
			// method.
			startingTime = System.currentTimeMillis();
			
		}
		else {	// standard view (one channel)
			if (startingTime == 0) {
				startingTime = System.currentTimeMillis();
			}
			// The selected channel's list index is the page start plus its slot within the page.
			final int channelIndex = channelOffset + selectedChannel;
			if (paused) videoInfo = null;
			synchronized (channels) {
				if (videoInfo != null &&
					videoInfo.getStreamHandle() == channels.get(channelIndex).getChannelId()) {
					Logger.log("LiveGLStreamView", "onDeliverVideo() width : " + videoInfo.getWidth() + ", height : " + videoInfo.getHeight());
					channels.get(channelIndex).onReceiveVideo(videoInfo);
				} 
				else {
					channels.get(channelIndex).onReceiveVideo(null);
				}
			}
			
			// Prints the previous lastFrameTime, because the value is refreshed on the next line.
			Logger.log("LiveGLStreamView", "onDeliverVideo() currentTime : " + lastFrameTime + ", startingTime : " + startingTime);
			
			// compute frame rate
			lastFrameTime = System.currentTimeMillis();
			// The single-channel rate is logged after about 1 s, compared with 5 s in grid mode.
			if ((lastFrameTime - startingTime) < 1*1000){
				return;
			}
			
			final StreamMesh channel = channels.get(channelIndex);
			String strFPSofNCH = "";
			strFPSofNCH = strFPSofNCH.concat(String.format("%2.2f", channel.computeFrameRate(startingTime, lastFrameTime)));
			channel.resetFrameCount();
			Logger.log("LiveGLStreamView", "onDeliverVideo() FPS of One Channel : " + strFPSofNCH);
			
			// Zero makes the next call open a fresh window.
			startingTime = 0;
			
		}	// end of if (...)
		     
		// Runs only after a rate was logged in either branch, since the early returns skip it.
		lastFrameTime = 0;
		frameCount = 0;
	}

	/**
	 * Builds an RGB_565 image of the given size from each channel's last frame. In grid mode it
	 * tiles the page's cells, and in single mode it draws the selected channel over the whole
	 * image. A cell with no frame stays unpainted.
	 */
	public Bitmap captureBitmap(int width, int height) {

		Logger.log("LiveGLStreamView", "getLastBitmap()");

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		Bitmap chBitmap = null;

		if (selectedChannel < 0 && channels.size() > 1) {
			// collage and selected back

			for(int stream = 0 ; stream < streamCount ; stream++) {
				synchronized ( channels ) {

					int currentIndex = channelOffset + stream;
					if (currentIndex>= channels.size()) break;

					// Every cell is width / gridColumns by height / gridColumns. The loop stops at
					// the end of the channel list on a short last page.
					chBitmap = channels.get(currentIndex).getLastBitmap(width / gridColumns, height / gridColumns);
				}
				

				if (chBitmap != null) {
					// With gridColumns 2, width 800 and height 600, slot 3 lands at (400, 300).
					int cellX = (stream % gridColumns) * width / gridColumns;
					int cellY = (stream / gridColumns) * height / gridColumns;
					canvas.drawBitmap(chBitmap, cellX, cellY,null);
				}

			}
		}
		else {
			// full screen
			synchronized ( channels ) {
				int currentIndex = channelOffset + selectedChannel;
				chBitmap = channels.get(currentIndex).getLastBitmap(width, height);
				if (chBitmap != null) {
					int left = 0;
					int top = 0;
					canvas.drawBitmap(chBitmap, left, top,null);
				}
			}
		}

		return bitmap;
	}

	@Override
	public String getChannelName(int streamHandle) {
		// The handle is used as a list index here. Values outside the list give an empty string.
		if (streamHandle >= 0 && streamHandle < channels.size()) {
			return channels.get(streamHandle).getCameraId();
		}

		return "";
	}

	/**
	 * Marks the channel as a favorite or not.
	 * @param index - index.
	 * @param favorite - whether the channel is a favorite.
	 */
	public void setChannelFavorite(int index, boolean favorite) {
		// Out-of-range indexes are ignored.
		if (index >= 0 && index < channels.size()) {
			channels.get(index).setFavorite(favorite);
		}
	}

	/**
	 * Checks whether the position lies in the display area.
	 * @param XPos - x point.
	 * @param YPos - y point.
	 * @return boolean result.
	 */
	public boolean containsPoint(int XPos, int YPos) {
		Logger.log("LiveGLStreamView", "isValidMove()");

		int Width = this.getWidth();
		int Height = this.getHeight();

		int displayStartY = 0;
		int displayEndY = Height;
		
		// In portrait, only a 4:3 band starting at displayOffset counts. For example, width 720
		// and displayOffset 100 give 100 to 640. X is never checked.
		if (Width < Height) {
			displayStartY = displayOffset;
			displayEndY = displayStartY + ((Width * 3) / 4);
		}
		
		return (YPos >= displayStartY && YPos <= displayEndY);
	}

	/**
	 * Changes the displayed channel.
	 * @param streamIndex - index.
	 * @return boolean result.
	 */
	public boolean selectCamera(int streamIndex) {
		Logger.log("LiveGLStreamView", "############ changeViewChannel() index : " + streamIndex);

		// For example, with streamCount 4, streamIndex 9 is page 2, slot 1. If channelOffset is 4,
		// oldPage is 1 and pageDelta is -1, so the view shifts by -surfaceWidth.
		int streamIndexInPage = streamIndex % streamCount;
		int newPage = streamIndex / streamCount;
		int oldPage = channelOffset / streamCount;
		int pageDelta = oldPage - newPage;

		// In grid mode, a camera on the page already shown needs no change.
		if (selectedChannel < 0 && pageDelta == 0) return false;

		boolean isSameCamera = selectedChannel >= 0 && channelOffset + selectedChannel == streamIndex;
		// Reselecting the visible camera is refused unless its index is 0 or a profile change was
		// flagged.
		if(streamIndex != 0 && isSameCamera && !profileIndexChanged) {
			Logger.log("LiveGLStreamView", "changeViewChannel() fail_ index : " + streamIndex + ", isSameCamera : " + isSameCamera + ", isChaneProfileIndex : " + profileIndexChanged);
			return false;
		}
		profileIndexChanged = false;
		
		// set mid air
		updatingView = true;
		// Frames are dropped while the GL content shifts by whole pages.
		GlState.addOffsetX( pageDelta * surfaceWidth, surfaceWidth);

		updatingView = false;


		// The old channel must get its grid layout back before selectedChannel is overwritten,
		// because currentIndex is still computed from the old slot and page.
		if (selectedChannel >= 0) {
			// 全画面
			int currentIndex = selectedChannel + channelOffset;
			StreamMesh channel = channels.get(currentIndex);
			channel.useFullLayout();
			TextMeshBase.setScreenScale(context, surfaceWidth, surfaceHeight, gridColumns);
			IconRenderer.selectIconSize(false);
			IconRenderer.updateIconSize(surfaceWidth, surfaceHeight);
			channel.updateOverlay();
			selectedChannel = streamIndexInPage;
		}

		// Offsets snap to the page start, so the drag page (pageIndex) and the live page
		// (channelOffset) agree.
		channelOffset = newPage * streamCount;
		pageIndex = channelOffset;

		// Restarting the tracker delays any pending swipe settle in onDeliverVideo by a fresh 0.5
		// s.
		swipeTracker.reset();

		for (int i = 0; i < channels.size(); i++) {
			channels.get(i).showBlank();
		}
		

		// reset imageview
		if (selectedChannel >= 0) {
			// standalone
			final int currentIndex = selectedChannel + channelOffset;
			// The new selected channel takes the zoom layout with large icons, and its audio is
			// switched off.
			StreamMesh channel = channels.get(currentIndex);
			channel.useZoomLayout();
			IconRenderer.selectIconSize(true);
			IconRenderer.updateIconSize(surfaceWidth, surfaceHeight);
			channel.updateOverlay();
			setChannelAudioEnabled(currentIndex, false);
		}
		else {
			// The check skips slots past the end of the list on a short last page.
			for (int index = channelOffset; index < channelOffset + streamCount; index++) {
				if(index < channels.size() ) {	// check delivering channel count
					setChannelAudioEnabled(index, false);
				}
			}
		}
		

		if (!notifyEnabled) {
			postMessage(20, 0, 0, null);
		}
		
		// Streams are reopened for the new page or channel.
		this.closeAll();
		this.open();

		return true;
	}

	/**
	 * Load the favorite channel.
	 * @param serverUid - server uid.
	 */
	public void setFavoriteList(int serverUid) {
		// A null cursor leaves the previous favorites and channel marks unchanged.
		Cursor cursor = DbFacade.queryFavoritesBySequence(serverUid);
		if (cursor == null)
			return;
		// An empty result still clears the list, and the loop below then unmarks every channel.
		favoriteChannels.clear();
		ArrayList<String> favoriteCameraUIDs = new ArrayList<String>();

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				FavoriteItem favoriteData = new FavoriteItem();

				favoriteData.rowId = cursor.getInt(cursor.getColumnIndex("rowid"));
				favoriteData.thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
				byte[] data = cursor.getBlob(cursor.getColumnIndex("camera_uid"));

				// The camera_uid column holds a serialized String array, which may list several
				// cameras per favorite.
				favoriteData.cameraUids = (String[]) AppUtils.deserialize(data);
				favoriteData.name = cursor.getString(cursor.getColumnIndex("comment"));
				int sequence = cursor.getInt(cursor.getColumnIndex("sequence"));
				
				favoriteChannels.add(favoriteData);
				// Builds a duplicate-free list of every camera UID found in any favorite.
				for (int index = 0; index < favoriteData.cameraUids.length; index++) {
					if (!favoriteCameraUIDs.contains(favoriteData.cameraUids[index])) {
						favoriteCameraUIDs.add(favoriteData.cameraUids[index]);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Each channel is unmarked first and then marked if its camera id appears in any favorite.
		// Null or empty ids are never marked.
		for (int count = 0; count < channels.size(); count++) {
			setChannelFavorite(count, false);
			String cameraId = channels.get(count).getCameraId();
			int favoriteLength = favoriteCameraUIDs.size();
			for (int index = 0; index < favoriteLength; index++) {
				if (cameraId == null || "".equals(cameraId)) {
				} 
				else if (cameraId.equals(favoriteCameraUIDs.get(index))) {
					setChannelFavorite(count, true);
				} 
				else {
				}
			}
		}
	}
	
	/**
	 * set StreamURL, AudioController
	 */
	@Override
	protected void setConfig(){
		Logger.log("LiveGLStreamView", "setConfig()");

		ItemData data;
		String strCameraUid;

		int cameraCount = cameraList.size();

		for (int i = 0; i < cameraCount; i++) {
			data = cameraList.get(i);
			strCameraUid = data.getKey();

			// This call precedes the StreamUrl constructor that reads profileUid, and both are run
			// for the same camera index.
			setProfileUidFromIndex(i, profileIndex);

			AppSession.getServerInfo();
			StreamUrl url = new StreamUrl(data.getUserName(), data.getPassword(), data.getHost(), data.getRtspPort(), strCameraUid, profileUid, false, -1, false, "");
			// streamSettings ends up holding one URL per camera, in cameraList order.
			streamSettings.add(url);
		}
		
		audioController = new TimeRange(false, true);
		audioController.reset();
		
		// initailize the channel fps
		channelFps = null;
		// Sized by streamCount, one entry per cell of a page.
		channelFps = new double[streamCount];
		for (int index = 0; index < channelFps.length; index++) {
			channelFps[index] = 0.0d;
		}
		
	}

	/**
	 * Sets the flip on all channels.
	 * 
	 * @param flip
	 *            the flip.
	 */
	public void setFlip(boolean flip) {
		for (int index = 0; index < channels.size(); index++) {
			channels.get(index).setMirrored(flip);
		}
	}

	/**
	 * Sets the dragging flag.
	 * 
	 * @param dragging
	 *            The dragging flag.
	 */
	public void setDragging(boolean dragging) {
		// This is only read back by isDragging. Frame delivery checks the separate paused
		// field.
		this.dragging = dragging;
	}

	/**
	 * Returns the number of camera.
	 * 
	 * @return The number of camera.
	 */
	public int getCameraCount() {
		return channels.size();
	}

	/**
	 * Returns the what current camera index.
	 * 
	 * @return The current camera index.
	 */
	public int getCurCamIndex() {
		// Gives the first channel of the page in grid mode, or page start plus slot in single
		// mode. For example, 8 + 2 = 10.
		int currentIndex = pageIndex;
		if (selectedChannel >= 0)
			currentIndex += selectedChannel;

		return currentIndex;
	}

	/**
	 * Returns the favorite channel.
	 * 
	 * @return The favorite channel.
	 */
	public ArrayList<FavoriteItem> getFavoriteChannel() {
		return favoriteChannels;
	}

	/**
	 * Returns the standalond channel.
	 * 
	 * @return The standalond channel.
	 */
	public int getStandAlong() {
		return selectedChannel;
	}

	/**
	 * Returns the startIndex.
	 * 
	 * @return The startIndex.
	 */
	public int getStartIndex() {
		return pageIndex;
	}

	/**
	 * Returns the streamCount's factor.
	 * 
	 * @return The streamCount's factor.
	 */
	public int getStreamCountFactor() {
		return gridColumns;
	}

	/**
	 * Returns the dragging flag.
	 * 
	 * @return The dragging flag.
	 */
	public boolean isDragging() {
		return dragging;
	}

	public void captureSnapshot() {
		int index = getCurCamIndex();
		final String TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss.SSS";
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
		String timeStamp = timeStampFormat.format(new Date());
		// The same index is used for cameraList and channels. This relies on surfaceCreated
		// building one mesh per camera in list order.
		ItemData data = cameraList.get(index);
		// The file name joins server name, group, camera name and a millisecond timestamp, with a
		// png extension.
		String fileName = String.format("%s-%s-%s-%s.%s", AppSession.getServerInfo().getName(),groupId, data.getName(), timeStamp, "png");
		channels.get(index).saveCapture(fileName);
	}

	/**
	 * Swipe screen.
	 */
	public void finishDrag() {
		
		Logger.log("LiveGLStreamView", "############ swipeScreen() startIndex : " + pageIndex + ", streamCount : " + streamCount);
			
		// Nothing happens without a drag, or while an easing thread is still running.
		if (swipeOffset == 0 || swiping) return;
		
		swiping = true;
			
		// The page turns only when the drag reached half of surfaceWidth. A negative offset moves
		// to the next page, a positive one to the previous page. The offset is then compensated by
		// surfaceWidth so the content stays where it was and eases in from there.
		if (Math.abs(swipeOffset) >= surfaceWidth * 0.5f) {

			if (swipeOffset < 0.0f) {
				// Moving to the next page needs at least one channel past the current page, and
				// moving back needs pageIndex - streamCount >= 0. Otherwise the offset just eases
				// back.
				if (pageIndex + streamCount < channels.size()) {
					updatingView = true;
					GlState.addOffsetX( -surfaceWidth, surfaceWidth);
					
					updatingView = false;
					pageIndex += streamCount;
					swipeOffset += surfaceWidth;
					swipePending = true;
					swipeTracker.reset();
				}
				else {
				}
			}
			else {
				if (pageIndex - streamCount >= 0) {
					updatingView = true;
					GlState.addOffsetX( surfaceWidth, surfaceWidth);

					updatingView = false;
					pageIndex -= streamCount;
					swipeOffset -= surfaceWidth;
					swipePending = true;
					swipeTracker.reset();
				}
				else {
				}
			}
		}	// end of if (...)

		// Eases swipeOffset toward 0 over 450 ms along 1 - sin(t/5 degrees), which reaches 0 at 90
		// degrees. For example, a start of 300 is about 88 at 225 ms.
		new Thread(new Runnable() {

			@Override
			public void run() {
				float theta;
				float cplen;
				
				// The start offset is read once here, after any page compensation above.
				float startOffset = swipeOffset;
				int swipeSpeed = surfaceWidth / 100;

				double t;
				long startTime = System.currentTimeMillis();
				long elapsedTime = 0;
				while ((elapsedTime = System.currentTimeMillis() - startTime) < 450) {
					t = elapsedTime;
					theta = (float) Math.sin(Math.toRadians(t / 5.0));
					cplen = 1.0f - theta;
					swipeOffset = Math.round(startOffset * cplen);

					// Offsets smaller than surfaceWidth/100 snap to 0. For example, with
					// surfaceWidth 1000, anything below 10 snaps.
					if (Math.abs(swipeOffset) < swipeSpeed) swipeOffset = 0;

					GlState.setOffsetY( swipeOffset, surfaceWidth);
				}

				// Clearing this lets the next finishDrag start a new animation.
				swiping = false;
			}

		}).start();
	}

	/**
	 * Sets the camera info.
	 * 
	 * @param vtCameraInfo
	 *            the camera info.
	 */
	public void setCameraInfo(ArrayList<ItemData> vtCameraInfo) {

		// For each channel, looks up its camera by id and sets a video status and an audio flag. A
		// channel with no matching camera, or one whose key is empty, gets status -1 and false.
		int channelCount = channels.size();
		for (int i = 0; i < channelCount; i++) {

			ItemData data = findCamera(vtCameraInfo, channels.get(i).getCameraId());

			int videoStatus = -1;
			boolean recAudioEnabled = false;

			if (null != data && !"".equals(data.getKey())) {
				boolean available = data.isVideoOn();
				boolean playAudioEnabled = data.isAudioOn();
				boolean recoding = data.isCovert();
				// Tests bit 0x80 of the current user's flags.
				boolean recordEnabled = (AppSession.getUserInfo().getFlags() & 0x80L) != 0L;
				
				// A negative server index, or a server that is not enabled, gives status 0.
				if (data.getIndex() >= 0 && AppSession.getServers().get(data.getIndex()).isEnabled()) {
					
					// Status 1 needs video on, and either not covert, or covert with the user bit
					// set. For example, video on and covert without the bit gives 2.
					if (available && recoding && recordEnabled) {
						videoStatus = 1;
					}
					else if (available && !recoding) {
						videoStatus = 1;
					}
					else {
						videoStatus = 2;
					}
				}
				else {
					videoStatus = 0;
				}

				// For restricted users, audio also needs the user's audio permission.
				if (AppSession.getUserInfo().isAudioRestricted()) {
					recAudioEnabled = playAudioEnabled & AppSession.getUserInfo().isAudioAllowed();
				} 
				else {
					recAudioEnabled = playAudioEnabled;
				}
			}

			channels.get(i).setVideoStatus(videoStatus);
			channels.get(i).setMuted(recAudioEnabled);

		}
	}

	/**
	 * Sets whether the profile index changed.
	 * 
	 * @param isChaneProfileIndex
	 *            the profileIndexChanged.
	 */
	public void setChangeProfileIndex(boolean isChaneProfileIndex) {
		this.profileIndexChanged = isChaneProfileIndex;
	}

	public void setLocation(int offset)	{
		// Drags are ignored while a page turn is pending, so they cannot fight the settle in
		// onDeliverVideo.
		if (!this.swipePending) {
			this.swipeOffset = offset;
			GlState.setOffsetY( swipeOffset, surfaceWidth);
			
		}
	}

	/**
	 * Sets the standalond.
	 * 
	 * @param channelIndex
	 *            The standalong.
	 */
	public void setStandalong(int channelIndex) {
		
		Logger.log("LiveGLStreamView", "setStandAlong() Change the Channel index : " + channelIndex);
		
		// With a single channel, the indexes are pinned to 0 and nothing is reopened.
		if (channels.size() == 1) {
			pageIndex = 0;
			channelOffset = 0;
			selectedChannel = 0;
			return;
		}

		// Sets paused, which makes onDeliverVideo pass null frames from here on.
		paused = true;

		stopAllChannels();
		
		updatingView = true;
		
		if (selectedChannel != channelOffset && swipePending) {
			swipePending = false;
		}
		
		selectedChannel = channelIndex;
		// The page reached by the last drag becomes the live page without waiting for the 0.5 s
		// settle.
		channelOffset = pageIndex;
		
		// reset mid air
		swipeOffset = 0;
		GlState.setOffsetY( swipeOffset, getWidth());

		updatingView = false;

		if (selectedChannel >= 0) {
			// full screen
			int startIndex = channelOffset;
			int lastIndex = startIndex + streamCount;

			int currentIndex = selectedChannel + channelOffset;

			for (int index = startIndex; index < lastIndex; index++) {

				if (index < channels.size()) {
					StreamMesh channel = channels.get(index);
					if (index == currentIndex) {
						channel.useZoomLayout();
						// The text scale is set for a 1 by 1 layout. The other cells of the page
						// are blanked.
						TextMeshBase.setScreenScale(context, surfaceWidth, surfaceHeight, 1.0f);		// 1 * 1
						IconRenderer.selectIconSize(true);
						IconRenderer.updateIconSize(surfaceWidth, surfaceHeight);
						channel.updateOverlay();
						setChannelAudioEnabled(currentIndex, false);

					}
					else {
						channel.showBlank();
					}
				}
			}
		}
		else {
			// A negative index returns the whole page to the grid layout with small icons and
			// audio off.
			int startChannel = channelOffset;
			int totalChannel = channelOffset + streamCount;

			for (int index = startChannel; index < totalChannel; index++) {
				if (index < channels.size()) {
					StreamMesh channel = channels.get(index);
					channel.useFullLayout();
					IconRenderer.selectIconSize(false);
					IconRenderer.updateIconSize(surfaceWidth, surfaceHeight);
					channel.updateOverlay();
					setChannelAudioEnabled(index, false);
				}
			}
		}
		
		if (!notifyEnabled) {
			postMessage(20, 0, 0, null);
		}

		// Streams stopped above are reopened for the new layout.
		this.closeAll();
		this.open();
	}
	
	/** When the surface has created, recreates the current channels. */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);

		Logger.log("LiveGLStreamView", "############ surfaceCreated()");
		
		exiting = false;

		// On a recreated surface, the existing meshes are reused. Only channels on the current
		// page that are streaming are reset, and all others are blanked.
		if (channels.size() > 0) {
			// already created, reset surfaces
			
			int index, startIndex = pageIndex;
			int lastIndex = Math.min(channels.size(), startIndex + streamCount);

			for (index = 0; index < channels.size(); index++ ) {
				StreamMesh channel = channels.get(index);
				if (startIndex <= index && index < lastIndex && channel.isStreaming() ) {
					channel.reset(false);
				} 
				else {
					channel.showBlank();
				}
			}
			return;
		}

		int cameraCount = cameraList.size();
		
		// A single camera forces a 1 by 1 grid with the channel selected.
		if (cameraCount == 1) {
			streamCount = 1;
			gridColumns = 1;
			selectedChannel = 0;
			StreamMesh.ignoreFlags(true, true, Color.BLUE);
			StreamMesh.ignoreLong(true, 0L, Color.WHITE);
		}
		else {
			StreamMesh.ignoreFlags(false, true, Color.WHITE);
			StreamMesh.ignoreLong(false, 0L, Color.WHITE);
		}

		for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
			ItemData cameraData = cameraList.get(cameraIndex);
			String uid = cameraData.getKey();
			
			// For example, with streamCount 4, camera 6 gets channelNo 2 and cellNo 1.
			int channelNo = cameraIndex % streamCount;
			int cellNo = cameraIndex / streamCount;
			
			StreamMesh channel = new StreamMesh(getContext(), cellNo, channelNo, gridColumns, handler, cameraData, groupId);
			channel.setVideoLossCheck(true, 60.f);
			channel.setShowIcons(true);
			channel.setEnabled(cameraData.isExpandable());
			
			// Only the first page is reset at creation, and later pages start blank.
			if (cameraIndex < streamCount) {

				channel.reset(false);
			}
			else {
				channel.showBlank();
			}
			
			channel.setShowTitle(ready);
			channels.add(channel);
		}
		
		int Width = this.getWidth();
		int Height = this.getHeight();
		
		Logger.log("LiveGLStreamView", "############ LiveGLStreamView Width : " + Width + ", Height : " + Height);

		// Sends the view size as message 888 once all meshes are built.
		postMessage(888, Width, Height, null);

	}

}
