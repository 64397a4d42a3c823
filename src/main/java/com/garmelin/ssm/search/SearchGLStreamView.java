package com.garmelin.ssm.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import app.gl.overlay.AbstractGLStreamView;
import app.gl.overlay.StreamMesh;
import c.c.a.a.stream.StreamUrl;
import c.c.a.a.stream.TimeRange;
import app.util.Logger;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ContentInfo;
import com.garmelin.ssm.common.ItemData;
import com.samsung.techwin.ipolis.stream.VideoInfo;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Playback view for one recorded camera stream. Once end-playback is set, play and pause are
 * ignored until it is cleared.
 */
public class SearchGLStreamView extends AbstractGLStreamView {
	// for debugging
	private static final String TAG = "SearchGLStreamView";

	private String mCameraId;
	/**
	 * Taken from the first frame only, and only when that frame's timestamp is negative; otherwise
	 * it stays 0. It is subtracted from every later timestamp.
	 */
	double mCurrentTimeOffset = 0;

	boolean mFirstFrame = true;

	// 디스플레이 시간.
	private double mCurrentDisplayTime = 0;

	// 가장 마지막으로 업데이트 된 프레임의 TimeStamp.
	private double mLastTimeStamp = 0;

	// 녹화 영상 플레이 최대 시간
	private int mMaxTime = 3600;

	// 플레이백 종료 여부
	private boolean mbEndPlayback = false;

