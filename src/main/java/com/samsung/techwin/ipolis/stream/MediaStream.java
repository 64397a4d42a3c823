package com.samsung.techwin.ipolis.stream;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import c.c.a.a.stream.StreamUrl;
import c.c.a.a.stream.TimeRange;

import com.samsung.techwin.ssm.control.ServerInfoClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Java side of the native "stream" library. It hands out stream handles, maps each handle to a
 * native channel, and runs native open, play, pause and close on worker threads. Results come back
 * through mHandler as events to the listener.
 */
public final class MediaStream {
	private static final String TAG = "MediaStream";

	private static boolean isNeon = false;

	private static boolean isCallNativeLibrary = false;

	public static final int STREAM_STATUS_NOT_OPEN = 0;
	public static final int STREAM_STATUS_OPEN = 1;
	public static final int STREAM_STATUS_OPENNING = 2;
	public static final int STREAM_STATUS_CLOSING = 3;
	public static final int STREAM_STATUS_PLAY = 4;
	public static final int STREAM_STATUS_PAUSE = 5;

	private static final int NULL = -1;
	private static final int TRUE = 1;
	private static final int FALSE = 0;

	private static final int CALLBACK_TYPE_VIDEO = 0;
	private static final int CALLBACK_TYPE_AUDIO = 1;
	private static final int CALLBACK_TYPE_EVENT = 2;

	private static final int HANDLER_OPEN_RESULT = 2000;
	private static final int HANDLER_PLAY_RESULT = 2001;
	private static final int HANDLER_PAUSE_RESULT = 2002;
	private static final int HANDLER_CLOSE_RESULT = 2003;

	private static final int VIEWER_TYPE_SSM	= 1;	// mobile viewer type

	private CNBStream mCNBStream;
	private CNBCallback mStreamCallback;
	private OnMediaListener mListener;

	private StreamHandleManager mStreamHandleManager;
	private String mTranscodeMsg = "";
	private int mTranscodeMsgCode = 0;


	/**
	 * Loads the native library once per process. The flag is set before loading, so a failed load
	 * is never retried, and a failure exits the process with status 1.
	 */
	public static void callNativeLibrary() {
		if(isCallNativeLibrary) return;
		isCallNativeLibrary = true;

		try {
			System.loadLibrary("stream");
		} catch(UnsatisfiedLinkError e) {
			System.exit(1);
		}
	}

	@Deprecated
	public static void setNeon(boolean isNeon) {
		MediaStream.isNeon = isNeon;
	}

	/**
	 * The native library is loaded first. initialize(int) must run before open, because the native
	 * stream and the callback buffers are created there.
	 */
	public MediaStream(OnMediaListener listener) {
		callNativeLibrary();
		mStreamHandleManager = new StreamHandleManager();
		mStreamCallback = new MediaStreamCallback(listener, mStreamHandleManager);
		mListener = listener;
	}

