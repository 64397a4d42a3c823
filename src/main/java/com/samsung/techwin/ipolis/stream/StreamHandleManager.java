package com.samsung.techwin.ipolis.stream;

import java.util.Hashtable;

/**
 * It is used to create a temporary handle value in an application.
 */
final class StreamHandleManager {
	/**
	 * Handles are issued from this base upward, so they cannot overlap the small channel indices
	 * 0..streamCount-1 kept in the arrays below.
	 */
	private static final String TAG = "StreamHandleManager";
	private static final int BASE_HANDLE_VALUE = 1000000000;
	private int mCurrentHandle = BASE_HANDLE_VALUE;
	private boolean[] mIsOpened = null;
	private Object[] mUserContext = null;
	private Hashtable<Integer, Integer> mStreamHandleTable;
	private Hashtable<Integer, Integer> mStatusTable;
	private int streamCount = 0;
	private boolean[] mIsPlayback = null;
	private boolean mIsDestroyed = false;

	public void destroy() {
		// The flag is set first so that openFailHandle, removeData and setOpened return early. The
		// getters instead rely on the fields being null and fall into their catch blocks.
		mIsDestroyed = true;
		mIsOpened = null;
		mUserContext = null;
		if (mStreamHandleTable != null)
			mStreamHandleTable.clear();
		mStreamHandleTable = null;
		streamCount = 0;
		mIsPlayback = null;
		if (mStatusTable != null)
			mStatusTable.clear();
		mStatusTable = null;
	}

	/**
	 * Returns the value of the available Stream . a Return the number of
	 * available stream .
	 * 
	 * @return available Stream ( Number )
	 */
	public synchronized int getAvailableStream() {
		int value = 0;
		// Before initialize or after destroy, streamCount is 0, so this returns 0 without touching
		// the null array.
		for (int i = 0; i < streamCount; i++) {
			if (!mIsOpened[i])
				value++;
		}
		return value;
	}

	/**
	 * Get the channel of a stream handle
	 * 
	 * @param streamhandle
	 * @return channel, or -1 if the handle is unknown
	 */
	public int getChannel(int streamhandle) {
		try {
			// An unknown handle makes get() return null, and unboxing it throws, which gives -1. A
			// table nulled by destroy gives -1 the same way.
			return mStreamHandleTable.get(streamhandle);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Return the value of the temporary handle to the application. return
	 * BASE_HANDLE_VALUE +1 ~ 2000000001
	 * 
	 * @return temporary handle value
	 */
	public synchronized int getHandleValue() {
		// The counter resets only after it passes 2000000000. The call that returns 2000000001 is
		// followed by one that returns 1000000001, so the value never reaches int overflow.
		if (mCurrentHandle > BASE_HANDLE_VALUE * 2)
			mCurrentHandle = BASE_HANDLE_VALUE;
		return ++mCurrentHandle;
	}

	/**
	 * Return the value of the stream handle status.
	 * 
	 * @param streamhandle
	 * @return Stream status
	 */
	public int getStatus(int streamhandle) {
		try {
			// An unknown handle or a destroyed table gives 0, the same status setData stores for a
			// new handle.
			return mStatusTable.get(streamhandle);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the number of streams set by initialize.
	 * 
	 * @return Stream ( Number )
	 */
	public int getStreamCount() {
		return streamCount;
	}

	/**
	 * Returns the value of the UserContext Stream. Stream a Return the
	 * UserContext the UserContext of Stream.
	 * 
	 * @param streamhandle
	 * @return UserContext
	 */
	public Object getUserCtx(int streamhandle) {
		try {
			// An unknown handle gives channel -1, and indexing with it throws, so the result is
			// null.
			return mUserContext[getChannel(streamhandle)];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Initializes a stream are used .
	 * 
	 * @param streamcount
	 */
	public void initialize(int streamcount) {
		// This replaces every array and table, dropping any handles still recorded, and clears the
		// destroy flag so the mutators work again. A negative count throws
		// NegativeArraySizeException.
		streamCount = streamcount;
		mIsOpened = new boolean[streamCount];
		mIsPlayback = new boolean[streamCount];
		mUserContext = new Object[streamCount];
		mStreamHandleTable = new Hashtable<Integer, Integer>();
		mStatusTable = new Hashtable<Integer, Integer>();
		mIsDestroyed = false;
	}

	/**
	 * Returns the status of one stream( Opend ).
	 * 
	 * @param channel
	 * @return Result value
	 */
	public boolean isOpened(int channel) {
		boolean value = false;
		try {
			// The argument indexes the channel array directly. Out of range, or after destroy, the
			// result is false.
			value = mIsOpened[channel];
		} catch (Exception e) {
			e.getStackTrace();
		}
		return value;
	}

	/**
	 * Returns whether the stream is a playback stream.
	 * 
	 * @param streamhandle
	 * @return Stream playback status
	 */
	public boolean isPlayback(int streamhandle) {
		boolean value = false;
		// An unknown handle maps to channel -1, and the index throws, so the result is false.
		try {
			// Get channel number
			value = mIsPlayback[getChannel(streamhandle)];
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Marks the channel of a stream handle as not open after a failed open.
	 * 
	 * @param streamHandle
	 *            value
	 */
	public void openFailHandle(int streamHandle) {
		if (mIsDestroyed)
			return;
		try {
			// An unknown handle throws here, before any state changes. The handle-to-channel
			// mapping is kept, so getChannel still resolves it.
			int channel = mStreamHandleTable.get(streamHandle);

			mStatusTable.put(streamHandle, 0);

			mIsOpened[channel] = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Remove store the transferred results .
	 * 
	 * @param streamHandle
	 *            value
	 */
	public void removeData(int streamHandle) {
		if (mIsDestroyed)
			return;
		try {
			// An unknown handle throws here, before any state changes, so a second removal of the
			// same handle does nothing.
			int channel = mStreamHandleTable.get(streamHandle);
			mIsOpened[channel] = false;
			mUserContext[channel] = null;
			mStreamHandleTable.remove(streamHandle);
			mStatusTable.remove(streamHandle);
		} catch (Exception e) {
		}
	}

	/**
	 * To save the results passed in a temporary Handler .
	 * 
	 * @param handle
	 * @param channel
	 * @param isPlayback
	 * @param usercontext
	 */
	public void setData(int handle, int channel, boolean isPlayback,
			Object usercontext) {
		try {
			// The tables are written before the arrays. A channel outside 0..streamCount-1 leaves
			// the handle in both tables while the arrays are unchanged. This does not mark the
			// channel open.
			mStreamHandleTable.put(handle, channel);
			mStatusTable.put(handle, 0);
			mUserContext[channel] = usercontext;
			mIsPlayback[channel] = isPlayback;
		} catch (Exception e) {
		}
	}

	/**
	 * Set the channel status .
	 * 
	 * @param channel
	 * @param open
	 */
	public void setOpened(int channel, boolean open) {
		if (mIsDestroyed)
			return;
		try {
			// As in isOpened, the argument is used as a channel index.
			mIsOpened[channel] = open;
		} catch (Exception e) {
		}
	}

	/**
	 * Update Stream status value.
	 * 
	 * @param streamhandle
	 * @param value
	 */
	public void setStatus(int streamhandle, int value) {
		// Only the table is checked, not the destroy flag. After destroy the table is null, so
		// this returns.
		if (mStatusTable == null)
			return;
		mStatusTable.put(streamhandle, value);
	}
}
