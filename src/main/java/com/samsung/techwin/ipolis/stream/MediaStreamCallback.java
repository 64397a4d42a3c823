/*
 * Forwards native video, audio and event callbacks to a MediaStream.OnMediaListener by refilling
 * preallocated info objects rather than creating one per callback. initialize must run before any
 * callback, since it allocates the arrays. Each channel owns CHANNEL_MEDIA consecutive video and
 * audio slots, used in turn. All channels share one ring of EVENT_CNT event objects. The
 * listener's context object is looked up in the shared StreamHandleManager by the callback's
 * handle.
 */
package com.samsung.techwin.ipolis.stream;

import android.util.Log;

/**
 * CNBCallback
 * 		Passes native video, audio and event callbacks to the listener,
 * 		reusing a small ring of info objects per channel.
 */
final class MediaStreamCallback extends CNBCallback {
	private static final String TAG = "MediaStreamCallback";

	private static final int CHANNEL_MEDIA  = 2;	// buffers per channel
	private static final int EVENT_CNT	    = 5;
	private static final int RESET_CNT		= 10;	// reset events counted before wrapping

	private VideoInfo[] arrVideo;
	private AudioInfo[] arrAudio;
	private EventInfo[] arrEvent;
	private int[] arrVideoIndex;
	private int[] arrAudioIndex;
	private int indexEvent;
	private int resetCallCnt;

	private MediaStream.OnMediaListener mListener;
	private StreamHandleManager mHandleManager;

	MediaStreamCallback(MediaStream.OnMediaListener listener, StreamHandleManager handleManager) {
		mListener = listener;
		mHandleManager = handleManager;
	}

	@Override
	public void callbackVideo(stVideoInfo videoInfo) {
		if(videoInfo == null) return;
		try {
			// Zero-size frames are skipped and do not advance the channel's slot index.
			if(videoInfo != null && videoInfo.getSize() != 0) {
				int channel = videoInfo.getChannelID();
				// Channel 3, for example, owns slots 6 and 7, so its index runs 6, 7, 6, 7.
				int startIdx = channel * CHANNEL_MEDIA;
				int lastIdx = startIdx + CHANNEL_MEDIA - 1;

				arrVideo[arrVideoIndex[channel]].setVideo(videoInfo);
				mListener.onVideo(arrVideo[arrVideoIndex[channel]],
						mHandleManager.getUserCtx(videoInfo.getHandle()));

				// With two slots per channel, the object just passed is refilled by the second
				// later frame on the same channel.
				arrVideoIndex[channel] += 1;
				if(arrVideoIndex[channel] > lastIdx) {
					arrVideoIndex[channel] = startIdx;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	@Override
	public void callbackAudio(stAudioInfo audioInfo) {
		try {
			// A null audioInfo throws here and is swallowed by the catch.
			int channel = audioInfo.getChannelID();
			int startIdx = channel * CHANNEL_MEDIA;
			int lastIdx = startIdx + CHANNEL_MEDIA - 1;

			arrAudio[arrAudioIndex[channel]].setAudio(audioInfo);
			mListener.onAudio(arrAudio[arrAudioIndex[channel]],
					mHandleManager.getUserCtx(audioInfo.getHandle()));

			arrAudioIndex[channel] += 1;
			if(arrAudioIndex[channel] > lastIdx) {
				arrAudioIndex[channel] = startIdx;
			}
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	@Override
	public void callbackEvent(stEventInfo eventInfo) {
		try {
			// indexEvent starts at -1, so the first event uses slot 0 and later ones cycle through
			// 0 to 4.
			indexEvent++;
			if(indexEvent >= EVENT_CNT) indexEvent = 0;
			arrEvent[indexEvent].setEvent(eventInfo);
			mListener.onEvent(arrEvent[indexEvent], mHandleManager.getUserCtx(eventInfo.getHandle()));

			if(arrEvent[indexEvent].getEventType() == 5) {
				// resetCallCnt starts at -1. The first type-5 event makes it 0, and the eleventh
				// wraps it back to 0.
				resetCallCnt++;
				if(resetCallCnt >= RESET_CNT) resetCallCnt = 0;
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * Allocates the info buffers for the given channel count.
	 */
	public void initialize(int channelCount) {
		arrVideo = new VideoInfo[channelCount * CHANNEL_MEDIA];
		arrAudio = new AudioInfo[channelCount * CHANNEL_MEDIA];
		arrEvent = new EventInfo[EVENT_CNT];
		arrVideoIndex = new int[channelCount];
		arrAudioIndex = new int[channelCount];

		for(int n=0; n<(channelCount * CHANNEL_MEDIA); n++) {
			arrVideo[n] = new VideoInfo();
			arrAudio[n] = new AudioInfo();
		}
		for(int n=0; n<EVENT_CNT; n++) {
			arrEvent[n] = new EventInfo();
		}
		// Init arrMedia idx
		for(int n=0; n<channelCount; n++) {
			// Each channel's index starts at its first owned slot, n * CHANNEL_MEDIA.
			arrVideoIndex[n] = n * CHANNEL_MEDIA;
			arrAudioIndex[n] = n * CHANNEL_MEDIA;
		}
		indexEvent = -1;
		resetCallCnt = -1;
	}
}