	/**
	 * Sizes the callback buffers, the handle table and the native stream for channelCount
	 * channels. One callback object receives video, audio and event callbacks. An exception is
	 * only caught and logged, which can leave these fields partly set.
	 */
	public void initialize(int channelCount) {
		try {
			((MediaStreamCallback) mStreamCallback).initialize(channelCount);
			mStreamHandleManager.initialize(channelCount);
			mCNBStream = new CNBStream(channelCount);
			mCNBStream.init();
			mCNBStream.setLogLevel(3);
			mCNBStream.setCallback(CALLBACK_TYPE_VIDEO, mStreamCallback);
			mCNBStream.setCallback(CALLBACK_TYPE_AUDIO, mStreamCallback);
			mCNBStream.setCallback(CALLBACK_TYPE_EVENT, mStreamCallback);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * Returns the handle at once; the open result arrives later as HANDLER_OPEN_RESULT. A
	 * configured TimeRange marks the stream as playback, which also sets the transcode flag and
	 * the mobile viewer type.
	 */
	public int open(final String rtspURL, final StreamUrl strUrl, Object userCtx, final TimeRange streamConfig) {
		int streamHandle = mStreamHandleManager.getHandleValue();
		final int availableChannel = getAvailableChannel();
		final boolean isPlayback = streamConfig.isConfigured();

		// Channel, playback flag and user context are stored before the worker starts, because the
		// handler and the callbacks look them up by handle.
		mStreamHandleManager.setData(streamHandle, availableChannel, isPlayback, userCtx);

		// Set mobile viewer type for playback
		if(isPlayback)
			mCNBStream.setMobileViewerType(VIEWER_TYPE_SSM);

		new Thread(new Runnable() {
			public void run() {
				int openResult = NULL;
				try {
					// When the state is 1 and the URL is not redirected, the host is first resolved
					// through a server info request before the URL is read.
					boolean redirectionUrl = (strUrl.getState() == 1 && !strUrl.isRedirected()) ? false : true;
					if(!redirectionUrl) {
						String host = strUrl.getAltHost();
						getRedirectionUrl(host, strUrl);
					}
					String strRTSP = strUrl.getUrl();
					int isAudio = streamConfig.isAudioEnabled() ? TRUE : FALSE;
					int isReplay = streamConfig.isRepeating() ? TRUE : FALSE;
					int isTranscode = isPlayback ? TRUE : FALSE;
					int speed = 1;
					String begin = getStringTime(streamConfig.getStart(), streamConfig.isUtc());
					String end = getStringTime(streamConfig.getEnd(), streamConfig.isUtc());
					String anchor = getStringTime(streamConfig.getAnchor(), streamConfig.isUtc() );
					int offset = streamConfig.getOffset();
					int step = streamConfig.getStep();
	
					// A close issued while this thread is starting sets CLOSING. The native open
					// is then skipped and -100090 is reported instead.
					if(getStreamStatus(streamHandle) != STREAM_STATUS_CLOSING) { 
						openResult = mCNBStream.open(availableChannel, strRTSP, streamHandle, isAudio, isReplay, isTranscode,
								speed, begin, end, anchor, offset, step);

						// read the transcode result code and message
						if(isPlayback) {
							// The info string is split as "TC-RES=<code>;Message=<text>". For
							// example, "TC-RES=0;Message=OK" gives code 0 and message "OK".
							// Strings of 7 characters or fewer are ignored.
							String strInfo = mCNBStream.getAdditionalInfo(availableChannel).toString();
							if(!"".equals(strInfo) && strInfo.length() > 7) {			
								String[] arrMsg = strInfo.split(";");
								String retCode = arrMsg[0].replace("TC-RES=", "");
								int code = Integer.valueOf(retCode);
								setTranscodeMsgCode(code);
								String msg = arrMsg[1].replace("Message=", "");
								setTranscodeMsg(msg);
							}
						}
					} else {	// stream is being closed
						openResult = -100090;
					}

					sendMessage(HANDLER_OPEN_RESULT, streamHandle, openResult, null);
				} catch (Exception e) {
					// Any exception, including a parse failure of the info string, hands the
					// handle to openFailHandle and reports -1000000.
					mStreamHandleManager.openFailHandle(streamHandle);
					sendMessage(HANDLER_OPEN_RESULT, streamHandle, -1000000, null);
					Log.getStackTraceString(e);
				}
			}
		}).start();
		// The open result later moves this status to OPEN or passes the handle to openFailHandle.
		mStreamHandleManager.setStatus(streamHandle, STREAM_STATUS_OPENNING);
		return streamHandle;
	}

	/**
	 * Play
	 * The result is reported as {@link MediaStream#HANDLER_PLAY_RESULT}.
	 */
	public void play(final int streamHandle) {
		// Every play overload runs on its own thread. setPlayResult sets PLAY only when the native
		// result is 0, and every outcome, including exceptions, is reported as
		// HANDLER_PLAY_RESULT.
		new Thread(new Runnable() {
			public void run() {
				try {
					int channel = mStreamHandleManager.getChannel(streamHandle);
					int result = mCNBStream.play(channel);
					setPlayResult(streamHandle, result);
				} catch (Exception e) {
					Log.getStackTraceString(e);
					sendMessage(HANDLER_PLAY_RESULT, streamHandle, -1000000, null);
				}
			}
		}).start();
	}

	/**
	 * Play from a time stamp
	 * The result is reported as {@link MediaStream#HANDLER_PLAY_RESULT}.
	 */
	public void play(final int streamHandle, final double unixTime) {
		new Thread(new Runnable() {
			public void run() {
				int result;
				try {
					int channel = mStreamHandleManager.getChannel(streamHandle);
					result = mCNBStream.play(channel, unixTime);
					setPlayResult(streamHandle, result);
				} catch (Exception e) {
					Log.getStackTraceString(e);
					sendMessage(HANDLER_PLAY_RESULT, streamHandle, -1000000, null);
				}
			}
		}).start();
	}

	/**
	 * Play from a time stamp at a speed
	 * The result is reported as {@link MediaStream#HANDLER_PLAY_RESULT}.
	 */
	public void play(final int streamHandle, final double unixTime, final int speed) {
		new Thread(new Runnable() {
			public void run() {
				int result;
				try {
					int channel = mStreamHandleManager.getChannel(streamHandle);
					result = mCNBStream.play(channel, unixTime, speed);
					setPlayResult(streamHandle, result);
				} catch (Exception e) {
					Log.getStackTraceString(e);
					sendMessage(HANDLER_PLAY_RESULT, streamHandle, -1000000, null);
				}
			}
		}).start();
	}

	/**
	 * Play from a date/time
	 * @param cal The date/time to play from, sent as "yyyyMMdd'T'HHmmss"
	 * @param isGMT <b>true</b> to append "Z" to the time string
	 * @see         #play(int, double)
	 */
	public void play(final int streamHandle, GregorianCalendar cal, boolean isGMT) {
		// The time string is built on the calling thread, before the worker starts.
		final String strTime = getStringTime(cal, isGMT);
		new Thread(new Runnable() {
			public void run() {
				int result;
				try {
					int channel = mStreamHandleManager.getChannel(streamHandle);
					result = mCNBStream.play(channel, strTime);
					setPlayResult(streamHandle, result);
				} catch (Exception e) {
					Log.getStackTraceString(e);
					sendMessage(HANDLER_PLAY_RESULT, streamHandle, -1000000, null);
				}
			}
		}).start();
	}
	
	/**
	 * Play from a date/time at a speed
	 * @param cal The date/time to play from, sent as "yyyyMMdd'T'HHmmss"
	 * @param isGMT <b>true</b> to append "Z" to the time string
	 * @param speed Playback speed
	 * @see         #play(int, double)
	 */
	public void play(final int streamHandle, GregorianCalendar cal, boolean isGMT, final int speed) {
		final String strTime = getStringTime(cal, isGMT);
		new Thread(new Runnable() {
			public void run() {
				int result;
				try {
					int channel = mStreamHandleManager.getChannel(streamHandle);
					result = mCNBStream.play(channel, strTime, speed);
					setPlayResult(streamHandle, result);
				} catch (Exception e) {
					Log.getStackTraceString(e);
					sendMessage(HANDLER_PLAY_RESULT, streamHandle, -1000000, null);
				}
			}
		}).start();
	}

	/**
	 * Pause
	 * Only playback streams can be paused; otherwise {@link MediaStream#HANDLER_PAUSE_RESULT}
	 * is reported with an error.
	 */
	public void pause(final int streamHandle) {
		// A handle that is not playback is rejected here with -100030, and no thread is started.
		if(!mStreamHandleManager.isPlayback(streamHandle)) {
			sendMessage(HANDLER_PAUSE_RESULT, streamHandle, -100030, null);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				int result;
				try {
					int channel = mStreamHandleManager.getChannel(streamHandle);
					result = mCNBStream.pause(channel);
					// A native result of 0 sets PAUSE, and the library reports it with its own pause
					// event. A failure is sent as HANDLER_PAUSE_RESULT.
					if(result == 0)
						mStreamHandleManager.setStatus(streamHandle, STREAM_STATUS_PAUSE);
					else
						sendMessage(HANDLER_PAUSE_RESULT, streamHandle, result, null);
				} catch (Exception e) {
					Log.getStackTraceString(e);
					sendMessage(HANDLER_PAUSE_RESULT, streamHandle, -1000000, null);
				}
			}
		}).start();
	}

