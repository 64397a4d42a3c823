/*
 * Plays back a recorded search result for one camera in a full-screen OpenGL ES 2.0 view. Controls
 * for play, pause, speed, mirror, recording stream and bookmarks sit over a timeline seek bar.
 * Launch extras give the search window, the start offset and the camera. onResume parses the
 * window, caps its length, starts the record search, asks the device which speeds it supports and
 * opens the stream. The stream view reports back through messageHandler: progress messages move
 * the label and seek bar, and play or control replies re-enable the controls a command disabled.
 * Exit runs shutdownPlayer on a worker thread behind a progress dialog, and shuttingDown makes the
 * handler drop any later message.
 */
package com.garmelin.ssm.search;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseApplication;
import app.net.Endpoint;
import app.net.ResultListener;
import app.result.ServiceResult;
import app.api.ApiEndpoint;
import app.db.DbFacade;
import app.util.AppUtils;

import app.util.Logger;

import com.garmelin.ssm.bookmark.BookmarkItem;
import com.garmelin.ssm.common.AppSession;
import app.base.BaseActivity;
import com.garmelin.ssm.common.ContentInfo;
import com.garmelin.ssm.common.HandlerBroadcastReceiver;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm.net.reqModel.PlaybackInfoReq;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm.net.resModel.PlaybackInfoDataModel;
import com.garmelin.ssm.net.resModel.PlaybackInfoModel;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SearchSinglePlayerActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnCancelListener
{
    private static final String TAG = "SearchSinglePlayerActivity";
    /**
     * Per-server bookmark limit. At or above it, the bookmark button offers to delete old entries
     * before adding, and the same number fills the title of the limit dialog.
     */
    private static final int MAX_BOOKMARKS = 100;

    /**
     * Values of Message.what that messageHandler handles. The handler is given to the stream view
     * in initViews and to the network receiver in onResume, and onResume itself posts
     * MSG_NETWORK_CONNECTION when no network is found.
     */
    private static final int DISMISS_PROGRESS = 1;
    private static final int MSG_TOAST = 11;
    private static final int MSG_PANORAMA_MJPEG = 12;
    private static final int MSG_MEGA_DVR = 17;
    private static final int MSG_TOAST_TYPE = 19;
    private static final int MSG_NO_PTZ_IMAGE = 20;
    private static final int MSG_NETWORK_CONNECTION = 24;
    private static final int MSG_PROGRESS = 111;
    private static final int MSG_PLAY_RESPONSE = 222;
    private static final int MSG_DO_NOT_HAVE_PERMISSION = 333;
    private static final int MSG_TRANSCODE_STATUS = 486;
    private static final int MSG_TOUCH_IMAGE = 888;

    /**
     * Values of arg1 in a MSG_PLAY_RESPONSE message; arg2 carries the status, where zero counts as
     * success.
     */
    private static final int PLAYBACK_STATUS_PLAY = 1;
    private static final int PLAYBACK_STATUS_CONTROL = 2;
    private static final int PLAYBACK_STATUS_PLAY_CONNECTED = 20;

    /**
     * Ids of the managed dialogs built in onCreateDialog; onPause removes all four, so each is
     * built again on its next show.
     */
    private static final int DIALOG_BOOKMARK_OPTION = 0;
    private static final int DIALOG_BOOKMARK_ADD = 1;
    private static final int DIALOG_PROGRESS = 2;
    private static final int DIALOG_NET_DIS = 3;

    /**
     * Layout mode set by changeOrientation and read by showDisplayNameAndTime to place the name
     * and time overlay.
     */
    private static final int DISPLAY_PORTRAIT = 11;
    private static final int DISPLAY_LANDSCAPE = 12;

    /**
     * Index of the first choice in the bookmark limit dialog, which deletes only the oldest
     * bookmark; any other choice deletes every bookmark of the server.
     */
    private static final int LOW = 0;

    /**
     * Values of arg1 in a MSG_NETWORK_CONNECTION message; only the disconnect value has an effect
     * in the handler.
     */
    private static final int NETWORK_CONNECTED = 1;
    private static final int NETWORK_DISCONNECTED = 2;

    private LinearLayout searchDisplayLayout;
    private TextView displayNameView;
    private TextView displayTimeView;

    private RelativeLayout headerLayout;
    private TextView titleView;

    private SearchGLStreamView playerView;

    private int orientation = DISPLAY_PORTRAIT;

    private TextView playTimeView;
    private SeekBar timeSeekBar;
    private RelativeLayout speedChangeLayout;
    private ListView speedListView;
    private SpeedAdapter speedAdapter;
    /**
     * Speeds that can be offered. Each value is also the bit tested in the device's SpeedCap mask,
     * so a mask of 5 yields x1 and x4.
     */
    private static final int[] speedCaps = new int[] {1, 2, 4, 8};
    private static final String[] transcodeLabels = new String[] {"Original", "High", "Medium", "Low"};

    private RelativeLayout bottomLayout;
    private static final int[] transcodeIcons = new int[] {R.drawable.transcoding_original_selector, R.drawable.transcoding_high_selector,
            R.drawable.transcoding_medi_selector, R.drawable.transcoding_low_selector};
    /**
     * Recording stream to play. Its code goes to the stream view and into the MultiRecord extra,
     * and its icon marks the transcode button; onCreate picks the mode whose code matches the
     * extra.
     */
    private enum MultiRecordMode {

        NORMAL("H", R.drawable.multirecording_normal_selector),
        LOW("L", R.drawable.multirecording_low_selector);

        String code;
        int iconRes;

        private MultiRecordMode(String code, int iconRes) {
            this.code = code;
            this.iconRes = iconRes;
        }

    };

    private MultiRecordMode multiRecordMode = MultiRecordMode.NORMAL;

    private Button playButton;
    private Button pauseButton;
    private Button ffButton;
    private Button transcodeButton;
    private TextView speedTextView;
    private Button flipButton;
    private Button bookmarkButton;

    /**
     * Closing spinner, created on the first show and kept, so later shows reuse the same dialog.
     */
    private ProgressDialog progressDialog = null;
    private BaseApplication app;
    private int viewHeight, viewWidth;
    private ServerInfo session;
    /**
     * Epoch milliseconds of the search start from the Time extra; formatTime and addBookmark add
     * offsets in seconds to it.
     */
    private long startTimeMillis;
    /**
     * Search start and end as yyyyMMdd'T'HHmmss text. A Z in startTime sets the time zone flag
     * passed to the search and stored with bookmarks.
     */
    private String startTime;
    private String endTime;
    /**
     * Passed through unchanged to the record search, the bookmark row and the relaunched activity.
     */
    private int overlap;

    /**
     * Length of the timeline in seconds and the seek bar maximum; onResume shortens it when the
     * search starts in hour 23. A position at or beyond it ends playback.
     */
    private int maxTime = 3600;
    /**
     * Set when the seek bar is dropped at or past the search end. It keeps the play button off and
     * makes onResume search without a resume point.
     */
    private boolean noRecordPeriod = false;
    /**
     * Filled from the CameraInfo extra; every read in the activity uses index 0.
     */
    private ArrayList<ItemData> cameraList = new ArrayList<ItemData>();

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Whether the header and bottom bar are shown; a touch-up toggles it and onPause clears it.
     */
    private boolean controlsVisible = false;
    /**
     * Makes messageHandler drop every message. It is set on exit and pause, and cleared in
     * onResume unless playback has ended.
     */
    private boolean shuttingDown = false;
    /**
     * Guards exitActivity so the shutdown thread starts once; onBackPressed also ignores presses
     * once it is set.
     */
    private boolean exitStarted = false;
    private boolean backPressArmed = true;

    /**
     * Current playback speed and its row in the speed list; play and onResume reset them to x1 and
     * row 0.
     */
    private int speedScale = 1;
    private int speedIndex = 0;
    private int selectedQuality = 0;
    private boolean transcodeEnabled = true;
    private boolean flipped = false;

    /**
     * Frame captured when the add bookmark dialog is prepared, later scaled into the bookmark
     * thumbnail.
     */
    private Bitmap snapshot = null;
    /**
     * Position in seconds from the search start. Progress messages and seek bar drops update it,
     * and every play request starts from it.
     */
    private double currentTimeStamp = 0.0;
    /**
     * Last position reported by the stream, which ignores seek bar drops; bookmark times are taken
     * from this one.
     */
    private double resumeTimeStamp = 0.0;
    private boolean paused = false;
    /**
     * Set once the position reaches the timeline end or the search end; the play button then
     * restarts from zero through onResume.
     */
    private boolean playbackEnded = false;
    /**
     * Cleared when a play, speed or pause command is sent and set again by a MSG_PLAY_RESPONSE;
     * updateButtonStates enables no control while it is false.
     */
    private boolean controlsEnabled = true;
    /**
     * True while a speed change waits for its control reply; a failed reply restores prevScale and
     * prevIndex.
     */
    private boolean speedChanging = false;
    /**
     * Rollback point for a failed speed change, refreshed by each progress update while no change
     * is pending.
     */
    private int prevScale = 1;
    private int prevIndex = 0;

    /**
     * True from the start of a seek bar drag until the next play, and keeps the bookmark button
     * off meanwhile.
     */
    boolean seeking = false;

    private HandlerBroadcastReceiver networkReceiver = null;
    private IntentFilter networkFilter = null;

    /**
     * Reusable buffer behind timeFormatter; formatTime empties it before each format, so only the
     * latest time is returned.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    /**
     * Choice in the bookmark limit dialog, compared with LOW when OK is pressed.
     */
    private int selectedBookmarkOption = 0;

    /**
     * One toast reused by showToast, so a new message replaces the text of the shown toast instead
     * of queuing behind it.
     */
    private Toast toast;
    private String parentName = "";

    private boolean transcodeLocked = false;

    /**
     * Builds the formatter once per activity; formatTime writes every time label through it.
     */
    public SearchSinglePlayerActivity()
    {
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    }

    /**
     * Created with the activity, so it is bound to the main thread's looper and each case may
     * change views directly.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (shuttingDown) {
                return;
            }
            switch (msg.what) {
            // Reply to a play or control request: arg1 says which kind, arg2 carries the status.
            case MSG_PLAY_RESPONSE:
                switch (msg.arg1) {
                case PLAYBACK_STATUS_CONTROL:
                    // A failed speed change rolls back to the speed from before it, and status 401
                    // also marks the video as lost; on success only the label changes.
                    if (speedChanging) {
                        speedChanging = false;
                        int status = msg.arg2;
                        if (status != 0) {
                            if (status == 401) {
                                playerView.setLossVideo(true);
                            }
                            speedScale = prevScale;
                            speedIndex = prevIndex;
                        } else {
                            speedTextView.setText(String.format("x%d", speedScale));
                        }
                    } else if (msg.arg2 != 0) {
                        playerView.setLossVideo(true);
                    }
                    // falls through to re-enable the controls
                case PLAYBACK_STATUS_PLAY:
                    controlsEnabled = true;
                    updateButtonStates(controlsVisible);
                    break;

                // Once the stream connects, a pause the user made earlier is sent again through
                // the pause button handler, so the stream stops where it was.
                case PLAYBACK_STATUS_PLAY_CONNECTED:
                    controlsEnabled = true;
                    updateButtonStates(controlsVisible);
                    if (paused) {
                        onClick(pauseButton);
                    }
                    break;
                }
                break;
            case MSG_PROGRESS:
                // Both the working position and the bookmark position follow the stream; msg.obj
                // must be a Double in seconds.
                resumeTimeStamp = currentTimeStamp = (Double) msg.obj;
                updatePlayTime(currentTimeStamp);
                break;
            case MSG_NETWORK_CONNECTION:
                switch (msg.arg1) {
                // A lost network shows a dialog whose OK exits the activity, and closes every
                // channel of the view.
                case NETWORK_DISCONNECTED:
                    showDialog(DIALOG_NET_DIS);
                    playerView.setLossVideo(true);
                    playerView.closeAll();
                    break;
                case NETWORK_CONNECTED:
                    break;
                }
                break;
            case MSG_PANORAMA_MJPEG:
                Toast.makeText(SearchSinglePlayerActivity.this, R.string.Panorama_MJPEG_Camera, Toast.LENGTH_LONG).show();
                break;
            case MSG_DO_NOT_HAVE_PERMISSION:
                showMessageDialog(R.string.No_Permission);
                break;
            case MSG_TOAST_TYPE:
                // msg.obj names the channel to close.
                playerView.closeChannelByName((String) msg.obj);
                break;
            case MSG_MEGA_DVR:
                Toast.makeText(SearchSinglePlayerActivity.this, R.string.MegaPixel_DVR, Toast.LENGTH_LONG).show();
                break;
            case MSG_TOAST:
                showToast(msg.arg1);
                break;
            case DISMISS_PROGRESS:
                // Reapplies the controls only while they are visible; nothing happens while they
                // are hidden.
                if (controlsVisible)
                    showControls(controlsVisible);
                break;
            case MSG_TOUCH_IMAGE:
                // Records the window size, then shows the name and time overlay when the controls
                // are hidden and hides it when they are shown; the controlsVisible field itself is
                // left unchanged.
                viewHeight = getWindow().getDecorView().getHeight();
                viewWidth = getWindow().getDecorView().getWidth();
                boolean controlsVisible = !SearchSinglePlayerActivity.this.controlsVisible;
                showDisplayNameAndTime(controlsVisible);
                break;
            case MSG_NO_PTZ_IMAGE:
                showToast(R.string.No_Permission_Search);
                break;
            case MSG_TRANSCODE_STATUS:
                // Only statuses 720 and 721 have messages; any other value leaves the string
                // empty, and no toast is shown.
                String messageString = "";
                switch (msg.arg1) {
                case 721:
                    messageString = getString(R.string.Transcode_Msg_721);
                    break;
                case 720:
                    messageString = getString(R.string.Transcode_Msg_720);
                    break;
                }
                if (!"".equals(messageString)) {
                    Toast toast = Toast.makeText(SearchSinglePlayerActivity.this, messageString, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            }
        }
    };

    /**
     * Playback ends when the position reaches maxTime seconds or passes the search end time.
     * Otherwise the label and seek bar follow the position, and, unless a speed change is pending,
     * the current scale becomes the rollback point for the next speed change.
     */
    private void updatePlayTime(double seekTimeStamp) {
        // Example: with maxTime 3600, a position of 3600.4 truncates to 3600 and ends playback.
        // The search end check can end it sooner, once startTime plus the position reaches
        // endTime.
        if (maxTime <= (int) seekTimeStamp || isPastRecordEnd()) {
            showToast(R.string.End_Playback);
            playerView.setEndPlayback(true);
            // Partial teardown: the network receiver goes and the view is destroyed with false,
            // while the activity stays open for a restart.
            endPlayback();
            playbackEnded = true;
            pauseButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);
            pauseButton.setEnabled(false);
            ffButton.setEnabled(false);
            showSpeedList(false);
            flipButton.setEnabled(false);
            speedTextView.setEnabled(false);
            timeSeekBar.setEnabled(false);
            bookmarkButton.setEnabled(false);
        } else {
            playTimeView.setText(formatTime(seekTimeStamp));
            timeSeekBar.setProgress((int) seekTimeStamp);
            if (!speedChanging) {
                // Progress arrives only while no speed change is pending, so the scale in use
                // becomes the rollback point.
                prevScale = speedScale;
                prevIndex = speedIndex;
            }
        }
    }

    /**
     * Hides the progress, then picks the message. An error model's code is matched against each
     * ResultCode tag, with DEVICE_NG when none matches; a ResultCode is shown in a dialog;
     * anything else shows the cannot-connect text.
     */
    private void showResponseError(ServiceResult result) {
        hideProgress();
        ResultCode resultCode = ResultCode.DEVICE_NG;
        int stringRes = R.string.Cannot_Connect_To_Server;
        Object object = result.data;
        if (object instanceof NetManagerErrorModel) {
            NetManagerErrorModel error = (NetManagerErrorModel) object;
            for (ResultCode code : ResultCode.values()) {
                if (code.matchesTag(error.code)) {
                    resultCode = code;
                    break;
                }
            }
            stringRes = resultCode.getMessageId();
        }else if (object instanceof ResultCode) {
            resultCode = (ResultCode) object;
            showMessageDialog(resultCode.getMessageId());
            return;
        }
        showMessage(getString(stringRes));
    }

    /**
     * A touch-up that no view consumed toggles the controls once per tap; other actions pass
     * straight to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            controlsVisible = !controlsVisible;
            showControls(controlsVisible);
        }
        return super.onTouchEvent(event);
    }

    /**
     * The controls and the overlay exclude each other: showing the controls hides the name and
     * time overlay and the view's title and info, and hiding them shows those instead.
     */
    private void showControls(boolean showControls) {

        Logger.debug(TAG, "showControls()");
        showIndicator(showControls);
        showBottomBar(showControls);
        showDisplayNameAndTime(!showControls);
        playerView.setTitleVisible(!showControls);
        playerView.setInfoVisible(!showControls);
    }

    /**
     * Returns the wall-clock time at startTimeMillis plus the given seconds as 24-hour HH:mm:ss,
     * treating negative input as zero. Example: a start of 10:30:00 and 3725.0 seconds add 1 hour,
     * 2 minutes and 5 seconds, giving 11:32:05.
     */
    private String formatTime(double seconds) {
        if (seconds < 0.0) {
            seconds = 0.0;
        }
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(startTimeMillis);
        gc.add(GregorianCalendar.HOUR, (int) (seconds / 3600));
        gc.add(GregorianCalendar.MINUTE, (int) (seconds / 60.0 % 60));
        gc.add(GregorianCalendar.SECOND, (int) (seconds % 60));

        int hour = gc.get(GregorianCalendar.HOUR_OF_DAY);
        int min = gc.get(GregorianCalendar.MINUTE);
        int sec = gc.get(GregorianCalendar.SECOND);

        // The formatter appends to timeBuilder, so the buffer is cleared first and the returned
        // text is the whole buffer.
        timeBuilder.setLength(0);
        return timeFormatter.format("%02d:%02d:%02d", hour, min, sec).toString();
    }

    /**
     * In portrait, the overlay's bottom edge sits at the TheApp.getStatusBarHeight() value plus 70 dp.
     * In landscape, it sits at the top.
     */
    private void showDisplayNameAndTime(boolean showCondition) {

        Logger.debug(TAG, "showDisplayNameandTime() mOrientation : "+orientation);

        if (showCondition == false) {
            searchDisplayLayout.setVisibility(View.INVISIBLE);
        } else {
            if (showCondition == true) {
                int topMargin = TheApp.getStatusBarHeight() + AppUtils.dpToPx(this, 70);
                RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) searchDisplayLayout
                        .getLayoutParams();
                if (orientation == DISPLAY_LANDSCAPE) {
                    layoutParam.topMargin = 0;
                } else if (orientation == DISPLAY_PORTRAIT) {
                    // Subtracting the overlay height puts its bottom edge, not its top, at that
                    // offset; before the first layout the height is zero.
                    layoutParam.topMargin = topMargin - searchDisplayLayout.getHeight();
                }
                searchDisplayLayout.setLayoutParams(layoutParam);
                searchDisplayLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hiding leaves the time label on screen while the other parts go. In landscape the label sits
     * 100 dp up above the shown bar, and 10 dp up when the bar is hidden.
     */
    private void showBottomBar(boolean show) {
        if (show) {
            headerLayout.setVisibility(View.VISIBLE);
            playTimeView.setVisibility(View.VISIBLE);
            timeSeekBar.setVisibility(View.VISIBLE);
            // Buttons are refreshed from the stream state each time the bar appears.
            updateButtonStates(show);
            bottomLayout.setVisibility(View.VISIBLE);
            if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playTimeView.getLayoutParams();
                layoutParams.setMargins(AppUtils.dpToPx(this, 10), 0, 0, AppUtils.dpToPx(this, 100));
                playTimeView.setLayoutParams(layoutParams);
            }
        } else {
            headerLayout.setVisibility(View.INVISIBLE);
            timeSeekBar.setVisibility(View.INVISIBLE);
            showSpeedList(false);
            bottomLayout.setVisibility(View.INVISIBLE);
            if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playTimeView.getLayoutParams();
                layoutParams.setMargins(AppUtils.dpToPx(this, 10), 0, 0, AppUtils.dpToPx(this, 10));
                playTimeView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Adds the whole seconds of currentTimeStamp to the parsed start and reports whether the
     * result reaches the end. Example: a window of 10:00:00 to 10:20:00 with position 1200.5 gives
     * 10:20:00, which counts as past the end. Any parse failure returns false, so playback is not
     * ended.
     */
    private boolean isPastRecordEnd() {
        try {
            GregorianCalendar startDate = new GregorianCalendar();
            GregorianCalendar endDate = new GregorianCalendar();
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            startDate.setTime(timeFormat.parse(startTime));
            startDate.add(GregorianCalendar.SECOND, (int) currentTimeStamp);
            endDate.setTime(timeFormat.parse(endTime));
            if (startDate.compareTo(endDate) >= 0) {
                return true;
            }
        } catch (Exception e) {
            Logger.debug(TAG, Log.getStackTraceString(e));
            return false;
        }
        return false;
    }

    private void showToast(int resId) {
        if (toast == null) {
            toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }

    /**
     * Builds a full-screen window, leaves at once when OpenGL ES 2.0 is missing, reads the launch
     * extras, then creates the views and applies the controls state and orientation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "############ onCreate()");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (!isGlEs2Supported()) {
            Logger.debug(TAG, "onCreate() No support of OpenGL ES 2.0 on this device");
            finish();
            return;
        }

        app = (BaseApplication) getApplication();
        setContentView(R.layout.search_playback_gl_player);
        // Raises the UI thread priority for display; onDestroy restores the default.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

        Intent intent = getIntent();
        if (intent != null) {
            startTimeMillis = intent.getLongExtra("Time", 0);
            startTime = intent.getStringExtra("StartTime");
            endTime = intent.getStringExtra("EndTime");
            overlap = intent.getIntExtra("Overlap", 0);
            String mr = intent.getStringExtra("MultiRecord");
            // A code that matches no mode keeps the default NORMAL.
            if (mr != null) {
                for (MultiRecordMode recMode : MultiRecordMode.values()) {
                    if (recMode.code.equals(mr)) {
                        multiRecordMode = recMode;
                    }
                }
            } else {
                multiRecordMode = MultiRecordMode.NORMAL;
            }
            // A relaunch from toggleMultiRecord resumes at this position; a fresh launch without
            // the extra starts at zero.
            currentTimeStamp = intent.getDoubleExtra("ResumeTimeStamp", 0.0);

            cameraList.add((ItemData) intent.getSerializableExtra("CameraInfo"));

            parentName = intent.getStringExtra("ParentName");
        }

        session = AppSession.getServerInfo();
        ContentInfo cameraInfo = (ContentInfo) AppSession.getServers().get(cameraList.get(0).getIndex());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initViews();

        // Both calls need the views created by initViews. changeOrientation applies the controls
        // state again after moving the time label.
        showControls(controlsVisible);
        changeOrientation(Resources.getSystem().getConfiguration().orientation);
    }
    /**
     * Finds and wires the views. It reads cameraList, startTime, startTimeMillis and parentName,
     * so onCreate calls it after reading the intent.
     */
    private void initViews() {

        searchDisplayLayout = (LinearLayout) findViewById(R.id.Search_Display_LinearLayout);
        displayNameView = (TextView) findViewById(R.id.Search_Display_Name);
        displayTimeView = (TextView) findViewById(R.id.Search_Display_Time);
        setNameAndTime();

        headerLayout = (RelativeLayout) findViewById(R.id.Header_RelativeLayout);
        titleView = (TextView) findViewById(R.id.Title_TextView);

        titleView.setText(parentName + " - " + cameraList.get(0).getName());

        playerView = (SearchGLStreamView) findViewById(R.id.SearchGLStreamView);
        playerView.setProfieIndex(2);

        // Hands messageHandler to the stream view along with the camera and the recording code;
        // progress and replies come back through it.
        playerView.initStreams(1, cameraList, messageHandler, parentName, multiRecordMode.code);

        playerView.setCameraIndex(cameraList.get(0).getKey());
        playerView.setStartTime(startTimeMillis);

        playTimeView = (TextView) findViewById(R.id.PlayTime_TextView);
        timeSeekBar = (SeekBar) findViewById(R.id.Time_SeekBar);
        speedChangeLayout = (RelativeLayout) findViewById(R.id.Speed_Change_RelativeLayout);
        speedListView = (ListView) findViewById(R.id.Speed_Change_ListView);

        playTimeView.setText(formatTime(0.0));
        // The seek bar works in whole seconds from the search start.
        timeSeekBar.setMax(maxTime);

        timeSeekBar.setOnSeekBarChangeListener(this);

        // Picking a new speed replays from the current position at that scale and disables the
        // controls until the control reply arrives; picking the current row only closes the list.
        speedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                showSpeedList(false);
                if (speedIndex == position) {
                    return;
                }
                playerView.setVideoLossCheck(true, 60.0F);
                // Saved so a failed reply in messageHandler can roll the speed back.
                prevScale = speedScale;
                prevIndex = speedIndex;
                speedIndex = position;

                Object object = parent.getItemAtPosition(position);
                // A null row item falls back to x1.
                if (object == null) {
                    speedScale = 1;
                } else {
                    speedScale = (Integer) object;
                }
                speedChanging = true;

                Logger.debug(TAG, "onItemClick() SetScale : " + speedScale + " mCurrentTimeStamp : " + currentTimeStamp);
                playerView.play(0, currentTimeStamp, speedScale);
                controlsEnabled = false;

                pauseButton.setEnabled(false);
                timeSeekBar.setEnabled(false);
                ffButton.setEnabled(false);
                showSpeedList(false);
                speedTextView.setEnabled(false);
                flipButton.setEnabled(false);
            }
        });


        transcodeButton = (Button) findViewById(R.id.Transcode_Button);
        transcodeButton.setOnClickListener(this);
        // The icon shows the recording stream now playing.
        transcodeButton.setBackgroundResource(multiRecordMode.iconRes);

        bottomLayout = (RelativeLayout) findViewById(R.id.Search_Bottom_RelativeLayout);
        playButton = (Button) findViewById(R.id.Play_Button);
        pauseButton = (Button) findViewById(R.id.Pause_Button);
        ffButton = (Button) findViewById(R.id.FF_Button);
        speedTextView = (TextView) findViewById(R.id.Speed_TextView);
        flipButton = (Button) findViewById(R.id.Flip_Button);
        bookmarkButton = (Button) findViewById(R.id.Bookmark_Button);

        // Playback starts as playing, so only the pause button shows until the user pauses.
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        ffButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
    }

    /**
     * Shows the camera name and the search start reformatted as yyyy. MM. dd. HH:mm:ss; a start
     * that fails to parse leaves the time label as it was.
     */
    private void setNameAndTime() {
        Logger.debug(TAG, "############ setNameAndTime()");
        String cameraName = cameraList.get(0).getName();
        displayNameView.setText(cameraName);
        try {
            Date date = new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(startTime);
            String dateText = new SimpleDateFormat("yyyy. MM. dd. HH:mm:ss").format(date);
            displayTimeView.setText(dateText);
        } catch (Exception e) {
        }
    }

    /**
     * Full teardown: stops handler messages, unregisters the network receiver, releases a held
     * wake lock and destroys the view with true. exitActivity runs it on a worker thread, and
     * onPause runs it on the main thread.
     */
    private void shutdownPlayer() {
        shuttingDown = true;

        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        playerView.destroy(true);

        Logger.debug(TAG, "shutdownProgress() done");
    }

    /**
     * With controls showing, a press only hides them; otherwise it starts the exit, and presses
     * during an exit are ignored.
     */
    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed()");
        if (exitStarted) {
            return;
        }
        if (controlsVisible) {
            controlsVisible = false;
            showControls(controlsVisible);
            return;
        }
        shuttingDown = true;
        if (backPressArmed) {
            backPressArmed = false;
        }
        exitActivity();
    }

    /**
     * Shows the closing spinner, then tears down and finishes from a background thread;
     * exitStarted makes repeat calls return at once.
     */
    private void exitActivity() {
        if(exitStarted) {
            return;
        }
        exitStarted = true;
        showDialog(DIALOG_PROGRESS);

        Thread exitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                shutdownPlayer();
                finish();
            }
        });
        exitThread.start();
    }

    /**
     * A cancel reported to this listener exits through the same guarded path as the back button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        exitActivity();
    }

    /**
     * Enables each control from whether channel 0 is playing, controlsEnabled and
     * isFirstChannelReady. While isFirstChannelReady is true, the speed, flip and bookmark
     * controls stay off, but play and pause may still work. Past maxTime nothing changes.
     */
    private void updateButtonStates(boolean showBottomBar) {

        if (maxTime < (int) currentTimeStamp) {
            return;
        }

        boolean streaming = playerView.isChannelPlaying(playerView.getChannelName(0));
        boolean frozen = playerView.isFirstChannelReady();
        playButton.setEnabled(streaming && controlsEnabled && !noRecordPeriod);
        pauseButton.setEnabled(streaming && controlsEnabled);

        timeSeekBar.setEnabled(streaming && controlsEnabled && !playbackEnded);
        ffButton.setEnabled(!frozen && streaming && controlsEnabled);
        // A disabled speed button also closes an open speed list.
        if (ffButton.isEnabled() == false) {
            showSpeedList(false);
        }

        speedTextView.setEnabled(!frozen && streaming && controlsEnabled);

        if (transcodeLocked) {
            transcodeButton.setEnabled(transcodeLocked);
        } else {
            transcodeButton.setEnabled(streaming && controlsEnabled && transcodeEnabled);

        }

        flipButton.setEnabled(!frozen && streaming && controlsEnabled);
        // Bookmarks also need no drag since the last play and playback not ended.
        bookmarkButton.setEnabled(!frozen && streaming && controlsEnabled && !seeking && !playbackEnded);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // Switching the recording stream relaunches the activity, so nothing else runs here.
        case R.id.Transcode_Button:
            toggleMultiRecord();
            return;

        case R.id.Pause_Button:
            // Pausing disables the controls until a reply re-enables them; the play button shows
            // but stays off until then.
            playerView.pause(0);
            paused = true;
            pauseButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.VISIBLE);
            controlsEnabled = false;
            playButton.setEnabled(false);
            ffButton.setEnabled(false);
            showSpeedList(false);
            speedTextView.setEnabled(false);
            flipButton.setEnabled(false);
            bookmarkButton.setEnabled(false);
            return;

        case R.id.Play_Button:
            // After the end, play resets the mirror, timeline and position to zero and reruns
            // onResume. playbackEnded is cleared first because onResume returns early while it is
            // set.
            if (playbackEnded) {
                flipped = false;
                playerView.setMirrored(flipped);
                timeSeekBar.setProgress(0);
                playTimeView.setText(formatTime(0.0));
                playerView.setEndPlayback(false);
                playerView.setConnecting(false);
                currentTimeStamp = 0.0;
                playbackEnded = false;
                onResume();
            } else {
                // Resuming always drops back to x1 and plays from currentTimeStamp, which a seek
                // bar drop may have moved.
                paused = false;
                seeking = false;
                playTimeView.setTextColor(Color.WHITE);
                playerView.setVideoLossCheck(true, 60.0F);
                speedScale = 1;
                speedIndex = 0;
                speedTextView.setText(String.format("x%d", speedScale));

                playerView.play(0, currentTimeStamp, speedScale);

                Logger.debug(TAG, "PlayButton onClick : " + currentTimeStamp + ", " + speedScale);
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);

                controlsEnabled = false;
                pauseButton.setEnabled(false);
                timeSeekBar.setEnabled(false);
                ffButton.setEnabled(false);

                showSpeedList(false);
                speedTextView.setEnabled(false);
                flipButton.setEnabled(false);

            }
            return;
        case R.id.FF_Button:
            showSpeedList(true);
            return;
        case R.id.Flip_Button:
            flipped = !flipped;
            playerView.setMirrored(flipped);
            showSpeedList(false);
            return;
        case R.id.Bookmark_Button:
            // The stream is paused first, so it holds at the position saved as the bookmark time;
            // an already paused stream is left as it is.
            if (paused == false) {
                playerView.pause(0);
                paused = true;
                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);

                controlsEnabled = false;
                playButton.setEnabled(false);
                ffButton.setEnabled(false);
                showSpeedList(false);
                speedTextView.setEnabled(false);
                flipButton.setEnabled(false);
                bookmarkButton.setEnabled(false);
            }

            showBookmarkDialog();

            break;
        }
    }

    /**
     * Opens the list only when it is fully gone, refreshing the adapter so the check mark follows
     * speedScale and scrolling to speedIndex. Any other call, including a show while visible,
     * hides it. Opening needs speedAdapter, which is set when the playback info reply arrives.
     */
    private void showSpeedList(boolean show) {
        if (show && speedChangeLayout.getVisibility() == View.GONE) {
            speedChangeLayout.setVisibility(View.VISIBLE);
            speedAdapter.notifyDataSetChanged();
            speedListView.setSelection(speedIndex);
            speedListView.invalidate();
        } else {
            speedChangeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The mode reaches the stream view only through initStreams at start, so a change takes effect
     * by finishing this activity and starting a new one.
     */
    private void toggleMultiRecord() {
        if (multiRecordMode == MultiRecordMode.NORMAL) {
            multiRecordMode = MultiRecordMode.LOW;
        } else if (multiRecordMode == MultiRecordMode.LOW) {
            multiRecordMode = MultiRecordMode.NORMAL;
        }

        finish();

        // Restart the player with the other recording stream at the current position
        Intent intent = new Intent(this, SearchSinglePlayerActivity.class);
        intent.putExtra("CameraInfo", cameraList.get(0));
        intent.putExtra("Time", startTimeMillis);
        intent.putExtra("StartTime", startTime);
        intent.putExtra("EndTime", endTime);
        intent.putExtra("Overlap", overlap);
        intent.putExtra("MultiRecord", multiRecordMode.code);
        intent.putExtra("ResumeTimeStamp", currentTimeStamp);
        intent.putExtra("ParentName", parentName);
        startActivity(intent);

    }

    /**
     * Loads the server's bookmarks and opens the add dialog below MAX_BOOKMARKS, the limit dialog
     * otherwise: 99 saved opens add, 100 opens the choice to delete. A null list opens nothing.
     */
    private void showBookmarkDialog() {
        ArrayList<BookmarkItem> bookmarkList = DbFacade.getBookmarkList(session.getServerId());
        if (bookmarkList == null) {
            return;
        }
        int dialogId = (bookmarkList.size() < MAX_BOOKMARKS) ? DIALOG_BOOKMARK_ADD : DIALOG_BOOKMARK_OPTION;
        showDialog(dialogId);
    }

    /**
     * Unmanaged dialog built anew on each call, with a single OK button that dismisses it.
     */
    private void showMessageDialog(int msgId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setMessage(msgId);
        alert.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(TAG, "############ onConfigurationChanged()");
        changeOrientation(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Records the layout mode and moves the time label: portrait always places it 100 dp up,
     * landscape 100 dp while the bottom bar shows and 10 dp otherwise. Other orientation values
     * only reapply the controls state, which also positions the overlay for the mode.
     */
    private void changeOrientation(int orientation) {

        Logger.debug(TAG, "############ changeOrientation()");

        switch (orientation) {

        case Configuration.ORIENTATION_PORTRAIT:
            Logger.debug(TAG, "changeOrientation() SCREEN_ORIENTATION_PORTRAIT");
            this.orientation = DISPLAY_PORTRAIT;
            RelativeLayout.LayoutParams portraitParams = (RelativeLayout.LayoutParams) playTimeView.getLayoutParams();
            portraitParams.setMargins(AppUtils.dpToPx(this, 10), 0, 0, AppUtils.dpToPx(this, 100));
            playTimeView.setLayoutParams(portraitParams);
            break;

        case Configuration.ORIENTATION_LANDSCAPE:
            Logger.debug(TAG, "changeOrientation() SCREEN_ORIENTATION_LANDSCAPE");
            this.orientation = DISPLAY_LANDSCAPE;
            RelativeLayout.LayoutParams landscapeParams = (RelativeLayout.LayoutParams) playTimeView.getLayoutParams();
            if (bottomLayout.isShown()) {
                landscapeParams.setMargins(AppUtils.dpToPx(this, 10), 0, 0, AppUtils.dpToPx(this, 100));
            } else {
                landscapeParams.setMargins(AppUtils.dpToPx(this, 10), 0, 0, AppUtils.dpToPx(this, 10));
            }
            playTimeView.setLayoutParams(landscapeParams);

            break;
        }
        showControls(controlsVisible);
    }

    /**
     * The header is pushed down by the TheApp.getStatusBarHeight() value when shown, and moved up by
     * the same amount, off screen, when hidden.
     */
    private void showIndicator(boolean show) {

        Logger.debug(TAG, "showIndicator()");

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(headerLayout.getLayoutParams());
        int actionBarHeight = TheApp.getStatusBarHeight();

        if (show) {
            // While shown, forcing not-fullscreen brings back the status bar, and the header then
            // sits below it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            layoutParams.setMargins(0, actionBarHeight, 0, 0);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            layoutParams.setMargins(0, -actionBarHeight, 0, 0);

        }
        headerLayout.setLayoutParams(layoutParams);

    }

    /**
     * Managed dialogs: the activity caches each one after the first build until removeDialog, so
     * anything that must change per show belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PROGRESS:
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the closing spinner stays until the activity finishes.
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(getText(R.string.Closing));
            return progressDialog;
        case DIALOG_NET_DIS:
            return new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.Network_Disconnected_try_again)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // shuttingDown is set before exiting, so no handler message acts
                            // during the teardown.
                            shuttingDown = true;
                            exitActivity();
                        }
                    }).create();
        case DIALOG_BOOKMARK_ADD:
            // The thumbnail frame is taken on each show, in onPrepareDialog.
            AlertDialog.Builder builderBookmark = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.bookmark_add, null);
            final EditText memoEdit = (EditText) layout.findViewById(R.id.Memo_EditText);
            builderBookmark.setView(layout);
            builderBookmark.setTitle(R.string.Add_Bookmark_List);
            builderBookmark.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addBookmark(memoEdit.getText().toString());
                }
            });
            builderBookmark.setNegativeButton(R.string.Cancel, null);

            AlertDialog dialogBookmark = builderBookmark.create();
            memoEdit.requestFocus();
            // Keeps the keyboard up while the dialog shows, so the memo can be typed at once.
            dialogBookmark.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return dialogBookmark;
        case DIALOG_BOOKMARK_OPTION:
            String[] stringArray = getResources().getStringArray(R.array.Bookmark_Delete);
            // Titled with MAX_BOOKMARKS. OK deletes the oldest bookmark or all of the server's
            // bookmarks, depending on the choice, then opens the add dialog.
            AlertDialog bookmarkOptionDialog = new AlertDialog.Builder(SearchSinglePlayerActivity.this, R.style.MyAlertDialogStyle).setTitle(getString(R.string.No_Add_More_Bookmark, MAX_BOOKMARKS))
                    .setSingleChoiceItems(stringArray, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Kept until OK; the list opens with the first choice checked, and the
                            // field starts at 0.
                            selectedBookmarkOption = whichButton;
                        }
                    }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedBookmarkOption == LOW) {
                                DbFacade.deleteOldestBookmark(session.getServerId());
                            } else {
                                DbFacade.deleteBookmarksByServer(session.getServerId());
                            }
                            showDialog(DIALOG_BOOKMARK_ADD);
                        }
                    }).setNegativeButton(R.string.Cancel, null).create();
            return bookmarkOptionDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Saves a 170 by 130 PNG thumbnail of the snapshot with the camera fields and the bookmark
     * time, then confirms with a toast. Any exception is only logged, and no confirmation appears.
     */
    private void addBookmark(String memo) {
        try {
            Bitmap bitmap = Bitmap.createScaledBitmap(snapshot, 170, 130, true);
            int server = session.getServerId();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bytes = bos.toByteArray();
            // The time is the search start plus the last streamed position, cut to whole seconds:
            // a 1000 ms start plus 12.7 s gives 13700, stored as 13000.
            long timeStampMillis = startTimeMillis + (long) (resumeTimeStamp * 1000.0);
            timeStampMillis -= timeStampMillis % 1000;
            String cameraUuid = cameraList.get(0).getModelName();
            String cameraName = cameraList.get(0).getName();
            String cameraAddress = cameraList.get(0).getComponentGuid();
            String cameraPort = cameraList.get(0).getKey();
            // A Z at the end of startTime is stored as "Z"; otherwise an empty string is stored.
            boolean timeZone = startTime.endsWith("Z");
            String timeZoneString = timeZone ? "Z" : "";
            DbFacade.insertBookmark(server, bytes, cameraAddress, cameraUuid, timeStampMillis, memo, cameraPort, cameraName,
                    overlap, timeZoneString);
            showToast(R.string.Added_Bookmark_List);
        } catch (Exception e) {
            Logger.debug(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The add dialog is reused while cached, so the memo from the previous show is cleared and the
     * thumbnail frame is taken again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_BOOKMARK_ADD) {
            snapshot = playerView.captureFrame(0);
            EditText memoEdit = (EditText) dialog.findViewById(R.id.Memo_EditText);
            if (memoEdit != null) {
                memoEdit.setText("");
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Restores the thread priority raised in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * Stops the handler, drops all managed dialogs and hides the controls. It then tears the
     * player down on the main thread, unless an exit is already doing so on its own thread.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Logger.debug(TAG, "onPause()");

        // Nothing to stop when the view was never created.
        if (playerView == null) {
            return;
        }

        if (playerView != null) {
            playerView.onPause();
            shuttingDown = true;
            removeDialog(DIALOG_NET_DIS);
            removeDialog(DIALOG_BOOKMARK_ADD);
            removeDialog(DIALOG_BOOKMARK_OPTION);
            removeDialog(DIALOG_PROGRESS);
            controlsVisible = false;
            showControls(controlsVisible);

            if (exitStarted) {
                return;
            }

        } else {
            shuttingDown = true;
            removeDialog(DIALOG_NET_DIS);
            removeDialog(DIALOG_BOOKMARK_ADD);
            removeDialog(DIALOG_BOOKMARK_OPTION);
            removeDialog(DIALOG_PROGRESS);
            controlsVisible = false;
            showControls(controlsVisible);

            if (exitStarted) {
                return;
            }
        }
        shutdownPlayer();
    }

    /**
     * Starts or restarts playback: parses the search window, caps maxTime, begins the record
     * search at the saved position, requests the supported speeds and opens the stream from a
     * posted task. The play button also calls it directly after the end.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug(TAG, "############ onResume()");

        playerView.onResume();
        playerView.videoPlay();

        // After the end the view resumes, but no new search starts; the play button clears the
        // flag first to restart.
        if (playbackEnded) {
            return;
        }
        shuttingDown = false;
        exitStarted = false;

        // Controls stay off until the stream's first play reply.
        controlsEnabled = false;

        // The receiver and filter are created once and reused. The receiver is registered on every
        // resume and unregistered by endPlayback or shutdownPlayer.
        if (networkReceiver == null) {
            networkReceiver = new HandlerBroadcastReceiver();
            networkReceiver.setHandler(messageHandler, MSG_NETWORK_CONNECTION);
        }

        if (networkFilter == null) {
            networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        registerReceiver(networkReceiver, networkFilter);

        if (wakeLock != null) {
            wakeLock.acquire();
        }

        if (paused == false) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
        }

        speedScale = 1;
        speedIndex = 0;
        speedTextView.setText(String.format("x%d", speedScale));
        GregorianCalendar timeStampCalendar = new GregorianCalendar();
        GregorianCalendar convertedTimeStampCalendar = null;
        GregorianCalendar endTimeCalendar = new GregorianCalendar();

        try {
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            timeStampCalendar.setTime(timeFormat.parse(startTime));
            // A resume point is passed only for a nonzero position outside a no-record period;
            // otherwise the search starts at the window start.
            if (currentTimeStamp != 0.0 && noRecordPeriod != true) {
                convertedTimeStampCalendar = new GregorianCalendar();
                convertedTimeStampCalendar.setTime(timeStampCalendar.getTime());
                convertedTimeStampCalendar.add(GregorianCalendar.SECOND, (int) currentTimeStamp);
            }
            endTimeCalendar.setTime(timeFormat.parse(endTime));

            // A search starting in the last hour of the day is capped at 23:59:59
            if (timeStampCalendar.get(GregorianCalendar.HOUR_OF_DAY) == 23) {
                GregorianCalendar todayLastTimeCalendar = new GregorianCalendar();
                todayLastTimeCalendar.setTimeInMillis(timeStampCalendar.getTimeInMillis());
                todayLastTimeCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
                todayLastTimeCalendar.set(GregorianCalendar.MINUTE, 59);
                todayLastTimeCalendar.set(GregorianCalendar.SECOND, 59);
                todayLastTimeCalendar.set(GregorianCalendar.MILLISECOND, 0);
                // Example: a start of 23:10:00 gives 23:59:59 minus 23:10:00, which is 2999
                // seconds.
                this.maxTime = (int) ((todayLastTimeCalendar.getTimeInMillis() - timeStampCalendar.getTimeInMillis())/1000) ;
                timeSeekBar.setMax(this.maxTime);
            }

            // A parse failure jumps past the cap and setMaxTime, leaving maxTime as it was.
            playerView.setMaxTime(this.maxTime);
        } catch (Exception e) {

        }
        boolean timeZone = startTime.contains("Z");
        playerView.searchRecords(timeStampCalendar, endTimeCalendar, convertedTimeStampCalendar, timeZone, overlap, speedScale);

        // Asks the device for the camera's playback capabilities, using the camera credentials and
        // address; the reply fills the speed list.
        PlaybackInfoReq req = new PlaybackInfoReq(cameraList.get(0).getKey(), "8192");

        app.startRequest(this, ApiEndpoint.GetPlaybackInfo, req, new ResultListener() {

            @Override
            public void onRequestStart(Endpoint endPoint) {
            }

            @Override
            public void onRequestResult(Endpoint t, Object object) {
                ServiceResult result = (ServiceResult) object;
                ArrayList<Integer> speedCapList = new ArrayList<Integer>();
                // A failed reply, null data or a nonzero ResCode falls through to the end, where
                // the list offers x1 only and the error is shown.
                if (result.success) {
                    PlaybackInfoModel playbackInfo = (PlaybackInfoModel) result.data;
                    if (playbackInfo != null) {
                        if (playbackInfo.ResCode == 0) {
                            ArrayList<PlaybackInfoDataModel> dataList = playbackInfo.Data;
                            if (dataList == null) {
                                dataList = new ArrayList<PlaybackInfoDataModel>();
                            }
                            // The speeds come from the entry whose Uuid equals the camera key. If
                            // no entry matches, or Data is null, the list offers x1 only.
                            for (PlaybackInfoDataModel playbackInfoData : dataList) {
                                if (playbackInfoData.Uuid.equals(cameraList.get(0).getKey())) {
                                    int speedCap = playbackInfoData.SpeedCap;

                                    // Example: SpeedCap 6 has bits 2 and 4, giving x2 and x4; a
                                    // mask with none of the four bits gives x1.
                                    for (int i = 0; i < 4; i++) {
                                        if ((speedCaps[i] & speedCap) != 0) {
                                            speedCapList.add(speedCaps[i]);
                                        }
                                    }
                                    if (speedCapList.size() == 0) {
                                        speedCapList.add(1);
                                    }
                                    speedAdapter = new SpeedAdapter(SearchSinglePlayerActivity.this, speedCapList);
                                    speedListView.setAdapter(speedAdapter);
                                }
                            }
                            if (speedCapList.size() == 0) {
                                speedCapList.add(1);
                                speedAdapter = new SpeedAdapter(SearchSinglePlayerActivity.this, speedCapList);
                                speedListView.setAdapter(speedAdapter);
                            }
                            // A good reply returns here, so no error is shown.
                            return;
                        }
                    }
                }
                speedCapList.add(1);
                speedAdapter = new SpeedAdapter(SearchSinglePlayerActivity.this, speedCapList);
                speedListView.setAdapter(speedAdapter);

                showResponseError(result);
                return;
            }

        }, cameraList.get(0).getUserName(), cameraList.get(0).getPassword(), cameraList.get(0).getHost(), cameraList.get(0).getPort(),
                0);
        // Runs later on the main thread through the view's queue. Without a network it reports a
        // disconnect through the handler, which closes the view; otherwise it gives the view the
        // camera and opens the stream.
        playerView.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "playerview post");
                if (!AppUtils.isNetworkAvailable(SearchSinglePlayerActivity.this)) {
                    Logger.debug(TAG, "Network Disconnect!!");
                    Message msg = messageHandler.obtainMessage();
                    msg.what = MSG_NETWORK_CONNECTION;
                    msg.arg1 = NETWORK_DISCONNECTED;
                    messageHandler.sendMessage(msg);
                } else {
                    playerView.setCameraInfo(cameraList);
                    playerView.prepare();
                    playerView.open();
                }
            }
        });

    }

    /**
     * Keeps the screen on while the activity is started; onStop clears the flag.
     */
    @Override
    protected void onStart() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStart();
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    /**
     * During a drag, the label previews the time at the thumb in a highlight color; white returns
     * on the next play.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            playTimeView.setTextColor(Color.rgb(100, 200, 255));
            playTimeView.setText(formatTime(progress));
        }
    }

    /**
     * A drag keeps bookmarks off, and pauses playback when channel 0 is playing and
     * isFirstChannelReady is false.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        bookmarkButton.setEnabled(false);
        String channelName = playerView.getChannelName(0);
        if (playerView.isChannelPlaying(channelName) && !playerView.isFirstChannelReady()) {
            onClick(pauseButton);
        }
    }

    /**
     * A drop sets the position without playing; the play button later starts from it. A drop that
     * reaches the search end shows a notice and blocks play: with a 600-second window, a drop at
     * 700 sets noRecordPeriod.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currentTimeStamp = seekBar.getProgress();
        if (isPastRecordEnd() == true) {
            showToast(R.string.No_Record_Period);
            playButton.setEnabled(false);
            noRecordPeriod = true;
        } else {
            playButton.setEnabled(true);
            noRecordPeriod = false;
        }
        updateButtonStates(controlsVisible);
    }

    private void endPlayback() {
        Logger.debug(TAG, "setEndPlayback() timeStamp : " + currentTimeStamp);
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        playerView.destroy(false);
    }

    /**
     * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is OpenGL ES 2.0.
     */
    private boolean isGlEs2Supported() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();
        return configInfo != null && configInfo.reqGlEsVersion >= 0x20000;
    }

    /**
     * Lists the offered speeds as "X n" rows with the check icon on the row equal to speedScale;
     * rows are reused through the ViewHolder tag.
     */
    private class SpeedAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<Integer> speeds;

        public SpeedAdapter(Context context, ArrayList<Integer> speeds) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.speeds = speeds;

        }

        @Override
        public int getCount() {
            return speeds.size();
        }

        @Override
        public Integer getItem(int position) {
            return speeds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gotocamera_row, parent, false);
                holder = new ViewHolder();
                holder.iconImageView = (ImageView) convertView.findViewById(R.id.gotocaramelist_img);
                holder.speedLabelView = (TextView) convertView.findViewById(R.id.gotocaramelist_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int speed = speeds.get(position);
            // The check follows the outer speedScale, so showSpeedList refreshes the adapter
            // before each open.
            if (speedScale == speed) {
                holder.iconImageView.setVisibility(View.VISIBLE);
            } else {
                holder.iconImageView.setVisibility(View.INVISIBLE);
            }
            holder.speedLabelView.setText(String.format("X %d", speed));
            return convertView;
        }

        private class ViewHolder {
            private ImageView iconImageView;
            private TextView speedLabelView;
        }
    }
}
