package com.samsung.techwin.ipolis.stream;

import android.util.Log;

/**
 * Class for video information. Use getData () and getHeight (), getWidth ()
 * method to obtain the information.
 * 
 */
public final class VideoInfo {
	private stVideoInfo videoInfo = null;
	private byte[] videoData = null;
	private int videoSize = 0;

	private static final String TAG = "VideoInfo";

	/**
	 * Package-private constructor; instances are created within this package.
	 */
	VideoInfo() {
	}

	/**
	 * Returns the streaming video data.
	 * 
	 * @return Streaming video data
	 */
	public byte[] getData() {
		try {
			if (videoInfo == null)
				return null;

			// The buffer is reused across frames and reallocated only when the native size
			// changes. Callers therefore get the same array back, overwritten by the next call.
			if (videoSize != videoInfo.getSize()) {
				videoSize = videoInfo.getSize();
				videoData = null;
				videoData = new byte[videoSize];
				String.format("[VideoInfo] Video Size[%d] : %d x %d",
						videoInfo.getHandle(), videoInfo.getWidth(),
						videoInfo.getHeight());
			}
			videoInfo.getVideo(videoData, videoSize);
		
		} catch(Error e)
		{
			// An Error such as OutOfMemoryError from the allocation is swallowed. After the
			// reallocation branch, null is then returned, and the size is forgotten so the next
			// call allocates again.
			videoSize = 0;
			Log.getStackTraceString(e);
		}
		
		return videoData;
	}

	/**
	 * Returns the height of the video frames.
	 * 
	 * @return Height of the video frame
	 */
	public int getHeight() {
		// -1 here and in the getters below means no native frame has been set yet.
		if (videoInfo == null)
			return -1;
		return videoInfo.getHeight();
	}

	/**
	 * Returns the size of the video data.
	 * 
	 * @return Video data size.
	 */
	public int getSize() {
		if (videoInfo == null)
			return -1;
		return videoInfo.getSize();
	}

	/**
	 * Returns the StreamHandle information of the video . Used to determine if
	 * the video data of a particular channel if multiple channels are used.
	 * 
	 * @return Temporary handle of the channel.
	 */
	public int getStreamHandle() {
		if (videoInfo == null)
			return -1;
		return videoInfo.getHandle();
	}

	/**
	 * Returns the time stamp information of the video.
	 * 
	 * @return Video Time Stamp information
	 */
	public double getTimeStamp() {
		if (videoInfo == null)
			return -1;
		return videoInfo.getTimeStamp();
	}

	/**
	 * Returns the width of the video frame.
	 * 
	 * @return Width of the video frame.
	 */
	public int getWidth() {
		if (videoInfo == null)
			return -1;
		return videoInfo.getWidth();
	}

	/**
	 * Sets the native video information this object reads from.
	 * 
	 * @param videoinfo
	 */
	void setVideo(stVideoInfo videoinfo) {
		videoInfo = videoinfo;
	}
}
