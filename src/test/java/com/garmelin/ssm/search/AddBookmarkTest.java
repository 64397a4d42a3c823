/*
 * Robolectric tests of adding bookmarks from the playback screen: what one bookmark stores, that a
 * second bookmark keeps its own frame, and the 100-bookmark limit. playing opens the Lobby
 * Entrance timeline through SearchSteps and starts playback. addWithMemo fills in and confirms the
 * latest dialog. midnight gives the start of today, so bookmark times can be checked as offsets
 * from it. JUnit makes a new instance for each test, so the constructor gives each test its own
 * StandIn, and stop ends it afterwards.
 */
package com.garmelin.ssm.search;

import static com.garmelin.ssm.search.SearchSteps.todaysTimeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import app.db.DbFacade;

import com.garmelin.ssm.bookmark.BookmarkItem;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddBookmarkTest {
    private final StandIn standIn;

    public AddBookmarkTest() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /** Cam-1's player a few seconds into today's first window (00:00 to 01:00). */
    private Activity playing() {
        todaysTimeline(standIn, "Lobby", "Lobby Entrance").findViewById(R.id.Play_Button).performClick();
        Activity player = standIn.host.follow(1, 2000);
        // Settling moves playback past the start of the window. The first test expects the
        // bookmark to fall at least one second after midnight.
        AppHost.settle(2000);
        return player;
    }

    private static void addWithMemo(String memo) {
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.Memo_EditText)).setText(memo);
        // The positive button confirms the add, and the short settle lets the save finish before
        // the database is read.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
    }

    private static long midnight() {
        // getInstance uses the default time zone and the current time, so zeroing the four fields
        // gives today's local midnight.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** A bookmark of the paused moment with its memo and thumbnail. */
    @Test
    public void bookmarkButtonPausesAndStoresMemoTimeAndThumbnail() {
        Activity player = playing();
        player.findViewById(R.id.Bookmark_Button).performClick();
        // A hidden pause button shows that playback was paused when the bookmark dialog opened.
        assertFalse(player.findViewById(R.id.Pause_Button).isShown());
        addWithMemo("door left open");
        assertEquals(player.getString(R.string.Added_Bookmark_List), ShadowToast.getTextOfLatestToast());

        ArrayList<BookmarkItem> saved = DbFacade.getBookmarkList(AppSession.getServerInfo().getServerId());
        assertEquals(1, saved.size());
        BookmarkItem bookmark = saved.get(0);
        assertEquals("door left open", bookmark.comment);
        assertEquals("cam-1", bookmark.cameraUid);
        assertEquals("Lobby Entrance", bookmark.cameraName);
        // The bookmark time lies between 1000 and 9999 ms after midnight, which is inside the
        // first ten seconds of the window. The next line checks that it is a whole second.
        assertTrue(bookmark.time - midnight() >= 1000 && bookmark.time - midnight() < 10000);
        assertEquals(0, bookmark.time % 1000);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(bookmark.thumbnail, 0, bookmark.thumbnail.length);
        // The stored thumbnail must decode to a 170 by 130 bitmap.
        assertEquals(170, thumbnail.getWidth());
        assertEquals(130, thumbnail.getHeight());
    }

    /** A later bookmark of the same playback keeps the frame shown then, not the first one's. */
    @Test
    public void aSecondBookmarkTakesItsOwnFrame() {
        Activity player = playing();
        player.findViewById(R.id.Bookmark_Button).performClick();
        addWithMemo("first");
        player.findViewById(R.id.Play_Button).performClick();
        AppHost.settle(1500);
        player.findViewById(R.id.Bookmark_Button).performClick();
        addWithMemo("second");

        ArrayList<BookmarkItem> saved = DbFacade.getBookmarkList(AppSession.getServerInfo().getServerId());
        assertEquals(2, saved.size());
        // The test does not rely on list order: each bookmark is found by its memo.
        BookmarkItem first = "first".equals(saved.get(0).comment) ? saved.get(0) : saved.get(1);
        BookmarkItem second = first == saved.get(0) ? saved.get(1) : saved.get(0);
        // Different thumbnail bytes show that the frame was captured again after 1.5 more seconds
        // of playback.
        assertFalse(Arrays.equals(first.thumbnail, second.thumbnail));
    }

    /** At 100 bookmarks of the server the oldest (or all) must go before another is added. */
    @Test
    public void theHundredthBookmarkAsksToDeleteTheOldestFirst() {
        Activity player = playing();
        int server = AppSession.getServerInfo().getServerId();
        for (int i = 0; i < 100; i++) {
            // Fills the server to 100 bookmarks dated before today. i=0 gives midnight − 6,000,000
            // ms and i=99 gives midnight − 60,000 ms, so "old 0" is the oldest.
            DbFacade.insertBookmark(server, new byte[] {1}, "nvr-1", "MG", midnight() - 60000L * (100 - i), "old " + i, "cam-1", "Lobby Entrance", 0, "");
        }
        player.findViewById(R.id.Bookmark_Button).performClick();
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        // With 100 bookmarks stored, the bookmark button opens a dialog titled with the limit
        // instead of the add dialog.
        assertEquals(player.getString(R.string.No_Add_More_Bookmark, 100), shadowOf(full).getTitle().toString());
        // Accepting the deletion leads to the add dialog, which addWithMemo then fills in.
        full.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        addWithMemo("newest");

        ArrayList<BookmarkItem> saved = DbFacade.getBookmarkList(server);
        // The count stays at 100. The list runs newest first, so "newest" is at index 0 and "old
        // 1" is last, which shows "old 0" was removed.
        assertEquals(100, saved.size());
        assertEquals("newest", saved.get(0).comment);
        assertEquals("old 1", saved.get(99).comment);
    }
}
