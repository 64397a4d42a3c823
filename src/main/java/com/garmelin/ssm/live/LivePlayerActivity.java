/*
 * Plays live camera video in an OpenGL stream view with a touch cover above it. The view switches
 * between a grid of 4, 9 or 16 channels and a single full channel, and drives the overlay menu,
 * favorites, snapshots, presets and pan, tilt, zoom and focus control. Touches enter through
 * onTouch, which routes them to grid dragging, to single-view swipes that become camera requests,
 * or to gesture detectors that call back onSingleTap, onDoubleTap and onLongPress. Camera requests
 * leave through sendRequest, and their results come back on ActivityHandler into handleResponse,
 * which fills the profile and preset data the menu lists read. Shared fields such as menuVisible,
 * multiSensor, selectedSensor, flipped, ptzEnabled and digitalZoom steer every path, and
 * updateMenu must run after they change so the views follow. onCreate reads the intent and binds
 * views, onResume requests profiles and starts playback, and onPause or finishPlayer release it.
 */
package com.garmelin.ssm.live;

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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiEndpoint;
import app.db.DbFacade;
import app.gl.overlay.GlState;
import app.gl.overlay.ZoomController;
import app.util.AppUtils;
import app.result.RequestParams;
import app.result.ServiceResult;
import app.util.Logger;
import client.core.media.data.record.RecordInfo;

import com.garmelin.ssm.common.AppSession;
import app.base.BaseActivity;
import com.garmelin.ssm.common.DialogHelper;
import com.garmelin.ssm.common.GestureHandler;
import com.garmelin.ssm.common.HandlerBroadcastReceiver;
import com.garmelin.ssm.common.ImageTextAdapter;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm.common.StatusResult;
import com.garmelin.ssm.common.SwipeTracker;
import com.garmelin.ssm.common.TouchCallback;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm.net.reqModel.FocusReq;
import com.garmelin.ssm.net.reqModel.PantiltReq;
import com.garmelin.ssm.net.reqModel.PresetInfoReq;
import com.garmelin.ssm.net.reqModel.PresetListReq;
import com.garmelin.ssm.net.reqModel.ProfileListReq;
import com.garmelin.ssm.net.reqModel.ZoomReq;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm.net.resModel.PresetListModel;
import com.garmelin.ssm.net.resModel.PresetModel;
import com.garmelin.ssm.net.resModel.ProfileDataModel;
import com.garmelin.ssm.net.resModel.ProfileListModel;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnTouchListener to receive raw touches from the stream view, the cover and other
 * views, and TouchCallback so the GestureHandler built with this activity can report taps and
 * presses back through onSingleTap, onDoubleTap, onLongPress and onDown.
 */