	/**
	 * Close
	 * The result is reported as {@link MediaStream#HANDLER_CLOSE_RESULT}.
	 */
	public void close(final int streamHandle) {
		// Close does nothing before initialize has built the native stream, or after destroy.
		if(mCNBStream == null) {
			return;
		}
		// The status is captured before CLOSING is set, so a pending open sees CLOSING and a
		// failed close can restore the earlier status.
		final int prevStatus = getStreamStatus(streamHandle);
		mStreamHandleManager.setStatus(streamHandle, STREAM_STATUS_CLOSING);
		new Thread(new Runnable() {
			public void run() {
				int result = NULL;
				try {
					int channel = mStreamHandleManager.getChannel(streamHandle);
					// A handle that was never opened is not passed to native close; -100013 is
					// reported for it.
					if(prevStatus != STREAM_STATUS_NOT_OPEN)	{
						result = mCNBStream.close(channel);
					} else {
						result = -100013;	//error
					}

					// restore the previous status so close can be retried
					if(result == 0) {
						// On success the handle returns to NOT_OPEN and its channel is released
						// for getAvailableChannel.
						mStreamHandleManager.setStatus(streamHandle, STREAM_STATUS_NOT_OPEN);
						mStreamHandleManager.setOpened(channel, false);
					} else {
						mStreamHandleManager.setStatus(streamHandle, prevStatus);
					}
					sendMessage(HANDLER_CLOSE_RESULT, streamHandle, result, null);
				} catch (Exception e) {
					mStreamHandleManager.setStatus(streamHandle, prevStatus);
					sendMessage(HANDLER_CLOSE_RESULT, streamHandle, -1000000, null);
					Log.getStackTraceString(e);
				}
			}
		}).start();
	}