	// Recording stream code ("H" normal, "L" low) asked for in every stream URL.
	private String mRecordCode = "L";
	
	
	public SearchGLStreamView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Logger.debug(TAG, "############ SearchGLStreamView()");
	}

	// The last argument carries the recording stream code; it is kept before setConfig runs.
	@Override
	public void initStreams(int streamCount, ArrayList<ItemData> cameras, Handler handler, String config, String recordCode)
	{
		mRecordCode = recordCode;
		super.initStreams(streamCount, cameras, handler, config, recordCode);
	}

	// 개체 목록에서 Key가 일치하는 개체를 찾아내는 함수
	public ItemData findCamera(ArrayList<ItemData> a_cameraList, String a_sKey)
	{
		// 개체 목록을 차례로 확인
		for (ItemData data : a_cameraList) {
			// Key를 비교해 값이 일치하는 개체가 있는지 확인하고 반환.
			if (a_sKey.equals(data.getKey())) {
				return data;
			}
		}

		// 일치하는 개체가 없을 경우 null 반환.
		return null;
	}

	// 스트림 재생을 요청.
	public void play(int a_nChannelId, double a_dStartTime, int a_nSpeed)
	{
		// Setting mLastTimeStamp to the start time makes onDeliverVideo drop frames stamped
		// earlier than the requested position.
		Logger.debug(TAG, "############ play()");
		
		// End play-back 상태에서는 Play를 요청하면 안됨.
		if(mbEndPlayback)
			return;
		
		// Update last timestamp
		mLastTimeStamp = a_dStartTime;

		// Unfreeze current channel.
		channels.get(a_nChannelId).setFrozen(false);

		// a_nChannelId indexes the channels list; mediaStream is addressed by the channel's own
		// id, which may differ.
		int handle = channels.get(a_nChannelId).getChannelId();

		// Play stream
		mediaStream.play(handle, a_dStartTime, a_nSpeed);

		Logger.debug(TAG, "play() Stream Playing, Index: " + a_nChannelId + ", Speed: " + a_nSpeed + ", Handle: " + handle);
	}

	@Override
	public void onDeliverVideo(VideoInfo videoInfo)
	{

		Logger.debug(TAG, "############ onDeliverVideo()");
		if(videoInfo != null)
		{
			// Get timestamp and post it to the handler to update UI.
			double timestamp = videoInfo.getTimeStamp();

			Logger.debug(TAG, "onDraw() timeStamp : " + timestamp);

			// The first delivered frame fixes the offset for the rest of the session; mFirstFrame
			// is never set back to true here.
			if(mFirstFrame)
			{
				if(timestamp < 0)
					mCurrentTimeOffset = videoInfo.getTimeStamp();
				
				mFirstFrame = false;
				
			}

			// Example: first frame at -2.5 gives offset -2.5, so a frame at -1.0 becomes 1.0.
			// Frames below mLastTimeStamp are skipped and the display time is left unchanged.
			double adjustedTimeStamp = timestamp - mCurrentTimeOffset;

			Logger.debug(TAG, "onDraw() timeStamp : " + timestamp + ", adjustedTimeStamp : " + adjustedTimeStamp);
			// Filter out old time
			if (adjustedTimeStamp < mLastTimeStamp)
			{
				// 이전 시간의 타임 스템프 Skip.
			}
			else
			{
				// Initiate closing of playback when timestamp is out-of-range. 
				if(adjustedTimeStamp >= mMaxTime)
				{
					// Channel 0 receives null instead of this frame once the adjusted time reaches
					// mMaxTime (3600 by default).
					videoInfo = null;
					Logger.debug(TAG, "onDraw() VideoInfo timestamp out of range.");
					Logger.debug(TAG, "onDraw() Initiating closing playback.");
					Logger.debug(TAG, "onDraw() timeStamp: " + timestamp + " / adjustedTimeStamp: " + adjustedTimeStamp + " / last timestamp: " + mLastTimeStamp + " / mMaxTime: " + mMaxTime);

					// Reset last timestamp
					mLastTimeStamp = 0;

					// Set the timestamp value to maximum
					mCurrentDisplayTime = mMaxTime;
				}
				else
				{
					// Update last timestamp
					mLastTimeStamp = adjustedTimeStamp;

					// 디스플레이 시간 업데이트.
					mCurrentDisplayTime = adjustedTimeStamp;
				}
			}
			// Posted for every non-null frame, skipped ones included, so the UI gets the previous
			// display time again for late frames.
			postMessage(111, 0, 0, mCurrentDisplayTime);
		}

		// Send to stream
		channels.get(0).onReceiveVideo(videoInfo);
	}

	// Search record for playback
	public void searchRecords(GregorianCalendar a_StartTime, GregorianCalendar a_EndTime, GregorianCalendar a_EventTime, boolean a_bUtc, int a_nOverlap, int a_nSpeedScale)
	{
		audioController.configure(a_StartTime, a_EndTime, a_EventTime, a_bUtc, a_nOverlap, a_nSpeedScale);
	}

	public void setVideoLossCheck(boolean a_bVideoLossCheck, float a_fBaseSize)
	{
		channels.get(0).setVideoLossCheck(a_bVideoLossCheck, a_fBaseSize);
	}

	// Get snapshot image of the channel
	public Bitmap captureFrame(int a_index)
	{
		return channels.get(a_index).snapshot();
	}


	// 스트림 재생 일시 중지.
	public void pause(int a_nChannelId)
	{
		// End play-back 상태에서는 Pause를 요청하면 안됨.
		if(mbEndPlayback)
			return;

		if(mediaStream == null)
		{
			return;
		}

		// Reset last timestamp
		mLastTimeStamp = 0;

		// Freeze current channel.
		channels.get(a_nChannelId).setFrozen(true);

		// mLastTimeStamp was reset to 0 above, so frames arriving while paused are not filtered
		// until play sets a new start time.
		int handle = channels.get(a_nChannelId).getChannelId();

		mediaStream.pause(handle);

		Logger.debug(TAG, "pause() Stream Pausing : " + a_nChannelId + ", Handle : " + handle);
	}

	// 스트림에 대한 설정 설정.
	@Override
	protected void setConfig()
	{
		Logger.debug(TAG, "setConfig()");
		ItemData data;
		String sCameraId;
		
		// One StreamUrl per camera, all using the same profileIndex.
		int channelCount = cameraList.size();

		// 목록의 모든 개체들을 반복.
		for (int ch = 0; ch < channelCount; ch++)
		{
			// 목록에서 ItemData 변수를 획득.
			data = cameraList.get(ch);
			// 개체로부터 Key ID를 구함.
			sCameraId = data.getKey();
			
			// Set each profile as current selected in the list.
			setProfileUidFromIndex(ch, profileIndex);
			
			AppSession.getServerInfo();
			StreamUrl token = new StreamUrl(data.getUserName(), data.getPassword(), data.getHost(), data.getRtspPort(), sCameraId, profileUid, false, -1, true, mRecordCode);
			if(data.isLoaded())
			{
				// Builds "&pw1=..&pw2=.." from the decoded values, skipping empty ones but keeping
				// their position. Example: {"a","","c"} gives "&pw1=a&pw3=c". The array must hold
				// at least getCount() entries.
				String[] arrDecoded = data.getDecodedValues();
				String addArgument = "";

				for(int j=0; j<data.getCount(); j++) {
					if(!"".equals(arrDecoded[j]))
						addArgument += "&pw" + (j+1) + "=" + arrDecoded[j];
				}

				token.setAdditionalArguments(addArgument);
			}
			streamSettings.add(token);
		}

		// A new controller replaces any earlier one on each setConfig; searchRecords configures
		// whichever instance is current.
		audioController = new TimeRange(false, true);
	}

	public void setMirrored(boolean a_bMirrored)
	{
		channels.get(0).setMirrored(a_bMirrored);
	}

	// 카메라 ID를 설정.
	public void setCameraIndex(String a_nCurrentCameraIdx)
	{
		mCameraId = a_nCurrentCameraIdx;
	}

	// 카메라 정보를 설정.
	public void setCameraInfo(ArrayList<ItemData> a_cameraList)
	{
		if (a_cameraList == null)
		{
			return;
		}

		// 채널 개수 구하기
		int channelCount = channels.size();

		// 채널 개수 만큼 반복
		for (int channel = 0; channel < channelCount; channel++)
		{
			// Channels are matched to list items by camera id. Unmatched channels get video status
			// 0 and their mute state is left untouched.
			ItemData currentData = findCamera(a_cameraList, channels.get(channel).getCameraId());

			int frameStat = 0;

			// 각 Stream에 대한 처리.
			if (currentData == null)
			{
				frameStat = 0;
			}
			else
			{
				// 선택 되었는지 여부와 깜빡임 여부.
				boolean isSelected = currentData.isVideoOn();
				boolean isBlinking = currentData.isCovert();

				// Blinking cameras get status 1 only when permission bit 0x80 is set; selected
				// non-blinking cameras do not need it. Either way the content entry must exist and
				// be enabled.
				boolean isAudioSupported = ((AppSession.getUserInfo().getFlags() & 0x80L) != 0L);

				if (currentData.getIndex() >= 0
						&& ((ContentInfo) AppSession.getServers().get(currentData.getIndex())).isEnabled()
						&& ((isSelected == true && isBlinking == true && isAudioSupported == true)
						|| (isSelected == true && isBlinking == false))) {
					frameStat = 1;
				}

				else frameStat = 0;

				boolean mute = false;
				// The user's mute choice applies only when mute is configured; otherwise the
				// channel is unmuted.
				if(AppSession.getUserInfo().isMuteConfigured() == true) mute = AppSession.getUserInfo().isMuted();

				channels.get(channel).setMuted(mute);
			}

			if(frameStat == 0)
				channels.get(channel).setVideoStatus(0);
			else
				channels.get(channel).setVideoStatus(1);
		}
	}



	/**
	 * Also freezes or unfreezes channel 0. While true, play and pause return early and
	 * surfaceCreated skips stream setup.
	 */
	public void setEndPlayback(boolean a_bEndPlayback) {
		// Set end playback status
		channels.get(0).setFrozen(a_bEndPlayback);
		mbEndPlayback = a_bEndPlayback;
	}

	// Playback 재생 제한 시간을 설정합니다.
	public void setMaxTime(int a_nMaxTime)
	{
		mMaxTime = a_nMaxTime;
	}


	public void setStartTime(long startTime) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder a_surfaceHolder)
	{
		Logger.debug(TAG, "############ surfaceCreate()");

		// Reset exiting flag
		exiting = false;

		// exiting is cleared even when setup is skipped.
		if(mbEndPlayback)
		{
			Logger.debug(TAG, "surfaceCreated() mbEndPlayback : "+mbEndPlayback);
			return;
		}

		super.surfaceCreated(a_surfaceHolder);

		// Only one channel is used, so the loop resets channel 0 once.
		int channelCount = 1;

		if(channels.size() > 0)
		{
			for (int channel = 0; channel < channelCount; channel++)
			{
				channels.get(0).reset(false);
			}
		}
		// channels의 크기가 0이면 1개의 camera에 대한 스트림을 생성
		else
		{
			gridColumns = 1;

			// Reset channel selection
			selectedChannel = 0;

			// With no channels yet, a single mesh is built from the first camera, so cameraList
			// must not be empty here.
			StreamMesh stream0 = new StreamMesh(getContext(), 0, 0, 1, handler, cameraList.get(0), groupId);
			stream0.setVideoLossCheck(true, 60f);
			stream0.setShowIcons(false);
			
			boolean isEnable = cameraList.get(0).isRemovable();
			stream0.setEnabled(isEnable);
			
			stream0.reset(false);
			stream0.setShowTitle(ready);
			channels.add(stream0);

			// Posted only after the new mesh has been added to channels.
			postMessage(888, 0, 0, null);
		}
	}
}
