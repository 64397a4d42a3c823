/*
 * Each test builds its own standIn, saves a server row, logs in, and then works the live list
 * screen through its tabs, rows and bottom bar. Results are read from the visible list, the
 * started intents, the database and the requests the server recorded. Favorites are written
 * straight into the database before login, so the screen loads them as it would stored ones. The
 * helpers turn row text into positions, press row buttons, collect started intents and synthesize
 * touches, each settling the app afterwards so asynchronous answers arrive before the next
 * assertion.
 */
package com.garmelin.ssm.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.DbFacade;
import app.util.AppUtils;

import com.garmelin.ssm.bookmark.BookmarkListActivity;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm.search.SearchListActivity;
import com.garmelin.ssm.setup.SetupActivity;
import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 8 to 11: the tabs of LiveListActivity after a login against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LiveListActivityTest {
    /**
     * Created inside each test or by logIn, because some tests must configure it before saving the
     * server; stop uses it after each test.
     */
    private StandIn standIn;
    /**
     * Row id of the saved server, the key under which favorites and their thumbnail files are
     * stored.
     */
    private long serverRow;

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * A fresh standIn, a saved server and a login in one step; returns the first screen after
     * login, which differs by user.
     */
    private Activity logIn(String id, String password) throws Exception {
        standIn = new StandIn();
        serverRow = standIn.saveServer(id, password);
        return standIn.logIn(id, password);
    }

    /** A favorite as LivePlayerActivity stores it: a PNG thumbnail and the serialized camera uids. */
    private int favorite(String comment, String... cameraUids) {
        // A real 120x90 PNG, so the thumbnail decodes; the same bytes go to the database and to
        // the thumbnail file named by server and row.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(120, 90, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Returns the new row id, which tests later compare with the rowId extra and the thumbnail
        // file name.
        int row = (int) DbFacade.insertFavorite((int) serverRow, png.toByteArray(), AppUtils.serialize(cameraUids),
                comment, System.currentTimeMillis());
        AppUtils.writeThumbnailFile(AppHost.app(), (int) serverRow, row, png.toByteArray());
        return row;
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.left_text)).getText().toString();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.DeviceListView);
    }

    private static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        // getItemAtPosition returns the RowItem behind each adapter row, so this lists the rows as
        // texts in display order.
        for (int i = 0; i < list(a).getCount(); i++) {
            out.add(((RowItem) list(a).getItemAtPosition(i)).getText());
        }
        return out;
    }

    /** The position of the row shown with this text; a row not shown fails the test. */
    private static int position(Activity a, String row) {
        int position = rows(a).indexOf(row);
        assertTrue("no row " + row + " in " + rows(a), position >= 0);
        return position;
    }

    private static void tap(Activity a, String row) {
        list(a).performItemClick(null, position(a, row), 0);
        AppHost.settle(1500);
    }

    /** The row's arrow button: opens the site, server or component. */
    private static void open(Activity a, String row) {
        ListView list = list(a);
        // A fresh view from the adapter carries the row's click listeners, so its btn can be
        // clicked without the list having laid out that row.
        list.getAdapter().getView(position(a, row), null, list).findViewById(R.id.btn).performClick();
        AppHost.settle(1500);
    }

    private static void clearStarted(Activity a) {
        // Drains the queue of started intents so the next started() call sees only what the
        // following action starts.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the intents of the screens started so far
        }
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static List<String> cameras(Intent player) {
        List<String> out = new ArrayList<>();
        // The CameraList extra is a serialized list of ItemData; their keys are compared with the
        // camera uids.
        for (ItemData camera : (ArrayList<ItemData>) player.getSerializableExtra("CameraList")) {
            out.add(camera.getKey());
        }
        return out;
    }

    /**
     * Checks the player intent's target, play type, stream count, parent name and camera order in
     * one place; a missing int extra reads as 0.
     */
    private static void assertPlayer(Intent intent, int playType, int streamCount, String parent, List<String> cameras) {
        assertEquals(LivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(playType, intent.getIntExtra("PlayType", 0));
        assertEquals(streamCount, intent.getIntExtra("StreamCount", 0));
        assertEquals(parent, intent.getStringExtra("ParentName"));
        assertEquals(cameras, cameras(intent));
    }

    private static List<String> favorites(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads the comment of each child actually laid out, so only attached rows count, which is
        // enough with two or three favorites.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.CommentText)).getText().toString());
        }
        return out;
    }

    private static List<String> storedFavorites(long server) {
        List<String> out = new ArrayList<>();
        // Stored order by sequence, which the drag and OK must have rewritten.
        Cursor cursor = DbFacade.queryFavoritesBySequence((int) server);
        while (cursor.moveToNext()) {
            out.add(cursor.getString(cursor.getColumnIndex("comment")));
        }
        cursor.close();
        return out;
    }

    /** A touch at the centre of view, dy pixels lower, dispatched to the list as the screen does. */
    private static void touch(RecyclerView list, View view, int action, float dy) {
        // The window positions of the view and the list give the view's centre in list
        // coordinates, the frame dispatchTouchEvent expects.
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Every event shares downTime 0; only the action and the y offset differ between the down,
        // moves and up of one drag.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f + dy, 0));
        AppHost.settle(100);
    }

    private static void answerDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
    }

    @Test
    public void favoritesTabListsTheStoredFavoritesAndOpensOneWithItsChannelsFromTheServer() throws Exception {
        standIn = new StandIn();
        serverRow = standIn.saveServer("admin", "admin1234");
        // Favorites are stored before login, so the screen opens on the favorites tab with them
        // loaded.
        favorite("Entrance", "cam-3", "cam-1");
        favorite("Yard", "cam-4");
        Activity live = standIn.logIn("admin", "admin1234");
        assertEquals(LiveListActivity.class, live.getClass());
        assertEquals("Favorite List", title(live));
        RecyclerView list = live.findViewById(R.id.DeviceListView);
        assertEquals(List.of("Entrance", "Yard"), favorites(list));

        clearStarted(live);
        // Tapping the first favorite asks the server for its channels before starting the player.
        list.getChildAt(0).performClick();
        AppHost.settle(1500);
        // the channels in the favorite's stored order, asked from the server
        assertPlayer(started(live), 5, 4, "Entrance", List.of("cam-3", "cam-1"));
        // Only the first POST to that path is checked; its body is the JSON array of uids.
        assertEquals("[\"cam-3\",\"cam-1\"]", standIn.server.requests().stream()
                .filter(r -> r.path().equals("/v3.1/channels") && r.method().equals("POST")).findFirst().get().body());
    }

    @Test
    public void favoritesAreSortedByDraggingRenamedShownAsThumbnailAndDeletedWithTheirFile() throws Exception {
        standIn = new StandIn();
        serverRow = standIn.saveServer("admin", "admin1234");
        int entrance = favorite("Entrance", "cam-3", "cam-1");
        favorite("Yard", "cam-4");
        Activity live = standIn.logIn("admin", "admin1234");
        RecyclerView list = live.findViewById(R.id.DeviceListView);

        // Edit: drag Entrance's handle below Yard, then OK saves the order
        live.findViewById(R.id.btnLeft).performClick();
        AppHost.settle(300);
        // The SortImage handle of the first row, Entrance, is what starts the drag.
        View handle = list.getChildAt(0).findViewById(R.id.SortImage);
        int height = list.getChildAt(0).getHeight();
        touch(list, handle, MotionEvent.ACTION_DOWN, 0);
        touch(list, handle, MotionEvent.ACTION_MOVE, height * 0.6f);
        // Moving in two steps, 0.6 and then 1.2 row heights, takes the row past Yard so the two
        // swap.
        touch(list, handle, MotionEvent.ACTION_MOVE, height * 1.2f);
        touch(list, handle, MotionEvent.ACTION_UP, height * 1.2f);
        assertEquals(List.of("Yard", "Entrance"), favorites(list));
        live.findViewById(R.id.btnLeft).performClick();
        assertEquals(List.of("Yard", "Entrance"), storedFavorites(serverRow));

        // in edit mode a tap on a row renames it
        live.findViewById(R.id.btnLeft).performClick();
        AppHost.settle(300);
        // Row 1 is now Entrance, which is renamed to Back gate.
        list.getChildAt(1).performClick();
        AppHost.settle(300);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Memo_EditText)).setText("Back gate");
        answerDialog();
        live.findViewById(R.id.btnLeft).performClick();
        AppHost.settle(300);
        assertEquals(List.of("Yard", "Back gate"), favorites(list));
        assertEquals(List.of("Yard", "Back gate"), storedFavorites(serverRow));

        // the thumbnail opens in ThumbnailActivity
        list.getChildAt(1).findViewById(R.id.ThumnailImage).performClick();
        Activity thumbnail = standIn.host.follow(1, 1000);
        assertEquals(ThumbnailActivity.class, thumbnail.getClass());
        // rowId is the favorite's database row, here Entrance's, unchanged by the rename.
        assertEquals(entrance, thumbnail.getIntent().getIntExtra("rowId", 0));
        assertTrue(((ImageView) thumbnail.findViewById(R.id.thumbnail)).getDrawable() != null);
        thumbnail.findViewById(R.id.close).performClick();
        // Closing the thumbnail returns to the same live list, whose list view is fetched again
        // below.
        assertEquals(LiveListActivity.class, standIn.host.follow(1, 1000).getClass());

        // Delete: check the row, OK, confirm
        list = live.findViewById(R.id.DeviceListView);
        live.findViewById(R.id.btnRight).performClick();
        AppHost.settle(300);
        list.getChildAt(1).performClick();
        live.findViewById(R.id.btnLeft).performClick();
        AppHost.settle(300);
        answerDialog();
        // A further 600 ms of looper time lets the deletion's delayed steps finish before the
        // database, list and file are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppHost.settle(300);
        assertEquals(List.of("Yard"), storedFavorites(serverRow));
        assertEquals(List.of("Yard"), favorites((RecyclerView) live.findViewById(R.id.DeviceListView)));
        // The thumbnail file lives at favorite/serverRow/row in the app's private directory and
        // must be gone.
        assertFalse(new File(AppHost.app().getDir("favorite", 0), serverRow + "/" + entrance).exists());
    }

    @Test
    public void aThumbnailCutShortOpensTheThumbnailScreenWithoutPicture() throws Exception {
        standIn = new StandIn();
        serverRow = standIn.saveServer("admin", "admin1234");
        // a stored thumbnail of which only the start was written, and no image file
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(120, 90, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Only the first 16 bytes of a valid PNG are stored and no file is written, so decoding
        // fails and the screen must show no drawable rather than crash.
        DbFacade.insertFavorite((int) serverRow, Arrays.copyOf(png.toByteArray(), 16), AppUtils.serialize(new String[] { "cam-1" }),
                "Entrance", System.currentTimeMillis());
        Activity live = standIn.logIn("admin", "admin1234");
        RecyclerView list = live.findViewById(R.id.DeviceListView);
        list.getChildAt(0).findViewById(R.id.ThumnailImage).performClick();
        Activity thumbnail = standIn.host.follow(1, 1000);
        assertEquals(ThumbnailActivity.class, thumbnail.getClass());
        assertNull(((ImageView) thumbnail.findViewById(R.id.thumbnail)).getDrawable());
    }

    @Test
    public void sitesTabBrowsesTheSiteTreeAndOpensAChannelOrAWholeSite() throws Exception {
        Activity live = logIn("admin", "admin1234");
        // no favorites: the site tab is shown
        assertEquals("Site List", title(live));
        assertTrue(live.findViewById(R.id.Site_Tab_Button).isSelected());
        List<String> top = rows(live);
        assertTrue(top.containsAll(List.of("Lobby", "Parking", "Warehouse")));
        assertFalse(top.contains("Floor plan"));

        // open descends into Warehouse through its arrow, and its rows must come in exactly this
        // order.
        open(live, "Warehouse");
        assertEquals("Warehouse", title(live));
        assertEquals(List.of("Dock", "Warehouse Aisle", "Warehouse Door"), rows(live));
        clearStarted(live);
        tap(live, "Warehouse Door");
        // A single channel plays as play type 3 with one stream, with the site named as parent.
        assertPlayer(started(live), 3, 1, "Warehouse", List.of("cam-5"));

        // BACK through onKeyDown climbs one level, restoring exactly the top rows seen before.
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.settle(1500);
        assertEquals("Site List", title(live));
        assertEquals(top, rows(live));
        // a whole site: its channels and those of the sites below it
        tap(live, "Warehouse");
        // Tapping a site rather than opening it plays type 1 with four streams and all three of
        // its cameras.
        assertPlayer(started(live), 1, 4, "Warehouse", List.of("cam-4", "cam-5", "cam-6"));
    }

    @Test
    public void layoutsTabListsTheMobileLayoutsAndOpensOne() throws Exception {
        Activity live = logIn("admin", "admin1234");
        live.findViewById(R.id.Layout_Tab_Button).performClick();
        AppHost.settle(1500);
        assertEquals("Layout List", title(live));
        // the user's own layouts of screen mode 1, by name
        assertEquals(List.of("Back yard", "Front door"), rows(live));
        clearStarted(live);
        // Tapping a layout plays as type 4.
        tap(live, "Front door");
        // cameras by their channel in the layout
        assertPlayer(started(live), 4, 4, "Front door", List.of("cam-1", "cam-2", "cam-3"));
    }

    /** Back to the top before the level opened last has answered: its late answer adds nothing. */
    @Test
    public void backBeforeALayoutLevelAnswersShowsTheTopLayoutsOnce() throws Exception {
        Activity live = logIn("admin", "admin1234");
        live.findViewById(R.id.Layout_Tab_Button).performClick();
        AppHost.settle(1500);
        ListView list = list(live);
        // There is no settle between the arrow press and BACK, so the level's request is still
        // unanswered when the list returns to the top.
        list.getAdapter().getView(position(live, "Front door"), null, list).findViewById(R.id.btn).performClick();
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.settle(1500);
        assertEquals(List.of("Back yard", "Front door"), rows(live));
    }

    /** A layout tapped, then another's level opened before the cameras came: the tapped one opens. */
    @Test
    public void aTappedLayoutOpensItsCamerasAfterTheListChanged() throws Exception {
        Activity live = logIn("admin", "admin1234");
        live.findViewById(R.id.Layout_Tab_Button).performClick();
        AppHost.settle(1500);
        clearStarted(live);
        ListView list = list(live);
        // The tap is not settled before Back yard's arrow is pressed, so the list changes while
        // Front door's cameras are still on the way.
        list.performItemClick(null, position(live, "Front door"), 0);
        list.getAdapter().getView(position(live, "Back yard"), null, list).findViewById(R.id.btn).performClick();
        AppHost.settle(1500);
        assertPlayer(started(live), 4, 4, "Front door", List.of("cam-1", "cam-2", "cam-3"));
    }

    @Test
    public void devicesTabGoesFromServersToComponentsToChannelsAndOpensOne() throws Exception {
        Activity live = logIn("admin", "admin1234");
        live.findViewById(R.id.Device_Tab_Button).performClick();
        AppHost.settle(1500);
        // The device tab starts at servers; open leads to components and then to their channels.
        assertEquals(List.of("Main Server"), rows(live));
        open(live, "Main Server");
        assertEquals(List.of("NVR Front", "NVR Back"), rows(live));
        open(live, "NVR Back");
        assertEquals("NVR Back", title(live));
        assertEquals(List.of("Warehouse Aisle", "Warehouse Door", "Dock Bay"), rows(live));
        clearStarted(live);
        tap(live, "Dock Bay");
        Intent player = started(live);
        // For a device channel the parent name comes from the server, not from NVR Back, the
        // component it was opened from.
        assertPlayer(player, 3, 1, "MG-STANDIN", List.of("cam-6"));
        // the camera's server is the login's, still available with its address
        ItemData camera = ((ArrayList<ItemData>) player.getSerializableExtra("CameraList")).get(0);
        // getIndex is the camera's position in AppSession.getServers().
        assertTrue(AppSession.getServers().get(camera.getIndex()).isEnabled());
    }

    @Test
    public void bottomBarOpensBookmarksSearchAndSetup() throws Exception {
        Activity live = logIn("admin", "admin1234");
        clearStarted(live);
        // Each bottom button starts its screen at once, so no settle is needed between them.
        live.findViewById(R.id.rlBookmarkView).performClick();
        assertEquals(BookmarkListActivity.class.getName(), started(live).getComponent().getClassName());
        live.findViewById(R.id.rlSearchView).performClick();
        assertEquals(SearchListActivity.class.getName(), started(live).getComponent().getClassName());
        live.findViewById(R.id.rlSetupView).performClick();
        assertEquals(SetupActivity.class.getName(), started(live).getComponent().getClassName());
    }

    @Test
    public void aChannelOfAnUnavailableServerIsGrayAndDoesNotOpen() throws Exception {
        standIn = new StandIn();
        // The gateway is marked down before login, so the server's channels come back unavailable.
        standIn.server.setGatewayDown(true);
        serverRow = standIn.saveServer("admin", "admin1234");
        Activity live = standIn.logIn("admin", "admin1234");
        open(live, "Lobby");
        // An unavailable channel is drawn in gray_default, and tapping it starts nothing.
        assertEquals(R.color.gray_default, ((RowItem) list(live).getItemAtPosition(position(live, "Lobby Desk"))).getTextColor());
        clearStarted(live);
        tap(live, "Lobby Desk");
        assertNull(started(live));
    }

    @Test
    public void aUserWithoutLivePermissionSeesTheSitesGrayAndOpensNothing() throws Exception {
        // The searcher account opens on the search list, so the live list is reached through the
        // bottom bar.
        Activity search = logIn("searcher", "search1234");
        assertEquals(SearchListActivity.class, search.getClass());
        search.findViewById(R.id.rlLiveView).performClick();
        Activity live = standIn.host.follow(1, 2000);
        assertEquals(LiveListActivity.class, live.getClass());
        assertEquals(R.color.gray_default, ((RowItem) list(live).getItemAtPosition(position(live, "Lobby"))).getTextColor());
        clearStarted(live);
        // Neither tapping the site, opening it, nor tapping a channel inside starts a player.
        tap(live, "Lobby");
        open(live, "Lobby");
        tap(live, "Lobby Desk");
        assertNull(started(live));
    }
}