	/**
	 * Destroy
	 * Releases the handle manager and the native stream.
	 */
	public void destroy() {
		// The handle manager and the callback reference are dropped before the native stream is
		// destroyed. After this, close returns early because mCNBStream is null.
		try {
			mStreamHandleManager.destroy();
			mStreamCallback = null;
			mCNBStream.destroy();
			mCNBStream = null;
			System.gc();
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	/**
	 * Set max buffer size
	 * @param internalBufferSize Buffer size (method parameter)
	 * @param externalBufferSize Buffer size (API parameter)
	 */
	public void setMaxBuffer(int streamHandle, int internalBufferSize, int externalBufferSize) {
		try {
			int channel = mStreamHandleManager.getChannel(streamHandle);
			mCNBStream.setMaxBufferSize(channel, internalBufferSize, externalBufferSize);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	/**
	 * Set size of video surface
	 * @param windowWidth Video width (display)
	 * @param windowHeight Video height (display)
	 */
	public void setDisplaySize(int streamHandle, int windowWidth, int windowHeight) {
		try {
			int channel = mStreamHandleManager.getChannel(streamHandle);
			mCNBStream.setDisplaySize(channel, windowWidth, windowHeight);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	/**
	 * Make to index, which is able to use, when new streaming operates.
	 * @return Index value, which is able to use in a streaming request
	 */
	public synchronized int getAvailableStream() {
		return mStreamHandleManager.getAvailableStream();
	}

	/**
	 * Finds and marks the first channel not yet opened.
	 * @return The channel index, or -1 if none is free
	 */
	private int getAvailableChannel() {
		// The check and the mark happen under the manager's lock, so concurrent callers of this
		// method cannot claim the same channel.
		synchronized (mStreamHandleManager) {
			// -. Finds available channel.
			for(int nIndex = 0; nIndex < mStreamHandleManager.getStreamCount(); nIndex++) {
				if(!mStreamHandleManager.isOpened(nIndex)) {
					mStreamHandleManager.setOpened(nIndex, true);
					return nIndex;
				}
			}
		}
		return NULL;
	}

	/**
	 * Set the result of play.
	 * @param result {@link com.samsung.techwin.ipolis.stream.CNBStream#play(int)}
	 */
	private void setPlayResult(int streamHandle, int result) {
		if(result == 0) {
			mStreamHandleManager.setStatus(streamHandle, STREAM_STATUS_PLAY);
		}
		sendMessage(HANDLER_PLAY_RESULT, streamHandle, result, null);
	}

	/**
	 * Get playback time of configuration string format
	 * @param cal A <b>Calendar</b> object
	 * @param isUtc <b>true</b> to append "Z"
	 * @return The date/time String as "yyyyMMdd'T'HHmmss", optionally followed by "Z"
	 * @see        #open(String, StreamUrl, Object, TimeRange)
	 */
	private String getStringTime(final GregorianCalendar cal, boolean isUtc) {
		// A null calendar yields null, which lets open pass unset times through. A formatting
		// exception yields "". The "Z" is only appended: the time is always formatted in the
		// default time zone.
		if(cal == null) return null;
		String strTime = "";
		try {
			DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			strTime = df.format(cal.getTime());
			if(isUtc) strTime = strTime + "Z";
		} catch (Exception e) { Log.getStackTraceString(e); }
		return strTime;
	}

	/**
	 * redirection url
	 * (request the server address for the host)
	 * Changes the url host if the request succeeds.
	 */
	private int getRedirectionUrl(String host, StreamUrl strUrl) {
		// The result stays 3 if the request throws. The URL host is changed only when the result
		// is 0, and open ignores the return value.
		int result = 3;
		try {
			ServerInfoClient svi = new ServerInfoClient(host);
			result = svi.requestServerInfo();
			
			if(result == 0){
				strUrl.setHost(svi.getServerIp());
				strUrl.setRedirected(true);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Get connection state
	 * @param streamHandle
	 * @return One of the following values:
	 *    		{@link #STREAM_STATUS_NOT_OPEN}
	 *    		{@link #STREAM_STATUS_OPEN}
	 *    		{@link #STREAM_STATUS_OPENNING} ,
	 *    		{@link #STREAM_STATUS_CLOSING}
	 *    		{@link #STREAM_STATUS_PAUSE}
	 *    		{@link #STREAM_STATUS_PLAY}
	 */
	public int getStreamStatus(int streamHandle) {
		return mStreamHandleManager.getStatus(streamHandle);
	}

	/**
	 * Get transcode message
	 * @return the transcode message
	 */
	public String getTranscodeMsg(){
		return mTranscodeMsg;
	}

	/**
	 * Get transcode message code
	 * @return the transcode message code
	 */
	public int getTranscodeMsgCode(){
		return mTranscodeMsgCode;
	}

	/**
	 * Get video frame rate
	 * @return Frame rate, or -1 on error
	 */
	public int getVideoFrameRate(int streamHandle) {
		int frameRate = -1;
		try {
			int channel = mStreamHandleManager.getChannel(streamHandle);
			frameRate = mCNBStream.getVideoFrameRate(channel);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		return frameRate;
	}

	/**
	 * Set transcode message
	 * @param msg
	 */
	private void setTranscodeMsg(String msg)
	{
		mTranscodeMsg = msg;
	}

	/**
	 * Set transcode message code
	 * @param code
	 */
	public void setTranscodeMsgCode(int code)
	{
		mTranscodeMsgCode = code;
	}

	/**
	 * Route message (thread to main-thread) 
	 */
	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		// Results are dropped when there is no handler.
		if(mHandler == null) return;
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Receives stream events, audio and video frames.
	 */
	public interface OnMediaListener {
		public void onEvent(EventInfo event, Object object);
		public void onAudio(AudioInfo audio, Object object);
		public void onVideo(VideoInfo video, Object object);
	}
	
	/**
	 * A Handler created without a Looper binds to the thread that constructs MediaStream, so
	 * results and listener events run on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int channel, streamHandle, result;
			Object object;
			EventInfo eventInfo;
			stEventInfo stEventInfo;
			switch(msg.what) {
			case HANDLER_OPEN_RESULT:
				streamHandle = msg.arg1;
				result = msg.arg2;
				// Channel and context are read before removeData, so the event still carries them
				// when the open failed.
				channel = mStreamHandleManager.getChannel(streamHandle);
				object = mStreamHandleManager.getUserCtx(streamHandle);
				
				if(result == 0) {
					mStreamHandleManager.setStatus(streamHandle, STREAM_STATUS_OPEN);
				} else {
					mStreamHandleManager.openFailHandle(streamHandle);
				}
				if(result != 0) {
					mStreamHandleManager.removeData(streamHandle);
				}
				stEventInfo = new stEventInfo(channel, streamHandle,
						EventInfo.MEDIA_TYPE_CHANNEL,
						EventInfo.EVENT_TYPE_OPEN,
						result);
				mListener.onEvent(new EventInfo(stEventInfo), object);
				break;
			case HANDLER_PLAY_RESULT:
				streamHandle = msg.arg1;
				result = msg.arg2;
				channel = mStreamHandleManager.getChannel(streamHandle);
				object = mStreamHandleManager.getUserCtx(streamHandle);
				stEventInfo = new stEventInfo(channel, streamHandle,
							EventInfo.MEDIA_TYPE_CHANNEL,
							EventInfo.EVENT_TYPE_PLAY,
							result);
				mListener.onEvent(new EventInfo(stEventInfo), object);
				break;
			case HANDLER_PAUSE_RESULT:
				streamHandle = msg.arg1;
				result = msg.arg2;
				channel = mStreamHandleManager.getChannel(streamHandle);
				object = mStreamHandleManager.getUserCtx(streamHandle);
				stEventInfo = new stEventInfo(channel, streamHandle,
						EventInfo.MEDIA_TYPE_CHANNEL,
						EventInfo.EVENT_TYPE_PAUSE,
						result);
				mListener.onEvent(new EventInfo(stEventInfo), object);
				break;
			case HANDLER_CLOSE_RESULT:
				streamHandle = msg.arg1;
				result = msg.arg2;
				channel = mStreamHandleManager.getChannel(streamHandle);
				object = mStreamHandleManager.getUserCtx(streamHandle);
				
				// Data is removed only on success, so a failed close can be retried with the same
				// handle.
				if(result == 0) {
					mStreamHandleManager.removeData(streamHandle);
				}
				stEventInfo = new stEventInfo(channel, streamHandle,
						EventInfo.MEDIA_TYPE_CHANNEL,
						EventInfo.EVENT_TYPE_CLOSE,
						result);
				mListener.onEvent(new EventInfo(stEventInfo), object);
				break;
			}
			super.handleMessage(msg);
		}
	};
}
