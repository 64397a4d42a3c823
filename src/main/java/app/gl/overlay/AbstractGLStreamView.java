/*
 * Shows several camera streams on one OpenGL surface. Each StreamMesh in channels draws one camera
 * through a shared StreamRenderer. A caller runs initStreams, prepare and videoPlay, then open,
 * which queues either the current page or the selected channel in channelStatus. checkOpenWait
 * starts queued opens through MediaStream only when no slot is occupied. The open and close events
 * that MediaStream reports back through onEvent advance channelStatus and retry the queue, while
 * destroy closes everything and resets all statuses.
 */
package app.gl.overlay;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.garmelin.ssm.common.ItemData;
import com.samsung.techwin.ipolis.stream.AudioInfo;
import com.samsung.techwin.ipolis.stream.EventInfo;
import com.samsung.techwin.ipolis.stream.MediaStream;
import com.samsung.techwin.ipolis.stream.VideoInfo;

import app.util.AppUtils;
import app.util.Logger;
import c.c.a.a.stream.StreamUrl;
import c.c.a.a.stream.TimeRange;

import java.util.ArrayList;

/**
 * Implements MediaStream.OnMediaListener, so the MediaStream created in prepare calls onEvent,
 * onVideo and onAudio on this instance. Events are dropped unless the playback thread is running
 * and exiting is false, and audio and video are also dropped while paused.
 */
public class AbstractGLStreamView extends GLSurfaceView implements MediaStream.OnMediaListener {

    /**
     * Set to false when an open succeeds (event 20 with code 0). While it is true, onVideo and
     * onAudio drop their data.
     */
    protected boolean paused = false;
    /**
     * Cleared by destroy. When it is set, open posts a failure message and marks every channel
     * lost, then keeps queuing.
     */
    private boolean unauthorized = false;
    protected Context context;
    /**
     * Playback thread from videoPlay. destroy(true) sets it to null, which also ends its loop.
     */
    private Thread videoThread = null;
    /**
     * Reused by getNetworkIconTimeArray, so every caller receives the same list instance.
     */
    ArrayList<Float> networkIconArray;
    /**
     * Shared with the StreamRenderer built in initRenderer, with indexes matching channelStatus
     * and cameraList. Its size must not exceed channelStatus.length, because the status loops
     * index both arrays by channels.size().
     */
    protected ArrayList<StreamMesh> channels = new ArrayList<>();

    protected String groupId;
    /**
     * Maximum number of streams open at once, and also the page size. initStreams divides by it,
     * so it must be positive there.
     */
    protected int streamCount = 1;
    protected int gridColumns = 1;

    protected boolean ready = false;

    protected ArrayList<StreamUrl> streamSettings = new ArrayList<>();
    protected ArrayList<ItemData> cameraList = new ArrayList<>();

    protected GLSurfaceView.Renderer renderer = null;
    protected int surfaceWidth, surfaceHeight;
    /**
     * One entry per entry in cameraList, indexed like channels. Values as the code uses them: 0
     * idle, 1 queued to open, 2 open requested, 3 open confirmed, 4 close requested, 5 closed, 6
     * close pending with a reopen queued. Statuses 2, 3, 4 and 6 occupy a slot.
     */
    private int[] channelStatus;

    /**
     * This default is replaced in the constructor by the status bar height plus 70 dp converted to
     * pixels.
     */
    protected int displayOffset = 140;
    /**
     * Index of the first channel on the current page. open and dispatchAudio add page positions to
     * it.
     */
    protected int channelOffset = 0;
    protected int pageIndex = 0;
    /**
     * -1 means grid view. A value of 0 or more is added to channelOffset to pick the single
     * channel that open queues, and it turns on audio and full frames in openChannel.
     */
    protected int selectedChannel = -1;

