/*
 * Drives the bookmark list end to end. Two bookmarks are written straight into the database for
 * the logged-in server, and the list is opened from the bottom bar. The test then plays one,
 * renames one and deletes one, checking both the adapter and the stored rows. standIn supplies the
 * server, the login and the activity host, and is stopped after the test.
 */
package com.garmelin.ssm.bookmark;

import static com.garmelin.ssm.search.SearchSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.db.DbFacade;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.search.SearchSinglePlayerActivity;
import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {
    private final StandIn standIn;

    public BookmarkListTest() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * Epoch milliseconds for today at hour:minute in the default time zone, with seconds and
     * milliseconds zeroed, so bookmark times match the T001000-style extras checked below.
     */
    private static long today(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    /** The list takes taps closer than 300 ms as one: the user's taps are further apart. */
    private static void userPause() {
        // Advancing the main looper clock by a full second puts the next tap well outside that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A null memo only confirms, as the delete dialog needs.
     */
    private static void okWith(String memo) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (memo != null) {
            ((EditText) dialog.findViewById(R.id.Memo_EditText)).setText(memo);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
    }

    /** The server's bookmarks listed newest first; one plays from its moment, one gets a new comment, one is deleted. */
    @Test
    public void bookmarksAreListedPlayedEditedAndDeleted() {
        standIn.saveServer("searcher", "search1234");
        standIn.logIn("searcher", "search1234");
        int server = AppSession.getServerInfo().getServerId();
        // The earlier bookmark is inserted first; the list must still show the later one first, so
        // it sorts rather than keeping insert order.
        DbFacade.insertBookmark(server, new byte[0], "nvr-1", "MG-STANDIN", today(0, 10), "earlier", "cam-1", "Lobby Entrance", 0, "");
        DbFacade.insertBookmark(server, new byte[0], "nvr-1", "MG-STANDIN", today(8, 40), "later", "cam-1", "Lobby Entrance", 0, "");
        standIn.host.current().findViewById(R.id.rlBookmarkView).performClick();
        Activity bookmarks = standIn.host.follow(1, 1500);
        assertEquals(BookmarkListActivity.class, bookmarks.getClass());
        ListView list = bookmarks.findViewById(R.id.BookmarkListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("later", ((BookmarkItem) list.getAdapter().getItem(0)).comment);

        // Position 1 is the earlier 00:10 bookmark; playback spans from it to one hour later,
        // 00:10:00 to 01:10:00.
        list.performItemClick(null, 1, 1);
        Activity player = standIn.host.follow(1, 3000);
        assertEquals(SearchSinglePlayerActivity.class, player.getClass());
        assertTrue(player.getIntent().getStringExtra("StartTime").endsWith("T001000"));
        assertTrue(player.getIntent().getStringExtra("EndTime").endsWith("T011000"));
        AppHost.settle(1500);
        // The play time only has to start with 00:10:0, which allows a few seconds of playback
        // during the settle.
        assertTrue(text(player, R.id.PlayTime_TextView).startsWith("00:10:0"));
        player.onBackPressed();
        assertEquals(BookmarkListActivity.class, standIn.host.follow(1, 3000).getClass());

        // btnLeft enters edit mode, where tapping a row opens the memo dialog instead of playing.
        bookmarks.findViewById(R.id.btnLeft).performClick();
        userPause();
        list.performItemClick(null, 0, 0);
        okWith("car at the gate");
        assertEquals("car at the gate", DbFacade.getBookmarkList(server).get(0).comment);
        assertEquals("car at the gate", ((BookmarkItem) list.getAdapter().getItem(0)).comment);
        bookmarks.findViewById(R.id.btnLeft).performClick();

        // btnRight enters delete mode; tapping row 1 checks the earlier bookmark, and btnLeft then
        // asks for confirmation, which okWith(null) accepts.
        bookmarks.findViewById(R.id.btnRight).performClick();
        userPause();
        list.performItemClick(null, 1, 1);
        bookmarks.findViewById(R.id.btnLeft).performClick();
        okWith(null);
        assertEquals(1, list.getAdapter().getCount());
        // Only the renamed later bookmark remains, both in the list and in the table.
        assertEquals("car at the gate", DbFacade.getBookmarkList(server).get(0).comment);
        assertEquals(1, DbFacade.getBookmarkList(server).size());
    }
}