public class LivePlayerActivity
  extends BaseActivity
  implements View.OnTouchListener, TouchCallback
{
  private LiveGLStreamView streamView;
  /**
   * Horizontal distance in pixels between the finger and touchDownX during a grid drag, recomputed
   * on every ACTION_MOVE in onMultiChannelTouch.
   */
  private int dragOffset;
  private LiveGLStreamCover streamCover;
  private RelativeLayout allMenuLayout;
  private LinearLayout displayLayout;
  private TextView displayNameText;
  private TextView displayTimeText;
  private RelativeLayout headerLayout;
  private TextView titleText;
  private TextView channelText;
  private LinearLayout focusLayout;
  private RelativeLayout centerBottomLayout;
  private LinearLayout divisionLayout;
  private Button division4Button;
  private Button division9Button;
  private Button division16Button;
  private Button favoriteButton;
  private ItemData profileCamera;
  private Button cameraInfoButton;
  private Button gotoCameraButton;
  private Bitmap favoriteBitmap;
  private Button multiProfileButton;
  private RelativeLayout panTiltLayout;
  private Button panLeftButton;
  private Button panRightButton;
  private Button tiltUpButton;
  private Button tiltDownButton;
  private ZoomController zoomController;
  RelativeLayout infoListLayout;
  ListView infoListView;
  ImageTextAdapter infoAdapter;
  ArrayList<Object> infoItems;
  private RelativeLayout bottomLayout;
  private RelativeLayout captureFlipLayout;
  private Button captureButton;
  private Button flipButton;
  private ProgressDialog progressDialog;
  private Button zoomInButton;
  private Button zoomOutButton;
  private Button focusNearButton;
  private Button focusFarButton;
  private ArrayList<ItemData> cameraList;
  private RelativeLayout presetListLayout;
  private ServerInfo userAccount;
  private ListView presetListView;
  private MultiProfileData multiProfileData;
  private RelativeLayout presetLandscapeLayout;
  private Button presetLandscapeButton;
  private RelativeLayout presetPortraitLayout;
  private Button presetPortraitButton;
  /**
   * Index of the first camera on the current grid page as reported by the stream view; refreshed
   * after drags and camera changes, then pushed to the cover so both views agree on the page.
   */
  private int startIndex;
  private ArrayList<Float> coverScales;
  /**
   * X position of the ACTION_DOWN that began a drag; drag offsets are measured from it, so a
   * finger at 300 that moves to 180 gives an offset of -120.
   */
  private float touchDownX;
  /**
   * Choice in the favorite-limit dialog 5: 0, the preselected first item, deletes the oldest
   * favorite, and any other value clears every favorite of the server.
   */
  private int deleteOption = 0;
  /**
   * Set while the player is paused or closing; uiHandler drops every message while it is true, and
   * onResume clears it.
   */
  private boolean stopped = false;
  /**
   * Makes finishPlayer run its release thread once; onBackPressed does nothing while it is set and
   * onPause skips releasePlayer because the closing thread already does it.
   */
  private boolean closing = false;
  /**
   * Whether the overlay menu is shown; every change is followed by updateMenu, which lays the
   * views out to match.
   */
  private boolean menuVisible = false;
  /**
   * Flip state applied to the video; while true, pan and tilt requests send the opposite direction
   * so a gesture moves the image the way it looks.
   */
  private boolean flipped = false;
  /**
   * Recomputed by showPtzControls from the current camera and user permission; when false the
   * single view falls back to digital zoom and pan, tilt and preset controls are hidden or
   * disabled.
   */
  private boolean ptzEnabled = false;
  private boolean multiProfileSupported = true;
  /**
   * 11 for portrait and 12 for landscape, as set by changeOrientation; showStreamCover and
   * showDisplayNameAndTime lay out by it.
   */
  private int orientationMode = 11;
  /**
   * Grid size from the intent extra "StreamCount", defaulting to 4; the division buttons restart
   * the activity with 4, 9 or 16.
   */
  private int streamCount = 4;
  private String parentName = "";
  /**
   * Maps profile slots 0, 1 and 2 to the current camera's high, medium and low profile numbers;
   * those numbers are the keys into profiles.
   */
  private HashMap<Integer, Integer> profileMap = new HashMap<>();
  /**
   * Taken from the camera's isModeAllowed in requestProfileList; when false, the camera info and
   * profile lists show "-" or blank values instead of profile data.
   */
  private boolean profileInfoSupported = true;
  private HandlerBroadcastReceiver networkReceiver = null;
  private IntentFilter networkFilter = null;
  private boolean threadStarted = false;
  /**
   * Background thread that polls the time string while timeThreadRunning is true;
   * setNameAndTimeEnabled starts and stops it.
   */
  private Thread timeThread = null;
  /**
   * Last time string seen by the clock thread; written on that thread and read by uiHandler when
   * it gets code 777.
   */
  private String currentTime = "";
  /**
   * Loop flag for the clock thread; clearing it ends the loop, and uiHandler shows an empty time
   * while it is false.
   */
  private boolean timeThreadRunning = true;
  /**
   * True between ACTION_DOWN and ACTION_UP on a PTZ button; the start methods only schedule
   * repeats while it holds, so a release that beats them leaves nothing running.
   */
  private boolean buttonPressed = false;
  /**
   * The single timer repeating the held button's action; each new press cancels the previous timer
   * before scheduling, so at most one repeat runs at a time.
   */
  private Timer repeatTimer = null;
  SwipeTracker swipeTracker = new SwipeTracker();
  /**
   * True when the single view uses the local zoom controller instead of camera requests; set only
   * by setDigitalZoom.
   */
  private boolean digitalZoom = false;
  /**
   * Selected profile slot, 0 to 2 in profileMap; 2 (low) in the grid, otherwise the slot stored
   * per camera in multiProfileData.
   */
  private int profileIndex = 2;
  /**
   * Last touch position from onTouch; multiToSingle uses it to find which cover cell a double tap
   * or long press hit.
   */
  private int touchX = 0;
  private int touchY = 0;
  /**
   * RecordInfo per profile number for profileCamera, rebuilt from each GetProfileList response.
   */
  HashMap<Integer, RecordInfo> profiles = new HashMap<>();
  private RecordInfo currentProfile = null;
  /**
   * Presets of the current camera, rebuilt from each GetPresetList response and shown by
   * showPresetList.
   */
  private ArrayList<StatusResult> presets = null;
  /**
   * Which list is open: 1000 none, 1001 camera list, 1002 profiles, 1003 camera info, 1004
   * presets.
   */
  private int infoMode = 1000;
  /**
   * Both are built lazily on the first touch that needs them; the handler is given this activity
   * and a position, the view id or -1000 for the cover, which the TouchCallback methods compare
   * against.
   */
  private GestureDetector gestureDetector = null;
  private GestureHandler gestureHandler = null;
  /**
   * True when the selected profile reports itself multi-directional; the cover is then split into
   * four sensor quadrants and requests carry a sensor channel.
   */
  private boolean multiSensor = false;
  /**
   * One indicator per quadrant, shown over the selected sensor by showFocusIndicator.
   */
  private LinearLayout[] focusIndicators = new LinearLayout[4];
  /**
   * Quadrant picked by a tap, 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, or -1 when
   * none is selected.
   */
  private int selectedSensor = -1;
  /**
   * Row of sensorOrder to use: 0 unflipped, 1 flipped.
   */
  private int flipRow = 0;
  // Channel order of the four sensors, normal and flipped
  private int[][] sensorOrder = { { 0, 1, 2, 3 }, { 3, 2, 1, 0 } };
  /**
   * Used only for multi-sensor cameras that are playing, so single taps choose a quadrant while
   * double taps and long presses still reach the main gesture handler.
   */
  private GestureDetector sensorGestureDetector = null;
  private GestureTapListener sensorTapListener = null;
  /**
   * Registered with setHandler so request results reach handleResponse; it holds the activity
   * weakly.
   */
  private final ActivityHandler responseHandler = new ActivityHandler(this);
  /**
   * Receives coded messages from the stream view, which gets it in initStreams, the connectivity
   * receiver, the clock thread and onResume's network check, all handled on the UI thread.
   */
  private Handler uiHandler = new Handler()
  {
    @Override
    public void handleMessage(Message message)
    {
      // Late messages after pause or close are dropped so no toast or dialog appears over a
      // stopped player.
      if (LivePlayerActivity.this.stopped)
      {
        return;
      }
      // Codes handled: 1 redraws the menu, 3 reports a snapshot, 11, 12, 17, 20 and 555 show
      // toasts, 19 closes one channel, 24 reports network state and 777 refreshes the clock; 222,
      // 888 and any other code are ignored. Branches that pick a string resource fall through to
      // the shared toast at the end.
      int what = message.what;
      if (what != 1)
      {
        int messageRes;
        if (what != 3)
        {
          if (what != 17)
          {
            if (what == 24)
            {
              int state = message.arg1;
              // Only arg1 2 reacts, the value onResume sends when no network is available; any
              // other state, 1 included, is ignored.
              if (state != 1 && state == 2)
              {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    LivePlayerActivity.this.stopped = true;
                    LivePlayerActivity.this.finishPlayer();
                  }
                };
                DialogHelper.showOkDialogIfEnabled(LivePlayerActivity.this, android.R.drawable.ic_dialog_alert,
                    R.string.Network_Disconnected_try_again, listener, true);
                // Video is marked lost and every channel closed right away, before the user
                // answers the dialog.
                LivePlayerActivity.this.streamView.setLossVideo(true);
                LivePlayerActivity.this.streamView.closeAll();
              }
              return;
            }
            if (what == 222)
            {
              return;
            }
            if (what != 555)
            {
              if (what == 777)
              {
                TextView view;
                String text;
                // With the clock disabled the time is blanked, so a 777 already queued when
                // setNameAndTimeEnabled(false) ran cannot show a stale time.
                if (!LivePlayerActivity.this.timeThreadRunning)
                {
                  view = LivePlayerActivity.this.displayTimeText;
                  text = "";
                }
                else
                {
                  view = LivePlayerActivity.this.displayTimeText;
                  text = LivePlayerActivity.this.currentTime;
                }
                view.setText(text);
                return;
              }
              if (what == 888)
              {
                return;
              }
              if (what == 11)
              {
                DialogHelper.showLongToast(LivePlayerActivity.this, message.arg1);
                return;
              }
              if (what == 12)
              {
                Toast.makeText(LivePlayerActivity.this, R.string.Panorama_MJPEG_Camera, Toast.LENGTH_LONG).show();
                return;
              }
              if (what == 19)
              {
                // obj carries the channel name; only that channel is closed and the rest keep
                // playing.
                LivePlayerActivity.this.streamView.closeChannelByName((String) message.obj);
                return;
              }
              if (what != 20)
              {
                return;
              }
              messageRes = R.string.No_Permission_Live;
            }
            else
            {
              // The resolution hint is shown only in single view, where getStandAlong is 0 or
              // more.
              if (LivePlayerActivity.this.streamView.getStandAlong() < 0)
              {
                return;
              }
              messageRes = R.string.Recommand_Resolution;
            }
          }
          else
          {
            messageRes = R.string.MegaPixel_DVR;
          }
        }
        else
        {
          // Removes the progress dialog 0 that captureImage opened; arg2 0 means success, 1
          // failure, and any other value ends with no toast.
          LivePlayerActivity.this.removeDialog(0);
          int captureResult = message.arg2;
          if (captureResult == 0)
          {
            messageRes = R.string.Capture_Success;
          }
          else
          {
            if (captureResult != 1)
            {
              return;
            }
            messageRes = R.string.Capture_Fail;
          }
        }
        DialogHelper.showLongToast(LivePlayerActivity.this, messageRes);
      }
      else
      {
        // Code 1 redraws the menu with its current visibility.
        LivePlayerActivity.this.updateMenu(LivePlayerActivity.this.menuVisible);
      }
    }
  };
  private View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      int id = view.getId();
      // Grid size for the 4 division button; the 16 button overwrites it.
      int streamCountExtra = 4;
      if (id == R.id.Favorite_Button)
      {
        // An existing favorite matches only when its camera list equals the current one element by
        // element in the same order; a match opens the replace-image dialog 4 for that row instead
        // of adding a new one.
        ArrayList<FavoriteItem> favoriteChannel = LivePlayerActivity.this.streamView.getFavoriteChannel();
        String[] channels = LivePlayerActivity.this.getFavoriteChannels();
        for (FavoriteItem item : favoriteChannel)
        {
          if (Arrays.equals(item.cameraUids, channels))
          {
            Bundle bundle = new Bundle();
            bundle.putInt("rowId", item.rowId);
            bundle.putString("comment", item.name);
            // Dialog 4 keeps the args and image it was built with, so it is built anew each time.
            LivePlayerActivity.this.removeDialog(4);
            LivePlayerActivity.this.showDialog(4, bundle);
            return;
          }
        }
        // Under 100 favorites the add dialog 3 opens; at 100 or more, dialog 5 asks what to delete
        // and then opens dialog 3 itself.
        int dialogId;
        if (LivePlayerActivity.this.getFavoriteCount() < 100)
        {
          dialogId = 3;
        }
        else
        {
          dialogId = 5;
        }
        LivePlayerActivity.this.showDialog(dialogId);
      }
      else
      {
        int mode;
        // Each info button maps to a showInfoList mode: 1003 camera info, 1001 camera list, 1002
        // profiles, 1004 presets.
        if (id == R.id.CameraInfo_Button)
        {
          mode = 1003;
        }
        else if (id == R.id.GotoCamera_Button)
        {
          mode = 1001;
        }
        else if (id != R.id.MultiProfile_Button)
        {
          if (id == R.id.Capture_Button)
          {
            LivePlayerActivity.this.captureImage();
            return;
          }
          // The pan-tilt block is aligned left unless the selected sensor is 2 in landscape, where
          // it moves right.
          int alignRule = RelativeLayout.ALIGN_PARENT_LEFT;
          if (id == R.id.Flip_Button)
          {
            LivePlayerActivity.this.flipped = !LivePlayerActivity.this.flipped;
            if (LivePlayerActivity.this.multiSensor)
            {
              if (LivePlayerActivity.this.flipped)
              {
                LivePlayerActivity.this.flipRow = 1;
              }
              else
              {
                LivePlayerActivity.this.flipRow = 0;
              }
              // Reversing the order is its own inverse, so row 1 maps the selection in both
              // directions. Combined with flipRow, the same physical sensor stays addressed.
              // Example: sensor 1 unflipped sends channel 2; after the flip selectedSensor becomes
              // 2, and sensorOrder[1][2] + 1 is still 2. No sensor selected (-1) stays -1.
              if (LivePlayerActivity.this.selectedSensor >= 0)
              {
                LivePlayerActivity.this.selectedSensor = LivePlayerActivity.this.sensorOrder[1][LivePlayerActivity.this.selectedSensor];
              }
              // Same placement rule as handleSingleTap and changeOrientation: bottom-right with 15
              // dp margins only for sensor 2 in landscape, otherwise bottom-left.
              Configuration configuration = LivePlayerActivity.this.getResources().getConfiguration();
              int margin;
              RelativeLayout.LayoutParams params;
              if (LivePlayerActivity.this.selectedSensor == 2 && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
              {
                margin = AppUtils.dpToPx(LivePlayerActivity.this, 15);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                alignRule = RelativeLayout.ALIGN_PARENT_RIGHT;
              }
              else
              {
                margin = AppUtils.dpToPx(LivePlayerActivity.this, 15);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
              }
              params.addRule(alignRule);
              params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
              params.setMargins(margin, margin, margin, margin);
              LivePlayerActivity.this.panTiltLayout.setLayoutParams(params);
              // Redraws the menu so the focus indicator moves to the remapped quadrant.
              LivePlayerActivity.this.updateMenu(LivePlayerActivity.this.menuVisible);
            }
            // The flip reaches the video for every camera, multi-sensor or not.
            LivePlayerActivity.this.streamView.setFlip(LivePlayerActivity.this.flipped);
            return;
          }
          Intent intent;
          // A new grid size restarts the activity with the same intent and the new "StreamCount",
          // so onCreate rebuilds the grid; pressing the current size does nothing.
          if (id == R.id.division_4_Button)
          {
            if (LivePlayerActivity.this.streamCount == 4)
            {
              return;
            }
            intent = LivePlayerActivity.this.getIntent();
            intent.putExtra("StreamCount", streamCountExtra);
            LivePlayerActivity.this.finish();
            LivePlayerActivity.this.startActivity(intent);
            return;
          }
          if (id == R.id.division_9_Button)
          {
            if (LivePlayerActivity.this.streamCount == 9)
            {
              return;
            }
            intent = LivePlayerActivity.this.getIntent();
            intent.putExtra("StreamCount", 9);
            LivePlayerActivity.this.finish();
            LivePlayerActivity.this.startActivity(intent);
            return;
          }
          if (id == R.id.division_16_Button)
          {
            int current = LivePlayerActivity.this.streamCount;
            streamCountExtra = 16;
            if (current == 16)
            {
              return;
            }
            intent = LivePlayerActivity.this.getIntent();
            intent.putExtra("StreamCount", streamCountExtra);
            LivePlayerActivity.this.finish();
            LivePlayerActivity.this.startActivity(intent);
            return;
          }
          // Only the two preset buttons fall through to mode 1004; any other id is ignored.
          if (id != R.id.Preset_Landscape_Button && id != R.id.Preset_Portrait_Button)
          {
            return;
          }
          mode = 1004;
        }
        else
        {
          mode = 1002;
        }
        LivePlayerActivity.this.showInfoList(mode);
      }
    }
  };
  View.OnTouchListener ptzTouchListener;

  public LivePlayerActivity()
  {
    new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
        int curCamIndex = LivePlayerActivity.this.streamView.getCurCamIndex();
        String uid = LivePlayerActivity.this.streamView.getChannelName(curCamIndex);
        boolean playing = LivePlayerActivity.this.streamView.isChannelPlaying(uid);
        if (!LivePlayerActivity.this.ptzEnabled)
        {
          LivePlayerActivity.this.multiSensor = false;
        }
        if (LivePlayerActivity.this.multiSensor && playing)
        {
          if (LivePlayerActivity.this.sensorGestureDetector == null)
          {
            LivePlayerActivity.this.sensorTapListener = LivePlayerActivity.this.new GestureTapListener();
            LivePlayerActivity.this.sensorGestureDetector = new GestureDetector(LivePlayerActivity.this, LivePlayerActivity.this.sensorTapListener);
          }
          LivePlayerActivity.this.sensorGestureDetector.onTouchEvent(event);
          return true;
        }
        return false;
      }
    };
    // Attached to the eight pan, tilt, zoom and focus buttons. A press starts a repeating action
    // and a release stops it; returning false lets the button still handle the touch, so its
    // pressed look still shows.
    ptzTouchListener = new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
        int actionMasked = event.getActionMasked();
        if (actionMasked != MotionEvent.ACTION_DOWN)
        {
          // ACTION_MOVE and other actions neither start nor stop a repeat.
          if (actionMasked == MotionEvent.ACTION_UP)
          {
            LivePlayerActivity.this.buttonPressed = false;
            if (LivePlayerActivity.this.repeatTimer != null)
            {
              LivePlayerActivity.this.repeatTimer.cancel();
            }
            LivePlayerActivity.this.repeatTimer = null;
          }
        }
        else
        {
          LivePlayerActivity.this.buttonPressed = true;
          // The request targets the camera whose channel is current in the stream view.
          int curCamIndex = LivePlayerActivity.this.streamView.getCurCamIndex();
          String uid = LivePlayerActivity.this.streamView.getChannelName(curCamIndex);
          ItemData camera = LivePlayerActivity.this.streamView.findCamera(LivePlayerActivity.this.cameraList, uid);
          int id = view.getId();
          // In digital zoom only the zoom buttons act, zooming locally; focus and pan-tilt buttons
          // send nothing.
          if (LivePlayerActivity.this.digitalZoom)
          {
            switch (id)
            {
            case R.id.ZoomIn_Button:
              LivePlayerActivity.this.startZoomIn();
              break;
            case R.id.ZoomOut_Button:
              LivePlayerActivity.this.startZoomOut();
              break;
            default:
              break;
            }
          }
          else
          {
            // As for swipes, a multi-sensor camera with no sensor selected (-1) gets no request.
            if (LivePlayerActivity.this.multiSensor && LivePlayerActivity.this.selectedSensor < 0)
            {
              return false;
            }
            // Multi-sensor requests add the 1-based channel sensorOrder[flipRow][selectedSensor] +
            // 1; for example sensor 3 unflipped sends 4, and sensor 0 flipped also sends 4 because
            // row 1 reverses the order.
            RequestParams request;
            switch (id)
            {
            case R.id.FocusFar_Button:
              request = LivePlayerActivity.this.multiSensor
                  ? new FocusReq("far", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new FocusReq("far", uid);
              break;
            case R.id.FocusNear_Button:
              request = LivePlayerActivity.this.multiSensor
                  ? new FocusReq("near", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new FocusReq("near", uid);
              break;
            // When flipped, pan and tilt are reversed: left sends "right" and up sends "down";
            // focus and zoom keep their meaning.
            case R.id.PanLeft_Button:
              request = LivePlayerActivity.this.flipped
                  ? LivePlayerActivity.this.multiSensor
                  ? new PantiltReq("right", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new PantiltReq("right", uid)
                  : LivePlayerActivity.this.multiSensor
                  ? new PantiltReq("left", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new PantiltReq("left", uid);
              break;
            case R.id.PanRight_Button:
              request = LivePlayerActivity.this.flipped
                  ? LivePlayerActivity.this.multiSensor
                  ? new PantiltReq("left", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new PantiltReq("left", uid)
                  : LivePlayerActivity.this.multiSensor
                  ? new PantiltReq("right", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new PantiltReq("right", uid);
              break;
            case R.id.TiltDown_Button:
              request = LivePlayerActivity.this.flipped
                  ? LivePlayerActivity.this.multiSensor
                  ? new PantiltReq("up", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new PantiltReq("up", uid)
                  : LivePlayerActivity.this.multiSensor
                  ? new PantiltReq("down", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new PantiltReq("down", uid);
              break;
            case R.id.TiltUp_Button:
              request = LivePlayerActivity.this.flipped
                  ? LivePlayerActivity.this.multiSensor
                  ? new PantiltReq("down", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new PantiltReq("down", uid)
                  : LivePlayerActivity.this.multiSensor
                  ? new PantiltReq("up", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new PantiltReq("up", uid);
              break;
            case R.id.ZoomIn_Button:
              request = LivePlayerActivity.this.multiSensor
                  ? new ZoomReq("in", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new ZoomReq("in", uid);
              break;
            case R.id.ZoomOut_Button:
              request = LivePlayerActivity.this.multiSensor
                  ? new ZoomReq("out", uid,
                  LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor]
                  + 1) : new ZoomReq("out", uid);
              break;
            default:
              return false;
            }
            // The request goes out at once and then every second until the button is released.
            LivePlayerActivity.this.startRepeatRequest(request, camera);
          }
        }
        return false;
      }
    };
  }

  /**
   * Saves the current view as a favorite: a 120x90 PNG thumbnail goes into the database and the
   * full bitmap into a file named by server id and row id, then both views reload their favorites.
   */
  private void addFavorite(int rowId, Bitmap bitmap, String comment)
  {
    try
    {
      Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, 120, 90, true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
      byte[] thumbnailBytes = stream.toByteArray();
      long currentTimeMillis = System.currentTimeMillis();
      String[] channels = getFavoriteChannels();
      // rowId -1 inserts a new row holding the serialized channel list and memo, and its returned
      // id names the image file; any other rowId only refreshes that row's thumbnail and time, so
      // the memo passed in is not stored.
      if (rowId == -1)
      {
        rowId = (int) DbFacade.insertFavorite(userAccount.getServerId(), thumbnailBytes, AppUtils.serialize(channels), comment, currentTimeMillis);
      }
      else
      {
        DbFacade.updateFavoriteThumbnail(rowId, thumbnailBytes, currentTimeMillis);
      }
      int userId = userAccount.getServerId();
      ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
      AppUtils.writeThumbnailFile(this, userId, rowId, imageStream.toByteArray());
      streamView.setFavoriteList(userAccount.getServerId());
      streamCover.setFavoriteList(userAccount.getServerId());
      // The success toast is inside the try, so any failure is only logged and the user sees
      // nothing.
      Toast.makeText(this, R.string.Added_Favorite_List, Toast.LENGTH_SHORT).show();
    }
    catch (Exception exception)
    {
      Logger.debug("LivePlayerActivity", Log.getStackTraceString(exception));
    }
  }

  /**
   * arg1 1 means success and 0 failure; any other value is ignored. Success for GetProfileList
   * rebuilds profiles and multiSensor, and for GetPresetList rebuilds and shows the preset list.
   */
  private void handleResponse(Message message)
  {
    ServiceResult result = (ServiceResult) message.obj;
    int status = message.arg1;
    if (status == 1)
    {
      if (result.target.equals(ApiEndpoint.GetProfileList))
      {
        synchronized (lock)
        {
          // String data is ignored, leaving the previous profiles in place.
          if (result.data != null && !(result.data instanceof String))
          {
            ProfileListModel profileList = (ProfileListModel) result.data;
            // Without a profileCamera the response cannot be matched and is reported as a
            // DEVICE_NG error.
            if (profileCamera != null)
            {
              if (profiles != null)
              {
                profiles.clear();
                profiles = null;
              }
              profiles = new HashMap<>();
              // Only entries whose CamUuid equals profileCamera's key are kept; FrameRate is
              // divided by 1000, so 30000 becomes 30.
              for (ProfileDataModel model : profileList.Data)
              {
                if (profileCamera.getKey() != null && profileCamera.getKey().equals(model.CamUuid))
                {
                  int profile = model.Profile;
                  int viewMode = model.ViewMode;
                  long capability = model.Capability;
                  int videoCodec = model.VideoCodec;
                  int width = model.Width;
                  int height = model.Height;
                  int frameRate = model.FrameRate;
                  profiles.put(profile, new RecordInfo(profile, viewMode, capability, videoCodec, width, height, frameRate / 1000));
                }
              }
              boolean multi;
              // multiSensor follows the profile in the selected slot, for example slot 1 looks up
              // profileMap.get(1), the medium profile number; when that slot has no entry,
              // multiSensor keeps its old value, and when no profile matched it becomes false.
              if (profiles != null && profiles.size() > 0)
              {
                if (profiles.get(profileMap.get(profileIndex)) != null)
                {
                  multi = profiles.get(profileMap.get(profileIndex)).isMultiDirectional();
                  multiSensor = multi;
                }
              }
              else
              {
                multi = false;
                multiSensor = multi;
              }
            }
            else
            {
              result.data = ResultCode.DEVICE_NG;
              showError(result);
            }
          }
        }
      }
      else if (result.target.equals(ApiEndpoint.GetPresetList))
      {
        synchronized (lock)
        {
          // Only the first Data entry's ItemList is read; a missing or empty list still rebuilds
          // presets as an empty list and shows it.
          PresetListModel presetList = (PresetListModel) result.data;
          if (presets != null)
          {
            presets.clear();
            presets = null;
          }
          presets = new ArrayList<>();
          if (presetList != null && presetList.Data != null && presetList.Data.size() > 0 && presetList.Data.get(0).ItemList != null
              && presetList.Data.get(0).ItemList.size() > 0)
          {
            for (PresetModel model : presetList.Data.get(0).ItemList)
            {
              presets.add(new StatusResult(model.Index, model.Name));
            }
          }
          showPresetList();
        }
      }
    }
    else
    {
      // A NetManagerErrorModel code is matched to the first ResultCode whose tag fits, falling
      // back to DEVICE_NG; a ResultCode shows its own message, and any other data shows "FAIL : "
      // plus the endpoint name.
      int index = 0;
      if (status == 0)
      {
        ResultCode code = ResultCode.DEVICE_NG;
        Object data = result.data;
        String text;
        if (data instanceof NetManagerErrorModel)
        {
          NetManagerErrorModel model = (NetManagerErrorModel) data;
          ResultCode[] codes = ResultCode.values();
          int length = codes.length;
          for (; index < length; index++)
          {
            ResultCode candidate = codes[index];
            if (candidate.matchesTag(model.code))
            {
              code = candidate;
              break;
            }
          }
          text = getString(code.getMessageId());
        }
        else
        {
          if (data instanceof ResultCode)
          {
            showResourceMessage(((ResultCode) data).getMessageId());
            return;
          }
          text = "FAIL : " + result.target.name();
        }
        showMessage(text);
      }
    }
  }

  /**
   * Picks a sensor quadrant from a confirmed single tap on a multi-sensor camera; tapping a new
   * quadrant selects it and opens the menu, while tapping the selected one again or outside clears
   * the selection and hides the menu.
   */
  private void handleSingleTap(MotionEvent event)
  {
    if (multiSensor)
    {
      // The rect is read as left, top, right, bottom, and its midpoints split it 2 by 2. For {0,
      // 0, 800, 600}, a tap at (500, 400) lies right of 400 and below 300, so it stays 3; a tap
      // outside the rect gives -1.
      int[] onboardviewRect = streamCover.getOnboardviewRect();
      int x = (int) event.getX();
      int y = (int) event.getY();
      int left = onboardviewRect[0];
      // Quadrant of the cover that was tapped, or -1 outside of it
      int sensor = 3;
      if (x >= left && x < (onboardviewRect[2] - onboardviewRect[0]) / 2 + onboardviewRect[0])
      {
        if (y >= onboardviewRect[1] && y < (onboardviewRect[3] - onboardviewRect[1]) / 2 + onboardviewRect[1])
        {
          sensor = 0;
        }
        else if (y < onboardviewRect[3]
            && y >= (onboardviewRect[3] - onboardviewRect[1]) / 2 + onboardviewRect[1])
        {
          sensor = 2;
        }
        else
        {
          sensor = -1;
        }
      }
      else if (x < onboardviewRect[2]
          && x >= (onboardviewRect[2] - onboardviewRect[0]) / 2 + onboardviewRect[0])
      {
        if (y >= onboardviewRect[1] && y < (onboardviewRect[3] - onboardviewRect[1]) / 2 + onboardviewRect[1])
        {
          sensor = 1;
        }
        else if (y >= onboardviewRect[3]
            || y < (onboardviewRect[3] - onboardviewRect[1]) / 2 + onboardviewRect[1])
        {
          sensor = -1;
        }
      }
      else
      {
        sensor = -1;
      }
      if (sensor != -1 && selectedSensor != sensor)
      {
        selectedSensor = sensor;
        menuVisible = true;
        Configuration configuration = getResources().getConfiguration();
        int margin;
        RelativeLayout.LayoutParams params;
        int alignRule;
        // Sensor 2 in landscape puts the pan-tilt block bottom-right, every other case
        // bottom-left, each with 15 dp margins.
        if (selectedSensor == 2 && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
          margin = AppUtils.dpToPx(this, 15);
          params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          alignRule = RelativeLayout.ALIGN_PARENT_RIGHT;
        }
        else
        {
          margin = AppUtils.dpToPx(this, 15);
          params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          alignRule = RelativeLayout.ALIGN_PARENT_LEFT;
        }
        params.addRule(alignRule);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(margin, margin, margin, margin);
        panTiltLayout.setLayoutParams(params);
      }
      else
      {
        selectedSensor = -1;
        menuVisible = false;
      }
      // updateMenu also refreshes the focus indicator for the new selection.
      updateMenu(menuVisible);
    }
  }

  /**
   * Same error mapping as the failure branch of handleResponse, but it hides the progress dialog
   * first and reports through the alternate message methods.
   */
  private void showError(ServiceResult result)
  {
    hideProgress();
    ResultCode code = ResultCode.DEVICE_NG;
    Object data = result.data;
    String text;
    if (data instanceof NetManagerErrorModel)
    {
      NetManagerErrorModel model = (NetManagerErrorModel) data;
      for (ResultCode candidate : ResultCode.values())
      {
        if (candidate.matchesTag(model.code))
        {
          code = candidate;
          break;
        }
      }
      text = getString(code.getMessageId());
    }
    else
    {
      if (data instanceof ResultCode)
      {
        showResourceMessageAlt(((ResultCode) data).getMessageId());
        return;
      }
      text = "FAIL : " + result.target.name();
    }
    showMessageText(text);
  }

  /**
   * Sends the request immediately and then every 1000 ms on the timer's own thread while the
   * button stays pressed.
   */
  private void startRepeatRequest(RequestParams request, ItemData camera)
  {
    TimerTask task = new TimerTask()
    {
      @Override
      public void run()
      {
        LivePlayerActivity.this.sendRequest(ApiEndpoint.CGICall, request, camera);
      }
    };
    // The earlier timer is cancelled first; a new one is made only if the button is still held, so
    // a release already processed schedules nothing.
    Timer timer = this.repeatTimer;
    if (timer != null)
    {
      timer.cancel();
    }
    if (buttonPressed)
    {
      this.repeatTimer = new Timer();
      this.repeatTimer.schedule(task, 0L, 1000L);
    }
  }

  /**
   * Binds the stream view, cover, menu and list views and wires their listeners. It must run
   * before any method that touches these fields, which is why onCreate calls it last.
   */
  private void initMenu(ArrayList<ItemData> list)
  {
    Logger.debug("LivePlayerActivity", "initMenu()");
    streamView = (LiveGLStreamView) findViewById(R.id.LiveGLStreamView);
    // The stream view gets uiHandler here, which is how its coded messages reach the handler
    // above.
    streamView.initStreams(streamCount, list, uiHandler, parentName, "");
    startIndex = streamView.getStartIndex();
    streamView.setOnTouchListener(this);
    streamView.setFocusable(true);
    streamView.setFocusableInTouchMode(true);
    streamCover = (LiveGLStreamCover) findViewById(R.id.LiveGLStreamCover);
    streamCover.initialize(cameraList, cameraList.size(), streamView.getStreamCountFactor());
    streamCover.setOnTouchListener(this);
    streamCover.setStreamCoverEnable(true);
    allMenuLayout = (RelativeLayout) findViewById(R.id.AllMenu_RelativeLayout);
    displayLayout = (LinearLayout) findViewById(R.id.Live_Display_LinearLayout);
    displayNameText = (TextView) findViewById(R.id.Live_Display_Name);
    displayTimeText = (TextView) findViewById(R.id.Live_Display_Time);
    headerLayout = (RelativeLayout) findViewById(R.id.Header_RelativeLayout);
    titleText = (TextView) findViewById(R.id.Title_TextView);
    String title;
    // The grid shows the parent name; a single view, by a stream count of 1 or a standalone
    // channel, appends the name of the first camera in the list.
    if (streamCount != 1 && streamView.getStandAlong() < 0)
    {
      title = parentName;
    }
    else
    {
      title = parentName + " - " + cameraList.get(0).getName();
    }
    titleText.setText(title);
    channelText = (TextView) findViewById(R.id.Channel_TextView);
    centerBottomLayout = (RelativeLayout) findViewById(R.id.CenterButtomRelativeLayout);
    divisionLayout = (LinearLayout) findViewById(R.id.division_LinearLayout);
    division4Button = (Button) findViewById(R.id.division_4_Button);
    division9Button = (Button) findViewById(R.id.division_9_Button);
    division16Button = (Button) findViewById(R.id.division_16_Button);
    // Division sizes are enabled by camera count: with 4 or fewer only 4 stays usable, with 5 to 9
    // also 9, with more all three; for example 7 cameras disable only 16.
    int size = cameraList.size();
    if (size <= 4)
    {
      division9Button.setEnabled(false);
      division16Button.setEnabled(false);
    }
    else if (size <= 9)
    {
      division16Button.setEnabled(false);
    }
    // Highlights the button of the current grid size.
    if (streamCount == 4)
    {
      division4Button.setSelected(true);
    }
    else if (streamCount == 9)
    {
      division9Button.setSelected(true);
    }
    else if (streamCount == 16)
    {
      division16Button.setSelected(true);
    }
    favoriteButton = (Button) findViewById(R.id.Favorite_Button);
    cameraInfoButton = (Button) findViewById(R.id.CameraInfo_Button);
    gotoCameraButton = (Button) findViewById(R.id.GotoCamera_Button);
    multiProfileButton = (Button) findViewById(R.id.MultiProfile_Button);
    infoListLayout = (RelativeLayout) findViewById(R.id.InfoList_RelativeLayout);
    infoListLayout.setVisibility(View.GONE);
    infoListView = (ListView) findViewById(R.id.InfoListView);
    infoListView.setSelector(new PaintDrawable(-26574));
    panTiltLayout = (RelativeLayout) findViewById(R.id.PanTilt_RelativeLayout);
    panLeftButton = (Button) findViewById(R.id.PanLeft_Button);
    panRightButton = (Button) findViewById(R.id.PanRight_Button);
    tiltUpButton = (Button) findViewById(R.id.TiltUp_Button);
    tiltDownButton = (Button) findViewById(R.id.TiltDown_Button);
    bottomLayout = (RelativeLayout) findViewById(R.id.Bottom_RelativeLayout);
    captureFlipLayout = (RelativeLayout) findViewById(R.id.Capture_Flip_RelativeLayout);
    captureButton = (Button) findViewById(R.id.Capture_Button);
    flipButton = (Button) findViewById(R.id.Flip_Button);
    RelativeLayout zoomLayout = (RelativeLayout) findViewById(R.id.Zoom_RelativeLayout);
    zoomInButton = (Button) findViewById(R.id.ZoomIn_Button);
    zoomOutButton = (Button) findViewById(R.id.ZoomOut_Button);
    RelativeLayout focusButtonsLayout = (RelativeLayout) findViewById(R.id.Focus_RelativeLayout);
    focusNearButton = (Button) findViewById(R.id.FocusNear_Button);
    focusFarButton = (Button) findViewById(R.id.FocusFar_Button);
    presetListLayout = (RelativeLayout) findViewById(R.id.PresetList_RelativeLayout);
    presetListLayout.setVisibility(View.GONE);
    presetListView = (ListView) findViewById(R.id.PresetList_ListView);
    presetListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId)
      {
        Logger.debug("LivePlayerActivity", "onItemClick() PresetList");
        int curCamIndex = LivePlayerActivity.this.streamView.getCurCamIndex();
        String uid = LivePlayerActivity.this.streamView.getChannelName(curCamIndex);
        ItemData camera = LivePlayerActivity.this.streamView.findCamera(LivePlayerActivity.this.cameraList, uid);
        // showPresetList stores each preset number in the row's secondary icon field, and it is
        // read back here.
        int presetIndex = ((RowItem) LivePlayerActivity.this.infoAdapter.getItem(position)).getSecondaryIconRes();
        // As for the PTZ buttons, a multi-sensor camera with no sensor selected gets no request.
        if (LivePlayerActivity.this.multiSensor && LivePlayerActivity.this.selectedSensor < 0)
        {
          return;
        }
        PresetInfoReq request = LivePlayerActivity.this.multiSensor
            ? new PresetInfoReq(presetIndex, uid,
            LivePlayerActivity.this.sensorOrder[LivePlayerActivity.this.flipRow][LivePlayerActivity.this.selectedSensor] + 1)
            : new PresetInfoReq(presetIndex, uid);
        // Sends the go-to-preset request, then closes the list by returning to mode 1000.
        LivePlayerActivity.this.sendRequest(ApiEndpoint.CGICall, request, camera);
        LivePlayerActivity.this.showInfoList(1000);
      }
    });
    presetLandscapeLayout = (RelativeLayout) findViewById(R.id.Preset_Landscape_RelativeLayout);
    presetLandscapeButton = (Button) findViewById(R.id.Preset_Landscape_Button);
    presetPortraitLayout = (RelativeLayout) findViewById(R.id.Preset_Portrait_RelativeLayout);
    presetPortraitButton = (Button) findViewById(R.id.Preset_Portrait_Button);
    favoriteButton.setOnClickListener(clickListener);
    cameraInfoButton.setOnClickListener(clickListener);
    gotoCameraButton.setOnClickListener(clickListener);
    multiProfileButton.setOnClickListener(clickListener);
    captureButton.setOnClickListener(clickListener);
    // Capture stays disabled without the "writeexternal" permission.
    if (!DbFacade.isPermissionGranted("writeexternal"))
    {
      captureButton.setEnabled(false);
      captureButton.setPressed(false);
    }
    flipButton.setOnClickListener(clickListener);
    division4Button.setOnClickListener(clickListener);
    division9Button.setOnClickListener(clickListener);
    division16Button.setOnClickListener(clickListener);
    presetLandscapeButton.setOnClickListener(clickListener);
    presetPortraitButton.setOnClickListener(clickListener);
    // PTZ buttons use touch instead of click listeners, since they need both press and release.
    panLeftButton.setOnTouchListener(ptzTouchListener);
    panRightButton.setOnTouchListener(ptzTouchListener);
    tiltUpButton.setOnTouchListener(ptzTouchListener);
    tiltDownButton.setOnTouchListener(ptzTouchListener);
    zoomInButton.setOnTouchListener(ptzTouchListener);
    zoomOutButton.setOnTouchListener(ptzTouchListener);
    focusNearButton.setOnTouchListener(ptzTouchListener);
    focusFarButton.setOnTouchListener(ptzTouchListener);
    focusLayout = (LinearLayout) findViewById(R.id.llFocus);
    focusIndicators[0] = (LinearLayout) findViewById(R.id.focus0);
    focusIndicators[1] = (LinearLayout) findViewById(R.id.focus1);
    focusIndicators[2] = (LinearLayout) findViewById(R.id.focus2);
    focusIndicators[3] = (LinearLayout) findViewById(R.id.focus3);
    // The focus indicators start hidden until a sensor is selected.
    focusLayout.setVisibility(View.INVISIBLE);
  }

  /**
   * With show true in single view, hands the current channel to the zoom controller and sizes it
   * with margins; otherwise resets every channel to 6 dp margins. The digitalZoom flag always
   * follows the outcome.
   */
  private void setDigitalZoom(boolean show)
  {
    Logger.debug("LivePlayerActivity", "showDigitalZoom()");
    int standAlong = streamView.getStandAlong();
    int marginYDp = 6;
    if (standAlong >= 0)
    {
      int curCamIndex = streamView.getCurCamIndex();
      if (show)
      {
        streamView.setChannelInfo(curCamIndex, zoomController);
        // Margins: landscape with the menu open uses 6 dp by 53 dp, every other landscape or
        // portrait case 6 dp by 6 dp; any other orientation sizes nothing but still turns digital
        // zoom on.
        int orientation = Resources.getSystem().getConfiguration().orientation;
        int marginX;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
          if (menuVisible)
          {
            marginX = AppUtils.dpToPx(this, 6);
            marginYDp = 53;
          }
          else
          {
            marginX = AppUtils.dpToPx(this, 6);
          }
          streamView.setChannelSize(curCamIndex, true, marginX, AppUtils.dpToPx(this, marginYDp));
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
          marginX = AppUtils.dpToPx(this, 6);
          streamView.setChannelSize(curCamIndex, true, marginX, AppUtils.dpToPx(this, marginYDp));
        }
        digitalZoom = true;
        return;
      }
      for (int index = 0; index < streamView.getCameraCount(); index++)
      {
        streamView.setChannelSize(index, false, AppUtils.dpToPx(this, 6), AppUtils.dpToPx(this, 6));
      }
    }
    else
    {
      for (int index = 0; index < streamView.getCameraCount(); index++)
      {
        streamView.setChannelSize(index, false, AppUtils.dpToPx(this, 6), AppUtils.dpToPx(this, 6));
      }
    }
    digitalZoom = false;
  }

  /**
   * Shows only the indicator at sensor when show is true and sensor is 0 to 3; otherwise hides all
   * four but leaves focusLayout as it was.
   */
  private void showFocusIndicator(boolean show, int sensor)
  {
    int index = 0;
    if (show && sensor >= 0 && 4 > sensor)
    {
      focusLayout.setVisibility(View.VISIBLE);
      for (int i = 0; i < 4; i++)
      {
        if (i == sensor)
        {
          focusIndicators[i].setVisibility(View.VISIBLE);
        }
        else
        {
          focusIndicators[i].setVisibility(View.INVISIBLE);
        }
      }
    }
    else
    {
      for (; index < 4; index++)
      {
        focusIndicators[index].setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Recomputes ptzEnabled for the current camera and shows either the pan-tilt and preset controls
   * or digital zoom, choosing the preset layout by orientation. With show false, it hides the
   * bottom and pan-tilt blocks and turns digital zoom off.
   */
  private void showPtzControls(boolean show)
  {
    Logger.debug("LivePlayerActivity", "showPtzControls() Show : " + show);
    int curCamIndex = streamView.getCurCamIndex();
    String uid = streamView.getChannelName(curCamIndex);
    ItemData camera = getCamera(uid);
    if (camera == null)
    {
      // An unknown camera leaves everything, ptzEnabled included, unchanged.
      return;
    }
    boolean cameraPtzEnabled = camera.isHidden();
    boolean available = camera.isVideoOn();
    boolean permitted = AppSession.getUserInfo().hasPermission(2);
    boolean ptzCamera = camera.isLocked();
    boolean playing = streamView.isChannelPlaying(uid);
    // PTZ needs a camera with isHidden and isVideoOn true, a playing channel, user permission 2,
    // and either isLocked or a multi-sensor profile; failing any one disables it.
    if (!ptzCamera && !multiSensor || !cameraPtzEnabled || !playing || !permitted || !available)
    {
      ptzEnabled = false;
    }
    else
    {
      ptzEnabled = true;
    }
    int orientation = Resources.getSystem().getConfiguration().orientation;
    RelativeLayout hiddenLayout;
    if (!show)
    {
      setDigitalZoom(false);
      panTiltLayout.setVisibility(View.GONE);
      bottomLayout.setVisibility(View.GONE);
      hiddenLayout = this.presetPortraitLayout;
    }
    else
    {
      bottomLayout.setVisibility(View.VISIBLE);
      // Focus and preset buttons follow ptzEnabled, while the bottom block is shown in both cases.
      focusNearButton.setEnabled(ptzEnabled);
      focusFarButton.setEnabled(ptzEnabled);
      presetLandscapeButton.setEnabled(ptzEnabled);
      this.presetPortraitButton.setEnabled(ptzEnabled);
      if (ptzEnabled)
      {
        setDigitalZoom(false);
        panTiltLayout.setVisibility(View.VISIBLE);
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
        {
          if (orientation == Configuration.ORIENTATION_LANDSCAPE)
          {
            this.presetPortraitLayout.setVisibility(View.GONE);
            presetLandscapeLayout.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          this.presetPortraitLayout.setVisibility(View.VISIBLE);
          presetLandscapeLayout.setVisibility(View.GONE);
        }
        Button presetButton;
        int presetBackground;
        if (!playing)
        {
          panLeftButton.setBackgroundResource(R.drawable.pan_left_dim);
          panRightButton.setBackgroundResource(R.drawable.pan_right_dim);
          tiltUpButton.setBackgroundResource(R.drawable.tilt_up_dim);
          tiltDownButton.setBackgroundResource(R.drawable.tilt_down_dim);
          focusNearButton.setBackgroundResource(R.drawable.live_focusin_dim);
          focusFarButton.setBackgroundResource(R.drawable.live_focusout_dim);
          zoomInButton.setBackgroundResource(R.drawable.live_zoomin_dim);
          zoomOutButton.setBackgroundResource(R.drawable.live_zoomout_dim);
          presetButton = this.presetPortraitButton;
          presetBackground = R.drawable.live_preset_btn_dim;
        }
        else
        {
          panLeftButton.setBackgroundResource(R.drawable.pan_left_selector);
          panRightButton.setBackgroundResource(R.drawable.pan_right_selector);
          tiltUpButton.setBackgroundResource(R.drawable.tilt_up_selector);
          tiltDownButton.setBackgroundResource(R.drawable.tilt_down_selector);
          focusNearButton.setBackgroundResource(R.drawable.focus_near_selector);
          focusFarButton.setBackgroundResource(R.drawable.focus_far_selector);
          zoomInButton.setBackgroundResource(R.drawable.zoom_in_selector);
          zoomOutButton.setBackgroundResource(R.drawable.zoom_out_selector);
          presetButton = this.presetPortraitButton;
          presetBackground = R.drawable.live_preset_btn_selector;
        }
        presetButton.setBackgroundResource(presetBackground);
        presetLandscapeButton.setBackgroundResource(presetBackground);
        return;
      }
      // Without PTZ the single view switches to digital zoom and hides pan-tilt; the preset layout
      // for the orientation still shows, with its buttons disabled above.
      setDigitalZoom(true);
      panTiltLayout.setVisibility(View.GONE);
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
        this.presetPortraitLayout.setVisibility(View.GONE);
        presetLandscapeLayout.setVisibility(View.VISIBLE);
        return;
      }
      this.presetPortraitLayout.setVisibility(View.VISIBLE);
      hiddenLayout = presetLandscapeLayout;
    }
    hiddenLayout.setVisibility(View.GONE);
  }

  /**
   * Enabling shows the current camera's name and starts one clock thread if none runs; disabling
   * stops the clock and blanks both texts.
   */
  private void setNameAndTimeEnabled(boolean enabled)
  {
    if (!enabled)
    {
      if (timeThread != null)
      {
        timeThreadRunning = false;
        timeThread = null;
      }
      displayNameText.setText("");
      displayTimeText.setText("");
    }
    else
    {
      int curCamIndex = streamView.getCurCamIndex();
      String name = cameraList.get(curCamIndex).getName();
      displayNameText.setText(name);
      if (timeThread == null)
      {
        timeThreadRunning = true;
        timeThread = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            while (LivePlayerActivity.this.timeThreadRunning)
            {
              String time = AppUtils.getCurrentTimeString();
              // A 777 message is posted only when the string changes, so the UI gets one update
              // per new time string.
              if (!LivePlayerActivity.this.currentTime.equals(time))
              {
                LivePlayerActivity.this.currentTime = time;
                Message message = LivePlayerActivity.this.uiHandler.obtainMessage();
                message.what = 777;
                LivePlayerActivity.this.uiHandler.sendMessage(message);
              }
            }
          }
        });
        timeThread.start();
      }
    }
  }

  /**
   * Opens the grid cell under the last touch as a single view and requests its profiles; it does
   * nothing while the menu is open or when the touch hit no cell.
   */
  private void multiToSingle()
  {
    Logger.debug("LivePlayerActivity", "MultiToSingle()");
    if (menuVisible)
    {
      return;
    }
    int coverIndex = streamCover.getIndexAt(touchX, touchY);
    if (coverIndex == -1)
    {
      return;
    }
    streamView.setStandalong(coverIndex);
    // The cell index is relative to the page, so the page start is added; cell 2 on a page
    // starting at 4 opens camera 6.
    int index = coverIndex + streamView.getStartIndex();
    profileMap.clear();
    profileMap.put(0, cameraList.get(index).getHighProfile());
    profileMap.put(1, cameraList.get(index).getMediumProfile());
    profileMap.put(2, cameraList.get(index).getLowProfile());
    requestProfileList();
  }

  /**
   * Reads the stored profile slot for the camera; -1 means none is stored, so slot 1 (medium) is
   * used and saved.
   */
  private void loadProfileIndex(String cameraUid)
  {
    Logger.debug("LivePlayerActivity", "loadProfileIndex() cameraUid : " + cameraUid);
    profileIndex = multiProfileData.getProfileIndex(cameraUid);
    if (profileIndex == -1)
    {
      profileIndex = 1;
      multiProfileData.updateProfileIndex(cameraUid, profileIndex);
    }
  }

  /**
   * Hides the name and time, or shows them at the top in landscape and, in portrait, ends them at
   * status bar height plus 70 dp, just above the video.
   */
  private void showDisplayNameAndTime(boolean show)
  {
    Logger.debug("LivePlayerActivity", "showDisplayNameandTime() mOrientation : " + orientationMode);
    int portraitTop = TheApp.getStatusBarHeight() + AppUtils.dpToPx(this, 70);
    if (!show)
    {
      displayLayout.setVisibility(View.INVISIBLE);
      return;
    }
    if (show)
    {
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) displayLayout.getLayoutParams();
      if (orientationMode == 12)
      {
        layoutParams.topMargin = 0;
      }
      else if (orientationMode == 11)
      {
        // The top margin puts the layout's bottom at portraitTop; for example a 282 px top and a
        // 60 px high layout give 222.
        layoutParams.topMargin = portraitTop - displayLayout.getHeight();
      }
      displayLayout.setLayoutParams(layoutParams);
      displayLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Releases the player on a background thread, then finishes on the UI thread; the closing flag
   * lets this run once.
   */
  private void finishPlayer()
  {
    if (closing)
    {
      return;
    }
    closing = true;
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        LivePlayerActivity.this.releasePlayer();
        LivePlayerActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            LivePlayerActivity.this.finish();
          }
        });
      }
    }).start();
  }

  /**
   * Applies menu visibility to the whole screen: buttons, header, info lists, digital zoom, name
   * and time, and the stream overlays. Every change of menuVisible, selectedSensor or view mode is
   * followed by a call here.
   */
  private void updateMenu(boolean visible)
  {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
    int statusBarHeight = TheApp.getStatusBarHeight();
    updateMenuButtons();
    Window window = getWindow();
    if (visible)
    {
      // The flag forces the status bar visible while the menu is up. The header margin then moves
      // below it, and a negative margin hides the header above the screen.
      window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      layoutParams.setMargins(0, statusBarHeight, 0, 0);
      headerLayout.setLayoutParams(layoutParams);
      allMenuLayout.setVisibility(View.VISIBLE);
    }
    else
    {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      layoutParams.setMargins(0, -statusBarHeight, 0, 0);
      headerLayout.setLayoutParams(layoutParams);
      allMenuLayout.setVisibility(View.GONE);
      // Hiding the menu also closes any open list and, where PTZ is unavailable, returns to
      // digital zoom.
      showInfoList(1000);
      if (!ptzEnabled)
      {
        setDigitalZoom(true);
      }
    }
    // Name and time show only in single view with the menu hidden; the grid always hides them.
    if (streamView.getStandAlong() >= 0)
    {
      setNameAndTimeEnabled(!visible);
      showDisplayNameAndTime(!visible);
    }
    else
    {
      setNameAndTimeEnabled(false);
      showDisplayNameAndTime(false);
    }
    // While the menu is up the cover stops taking touches and the stream view hides its titles,
    // info and status.
    streamCover.setStreamCoverEnable(!visible);
    streamView.setTitleVisible(!visible);
    streamView.setInfoVisible(!visible);
    streamView.setSingleViewMode(!visible);
    streamView.setStatusVisible(!visible);
    if (multiSensor)
    {
      showFocusIndicator(menuVisible, selectedSensor);
    }
  }

  /**
   * Builds the ordered camera list that identifies a favorite: in the grid, up to streamCount uids
   * from the current index, stopping at the end of the list; in single view, just the current uid.
   */
  private String[] getFavoriteChannels()
  {
    int standAlong = streamView.getStandAlong();
    int index = 0;
    String[] channels;
    if (standAlong < 0)
    {
      ArrayList list = new ArrayList<>();
      for (int i = 0; i < streamCount; i++)
      {
        int camIndex = streamView.getCurCamIndex() + i;
        // With 6 cameras, a grid of 4 and current index 4, only two uids fit before the list ends.
        if (camIndex >= cameraList.size())
        {
          break;
        }
        list.add(streamView.getChannelName(camIndex));
      }
      int size = list.size();
      channels = new String[size];
      for (; index < size; index++)
      {
        channels[index] = (String) list.get(index);
      }
      return channels;
    }
    int curCamIndex = streamView.getCurCamIndex();
    channels = new String[] { streamView.getChannelName(curCamIndex) };
    return channels;
  }

  /**
   * Counts the server's favorites; a null cursor counts as 0, and the cursor is closed after
   * reading.
   */
  private int getFavoriteCount()
  {
    Cursor cursor = DbFacade.queryFavoritesBySequence(userAccount.getServerId());
    if (cursor == null)
    {
      return 0;
    }
    int count = cursor.getCount();
    cursor.close();
    return count;
  }

  /**
   * Re-lays out the menu blocks for the new orientation, then refreshes the cover and the menu.
   * Orientations other than portrait and landscape only do the refresh.
   */
  private void changeOrientation(int orientation)
  {
    Logger.debug("LivePlayerActivity", "############ changeOrientation()");
    int margin;
    RelativeLayout.LayoutParams params;
    if (orientation != Configuration.ORIENTATION_PORTRAIT)
    {
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
        Logger.debug("LivePlayerActivity", "<<<<< SCREEN_ORIENTATION_LANDSCAPE >>>>>");
        orientationMode = 12;
        RelativeLayout.LayoutParams presetParams = (RelativeLayout.LayoutParams) presetListLayout.getLayoutParams();
        // In landscape the preset list sits at the bottom and the info list 40 dp from the top.
        presetParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        presetListLayout.setLayoutParams(presetParams);
        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) infoListLayout.getLayoutParams();
        infoParams.setMargins(0, AppUtils.dpToPx(this, 40), AppUtils.dpToPx(this, 10), 0);
        infoListLayout.setLayoutParams(infoParams);
        RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) centerBottomLayout.getLayoutParams();
        centerParams.setMargins(0, AppUtils.dpToPx(this, 5), AppUtils.dpToPx(this, 5), 0);
        centerBottomLayout.setLayoutParams(centerParams);
        // Multi-sensor pan-tilt goes bottom-right only for sensor 2, otherwise bottom-left.
        if (multiSensor)
        {
          if (selectedSensor == 2)
          {
            margin = AppUtils.dpToPx(this, 15);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          }
          else
          {
            margin = AppUtils.dpToPx(this, 15);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          }
          params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          params.setMargins(margin, margin, margin, margin);
          panTiltLayout.setLayoutParams(params);
        }
      }
    }
    else
    {
      Logger.debug("LivePlayerActivity", "<<<<< SCREEN_ORIENTATION_PORTRAIT >>>>>");
      orientationMode = 11;
      RelativeLayout.LayoutParams presetParams = (RelativeLayout.LayoutParams) presetListLayout.getLayoutParams();
      // A rule value of 0 removes the bottom alignment set in landscape.
      presetParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      presetListLayout.setLayoutParams(presetParams);
      // The video is taken as 4:3 of the screen width; a width of 1080 gives 810, and the info
      // list and center buttons are placed 145 dp above and 45 dp below that.
      int videoHeight = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() * 3 / 4;
      int infoTop = videoHeight - AppUtils.dpToPx(this, 145);
      RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) infoListLayout.getLayoutParams();
      infoParams.setMargins(0, infoTop, AppUtils.dpToPx(this, 10), 0);
      infoListLayout.setLayoutParams(infoParams);
      int centerTop = videoHeight + AppUtils.dpToPx(this, 45);
      RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) centerBottomLayout.getLayoutParams();
      centerParams.setMargins(0, centerTop, AppUtils.dpToPx(this, 5), 0);
      centerBottomLayout.setLayoutParams(centerParams);
      // Portrait always puts the multi-sensor pan-tilt block bottom-left.
      if (multiSensor)
      {
        margin = AppUtils.dpToPx(this, 15);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(margin, margin, margin, margin);
        panTiltLayout.setLayoutParams(params);
      }
    }
    showStreamCover();
    updateMenu(menuVisible);
  }

  private boolean supportsOpenGlES2()
  {
    ConfigurationInfo deviceConfigurationInfo = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
        .getDeviceConfigurationInfo();
    // reqGlEsVersion keeps the major version in its upper 16 bits, so 131072, which is 2 << 16,
    // means OpenGL ES 2.0.
    return deviceConfigurationInfo != null && deviceConfigurationInfo.reqGlEsVersion >= 131072;
  }

  /**
   * Shows progress dialog 0 and takes the snapshot off the UI thread; code 3 in uiHandler closes
   * the dialog and toasts the result.
   */
  private void captureImage()
  {
    showDialog(0);
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        LivePlayerActivity.this.streamView.captureSnapshot();
      }
    }).start();
  }

  /**
   * On a successful switch, resets zoom and flip and refreshes the page start; profiles are
   * requested in either case so the new profile slot takes effect.
   */
  private void changeCamera(int index)
  {
    streamView.setChangeProfileIndex(true);
    if (streamView.selectCamera(index))
    {
      zoomController.reset();
      flipped = false;
      flipRow = 0;
      streamView.setFlip(flipped);
      startIndex = streamView.getStartIndex();
      setCoverStartIndex(startIndex);
    }
    requestProfileList();
  }

  /**
   * Fills the open info list with model, resolution, codec and frame rate of the selected profile;
   * it does nothing unless mode 1003 is open.
   */
  private void showCameraInfo()
  {
    if (infoMode == 1003)
    {
      int curCamIndex = streamView.getCurCamIndex();
      ItemData camera = getCamera(streamView.getChannelName(curCamIndex));
      String resolution = "-";
      String modelName = camera != null ? camera.getModelName() : "-";
      String codec;
      String frameRate;
      // A "0x0" resolution is shown blank. Without profile data for the selected slot, resolution,
      // codec and frame rate show "-".
      if (profileInfoSupported && profiles != null && profiles.size() > 0
          && (currentProfile = profiles.get(profileMap.get(profileIndex))) != null)
      {
        resolution = currentProfile.getResolution();
        if ("0x0".equals(resolution))
        {
          resolution = "";
        }
        codec = currentProfile.getCodecName(currentProfile.getCodec());
        frameRate = String.valueOf(currentProfile.getFrameRate());
      }
      else
      {
        codec = "-";
        frameRate = "-";
      }
      int[] labels = { R.string.Model_Name, R.string.Resolution,
          R.string.Video, R.string.Frame_Rate };
      String[] values = new String[4];
      int index = 0;
      values[0] = modelName;
      values[1] = resolution;
      values[2] = codec;
      values[3] = frameRate;
      for (; index < labels.length; index++)
      {
        RowItem item = new RowItem();
        item.setText(getString(labels[index]));
        item.setSubText(" : ");
        item.setExtraText(values[index]);
        infoItems.add(item);
      }
      infoAdapter.notifyDataSetChanged();
    }
  }

  private void setCoverStartIndex(int index)
  {
    streamCover.setStreamCoverStartIndex(index);
  }

  /**
   * Shows or hides menu buttons for the view mode and writes the counter: "current/total" in
   * single view, "page/pages" in the grid. It also drives showPtzControls.
   */
  private void updateMenuButtons()
  {
    channelText = (TextView) findViewById(R.id.Channel_TextView);
    // The go-to-camera button hides in the grid when every camera fits on one page; it shows in
    // single view with more than one camera. For example, a grid of 4 with 6 cameras shows it, and
    // a grid of 9 with 6 hides it.
    if ((streamCount != 1 && streamView.getStandAlong() < 0 || cameraList.size() <= 1) && (streamCount != 4 || cameraList.size() <= 4) && (streamCount != 9 || cameraList.size() <= 9)
        && (streamCount != 16 || cameraList.size() <= 16))
    {
      gotoCameraButton.setVisibility(View.GONE);
    }
    else
    {
      gotoCameraButton.setVisibility(View.VISIBLE);
    }
    if (streamView.getStandAlong() >= 0)
    {
      divisionLayout.setVisibility(View.GONE);
      int curCamIndex = streamView.getCurCamIndex();
      multiProfileSupported = cameraList.get(curCamIndex).isModeAllowed();
      if (multiProfileSupported)
      {
        multiProfileButton.setVisibility(View.VISIBLE);
      }
      else
      {
        multiProfileButton.setVisibility(View.GONE);
      }
      int current = streamView.getCurCamIndex() + 1;
      int cameraCount = cameraList.size();
      channelText.setText(String.format("%d/%d", Integer.valueOf(current), Integer.valueOf(cameraCount)));
      captureFlipLayout.setVisibility(View.VISIBLE);
      cameraInfoButton.setVisibility(View.VISIBLE);
      showPtzControls(true);
    }
    else
    {
      divisionLayout.setVisibility(View.VISIBLE);
      multiProfileButton.setVisibility(View.GONE);
      // Page numbers from the start index: with 10 cameras in a grid of 4, start 4 gives (5 / 4) +
      // 1 = 2 of (9 / 4) + 1 = 3.
      int page = (streamView.getStartIndex() + 1) / streamCount + 1;
      int pageCount = (streamView.getCameraCount() - 1) / streamCount + 1;
      channelText.setText(String.format("%d/%d", Integer.valueOf(page), Integer.valueOf(pageCount)));
      captureFlipLayout.setVisibility(View.INVISIBLE);
      cameraInfoButton.setVisibility(View.GONE);
      showPtzControls(false);
    }
  }

  /**
   * Opens the list for mode only when none is open, disabling the favorite button and every info
   * button but the chosen one. Mode 1000, or any mode while a list is open, closes both lists and
   * re-enables the buttons.
   */
  private void showInfoList(int mode)
  {
    if (mode != 1000 && infoMode == 1000)
    {
      (mode != 1004 ? infoListLayout : presetListLayout).setVisibility(View.VISIBLE);
      favoriteButton.setEnabled(false);
      if (mode == 1001)
      {
        infoMode = 1001;
        showCameraList();
      }
      else
      {
        gotoCameraButton.setEnabled(false);
      }
      if (mode == 1002)
      {
        infoMode = 1002;
        showMultiProfiles();
      }
      else
      {
        multiProfileButton.setEnabled(false);
      }
      if (mode == 1003)
      {
        infoMode = 1003;
        showCameraInfo();
      }
      else
      {
        cameraInfoButton.setEnabled(false);
      }
      if (mode == 1004)
      {
        infoMode = 1004;
        int curCamIndex = streamView.getCurCamIndex();
        String uid = streamView.getChannelName(curCamIndex);
        ItemData camera = streamView.findCamera(cameraList, uid);
        // Presets are loaded by request; the GetPresetList response fills the list through
        // showPresetList.
        sendRequest(ApiEndpoint.GetPresetList, new PresetListReq(camera.getKey()), camera);
      }
      else
      {
        presetLandscapeButton.setEnabled(false);
        presetPortraitButton.setEnabled(false);
      }
    }
    else
    {
      infoMode = 1000;
      infoListLayout.setVisibility(View.GONE);
      presetListLayout.setVisibility(View.GONE);
      favoriteButton.setEnabled(true);
      gotoCameraButton.setEnabled(true);
      multiProfileButton.setEnabled(true);
      cameraInfoButton.setEnabled(true);
      // Preset buttons come back only when PTZ is available.
      if (ptzEnabled)
      {
        presetLandscapeButton.setEnabled(true);
        presetPortraitButton.setEnabled(true);
      }
      resetInfoList();
    }
  }

  /**
   * Lists every camera in order, so row position equals camera index; single view checks the
   * current camera, and the grid checks all cameras on the current page, for example indices 4 to
   * 7 when the current index is 5 in a grid of 4.
   */
  private void showCameraList()
  {
    if (infoMode == 1001)
    {
      for (int index = 0; index < cameraList.size(); index++)
      {
        RowItem item = new RowItem();
        item.setIconRes(R.drawable.gotocamera_select_icon);
        item.setText(cameraList.get(index).getName());
        item.setSubText("");
        item.setExtraText("");
        item.setPayload("GOTOCAMERA");
        int curCamIndex = streamView.getCurCamIndex();
        if (streamView.getStandAlong() >= 0)
        {
          if (index != curCamIndex)
          {
            item.setChecked(false);
          }
          else
          {
            item.setChecked(true);
          }
        }
        else
        {
          if (index / streamCount != curCamIndex / streamCount)
          {
            item.setChecked(false);
          }
          else
          {
            item.setChecked(true);
          }
        }
        infoItems.add(item);
      }
      infoAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Returns to the grid from single view when the cover (-1000) is tapped with more than one
   * camera and the menu hidden, resetting flip and sensor state; true means it switched.
   */
  private boolean singleToMulti(int position)
  {
    if (streamView.getStandAlong() >= 0 && streamView.getCameraCount() > 1 && position == -1000)
    {
      Logger.debug("LivePlayerActivity", "singleToMulti() works: " + position);
      if (menuVisible)
      {
        return false;
      }
      flipped = false;
      streamView.setFlip(flipped);
      multiSensor = false;
      selectedSensor = 0;
      flipRow = 0;
      menuVisible = false;
      streamCover.setChangeChannel(false);
      updateMenu(menuVisible);
      streamView.setProfieIndex(2);
      streamView.setStandalong(-1);
      return true;
    }
    return false;
  }

  /**
   * Replaces the info rows and adapter with empty ones and reattaches the click handling, which
   * dispatches on each row's payload tag.
   */
  private void resetInfoList()
  {
    infoListView.removeAllViewsInLayout();
    if (this.infoItems != null)
    {
      this.infoItems.clear();
      this.infoItems = null;
    }
    this.infoItems = new ArrayList<>();
    infoAdapter = new ImageTextAdapter(this, R.layout.customliveinfolist_row, this.infoItems);
    infoListView.setAdapter(infoAdapter);
    infoListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId)
      {
        String tag = (String) ((RowItem) LivePlayerActivity.this.infoItems.get(position)).getPayload();
        if ("GOTOCAMERA".equals(tag))
        {
          // The menu is closed before the switch so the layout is redrawn for the new camera.
          LivePlayerActivity.this.menuVisible = false;
          LivePlayerActivity.this.updateMenu(LivePlayerActivity.this.menuVisible);
          LivePlayerActivity.this.changeCamera(position);
        }
        else if ("MULTIPROFILE".equals(tag))
        {
          LivePlayerActivity.this.menuVisible = false;
          LivePlayerActivity.this.updateMenu(LivePlayerActivity.this.menuVisible);
          // The row position is the profile slot, saved per camera before reloading that camera.
          LivePlayerActivity.this.profileIndex = position;
          int curCamIndex = LivePlayerActivity.this.streamView.getCurCamIndex();
          LivePlayerActivity.this.multiProfileData.setProfileIndex(LivePlayerActivity.this.cameraList.get(curCamIndex)
              .getKey(), LivePlayerActivity.this.profileIndex);
          LivePlayerActivity.this.changeCamera(curCamIndex);
        }
        else
        {
          "PRESETLIST".equals(tag);
        }
      }
    });
    infoAdapter.notifyDataSetChanged();
  }

  /**
   * Picks the camera whose profiles are requested: the only camera, or the current one in single
   * view; the grid uses slot 2 and sends nothing. The slot always reaches the stream view.
   */
  private void requestProfileList()
  {
    if (cameraList.size() == 1)
    {
      loadProfileIndex(cameraList.get(0).getKey());
      profileInfoSupported = cameraList.get(0).isModeAllowed();
      ItemData camera = cameraList.get(0);
      profileCamera = camera;
      sendRequest(ApiEndpoint.GetProfileList, new ProfileListReq(camera.getComponentGuid()), camera);
    }
    else if (cameraList.size() > 1 && streamView.getStandAlong() >= 0)
    {
      int curCamIndex = streamView.getCurCamIndex();
      String uid = streamView.getChannelName(curCamIndex);
      ItemData camera = streamView.findCamera(cameraList, uid);
      loadProfileIndex(uid);
      profileInfoSupported = camera.isModeAllowed();
      profileCamera = camera;
      sendRequest(ApiEndpoint.GetProfileList, new ProfileListReq(camera.getComponentGuid()), camera);
    }
    else
    {
      profileIndex = 2;
    }
    streamView.setProfieIndex(profileIndex);
    Logger.info("LivePlayerActivity", "dev mMultiProfileIndex = " + profileIndex);
  }

  /**
   * Lists High, Medium and Low for slots 0 to 2 with resolution and frame rate such as "(
   * 1920x1080" and "30 fps)", blank when profile data is missing or unsupported; the row at
   * profileIndex is checked.
   */
  private void showMultiProfiles()
  {
    if (infoMode == 1002)
    {
      String[] resolutions = { "", "", "" };
      String[] frameRates = { "", "", "" };
      if (profileInfoSupported)
      {
        if (profiles != null && profiles.size() > 0)
        {
          for (int index = 0; index < 3; index++)
          {
            if (profiles.get(profileMap.get(index)) != null)
            {
              resolutions[index] = profiles.get(profileMap.get(index)).getResolution();
              frameRates[index] = "" + profiles.get(profileMap.get(index)).getFrameRate();
            }
            else
            {
              resolutions[index] = "";
              frameRates[index] = "";
            }
          }
        }
      }
      String[] titles = { "High", "Medium", "Low" };
      for (int index = 0; index < 3; index++)
      {
        RowItem item = new RowItem();
        item.setIconRes(R.drawable.multiprofile_select_icon);
        item.setText(titles[index]);
        if (resolutions[index] != null && !"".equals(resolutions[index]) || frameRates[index] != null && !"".equals(frameRates[index]))
        {
          // "0x0" is blanked, but the row still shows "( " and the frame rate.
          if ("0x0".equals(resolutions[index]))
          {
            resolutions[index] = "";
          }
          item.setSubText("( " + resolutions[index]);
          item.setExtraText(frameRates[index] + " fps)");
        }
        else
        {
          item.setSubText("");
          item.setExtraText("");
        }
        if (index == profileIndex)
        {
          item.setChecked(true);
        }
        else
        {
          item.setChecked(false);
        }
        item.setPayload("MULTIPROFILE");
        infoItems.add(item);
      }
      infoAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Replaces the shared rows and adapter with one row per preset, on the preset list.
   */
  private void showPresetList()
  {
    presetListView.removeAllViewsInLayout();
    if (this.infoItems != null)
    {
      this.infoItems.clear();
      this.infoItems = null;
    }
    this.infoItems = new ArrayList<>();
    infoAdapter = new ImageTextAdapter(this, R.layout.customliveinfolist_row, this.infoItems);
    presetListView.setAdapter(infoAdapter);
    for (int index = 0; index < presets.size(); index++)
    {
      RowItem item = new RowItem();
      item.setIconRes(R.drawable.multiprofile_select_icon);
      // The number is zero-padded to two digits and right-aligned to three, so preset 7 "Gate"
      // reads " 07 Gate".
      item.setText(String.format("%3s %s", String.format("%02d", Integer.valueOf(presets.get(index).getCode())), presets.get(index).getMessage()));
      item.setSubText("");
      item.setExtraText("");
      item.setSecondaryIconRes(presets.get(index).getCode());
      item.setPayload("PRESETLIST");
      this.infoItems.add(item);
    }
    infoAdapter.notifyDataSetChanged();
  }

  /**
   * Sizes the cover over the video: full height at the top in landscape, and 4:3 of the width
   * below the status bar plus 70 dp in portrait. A width of 1080 gives a height of 810.
   */
  private void showStreamCover()
  {
    Logger.debug("LivePlayerActivity", "############ showStreamCover() mOrientation : " + orientationMode);
    DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
    int widthPixels = displayMetrics.widthPixels;
    int heightPixels = displayMetrics.heightPixels;
    int portraitTop = TheApp.getStatusBarHeight() + AppUtils.dpToPx(this, 70);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) streamCover.getLayoutParams();
    if (orientationMode == 12)
    {
      layoutParams.topMargin = 0;
      layoutParams.height = heightPixels;
    }
    else if (orientationMode != 11)
    {
      // An unknown orientation keeps the layout params and passes a height of 0 to the cover.
      heightPixels = 0;
    }
    else
    {
      heightPixels = widthPixels * 3 / 4;
      layoutParams.topMargin = portraitTop;
      layoutParams.height = heightPixels;
    }
    streamCover.setLayoutParams(layoutParams);
    streamCover.setFocusable(true);
    streamCover.setFocusableInTouchMode(true);
    streamCover.setLayoutInfo(heightPixels, widthPixels, startIndex, userAccount.getServerId(), coverScales);
  }

  /**
   * Stops message handling, cancels any repeat, unregisters the connectivity receiver and destroys
   * the stream view; it runs on a background thread from finishPlayer or on the UI thread from
   * onPause.
   */
  private void releasePlayer()
  {
    stopped = true;
    Timer timer = this.repeatTimer;
    if (timer != null)
    {
      timer.cancel();
      this.repeatTimer = null;
    }
    HandlerBroadcastReceiver receiver = this.networkReceiver;
    if (receiver != null)
    {
      unregisterReceiver(receiver);
      this.networkReceiver = null;
    }
    streamView.destroy(true);
  }

  /**
   * Zooms in locally every 500 ms while the button is held; shares repeatTimer with the other
   * repeat actions, so starting one cancels the last.
   */
  private void startZoomIn()
  {
    TimerTask task = new TimerTask()
    {
      @Override
      public void run()
      {
        LivePlayerActivity.this.zoomController.zoomIn();
      }
    };
    Timer timer = this.repeatTimer;
    if (timer != null)
    {
      timer.cancel();
    }
    if (buttonPressed)
    {
      this.repeatTimer = new Timer();
      this.repeatTimer.schedule(task, 0L, 500L);
    }
  }

  /**
   * Same as startZoomIn but zooming out.
   */
  private void startZoomOut()
  {
    TimerTask task = new TimerTask()
    {
      @Override
      public void run()
      {
        LivePlayerActivity.this.zoomController.zoomOut();
      }
    };
    Timer timer = this.repeatTimer;
    if (timer != null)
    {
      timer.cancel();
    }
    if (buttonPressed)
    {
      this.repeatTimer = new Timer();
      this.repeatTimer.schedule(task, 0L, 500L);
    }
  }

  /**
   * Tries single view to grid first, then grid to single view for a cover double tap; in single
   * view with digital zoom, a zoom button position zooms once.
   */
  @Override
  public void onDoubleTap(int position)
  {
    Logger.debug("LivePlayerActivity", "onDoubleTab() works : " + position);
    if (singleToMulti(position))
    {
      return;
    }
    if (streamView.getStandAlong() < 0 && position == -1000)
    {
      multiToSingle();
    }
    else if (streamView.getStandAlong() >= 0 && digitalZoom)
    {
      switch (position)
      {
      case R.id.ZoomIn_Button:
        zoomController.zoomIn();
        break;
      case R.id.ZoomOut_Button:
        zoomController.zoomOut();
        return;
      default:
        break;
      }
    }
  }

  public void sendRequest(ApiEndpoint endpoint, RequestParams request, ItemData camera)
  {
    sendRequest(endpoint, request, camera, 0);
  }

  /**
   * Sends through startRequest with the camera's user name, password, host and port; the
   * two-argument form passes option 0.
   */
  public void sendRequest(ApiEndpoint endpoint, RequestParams request, ItemData camera, int option)
  {
    startRequest(endpoint, request, camera.getUserName(), camera.getPassword(), camera.getHost(), camera.getPort(), option);
  }

  /**
   * Drags the grid sideways while the menu is hidden: a down inside the stream view starts the
   * drag, moves shift the grid by the offset plus the cover's adjustment, and up or cancel settle
   * the page.
   */
  public boolean onMultiChannelTouch(View view, MotionEvent event)
  {
    Logger.debug("LivePlayerActivity", "############ onTouchMultiChannel()");
    if (menuVisible)
    {
      return false;
    }
    int action = event.getAction() & MotionEvent.ACTION_MASK;
    float x = event.getX();
    float y = event.getY();
    if (action != MotionEvent.ACTION_DOWN)
    {
      if (action != MotionEvent.ACTION_UP)
      {
        if (action == MotionEvent.ACTION_MOVE)
        {
          if (streamView.isDragging())
          {
            dragOffset = (int) (x - touchDownX);
            int extraOffset = streamCover.adjustOffset(dragOffset);
            streamView.setLocation(dragOffset + extraOffset);
          }
          return true;
        }
        if (action != MotionEvent.ACTION_CANCEL)
        {
          return false;
        }
      }
      streamView.finishDrag();
      streamView.setDragging(false);
      // -1 resets the cover's offset once the drag ends, and the new page start is copied to the
      // cover.
      streamCover.adjustOffset(-1);
      startIndex = streamView.getStartIndex();
      setCoverStartIndex(startIndex);
      return true;
    }
    if (!streamView.containsPoint((int) x, (int) y))
    {
      streamView.setDragging(false);
      return false;
    }
    touchDownX = event.getX();
    streamView.setDragging(true);
    return true;
  }

  /**
   * Same mode switch as onDoubleTap, without the zoom handling.
   */
  @Override
  public void onLongPress(int position)
  {
    if (singleToMulti(position))
    {
      return;
    }
    if (streamView.getStandAlong() < 0 && position == -1000)
    {
      multiToSingle();
    }
    else
    {
      streamView.getStandAlong();
    }
  }

  /**
   * Handles touches in single view: with digital zoom on a playing channel, the zoom controller
   * gets every event; otherwise the swipe tracker follows the gesture and its direction on release
   * becomes one camera request.
   */
  public boolean onSingleChannelTouch(View view, MotionEvent event)
  {
    Logger.debug("LivePlayerActivity", "############ onTouchSingleChannel()");
    if (streamView.getStandAlong() < 0)
    {
      return false;
    }
    int curCamIndex = streamView.getCurCamIndex();
    String uid = streamView.getChannelName(curCamIndex);
    if (digitalZoom && streamView.isChannelPlaying(uid))
    {
      zoomController.onTouchEvent(event);
      return true;
    }
    int action = event.getAction() & MotionEvent.ACTION_MASK;
    if (action != MotionEvent.ACTION_DOWN)
    {
      if (action != MotionEvent.ACTION_UP)
      {
        if (action != MotionEvent.ACTION_MOVE)
        {
          if (action != MotionEvent.ACTION_POINTER_DOWN)
          {
            if (action == MotionEvent.ACTION_POINTER_UP)
            {
              // Two-finger gestures are tracked from pointer down to pointer up, and the pinch
              // direction feeds the zoom cases below.
              swipeTracker.computePinchDirection((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
            }
          }
          else
          {
            swipeTracker.startPinch((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
          }
        }
        else if (event.getPointerCount() > 1)
        {
          swipeTracker.updateCurrentPinch((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
        }
        else
        {
          swipeTracker.updateCurrent((int) event.getX(0), (int) event.getY(0));
        }
      }
      else
      {
        streamView.setDragging(false);
        swipeTracker.onTouchUp((int) event.getX(0), (int) event.getY(0));
        // Release also redraws the menu before any request goes out.
        updateMenu(menuVisible);
        int camIndex = streamView.getCurCamIndex();
        String camUid = streamView.getChannelName(camIndex);
        ItemData camera = streamView.findCamera(cameraList, camUid);
        RequestParams request;
        // Directions 3 and 4 pan left and right, 5 and 6 tilt up and down, each reversed when
        // flipped and needing PTZ; 7 and 8 zoom in and out unless digital zoom is active without
        // PTZ. Any other direction sends nothing.
        switch (swipeTracker.getDirection())
        {
        case 3:
          if (ptzEnabled)
          {
            request = flipped ? multiSensor ? new PantiltReq("right", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new PantiltReq("right", camUid)
                : multiSensor ? new PantiltReq("left", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new PantiltReq("left", camUid);
            break;
          }
          return true;
        case 4:
          if (ptzEnabled)
          {
            request = flipped ? multiSensor ? new PantiltReq("left", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new PantiltReq("left", camUid)
                : multiSensor ? new PantiltReq("right", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new PantiltReq("right", camUid);
            break;
          }
          return true;
        case 5:
          if (ptzEnabled)
          {
            request = flipped ? multiSensor ? new PantiltReq("down", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new PantiltReq("down", camUid)
                : multiSensor ? new PantiltReq("up", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new PantiltReq("up", camUid);
            break;
          }
          return true;
        case 6:
          if (ptzEnabled)
          {
            request = flipped ? multiSensor ? new PantiltReq("up", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new PantiltReq("up", camUid)
                : multiSensor ? new PantiltReq("down", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new PantiltReq("down", camUid);
            break;
          }
          return true;
        case 7:
          if (!ptzEnabled && digitalZoom)
          {
            return true;
          }
          request = multiSensor ? new ZoomReq("in", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new ZoomReq("in", camUid);
          break;
        case 8:
          if (!ptzEnabled && digitalZoom)
          {
            return true;
          }
          request = multiSensor ? new ZoomReq("out", camUid, sensorOrder[flipRow][selectedSensor] + 1) : new ZoomReq("out", camUid);
          break;
        default:
          return true;
        }
        // A swipe sends one request, not a repeating one like the buttons.
        sendRequest(ApiEndpoint.CGICall, request, camera);
      }
    }
    else
    {
      swipeTracker.onTouchDown((int) event.getX(0), (int) event.getY(0));
      if (!streamView.containsPoint((int) event.getX(), (int) event.getY()))
      {
        streamView.setDragging(false);
        return false;
      }
      touchDownX = event.getX();
      streamView.setDragging(true);
    }
    return true;
  }

  /**
   * Linear search by camera key; null when no camera matches.
   */
  public ItemData getCamera(String uid)
  {
    for (ItemData camera : cameraList)
    {
      if (camera.getKey().equals(uid))
      {
        return camera;
      }
    }
    return null;
  }

  /**
   * Without a multi-sensor camera, a cover tap (-1000) toggles the menu; multi-sensor taps go
   * through handleSingleTap instead.
   */
  @Override
  public void onSingleTap(int position)
  {
    if (!multiSensor)
    {
      if (position == -1000)
      {
        menuVisible ^= true;
        updateMenu(menuVisible);
      }
      else if (menuVisible)
      {
        streamView.getStandAlong();
      }
    }
  }

  @Override
  public void onDown(int position)
  {
  }

  public void onControlReleased(int viewId)
  {
    if (streamView.getStandAlong() >= 0)
    {
      boolean visible = this.menuVisible;
    }
  }

  /**
   * Ignored while closing. An open menu is closed first; otherwise single view returns to the
   * grid, or the grid closes the player, and the clock and zoom are reset in both cases.
   */
  @Override
  public void onBackPressed()
  {
    if (closing)
    {
      return;
    }
    if (menuVisible)
    {
      menuVisible = false;
      updateMenu(menuVisible);
    }
    else
    {
      if (!singleToMulti(-1000))
      {
        stopped = true;
        finishPlayer();
      }
      if (timeThreadRunning)
      {
        timeThreadRunning = false;
        timeThread = null;
      }
      if (threadStarted)
      {
        threadStarted = false;
        timeThread = null;
      }
      zoomController.reset();
    }
  }

  /**
   * Re-lays out for the new orientation before passing the change on.
   */
  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    Logger.debug("LivePlayerActivity", "############ onConfigurationChanged()");
    changeOrientation(configuration.orientation);
    super.onConfigurationChanged(configuration);
  }

  /**
   * Sets a full-screen window, finishes on devices without OpenGL ES 2.0 or with an empty camera
   * list, reads the grid size and cameras from the intent and binds the views.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // The window feature must be requested before setContentView below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (!supportsOpenGlES2())
    {
      Logger.debug("LivePlayerActivity", "onCreate() No support of OpenGL ES 2.0 on this device");
      finish();
      return;
    }
    setHandler(responseHandler);
    setContentView(R.layout.liveplayer);
    // The urgent display priority for this thread.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
    Intent intent = getIntent();
    if (intent != null)
    {
      intent.getIntExtra("PlayType", 0);
      streamCount = intent.getIntExtra("StreamCount", 4);
      cameraList = (ArrayList) intent.getSerializableExtra("CameraList");
      if (cameraList == null || cameraList.size() <= 0)
      {
        finish();
        return;
      }
      parentName = intent.getStringExtra("ParentName");
    }
    userAccount = AppSession.getServerInfo();
    zoomController = ZoomController.getInstance();
    GlState.setOffsetX(0.0F);
    // Volume keys then adjust media volume while the player is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    multiProfileData = new MultiProfileData(this, userAccount.getServerId());
    // With one camera the profile slots are known now; otherwise multiToSingle fills them when a
    // cell opens.
    if (cameraList.size() == 1)
    {
      profileMap.clear();
      profileMap.put(0, cameraList.get(0).getHighProfile());
      profileMap.put(1, cameraList.get(0).getMediumProfile());
      profileMap.put(2, cameraList.get(0).getLowProfile());
    }
    initMenu(cameraList);
  }

  /**
   * Dialog ids: 0 processing and 1 closing progress, sharing one spinner; 2 network lost; 3 add
   * favorite memo; 4 replace favorite image; 5 favorite limit reached.
   */
  @Override
  protected Dialog onCreateDialog(int id, Bundle args)
  {
    if (progressDialog == null)
    {
      progressDialog = new ProgressDialog(this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
    }
    if (id != 0)
    {
      if (id != 1)
      {
        if (id != 2)
        {
          if (id != 3)
          {
            if (id != 4)
            {
              if (id != 5)
              {
                return super.onCreateDialog(id);
              }
              String[] stringArray = getResources()
                  .getStringArray(R.array.Favorite_Delete);
              return new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                  .setTitle(getString(R.string.No_Add_More_Favorite,
                  Integer.valueOf(100)))
                  .setSingleChoiceItems(stringArray, 0, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      LivePlayerActivity.this.deleteOption = which;
                    }
                  }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      // Removing favorites makes room, then the add dialog opens.
                      if (LivePlayerActivity.this.deleteOption == 0)
                      {
                        DbFacade.deleteOldestFavorite(LivePlayerActivity.this.userAccount.getServerId());
                      }
                      else
                      {
                        DbFacade.clearFavoritesOfServer(LivePlayerActivity.this.userAccount.getServerId());
                      }
                      LivePlayerActivity.this.streamView.setFavoriteList(LivePlayerActivity.this.userAccount.getServerId());
                      LivePlayerActivity.this.streamCover.setFavoriteList(LivePlayerActivity.this.userAccount.getServerId());
                      LivePlayerActivity.this.showDialog(3);
                    }
                  }).setNegativeButton(R.string.Cancel, null).create();
            }
            // The bitmap is captured once when dialog 4 is built at screen width by 3/4 of it,
            // which is why the click handler removes dialog 4 before each showing.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = widthPixels * 3 / 4;
            Bitmap fullBitmap = streamView.captureBitmap(widthPixels, heightPixels);
            Bitmap thumbnail = Bitmap.createScaledBitmap(fullBitmap, 120, 90, true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.MyAlertDialogStyle);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.Favorite_Image_Change);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                int rowId;
                // Without arguments, rowId is -1.
                if (args != null && !args.isEmpty())
                {
                  rowId = args.getInt("rowId");
                }
                else
                {
                  rowId = -1;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
                DbFacade.updateFavoriteThumbnail(rowId, stream.toByteArray(), System.currentTimeMillis());
                int userId = LivePlayerActivity.this.userAccount.getServerId();
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                fullBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                byte[] imageBytes = imageStream.toByteArray();
                AppUtils.writeThumbnailFile(LivePlayerActivity.this, userId, rowId, imageBytes);
              }
            });
            builder.setNegativeButton(R.string.Cancel, null);
            return builder.create();
          }
          AlertDialog.Builder builder = new AlertDialog.Builder(this,
              R.style.MyAlertDialogStyle);
          View view = LayoutInflater.from(this).inflate(R.layout.favorite_add, null);
          EditText text = (EditText) view.findViewById(R.id.Memo_EditText);
          builder.setView(view);
          builder.setTitle(R.string.Add_Favorite_List);
          builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // An empty memo shows a hint and rebuilds the dialog with the same arguments instead
              // of saving.
              if (text.getText().toString().length() < 1)
              {
                DialogHelper.showLongToast(LivePlayerActivity.this, R.string.Enter_Favorite_Memo);
                LivePlayerActivity.this.removeDialog(3);
                LivePlayerActivity.this.showDialog(3, args);
                return;
              }
              // Opened without arguments from the favorite button, rowId is -1, so addFavorite
              // inserts a new row with the bitmap captured in onPrepareDialog.
              int rowId = args != null && !args.isEmpty() ? args.getInt("rowId") : -1;
              LivePlayerActivity.this.addFavorite(rowId, LivePlayerActivity.this.favoriteBitmap, text.getText().toString());
            }
          });
          builder.setNegativeButton(R.string.Cancel, null);
          AlertDialog dialog = builder.create();
          text.requestFocus();
          // Keeps the soft keyboard open for the memo field.
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
          return dialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.Network_Disconnected_try_again);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            LivePlayerActivity.this.stopped = true;
            LivePlayerActivity.this.finishPlayer();
          }
        });
        return builder.create();
      }
      // The shared progress dialog gets its message only when first built for an id.
      progressDialog.setMessage(getText(R.string.Closing));
      return progressDialog;
    }
    progressDialog.setMessage(getString(R.string.Processing));
    return progressDialog;
  }

  /**
   * Pauses the stream, removes every dialog so none is restored over a stopped player, hides the
   * menu, stops the clock and releases the player unless finishPlayer already is.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    if (streamView != null)
    {
      streamView.onPause();
    }
    stopped = true;
    removeDialog(2);
    removeDialog(0);
    removeDialog(1);
    removeDialog(3);
    removeDialog(4);
    removeDialog(5);
    menuVisible = false;
    updateMenu(menuVisible);
    // The clock thread that updateMenu keeps running in single view stops with the player.
    setNameAndTimeEnabled(false);
    if (!closing)
    {
      releasePlayer();
    }
  }

  /**
   * Dialog 3 captures a fresh bitmap each time it is shown and fills the memo from the "comment"
   * argument with the cursor at the end, or leaves it blank.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
  {
    if (id == 3)
    {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int widthPixels = metrics.widthPixels;
      int heightPixels = widthPixels * 3 / 4;
      favoriteBitmap = streamView.captureBitmap(widthPixels, heightPixels);
      EditText text = (EditText) dialog.findViewById(R.id.Memo_EditText);
      if (text != null)
      {
        if (args != null && !args.isEmpty())
        {
          text.setText(args.getString("comment"));
          text.setSelection(text.getText().toString().length());
        }
        else
        {
          text.setText("");
        }
      }
    }
    super.onPrepareDialog(id, dialog, args);
  }

  /**
   * Re-registers the handler, lays out for the current orientation, requests profiles, restarts
   * the stream view and listens for connectivity changes, which reach uiHandler as code 24.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    setHandler(responseHandler);
    changeOrientation(Resources.getSystem().getConfiguration().orientation);
    requestProfileList();
    streamView.onResume();
    streamView.prepare();
    stopped = false;
    closing = false;
    if (networkReceiver == null)
    {
      networkReceiver = new HandlerBroadcastReceiver();
      networkReceiver.setHandler(uiHandler, 24);
    }
    if (networkFilter == null)
    {
      networkFilter = new IntentFilter();
      networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
    registerReceiver(networkReceiver, networkFilter);
    // Posted to the view's queue so it runs after the current work. Without a network, arg1 2
    // opens the disconnect dialog; otherwise favorites and cameras are loaded and playback starts.
    streamView.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (!AppUtils.isNetworkAvailable(LivePlayerActivity.this))
        {
          Message message = LivePlayerActivity.this.uiHandler.obtainMessage();
          message.what = 24;
          message.arg1 = 2;
          LivePlayerActivity.this.uiHandler.sendMessage(message);
          return;
        }
        LivePlayerActivity.this.streamView.setFavoriteList(LivePlayerActivity.this.userAccount.getServerId());
        LivePlayerActivity.this.streamView.setCameraInfo(LivePlayerActivity.this.cameraList);
        LivePlayerActivity.this.streamView.open();
        LivePlayerActivity.this.streamView.videoPlay();
      }
    });
  }

  @Override
  protected void onStart()
  {
    // Keeps the screen on while the player is visible; onStop clears it.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onStart();
  }

  /**
   * Clears the keep-screen-on flag set in onStart.
   */
  @Override
  protected void onStop()
  {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onStop();
  }

  /**
   * Routes every touch. A playing multi-sensor camera goes to the sensor tap detector, plus
   * single-view swipes once a sensor is selected. Otherwise a down on the stream view toggles the
   * menu, cover touches go to grid dragging or single-view swipes and then to the gesture detector
   * as -1000, and other views go to the gesture detector by their id.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    int curCamIndex = streamView.getCurCamIndex();
    String uid = streamView.getChannelName(curCamIndex);
    boolean playing = streamView.isChannelPlaying(uid);
    if (multiSensor && playing)
    {
      if (sensorGestureDetector == null)
      {
        sensorTapListener = new GestureTapListener();
        sensorGestureDetector = new GestureDetector(this, sensorTapListener);
      }
      if (gestureDetector == null)
      {
        gestureHandler = new GestureHandler(this);
        gestureDetector = new GestureDetector(this, gestureHandler);
      }
      if (selectedSensor != -1 && streamView.getStandAlong() >= 0)
      {
        onSingleChannelTouch(view, event);
      }
      sensorGestureDetector.onTouchEvent(event);
      return true;
    }
    touchX = (int) event.getX();
    touchY = (int) event.getY();
    if (view == streamCover)
    {
      Logger.debug("LivePlayerActivity",
          "############ onTouch() streamCover x,y : " + touchX + "," + touchY + " / Action : " + event.getAction());
    }
    if (view == streamView)
    {
      Logger.debug("LivePlayerActivity", "############ onTouch() streamView x,y : " + touchX + "," + touchY);
    }
    if (view == streamView && event.getAction() == MotionEvent.ACTION_DOWN)
    {
      // With a multi-sensor camera that is not playing, a down on the stream view can only hide an
      // open menu.
      if (!multiSensor || multiSensor && menuVisible)
      {
        menuVisible ^= true;
        updateMenu(menuVisible);
      }
      return false;
    }
    if (gestureDetector == null)
    {
      gestureHandler = new GestureHandler(this);
      gestureDetector = new GestureDetector(this, gestureHandler);
    }
    gestureHandler.setPosition(view.getId());
    if (view.equals(streamCover))
    {
      if (streamView.getStandAlong() < 0)
      {
        onMultiChannelTouch(view, event);
      }
      else
      {
        onSingleChannelTouch(view, event);
      }
      gestureHandler.setPosition(-1000);
      gestureDetector.onTouchEvent(event);
      if (event.getAction() == MotionEvent.ACTION_UP)
      {
        // The gesture handler is reset after each release so the next gesture starts clean.
        gestureHandler.reset();
      }
      return true;
    }
    gestureDetector.onTouchEvent(event);
    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      onControlReleased(view.getId());
      gestureHandler.reset();
    }
    return false;
  }

  /**
   * Re-places the name and time in single view once the window has focus and the layout has real
   * sizes.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    if (streamView.getStandAlong() >= 0)
    {
      showDisplayNameAndTime(!menuVisible);
    }
  }

  /**
   * Detects gestures for multi-sensor cameras: a confirmed single tap picks a quadrant, while
   * double tap and long press pass the event to the main gesture detector with the cover position
   * -1000.
   */
  private class GestureTapListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
      LivePlayerActivity.this.gestureHandler.setPosition(-1000);
      LivePlayerActivity.this.gestureDetector.onTouchEvent(event);
      return true;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
      LivePlayerActivity.this.gestureHandler.setPosition(-1000);
      LivePlayerActivity.this.gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
      LivePlayerActivity.this.handleSingleTap(event);
      return true;
    }
  }

  /**
   * Holds the activity weakly so queued request results do not keep a finished activity alive; a
   * message whose activity is gone is dropped.
   */
  private static class ActivityHandler extends Handler
  {
    private final WeakReference<LivePlayerActivity> activityRef;

    public ActivityHandler(LivePlayerActivity activity)
    {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message message)
    {
      LivePlayerActivity activity = activityRef.get();
      if (activity != null)
      {
        activity.handleResponse(message);
      }
    }
  }
}
