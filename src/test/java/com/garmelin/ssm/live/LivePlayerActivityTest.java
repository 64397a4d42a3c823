/*
 * Drives the live player under Robolectric the way a user would. Each test logs in through
 * StandIn, opens a site from the Sites list, and then taps, drags, pinches or presses buttons on
 * the cover view. It then checks what the GL stream view draws, what the database and media store
 * hold, and which requests and camera commands the server recorded. Every helper reads the fields
 * player, view and cover, which showPlayer sets, so they must be refreshed whenever a new player
 * comes up. Time moves only through AppHost.elapse and the main looper, and await polls in those
 * simulated steps.
 */
package com.garmelin.ssm.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DbFacade;
import app.gl.overlay.ZoomController;
import app.util.AppUtils;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm.common.SiteItem;
import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer.CameraCommand;

/**
 * The live player as the Sites tab opens it, its cameras streamed by the native stand-in
 * (stubs/stream) and commanded through the recorder CGI of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {
    /** The property of the native stand-in (stubs/stream) naming the cameras that do not answer. */
    private static final String OFFLINE = "standin.stream.offline";

    /**
     * One entry per audio write the shadowed AudioTrack reports, as {byte count, sample rate,
     * channel mask, encoding}; the audio test reads indices 1 to 3 of the first entry.
     */
    private final List<int[]> audio = new ArrayList<>();
    /**
     * Only the audio test registers this listener, and stop removes it again, so in every other
     * test the list stays empty.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) ->
            audio.add(new int[] { data.length, format.getSampleRate(), format.getChannelMask(), format.getEncoding() });
    /**
     * openSite builds StandIn from this file, so a test that points it at rewritten data must do
     * so before calling openSite.
     */
    private File data = new File("stubs/server/data.json");
    private StandIn standIn;
    private LivePlayerActivity player;
    private LiveGLStreamView view;
    private LiveGLStreamCover cover;

    /**
     * Runs after every test, passed or failed. standIn is still null when a test fails before
     * openSite, hence the check. Clearing the offline property keeps one test's silent camera out
     * of the next test.
     */
    @After
    public void stop() {
        System.clearProperty(OFFLINE);
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        if (standIn != null) {
            standIn.stop();
        }
    }

    // ---- jobs ----

    @Test
    public void gridSingleViewPagingAndDivision() throws Exception {
        openSite("admin", "admin1234", "Yard");
        // six cameras: a 4-grid of two pages, the first page playing
        List<String> first = cameras(0, 4);
        // cameras stops at getCameraCount and skips empty names, so asking for 4 to 8 yields only
        // the two cameras of the second page.
        List<String> second = cameras(4, 8);
        assertEquals(2, second.size());
        awaitPlaying(first);
        // a double tap on the second tile shows that camera alone; back returns to the grid
        doubleTap(1);
        awaitPlaying(first.subList(1, 2));
        tapMenu();
        // The label counts from one, so the second tile of six cameras reads 2/6.
        assertEquals("2/6", ((TextView) player.findViewById(R.id.Channel_TextView)).getText().toString());
        player.onBackPressed();
        player.onBackPressed();
        awaitPlaying(first);
        // a drag to the left turns to the second page
        drag(250, 50);
        awaitPlaying(second);
        // The second page starts at tile 4, right after the first page's four tiles; tileCenter
        // subtracts this start index from tile numbers.
        assertEquals(4, view.getStartIndex());
        // the 9 division shows the six together
        tapMenu();
        // With six cameras the 16 division button is disabled, and the test takes the 9 division.
        assertFalse(player.findViewById(R.id.division_16_Button).isEnabled());
        player.findViewById(R.id.division_9_Button).performClick();
        // The player is fetched again through host.follow and showPlayer, so the steps that follow
        // read the view and cover of the activity follow returns, not the earlier ones.
        showPlayer(standIn.host.follow(1, 2000));
        // A factor of 3 is a 3x3 grid with nine tiles, so cameras(0, 9) covers all six names.
        assertEquals(3, view.getStreamCountFactor());
        awaitPlaying(cameras(0, 9));
        assertEquals(6, cameras(0, 9).size());
    }

    /**
     * The server counts camera commands cumulatively, so each awaitCommands waits for one more
     * than the step before, and the final list checks their order.
     */
    @Test
    public void ptzButtonsSwipesAndPresetsCommandTheCamera() throws Exception {
        openSite("admin", "admin1234", "Lobby");
        // A long press on a tile also brings its camera up alone, the same as the double tap used
        // in the other tests.
        longPress(tileOf("cam-1"));
        awaitPlaying(List.of("cam-1"));
        tapMenu();
        assertEquals(View.VISIBLE, player.findViewById(R.id.PanTilt_RelativeLayout).getVisibility());
        press(R.id.TiltUp_Button);
        awaitCommands(1);
        press(R.id.ZoomIn_Button);
        awaitCommands(2);
        press(R.id.FocusFar_Button);
        awaitCommands(3);
        // with the menu hidden a swipe to the right pans the camera to the left
        tapMenu();
        drag(60, 250);
        awaitCommands(4);
        tapMenu();
        player.findViewById(R.id.Preset_Portrait_Button).performClick();
        ListView presets = player.findViewById(R.id.PresetList_ListView);
        // The preset list fills asynchronously, so the test waits until the adapter exists and
        // holds two rows before it reads or clicks one.
        await(() -> presets.getAdapter() != null && presets.getAdapter().getCount() == 2);
        assertEquals(" 02 Reception", ((RowItem) presets.getAdapter().getItem(1)).getText());
        // Row index 1 is the preset shown as 02, and the server records it as preset 2.
        presets.performItemClick(null, 1, 1);
        awaitCommands(5);
        assertEquals(List.of("cam-1 pantilt up", "cam-1 zoom in", "cam-1 focus far", "cam-1 pantilt left", "cam-1 preset 2"),
                commands());
    }

    @Test
    public void profilesListedAndSwitchedAndCameraInformation() throws Exception {
        openSite("admin", "admin1234", "Lobby");
        doubleTap(tileOf("cam-1"));
        awaitPlaying(List.of("cam-1"));
        // single view plays the camera's medium profile
        await(() -> near(pictureColor(view.captureBitmap(320, 240), 120), cameraColor("cam-1", 2)));
        // The menu is opened only after the server has answered a profile request with status 200,
        // so the list has data. The 300 ms that follow give the player simulated time to handle
        // the answer.
        await(() -> standIn.server.requests().stream().anyMatch(r -> r.status() == 200
                && String.valueOf(r.query()).startsWith("msubmenu=profile")));
        AppHost.elapse(300);
        tapMenu();
        player.findViewById(R.id.MultiProfile_Button).performClick();
        ListView list = player.findViewById(R.id.InfoListView);
        // rows puts * before checked rows, so Medium, the profile single view plays, carries the
        // mark.
        assertEquals(List.of("High ( 1920x1080 30 fps)", "*Medium ( 1280x720 15 fps)", "Low ( 640x360 10 fps)"), rows(list));
        // choosing High reopens the stream with profile 1 in its URL
        list.performItemClick(null, 0, 0);
        await(() -> near(pictureColor(view.captureBitmap(320, 240), 120), cameraColor("cam-1", 1)));
        tapMenu();
        player.findViewById(R.id.CameraInfo_Button).performClick();
        // The same ListView now lists camera information, so rows reads it again.
        assertEquals(List.of("Model Name : MG-STANDIN", "Resolution : 1920x1080", "Video : JPEG", "Frame Rate : 30"), rows(list));
    }

    @Test
    public void snapshotSavesTheShownPictureAsPngWithNameAndTime() throws Exception {
        openSite("admin", "admin1234", "Lobby");
        doubleTap(tileOf("cam-1"));
        awaitPlaying(List.of("cam-1"));
        // The date in the file name is taken from the test's own clock just before the capture.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        tapMenu();
        player.findViewById(R.id.Capture_Button).performClick();
        // An is_pending of 0 means the MediaStore row was published once the write finished, so
        // the checks below see a complete file.
        await(() -> AppHost.MediaStoreHost.rows.size() == 1
                && Integer.valueOf(0).equals(AppHost.MediaStoreHost.rows.get(0).getAsInteger("is_pending")));
        ContentValues row = AppHost.MediaStoreHost.rows.get(0);
        String name = row.getAsString("_display_name");
        // After the fixed prefix come the day, six digits, a dot and three digits, then .png; the
        // name is passed as the message so a failure prints it.
        assertTrue(name, name.matches("Stand-in-Lobby-Lobby Entrance-" + day + "-\\d{6}\\.\\d{3}\\.png"));
        assertEquals("image/png", row.getAsString("mime_type"));
        assertEquals("DCIM/SSM", row.getAsString("relative_path"));
        // fileOf maps the recorded row to its file on disk, so the saved PNG can be decoded and
        // measured.
        Bitmap png = BitmapFactory.decodeFile(AppHost.MediaStoreHost.fileOf(row).getPath());
        assertEquals(640, png.getWidth());
        assertEquals(360, png.getHeight());
        // Row 200 of the 360-high image is sampled, and its main color must be the profile 2 color
        // that single view plays.
        assertTrue(near(cameraColor("cam-1", 2), pictureColor(png, 200)));
        await(() -> player.getString(R.string.Capture_Success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void favoriteKeepsTheShownCamerasWithTheirThumbnail() throws Exception {
        openSite("admin", "admin1234", "Lobby");
        List<String> shown = cameras(0, 4);
        awaitPlaying(shown);
        // after a look at one camera alone, back to the page
        doubleTap(tileOf("cam-1"));
        awaitPlaying(List.of("cam-1"));
        player.onBackPressed();
        awaitPlaying(shown);
        tapMenu();
        player.findViewById(R.id.Favorite_Button).performClick();
        // getLatestDialog returns the memo dialog the Favorite button has just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.Memo_EditText)).setText("Front desk");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.elapse(300);
        // Favorites are stored and queried per server id.
        int server = AppSession.getServerInfo().getServerId();
        Cursor favorite = DbFacade.queryFavoritesBySequence(server);
        assertEquals(1, favorite.getCount());
        favorite.moveToFirst();
        assertEquals("Front desk", favorite.getString(favorite.getColumnIndex("comment")));
        // the two cameras of the page, not the empty tiles beside them
        assertEquals(shown, Arrays.asList((String[]) AppUtils.deserialize(favorite.getBlob(favorite.getColumnIndex("camera_uid")))));
        byte[] thumbnail = favorite.getBlob(favorite.getColumnIndex("thumbnail"));
        assertEquals(120, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());
        // The full image lives in the favorite directory, in a folder named by the server id, in a
        // file named by the row's rowid.
        File image = new File(new File(player.getDir("favorite", Context.MODE_PRIVATE), String.valueOf(server)),
                String.valueOf(favorite.getInt(favorite.getColumnIndex("rowid"))));
        Bitmap picture = BitmapFactory.decodeFile(image.getPath());
        assertEquals(player.getResources().getDisplayMetrics().widthPixels, picture.getWidth());
        // The top-left quarter of the image is the first tile of the 2x2 page. Its middle row must
        // carry the color of profile 3, the profile that grid tile shows.
        Bitmap firstTile = Bitmap.createBitmap(picture, 0, 0, picture.getWidth() / 2, picture.getHeight() / 2);
        assertTrue(near(cameraColor(shown.get(0), 3), pictureColor(firstTile, firstTile.getHeight() / 2)));
        // its empty tiles show the no-camera picture
        assertTrue(near(iconColor(R.drawable.wisenet), picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() * 3 / 4)));
        assertEquals(player.getString(R.string.Added_Favorite_List), ShadowToast.getTextOfLatestToast());
        // with the menu closed their tiles carry the favorite mark
        tapMenu();
        // getView builds the cover view for tile 0 directly, so the favorite mark's visibility can
        // be checked without a layout pass.
        View tile = cover.getAdapter().getView(0, null, cover);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.Cover_Favorite_Image).getVisibility());
    }

    @Test
    public void flipTurnsPictureAndPanAndDigitalZoomServesACameraWithoutPtz() throws Exception {
        openSite("admin", "admin1234", "Lobby");
        doubleTap(tileOf("cam-1"));
        awaitPlaying(List.of("cam-1"));
        tapMenu();
        player.findViewById(R.id.Flip_Button).performClick();
        // the picture is turned over (the stand-in's black band is now at the bottom) and the
        // left button pans to the camera's right, the way the arrow points on the turned picture
        Bitmap turned = view.captureBitmap(320, 240);
        assertEquals(Color.BLACK, turned.getPixel(160, 235));
        assertNotEquals(Color.BLACK, turned.getPixel(160, 5));
        press(R.id.PanLeft_Button);
        awaitCommands(1);
        assertEquals(List.of("cam-1 pantilt right"), commands());
        player.onBackPressed();
        player.onBackPressed();
        // cam-2 has no PTZ: no pan pad, and the zoom button zooms the picture itself
        doubleTap(tileOf("cam-2"));
        awaitPlaying(List.of("cam-2"));
        tapMenu();
        assertEquals(View.GONE, player.findViewById(R.id.PanTilt_RelativeLayout).getVisibility());
        // ZoomController is one shared instance. Its scale is read before the press so the step
        // can be checked as exactly 0.5 above whatever it was.
        float scale = ZoomController.getInstance().getScale();
        press(R.id.ZoomIn_Button);
        await(() -> ZoomController.getInstance().getScale() == scale + 0.5f);
        // the picture is drawn from the middle part of the frame
        FloatBuffer shown = ZoomController.getInstance().getMatrixBuffer();
        // The test takes element 4 minus element 0 of the matrix as the shown span, expected to be
        // 1/scale. Starting from scale 1, a zoom to 1.5 gives 0.667, within 0.01.
        assertEquals(1 / (scale + 0.5f), shown.get(4) - shown.get(0), 0.01f);
        AppHost.elapse(300);
        // Only the one pan command sent to cam-1 earlier is on the server, so the digital zoom
        // sent no command.
        assertEquals(1, commands().size());
    }

    @Test
    public void audioPlaysInSingleViewOnly() throws Exception {
        ShadowAudioTrack.addAudioDataListener(audioListener);
        openSite("admin", "admin1234", "Lobby");
        awaitPlaying(cameras(0, 4));
        // Half a second of grid play must produce no audio writes at all.
        AppHost.elapse(500);
        assertTrue(audio.isEmpty());
        doubleTap(tileOf("cam-1"));
        await(() -> !audio.isEmpty());
        // Index 1 is the sample rate; indices 2 and 3 hold the channel mask and encoding.
        assertEquals(8000, audio.get(0)[1]);
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, audio.get(0)[2]);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, audio.get(0)[3]);
    }

    // ---- branches ----

    @Test
    public void replacingTheImagesOfTwoFavoritesReplacesEachInTurn() throws Exception {
        openSite("admin", "admin1234", "Yard");
        awaitPlaying(cameras(0, 4));
        favorite("Front");
        drag(250, 50);
        awaitPlaying(cameras(4, 8));
        favorite("Back");
        // the shown cameras are a favorite already: its image is replaced, then the first page's
        favorite(null);
        drag(50, 250);
        awaitPlaying(cameras(0, 4));
        favorite(null);
        // The map holds update_time by memo. Back was replaced first and Front last, so Front's
        // time is larger. A size of 2 shows that replacing the images added no rows.
        Map<String, Long> replaced = new HashMap<>();
        Cursor favorites = DbFacade.queryFavoritesBySequence(AppSession.getServerInfo().getServerId());
        while (favorites.moveToNext()) {
            replaced.put(favorites.getString(favorites.getColumnIndex("comment")), favorites.getLong(favorites.getColumnIndex("update_time")));
        }
        assertEquals(2, replaced.size());
        assertTrue(replaced.toString(), replaced.get("Front") > replaced.get("Back"));
    }

    @Test
    public void cameraInformationOfAProfileTheRecorderDoesNotListShowsDashes() throws Exception {
        // the recorder lists no low profile (3) for cam-1
        data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        // The regex removes the first object starting with "Profile": 3 up to its "Capability": 0,
        // together with the comma and whitespace before it, and leaves the rest of the data as it
        // was.
        Files.writeString(data.toPath(), Files.readString(new File("stubs/server/data.json").toPath())
                .replaceFirst(",\\s*\\{ \"Profile\": 3[^}]*\"Capability\": 0 \\}", ""));
        openSite("admin", "admin1234", "Lobby");
        doubleTap(tileOf("cam-1"));
        awaitPlaying(List.of("cam-1"));
        // profileAnswers counts answered profile requests. The first one comes with single view;
        // the second comes after choosing Low at row index 2.
        await(() -> profileAnswers() == 1);
        AppHost.elapse(300);
        tapMenu();
        player.findViewById(R.id.MultiProfile_Button).performClick();
        ListView list = player.findViewById(R.id.InfoListView);
        // The Low row has no subtext or extra text, so rows trims it down to the bare word.
        assertEquals(List.of("High ( 1920x1080 30 fps)", "*Medium ( 1280x720 15 fps)", "Low"), rows(list));
        list.performItemClick(null, 2, 2);
        await(() -> profileAnswers() == 2);
        AppHost.elapse(300);
        tapMenu();
        player.findViewById(R.id.CameraInfo_Button).performClick();
        // Low is the profile playing now, and every field except the model shows a dash.
        assertEquals(List.of("Model Name : MG-STANDIN", "Resolution : -", "Video : -", "Frame Rate : -"), rows(list));
    }

    @Test
    public void aFingerPutDownAgainPinchesFromWhereTheFingersAre() throws Exception {
        openSite("admin", "admin1234", "Lobby");
        doubleTap(tileOf("cam-2"));
        awaitPlaying(List.of("cam-2"));
        // Shifting pointer index 1 into the action marks the second finger for ACTION_POINTER_DOWN
        // and ACTION_POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long t = SystemClock.uptimeMillis();
        pinch(t, MotionEvent.ACTION_DOWN, 100);
        pinch(t, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200);
        pinch(t, MotionEvent.ACTION_MOVE, 100, 200);
        // The fingers go from 100 apart (100, 200) to 140 apart (80, 220), so the picture zooms in
        // and the scale rises above 1.
        pinch(t, MotionEvent.ACTION_MOVE, 80, 220);
        float scale = ZoomController.getInstance().getScale();
        assertTrue(scale > 1);
        // one finger lifted, and put down again nearer the other: the picture stays as it is
        pinch(t, MotionEvent.ACTION_POINTER_UP | second, 80, 220);
        pinch(t, MotionEvent.ACTION_MOVE, 80);
        // Put down again, the fingers are 60 apart. The first move at that distance must leave the
        // scale as it was, so the pinch starts over from where the fingers are.
        pinch(t, MotionEvent.ACTION_POINTER_DOWN | second, 80, 140);
        pinch(t, MotionEvent.ACTION_MOVE, 80, 140);
        assertEquals(scale, ZoomController.getInstance().getScale(), 0.001f);
        // Spreading from 60 to 100 apart (60, 160) must zoom in further from the kept scale.
        pinch(t, MotionEvent.ACTION_MOVE, 60, 160);
        assertTrue(ZoomController.getInstance().getScale() > scale);
        // Both fingers are lifted in order, so no touch is still down when the test ends.
        pinch(t, MotionEvent.ACTION_POINTER_UP | second, 60, 160);
        pinch(t, MotionEvent.ACTION_UP, 60);
    }

    @Test
    public void aCameraThatDoesNotAnswerShowsTheLossPictureWhileTheOthersPlay() throws Exception {
        // The property is set before the site opens, so cam-2 never answers at all.
        System.setProperty(OFFLINE, "cam-2");
        openSite("admin", "admin1234", "Lobby");
        awaitPlaying(List.of("cam-1"));
        int tile = tileOf("cam-2");
        // The tile's middle pixel is compared with the middle pixel of the small loss icon.
        await(() -> near(tilePixel(tile), iconColor(R.drawable.icon_camera_loss_small)));
        assertFalse(view.isChannelPlaying("cam-2"));
    }

    @Test
    public void aMinuteWithoutFramesShowsVideoLoss() throws Exception {
        openSite("admin", "admin1234", "Lobby");
        awaitPlaying(cameras(0, 4));
        // The property is set only after the page plays, so cam-1 has already played when it stops
        // answering.
        System.setProperty(OFFLINE, "cam-1");
        AppHost.elapse(500);
        // 61 seconds of the main looper pass in one step, more than the minute in the test's name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        int tile = tileOf("cam-1");
        await(() -> near(tilePixel(tile), iconColor(R.drawable.icon_camera_loss_small)));
        // cam-2 must keep playing beside the lost tile.
        awaitPlaying(List.of("cam-2"));
    }

    @Test
    public void ptzNeedsThePtzPermission() throws Exception {
        // The viewer account sees no pan pad and a disabled preset button, and its swipe sends no
        // command.
        openSite("viewer", "viewer1234", "Lobby");
        doubleTap(tileOf("cam-1"));
        awaitPlaying(List.of("cam-1"));
        tapMenu();
        assertEquals(View.GONE, player.findViewById(R.id.PanTilt_RelativeLayout).getVisibility());
        assertFalse(player.findViewById(R.id.Preset_Portrait_Button).isEnabled());
        tapMenu();
        drag(60, 250);
        AppHost.elapse(500);
        assertEquals(List.of(), commands());
    }

    // ---- the user's steps ----

    /** Logs in and opens a site of the Sites tab in the live player. */
    private void openSite(String user, String password, String site) throws Exception {
        // Each test gets its own StandIn built from the current data file; stop shuts it down
        // afterwards.
        standIn = new StandIn(null, data);
        standIn.saveServer(user, password);
        ListView sites = standIn.logIn(user, password).findViewById(R.id.DeviceListView);
        for (int i = 0; i < sites.getAdapter().getCount(); i++) {
            Object payload = ((RowItem) sites.getAdapter().getItem(i)).getPayload();
            if (payload instanceof SiteItem && site.equals(((SiteItem) payload).getName())) {
                // The loop has no break, so every row whose SiteItem name matches is clicked; rows
                // with other payloads are skipped.
                sites.performItemClick(null, i, i);
            }
        }
        // The object follow(3, 3000) returns is taken as the player that the click opened.
        showPlayer(standIn.host.follow(3, 3000));
    }

    /**
     * Binds the three fields every helper reads. It is called after openSite and after any step
     * that brings up a new player.
     */
    private void showPlayer(Object activity) {
        player = (LivePlayerActivity) activity;
        view = player.findViewById(R.id.LiveGLStreamView);
        cover = player.findViewById(R.id.LiveGLStreamCover);
    }

    /**
     * Builds a one-pointer event with the given down time and event time and delivers it through
     * dispatchTouchEvent, so the view's listeners get a normal touch. The event is then recycled
     * to the MotionEvent pool.
     */
    private static void touch(View target, int action, float x, float y, long down, long at) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The middle of a tile of the shown page, in the cover's coordinates. */
    private float[] tileCenter(int tile) {
        // Tiles form a square grid, and the factor gives both columns and rows. Example: factor 2,
        // start index 4 and tile 5 give cell 1, which is column 1 and row 0, so the point lies
        // three quarters across and a quarter down.
        int columns = view.getStreamCountFactor();
        int cell = tile - view.getStartIndex();
        return new float[] { (cell % columns + 0.5f) * cover.getWidth() / columns, (cell / columns + 0.5f) * cover.getHeight() / columns };
    }

    /**
     * Two 50 ms taps on the tile's middle, with their downs 150 ms apart. The 400 ms that follow
     * let the player act on the gesture before the test goes on.
     */
    private void doubleTap(int tile) {
        float[] p = tileCenter(tile);
        long t = SystemClock.uptimeMillis();
        touch(cover, MotionEvent.ACTION_DOWN, p[0], p[1], t, t);
        touch(cover, MotionEvent.ACTION_UP, p[0], p[1], t, t + 50);
        touch(cover, MotionEvent.ACTION_DOWN, p[0], p[1], t + 150, t + 150);
        touch(cover, MotionEvent.ACTION_UP, p[0], p[1], t + 150, t + 200);
        AppHost.elapse(400);
    }

    /**
     * 800 ms of simulated time pass between down and up, which makes the press long; the up event
     * keeps the down time t.
     */
    private void longPress(int tile) {
        float[] p = tileCenter(tile);
        long t = SystemClock.uptimeMillis();
        touch(cover, MotionEvent.ACTION_DOWN, p[0], p[1], t, t);
        AppHost.elapse(800);
        touch(cover, MotionEvent.ACTION_UP, p[0], p[1], t, SystemClock.uptimeMillis());
        AppHost.elapse(400);
    }

    /** A tap on the picture shows or hides the menu. */
    private void tapMenu() {
        // A single short tap at the fixed point (160, 120) of the cover.
        long t = SystemClock.uptimeMillis();
        touch(cover, MotionEvent.ACTION_DOWN, 160, 120, t, t);
        touch(cover, MotionEvent.ACTION_UP, 160, 120, t, t + 50);
        AppHost.elapse(400);
    }

    /** A horizontal drag (or swipe) across the picture. */
    private void drag(float fromX, float toX) {
        // The drag runs along y 120 through a midpoint. A toX below fromX drags left, which turns
        // the grid page; a toX above it drags right, which pans a PTZ camera left.
        long t = SystemClock.uptimeMillis();
        touch(cover, MotionEvent.ACTION_DOWN, fromX, 120, t, t);
        touch(cover, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 120, t, t + 50);
        touch(cover, MotionEvent.ACTION_MOVE, toX, 120, t, t + 100);
        touch(cover, MotionEvent.ACTION_UP, toX, 120, t, t + 150);
        AppHost.elapse(400);
    }

    /** A touch of one or two fingers on the picture at these x (all at the same y). */
    private void pinch(long down, int action, float... xs) {
        // Each pointer id equals its index in xs, so the first finger is always 0 and the second
        // 1. All events share the down time, and each takes the current uptime as its event time.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 120;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        cover.dispatchTouchEvent(event);
        event.recycle();
        // 50 ms pass after each event so the player handles it before the next one comes.
        AppHost.elapse(50);
    }

    /** Presses Favorite on the menu and answers OK, with the memo when one is asked. */
    private void favorite(String memo) {
        // The menu is opened first and closed again at the end, so the next gesture reaches the
        // picture. With a null memo the dialog's text is left as it is.
        tapMenu();
        player.findViewById(R.id.Favorite_Button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (memo != null) {
            ((EditText) dialog.findViewById(R.id.Memo_EditText)).setText(memo);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.elapse(300);
        tapMenu();
    }

    /** Holds a button down for a moment. */
    private void press(int button) {
        // The press lands at (5, 5) in the button's own coordinates and is held for 300 ms of
        // simulated time, so actions that run while the button is held get to run.
        View target = player.findViewById(button);
        long t = SystemClock.uptimeMillis();
        touch(target, MotionEvent.ACTION_DOWN, 5, 5, t, t);
        AppHost.elapse(300);
        touch(target, MotionEvent.ACTION_UP, 5, 5, t, SystemClock.uptimeMillis());
    }

    // ---- what the user sees and the stand-ins got ----

    /** The cameras of the player's tiles from..to-1 (empty tiles left out). */
    private List<String> cameras(int from, int to) {
        List<String> out = new ArrayList<>();
        // The loop is capped at getCameraCount, so a range past the last tile is cut short instead
        // of failing.
        for (int i = from; i < Math.min(to, view.getCameraCount()); i++) {
            if (!view.getChannelName(i).isEmpty()) {
                out.add(view.getChannelName(i));
            }
        }
        return out;
    }

    /**
     * Returns the first tile showing the camera, and throws AssertionError so a missing camera
     * fails the test right here.
     */
    private int tileOf(String camera) {
        for (int i = 0; i < view.getCameraCount(); i++) {
            if (camera.equals(view.getChannelName(i))) {
                return i;
            }
        }
        throw new AssertionError(camera + " not shown");
    }

    /**
     * Checks the condition and lets 100 ms pass, at most 100 times, which is 10 seconds of
     * simulated time. It asserts once more at the end so a timeout fails here.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.elapse(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Exactly these cameras play. */
    private void awaitPlaying(List<String> cameras) {
        // Uses list equality: the same cameras in tile order, and no other camera playing.
        await(() -> cameras.equals(playing()));
    }

    private List<String> playing() {
        List<String> out = new ArrayList<>();
        // Goes through the named tiles in index order and keeps those that isChannelPlaying
        // reports as playing.
        for (String camera : cameras(0, view.getCameraCount())) {
            if (view.isChannelPlaying(camera)) {
                out.add(camera);
            }
        }
        return out;
    }

    private long profileAnswers() {
        // Counts only profile requests the server answered with status 200; String.valueOf turns a
        // null query into text so startsWith never meets a null.
        return standIn.server.requests().stream()
                .filter(r -> r.status() == 200 && String.valueOf(r.query()).startsWith("msubmenu=profile")).count();
    }

    private void awaitCommands(int count) {
        // Waits for exactly count commands, so a stray extra command also makes the wait fail.
        await(() -> standIn.server.cameraCommands().size() == count);
    }

    private List<String> commands() {
        List<String> out = new ArrayList<>();
        for (CameraCommand c : standIn.server.cameraCommands()) {
            // Each command becomes camera, command and value joined by spaces, for example "cam-1
            // pantilt up".
            out.add(c.camera() + " " + c.command() + " " + c.value());
        }
        return out;
    }

    /** Rows of a menu list as "text subtext extra", checked ones marked with "*". */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RowItem row = (RowItem) list.getAdapter().getItem(i);
            // The subtext is trimmed and the whole line trimmed again, so empty parts vanish:
            // "Low" with empty subtext and extra text becomes "Low  ", which trims to "Low".
            out.add(((row.isChecked() ? "*" : "") + row.getText() + " " + row.getSubText().trim() + " " + row.getExtraText()).trim());
        }
        return out;
    }

    /** The color of most of a row of a picture (the stand-in's moving bar covers a sixteenth). */
    private static int pictureColor(Bitmap picture, int y) {
        Map<Integer, Integer> counts = new HashMap<>();
        // Samples every fourth pixel of the row and counts each color; on a 320-wide picture that
        // is 80 samples, and the color seen most often wins.
        for (int x = 0; x < picture.getWidth(); x += 4) {
            counts.merge(picture.getPixel(x, y), 1, Integer::sum);
        }
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    /** The color at the middle of a tile of the grid as the player draws it. */
    private int tilePixel(int tile) {
        float[] p = tileCenter(tile);
        // The capture uses the cover's size, so the coordinates from tileCenter index the bitmap
        // directly.
        return view.captureBitmap(cover.getWidth(), cover.getHeight()).getPixel((int) p[0], (int) p[1]);
    }

    /** The color of one of the player's pictures for a tile without video. */
    private int iconColor(int drawable) {
        Bitmap icon = BitmapFactory.decodeResource(player.getResources(), drawable);
        // Reads the pixel at the middle of the decoded drawable.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /** The same color within the steps of RGB_565. */
    private static boolean near(int a, int b) {
        // RGB_565 keeps 5 bits of red and blue and 6 of green, so one step is 8 in red and blue
        // and 4 in green; two colors within those steps count as the same.
        return Math.abs(Color.red(a) - Color.red(b)) <= 8 && Math.abs(Color.green(a) - Color.green(b)) <= 4
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 8;
    }

    /** The stand-in's picture color for a camera and profile (camera_color of stubs/stream/stream.c). */
    private static int cameraColor(String camera, int profile) {
        // Hashes the UTF-8 bytes of the name: XOR each byte into h, then multiply with int
        // overflow. The profile number is folded in the same way at the end.
        int h = 0x811C9DC5;
        for (byte b : camera.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xFF)) * 16777619;
        }
        h = (h ^ profile) * 16777619;
        // Red and blue take 4 bits of the hash and OR in 0x10, so they lie in 16..31 of a 5-bit
        // range; green takes 5 bits and ORs in 0x20, so it lies in 32..63 of a 6-bit range.
        int r = (h & 0x0F) | 0x10;
        int g = ((h >>> 8) & 0x1F) | 0x20;
        int b = ((h >>> 16) & 0x0F) | 0x10;
        // Widens each channel to 8 bits by repeating its top bits: a red of 16 becomes 128 | 4 =
        // 132, and a green of 32 becomes 128 | 2 = 130.
        return Color.rgb(r << 3 | r >> 2, g << 2 | g >> 4, b << 3 | b >> 2);
    }
}