    /**
     * 0, 1 and 2 select the high, medium and low profile in setProfileUidFromIndex. open forces 2
     * in grid view.
     */
    protected int profileIndex = 0;
    protected int profileUid = 0;
    protected boolean exiting = false;
    private boolean prepared = false, playing = false;
    /**
     * Starts true. openChannel clears it only when the audio controller reports audio enabled, and
     * any close or stopAllChannels sets it again.
     */
    private boolean outputBlocked = true;
    /**
     * Like unauthorized, it is checked by open and setChannelAudioEnabled and cleared by destroy.
     */
    private boolean connectFailed = false;

    protected TimeRange audioController;
    protected MediaStream mediaStream;
    protected int multiIndex;

    protected Handler handler;
    /**
     * Makes dispatchVideo swallow its first call. It is never reset in this class, so only the
     * first call in the view's lifetime is skipped.
     */
    private boolean firstPacket = false;

    private final static String TAG = "AbstractGLStreamView";

    static {
        String[] purposes = {"", "H", "M", "L"};
    }

    public AbstractGLStreamView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Logger.log(TAG, "AbstractGLStreamView()");
        this.context = context;
        displayOffset = TheApp.getStatusBarHeight() + AppUtils.dpToPx(getContext(), 70);

        // setEGLContextClientVersion must come before setRenderer, which initRenderer calls, so
        // the order of these two lines matters.
        setEGLContextClientVersion(2);
        initRenderer();
    }
    public void initRenderer() {
        Logger.log(TAG, "checkAndSetRenderer()");
        // GLSurfaceView accepts setRenderer only once per view, so initRenderer cannot run twice.
        // The renderer holds the same channels list, so meshes added later are drawn.
        renderer = new StreamRenderer(context, this, channels);
        setRenderer(renderer);
    }

    protected void setConfig() {
        Logger.log(TAG, "AbstractGLStreamView setConfig()");
    }

    /**
     * Must run before open and the event handlers, because it allocates channelStatus, which every
     * status method indexes. Cameras are appended to cameraList and do not replace earlier ones.
     */
    public void initStreams(int streamCount, ArrayList<ItemData> cameras, Handler handler, String config, String authInfo) {
        this.streamCount = streamCount;
        cameraList.addAll(cameras);
        this.handler = handler;
        this.groupId = config;
        if (streamCount > 1)
            gridColumns = (int) Math.sqrt(streamCount);

        // pad the camera list with empty entries up to a full page
        int remainder = cameraList.size() % streamCount;
        // Example: 5 cameras with streamCount 4 give remainder 1 and padding 3, so the list holds
        // 8 entries. With 8 cameras the remainder is 0 and nothing is added.
        int padding = streamCount - remainder;
        if (padding > 0 && remainder > 0) {
            for (int i = 0; i < padding; i++) {
                ItemData emptyCamera = new ItemData("", 0, "", 0L);
                cameraList.add(emptyCamera);
            }
        }

        int size = cameraList.size();
        // Reallocated on each call, so every channel status returns to 0.
        channelStatus = new int[size];
        for (int i = 0; i < size; i++)
            channelStatus[i] = 0;

        setConfig();
    }

    /**
     * Classifies the code by range and logs it: negative codes are FFmpeg errors, below 1000 RTSP,
     * below 100000 libstream, and anything higher internal. Only the RTSP codes 401 and 701 post a
     * message to the handler.
     */
    private void reportError(int errorCode, int index, int handle) {
        String message;
        if (errorCode < 0)
            message = "errorProcess() FFmpeg Error : Handle = " + handle + ", Value = " + errorCode;
        else if (errorCode < 1000) {
            if (errorCode == 401)
                postMessage(11, R.string.User_Authentication_Failed, 0, null);
            else if (errorCode == 701)
                postMessage(333, 0, 0, null);
            message = "errorProcess() RTSP Command Error : Handle = " + handle + ", Value = " + errorCode;
        } else if (errorCode < 100000)
            message = "errorProcess() libstream Error : Handle = " + handle + ", Value = " + errorCode;
        else if (errorCode >= 100000)
            message = "errorProcess() internal Error : Handle = " + handle + ", Value = " + errorCode;
        else
            message = "errorProcess() Global Error : Handle = " + handle + ", Value = " + errorCode;

        Logger.log(TAG, message);
    }
    /**
     * The playback thread of videoPlay calls this with null on every cycle, so after the first
     * skipped call onDeliverVideo receives null from there. onVideo passes real frames instead.
     */
    private void dispatchVideo(VideoInfo info) {
        if (!firstPacket) {
            firstPacket = true;
            return;
        }

        onDeliverVideo(info);
    }
    /**
     * Hook for subclasses that here only logs. It may receive null from the playback thread.
     */
    protected void onDeliverVideo(VideoInfo videoInfo) {
        Logger.log(TAG, "AbstractGLStreamView onDeliverVideo()");
    }
    /**
     * Counts free slots as streamCount minus the channels whose status is 2, 3, 4 or 6. Example:
     * streamCount 4 with statuses 3, 3, 4, 0 gives 1.
     */
    private int getAvailableCount() {
        int available = streamCount;
        for (int i = 0; i < channels.size(); ++i) {
            if (channelStatus[i] == 3 || channelStatus[i] == 2 || channelStatus[i] == 4 || channelStatus[i] == 6)
                --available;
        }

        return available;
    }

    /**
     * Starts queued channels (status 1) only when every slot is free, meaning nothing is opening,
     * open or closing. openChannel rechecks the free count, so at most streamCount channels move
     * to 2 per pass. The rest stay at 1 until the next open or close event calls this again, and
     * an exception on one channel does not stop the others.
     */
    private void checkOpenWait() {
        Logger.log(TAG, "checkOpenWait()");
        final int avaliable = getAvailableCount();
        StringBuilder status = new StringBuilder();
        for (int i = 0; i < channels.size(); i++)
            status.append(channelStatus[i]).append(", ");
        Logger.log(TAG, "checkOpenWait() Status : " + status.toString());
        Logger.log(TAG, "checkOpenWait() AvailableCount : " + avaliable);
        if (streamCount == avaliable) {
            for (int i = 0; i < channels.size(); i++) {
                if (channelStatus[i] == 1) {
                    try {
                        openChannel(i);
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            return;
        }
    }
    /**
     * Code 0 marks the channel open (3) and clears paused. Any other code returns it to idle
     * unless a close was already requested (4 or 6), so a pending close or reopen survives.
     * Indexes outside channelStatus, such as -1 from an event without an attachment, are ignored.
     */
    private void updateChannelState(int channel, int code) {
        if (channel >= 0 && channel < channelStatus.length) {
            if (code == 0) {
                paused = false;
                channelStatus[channel] = 3;
            } else if (channelStatus[channel] != 4 && channelStatus[channel] != 6)
                channelStatus[channel] = 0;
        }
    }

    /**
     * Negative and out-of-range indexes are ignored.
     */
    private void setChannelError(int index, boolean state) {
        if (index < 0)
            return;
        if (index < channels.size()) {
            StreamMesh mesh = channels.get(index);
            mesh.showFailure(state);
        }
    }

    /**
     * Finds the first channel whose stored handle matches the closed one. A pending reopen (6)
     * becomes queued (1), so the following checkOpenWait can start it, a queued channel stays
     * queued, and anything else becomes closed (5). The handle is cleared to -1, so later events
     * carrying it match no channel.
     */
    private void handleStreamClosed(int handle) {
        for (int i = 0; i < channels.size(); i++) {
            if (handle != channels.get(i).getChannelId())
                continue;
            if (channelStatus[i] == 6)
                channelStatus[i] = 1;
            else if (channelStatus[i] == 1)
                this.channelStatus[i] = 1;
            else
                channelStatus[i] = 5;
            channels.get(i).setChannelId(-1);
            break;
        }
    }
    /**
     * Searches only from channelOffset to the end of channels and hands the packet to the first
     * mesh whose handle matches. Packets with no match or a null info are dropped, and everything
     * is dropped while outputBlocked is set.
     */
    private void dispatchAudio(AudioInfo info) {
        int channelId;
        Logger.log(TAG, "onReceiveAudio() audioInfo : " + info);
        if (this.outputBlocked)
            return;

        for (int i = 0; channelOffset + i < channels.size(); i++) {
            int curIndex = channelOffset + i;
            channelId = channels.get(curIndex).getChannelId();
            if (info != null && channelId == info.getStreamHandle()) {
                channels.get(curIndex).onReceiveAudio(info);
                return;
            }
        }
    }
    /**
     * Reads the camera at index in cameraList and picks its high, medium or low profile for
     * profileIndex 0, 1 or 2, while any other profileIndex keeps the previous profileUid. A zero
     * result falls back to the medium profile, for example profileIndex 2 with a low profile of 0.
     * multiIndex is only logged.
     */
    public void setProfileUidFromIndex(int index, int multiIndex){
        ItemData data = cameraList.get(index);
        if (profileIndex == 0)
            profileUid = data.getHighProfile();
        else if (profileIndex == 1)
            profileUid = data.getMediumProfile();
        else if (profileIndex == 2)
            profileUid = data.getLowProfile();

        if (profileUid == 0)
            profileUid = data.getMediumProfile();

        Logger.log(TAG, "setProfileUidFromIndex() cameraIndes : " + index + " profileIndex : " + multiIndex + " multiprofileuid : " + profileUid);
    }
    /**
     * The running thread sets playing, which onEvent, onVideo and onAudio require. The loop ends
     * when exiting is set or when videoThread is cleared, as destroy(true) does.
     */
    public void videoPlay() {
        Logger.log(TAG, "startPlay()");
        this.exiting = false;
        this.videoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playing = true;

                while(!exiting && videoThread != null) {
                    try {
                            long startTime = System.currentTimeMillis();
                            dispatchVideo(null);
                            long elapsed = System.currentTimeMillis() - startTime;
                            // Keeps a 66 ms period: a pass taking 10 ms sleeps 56 ms, and one
                            // taking 80 ms gives a negative value, so it sleeps 0.
                            long decodeTime = 66L - elapsed;
                            Thread.sleep(decodeTime < 0L?0L: decodeTime);
                    } catch (Exception exception) {
                        Logger.log(TAG, "startPlay() Exception : " + Log.getStackTraceString(exception));
                    }
                }

                playing = false;
            }
        });
        videoThread.start();
        Logger.log(TAG, "startPlay() VideoThread start");
    }
    /**
     * Messages are silently dropped when no handler was set in initStreams.
     */
    protected void postMessage(int what, int arg1, int arg2, Object obj) {
        if (handler == null) {
            return;
        }

        Message message = handler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        handler.sendMessage(message);
    }

    @Override
    public void onEvent(EventInfo eventInfo, Object attachment) {
        if (exiting || !playing)
            return;
        if (eventInfo == null)
            return;

        int code = eventInfo.getEventInfo();
        final int handle = eventInfo.getStreamHandle();
        final String cameraId;
        final int index;

        if (attachment != null) {
            IndexedLabel label = (IndexedLabel) attachment;
            index = label.index;
            cameraId = label.text;
        } else {
            index = -1;
            cameraId = "";
        }

        int msgType = eventInfo.getEventType();
        switch (msgType) {
            case 1:
                Logger.log(TAG, "onEvent() Stream Pause_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                if (code == 0) {
                    postMessage(222, msgType, 0, null);
                    return;
                }
                reportError(code, index, handle);
                break;
            case 2:
                Logger.log(TAG, "onEvent() Stream Play_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                if (code != 0)
                    reportError(code, index, handle);
                postMessage(222, msgType, code, null);
                break;
            case 3:
                Logger.log(TAG, "onEvent() Stream First Packet_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                int measuredFrameRate = mediaStream.getVideoFrameRate(handle);
                Logger.log(TAG, "onEvent() getVideoFrameRate[" + handle + "] : " + measuredFrameRate);
                // A measured rate above 30 frames per second posts 555.
                if (measuredFrameRate > 30)
                    postMessage(555, 0, 0, null);
                return;
            case 5:
                Logger.log(TAG, "onEvent() Stream Receive Size_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                return;
            case 6:
                Logger.log(TAG, "onEvent() Stream Queue Reset_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                return;
            case 7:
                Logger.log(TAG, "onEvent() Stream Change Codec_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                return;
            // Ignored for idle channels. Otherwise the channel is closed, and 12 is posted in
            // single view or when there is only one channel. The index goes straight into
            // channelStatus, so the event must carry an attachment.
            case 9:
                if (channelStatus[index] == 0)
                    return;
                String.format("[AbstractPlayerView] Stream Opening : %d, Not Supproted Codec", index);
                channels.get(index).showFailure(false);
                closeChannel(index);
                if (selectedChannel > -1 || channels.size() == 1) {
                    postMessage(12, 0, 0, null);
                    return;
                }
                return;
            case 20:
                Logger.log(TAG, "onEvent() Stream Open_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                // The status is updated before checkOpenWait runs, so the free-slot count it uses
                // already reflects this result.
                updateChannelState(index, code);
                if (code == 0) {
                    postMessage(486, mediaStream.getTranscodeMsgCode(), 0, mediaStream.getTranscodeMsg());
                } else {
                    reportError(code, index, handle);
                    // No error overlay is shown when a reopen is pending (6), because
                    // handleStreamClosed will queue that channel again.
                    if (index > -1 && channelStatus[index] != 6)
                        setChannelError(index, true);
                }
                checkOpenWait();
                postMessage(222, msgType, code, null);
                return;
            case 21:
                Logger.log(TAG, "onEvent() Stream Close_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                // Handling the close first lets checkOpenWait see the freed slot and any reopen
                // that handleStreamClosed just queued.
                handleStreamClosed(handle);
                checkOpenWait();
                if (code != 0) {
                    reportError(code, index, handle);
                    setChannelError(index, true);
                }
                return;
            case 99:
                Logger.log(TAG, "onEvent() Stream Error_ Code = " + code + ", Index = " + index + ", Channel = " + cameraId + ", Handle = " + handle);
                setChannelError(index, true);
                return;
            default:
                return;
        }
    }

    @Override
    public void onVideo(VideoInfo videoInfo, Object o) {
        Logger.log(TAG, "onVideo()");
        if (this.exiting || !this.playing || this.paused) {
            return;
        }
        // Real frames go straight to onDeliverVideo and bypass the first-call skip in
        // dispatchVideo.
        onDeliverVideo(videoInfo);
    }


    @Override
    public void onAudio(AudioInfo audioInfo, Object obj) {
        if (exiting || !playing || paused) {
            return;
        }
        dispatchAudio(audioInfo);
    }

    /**
     * Blocking output before releasing each mesh's audio makes dispatchAudio drop any packets that
     * still arrive.
     */
    protected void stopAllChannels() {
        outputBlocked = true;
        for (int i = 0; i < this.channels.size(); i++) {
            this.channels.get(i).releaseAudio();
        }
    }

    /**
     * Pass true to also end the playback thread; with false the thread keeps running and only the
     * streams are torn down. Open or opening channels are closed, queued ones are marked closed,
     * and pending reopens become plain closes, all before MediaStream is destroyed after a 100 ms
     * wait. prepared is cleared, so open does nothing until prepare is called again, and every
     * status ends at 0.
     */
    public void destroy(boolean exiting) {
        Logger.log(TAG, "destory() ");
        this.exiting = exiting;
        unauthorized = false;
        connectFailed = false;
        if (this.videoThread != null && this.exiting) {
            this.videoThread = null;
        }
        stopAllChannels();
        for (int i = 0; i < this.channels.size(); i++) {
            if (this.channelStatus[i] == 2 || this.channelStatus[i] == 3) {
                closeChannel(i);
            } else if (this.channelStatus[i] == 1) {
                this.channelStatus[i] = 5;
            } else if (this.channelStatus[i] == 6) {
                this.channelStatus[i] = 4;
            }
        }
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
            Logger.log(TAG, Log.getStackTraceString(e));
        }
        if (this.mediaStream != null) {
            this.mediaStream.destroy();
            this.mediaStream = null;
        }
        this.prepared = false;
        int i = 0;
        while (true) {
            int[] statuses = this.channelStatus;
            if (i < statuses.length) {
                statuses[i] = 0;
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Returns an empty string for an index outside channels.
     */
    public String getChannelName(int channel) {
        if (channel < 0 || channel >= channels.size()) {
            return "";
        }
        return channels.get(channel).getCameraId();
    }

    /**
     * Matches the first mesh by camera id. str must be non-null, and an unknown id gives false.
     */
    public boolean isChannelPlaying(String str) {
        for (StreamMesh next : this.channels) {
            if (str.equals(next.getCameraId())) {
                return next.isStreaming();
            }
        }
        return false;
    }

    /**
     * Checks run in this order: exiting, channel auth, video status, then free slots. Only a
     * channel that passes all of them is marked 2 and opened. With no free slot, the status is
     * left unchanged, so a queued channel stays at 1. Requires prepare() first and an entry in
     * streamSettings for this index.
     */
    public void openChannel(int channel) {
        Logger.log(TAG, "############ open(" + channel + ")");
        if (this.exiting) {
            Logger.log(TAG, "open() isExit = " + this.exiting + ", Open Skip");
            return;
        }
        StreamMesh mesh = this.channels.get(channel);
        // A disabled mesh returns the status to idle and shows the failure overlay. Message 20 is
        // posted only in single view or when there is one channel.
        boolean hasAuth = channels.get(channel).isEnabled();
        if (!hasAuth ) {
            this.channelStatus[channel] = 0;
            Logger.log(TAG, "open() Stream Opening : " + channel + ", Auth : " + hasAuth);
            if (this.selectedChannel > -1 || channels.size() == 1) {
                mesh.showFailure(false);

                postMessage(20, 0, 0, null);
            } else {
                mesh.showFailure(false);
            }
            return;
        }
        int deviceStatus = mesh.getVideoStatus();
        // A video status of 0 or -1 also returns the channel to idle without opening it.
        if (deviceStatus == 0 || deviceStatus == -1) {
            this.channelStatus[channel] = 0;
            String.format("[open] Stream Opening : %d, Video Status : %d", channel, deviceStatus);
            mesh.reset(false);
            return;
        }
        int available = getAvailableCount();
        if (available == 0) {
            Logger.log(TAG, "open() No count available");
            return;
        }
        this.channelStatus[channel] = 2;
        // Grid view (no selection and several channels) opens without audio and with I-frames
        // only. Single view takes its audio setting from mesh.isMuted() and uses full frames, and
        // in both cases audioController must already be assigned.
        if (this.selectedChannel < 0 && this.channels.size() > 1) {
            this.audioController.setAudioEnabled(false);
            this.streamSettings.get(channel).setIframeOnly(true);
        } else {
            Logger.log(TAG, "open() audioAuth : " + mesh.isMuted());
            boolean audioAuth = mesh.isMuted();
            this.audioController.setAudioEnabled(audioAuth);
            this.streamSettings.get(channel).setIframeOnly(false);
        }
        if (this.audioController.isAudioEnabled()) {
            this.outputBlocked = false;
        }
        String cameraId = mesh.getCameraId();
        // setProfileUidFromIndex sets the profileUid field, which is then copied into this
        // channel's settings.
        setProfileUidFromIndex(channel, profileIndex);
        this.streamSettings.get(channel).setChannel(this.profileUid);
        int handle = this.mediaStream.open(cameraId, this.streamSettings.get(channel), new IndexedLabel(channel, cameraId), this.audioController);
        // The handle is stored in the mesh so that onEvent, dispatchAudio and handleStreamClosed
        // can map callbacks back to this channel.
        mesh.setChannelId(handle);
        // Scales the decode to the grid cell. For example, a 1080x1920 portrait view with
        // gridColumns 2 gives 540x960 per cell, and then the height is reset to 4:3, which is 405.
        if (this.selectedChannel < 0 && this.channels.size() > 1) {
            int sceneWidth = getWidth();
            int sceneHeight = getHeight();
            int scaledWidth = sceneWidth / gridColumns;
            int scaledHeight = sceneHeight / gridColumns;
            // Only portrait views get the 4:3 height. A 1920x1080 landscape view with 2 columns
            // keeps 960x540.
            if (sceneWidth < sceneHeight) {
                scaledHeight = (scaledWidth * 3) / 4;
            }
            this.mediaStream.setDisplaySize(handle, scaledWidth, scaledHeight);
            Logger.log(TAG, "open() setDisplaySize width : " + scaledWidth + ", height : " + scaledHeight);
        }
        if (!this.channels.get(channel).isFrozen()) {
            mesh.reset(true);
            mesh.setFrozen(false);
        }
        Logger.log(TAG, "open() Stream Opening : " + channel + ", Handle : " + handle);
    }
    /**
     * Acts only on opening or open channels (2 or 3) and moves them to 4. The close event later
     * moves them to 5, or to 1 if open re-queued them in between.
     */
    public void closeChannel(int index) {
        StreamMesh mesh = channels.get(index);
        if (channelStatus[index] == 2 || channelStatus[index] == 3) {
            outputBlocked = true;
            mesh.releaseAudio();
            channelStatus[index] = 4;
            int handle = mesh.getChannelId();
            mediaStream.close(handle);
            Logger.log(TAG,  "close() Stream Closing : " + handle);
        }
    }

    /**
     * Behaves like closeChannel for the first channel whose camera id matches. The search stops at
     * that channel even when it is not open.
     */
    public void closeChannelByName(String cameraId) {
        Logger.log(TAG, "close(" + cameraId + ")");
        for (int i = 0; i < channels.size(); i++) {
            StreamMesh curMesh = channels.get(i);
            if(cameraId.equals(curMesh.getCameraId())) {
                if (channelStatus[i] == 2 || channelStatus[i] == 3) {
                    outputBlocked = true;
                    curMesh.releaseAudio();
                    channelStatus[i] = 4;
                    int handle = channels.get(i).getChannelId();
                    mediaStream.close(handle);
                    Logger.log(TAG,  "close() Stream Closing : " + handle);
                }
                break;
            }
        }
    }

    /**
     * connectFailed and unauthorized post their failure message and mark all channels lost, but
     * they do not stop the queuing below. Nothing is queued before prepare.
     */
    public void open() {
        Logger.log(TAG, "open()");
        if (connectFailed) {
            Logger.log(TAG, "open() Connect Fail");
            setLossVideo(true);
            postMessage(11, R.string.Cannot_Connect_To_Server, 0, null);
        }
        if (unauthorized) {
            Logger.log(TAG, "open() Unauthorized");
            setLossVideo(true);
            postMessage(11, R.string.Device_Incorrect_ID_Password, 0, null);
        }
        if (!prepared) {
            Logger.log(TAG, "open() Not Prepared");
            return;
        }
        if (selectedChannel < 0 && channels.size() > 1) {
            // Queues one page, stopping at the end of channels: with channelOffset 4 and
            // streamCount 4 that is indexes 4 to 7. A closing channel (4) becomes 6 so it reopens
            // after its close event, and open or opening channels are left alone.
            for (int i = 0; i < streamCount; i++) {
                int index = channelOffset + i;
                if (index >= channels.size())
                    break;
                if (channelStatus[index] == 4)
                    channelStatus[index] = 6;
                else if (channelStatus[index] != 2 && channelStatus[index] != 3)
                    channelStatus[index] = 1;
            }
            Logger.log(TAG, "open() Multi Channel Open");
            // Grid view forces the low profile for every later open until setProfieIndex changes
            // it.
            profileIndex = 2;
        } else {
            // Single view queues only channelOffset + selectedChannel. That index must fall inside
            // channelStatus.
            int index = channelOffset + selectedChannel;
            if (channelStatus[index] == 4)
                channelStatus[index] = 6;
            else if (channelStatus[index] != 2 && channelStatus[index] != 3)
                channelStatus[index] = 1;
        }
        // Opens start only when no slot is occupied; otherwise they wait for open or close events
        // to call checkOpenWait.
        checkOpenWait();
    }

    /**
     * Creates the MediaStream with this view as its listener, sized for the streamCount set by
     * initStreams.
     */
    public void prepare() {
        Logger.log(TAG, "prepare() streamCount : " + streamCount);
        prepared = true;
        mediaStream = new MediaStream(this);
        mediaStream.initialize(streamCount);
    }

    /**
     * Disabled channels get the failure overlay, and enabled ones are reset with the connecting
     * flag.
     */
    public void setConnecting(boolean connecting) {
        for (int i = 0; i < this.channels.size(); i++) {
            if (!this.channels.get(i).isEnabled()) {
                this.channels.get(i).showFailure(false);
            } else {
                this.channels.get(i).reset(connecting);
            }
        }
    }
    /**
     * Closes every opening or open channel. Queued channels (1) keep their status, so a later
     * checkOpenWait can still open them.
     */
    public void closeAll() {
        Logger.log(TAG, "close()");
        int i = 0;
        while (true) {
            if (i >= this.channels.size()) {
                break;
            }
            if (this.channelStatus[i] == 2 || this.channelStatus[i] == 3) {
                closeChannel(i);
            }
            i++;
        }
    }

    /**
     * Refills and returns the same list on every call, with one frame age per channel in channel
     * order. A caller that keeps the list sees it change on the next call.
     */
    public ArrayList<Float> getNetworkIconTimeArray() {
        if (this.networkIconArray == null) {
            this.networkIconArray = new ArrayList<>();
        } else {
            this.networkIconArray.clear();
        }
        Logger.log(TAG, "getNetworkIconTimeArray() Size : " + this.channels.size());
        int i = 0;
        while (i < this.channels.size()) {
            this.networkIconArray.add(new Float(this.channels.get(i).getFrameAge()));
            i++;
        }
        return this.networkIconArray;
    }

    public void setInfoVisible(boolean visible) {
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).setShowTime(visible);
        }
    }

    public void setTitleVisible(boolean visible) {
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).setShowTitle(visible);
        }
    }

    public void setStatusVisible(boolean visible) {
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).setShowIcons(visible);
        }
    }

    // only applied while a single channel is selected
    public void setSingleViewMode(boolean enabled) {
        for (int i = 0; i < channels.size(); i++) {
            if (selectedChannel >= 0)
                channels.get(i).setReservedZoom(enabled);
            else
                channels.get(i).setReservedZoom(false);
        }
    }

    /**
     * Resets the mesh with flag only when the mesh is enabled and neither a connect failure nor an
     * auth failure was recorded. Otherwise it shows the failure overlay.
     */
    public void setChannelAudioEnabled(int index, boolean flag) {
        if (channels.get(index).isEnabled() && !connectFailed && !unauthorized) {
            channels.get(index).reset(flag);
        } else {
            channels.get(index).showFailure(false);
        }
    }
    /**
     * Out-of-range indexes are ignored.
     */
    public void setChannelInfo(int index, ZoomController controller) {
        if (index >= 0 && index < channels.size()) {
            channels.get(index).setOverlay(controller);
        }
    }
    /**
     * Out-of-range indexes are ignored.
     */
    public void setChannelSize(int index, boolean isFullscreen, int width, int height) {
        if (index >= 0 && index < channels.size()) {
            channels.get(index).setOverlayActive(isFullscreen, width, height);
        }
    }
    /**
     * open calls this with true after a connect or auth failure.
     */
    public void setLossVideo(boolean showFailure) {
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).showFailure(showFailure);
        }
    }

    /**
     * False for an empty channel list; otherwise it reports whether the first mesh is frozen.
     */
    public boolean isFirstChannelReady() {
        return !channels.isEmpty() && channels.get(0).isFrozen();
    }

    public int getProfileUid() {
        return profileUid;
    }

    /**
     * Values 0 to 2 pick the high, medium or low profile at the next open, but open in grid view
     * overwrites this with 2.
     */
    public void setProfieIndex(int index) {
        profileIndex = index;
    }
}
