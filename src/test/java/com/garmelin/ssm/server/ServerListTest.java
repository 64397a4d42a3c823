/*
 * Tests the server list screen end to end under Robolectric through StandIn's host: a second saved
 * server with a bookmark, a favorite and a thumbnail file is picked, then renamed, then deleted.
 * openList clicks the login screen's connect-other-server button and follows the one activity it
 * starts. tap clicks a list row by position, and serverName reads the name the login screen shows.
 * Every step waits with host.follow, so each assert sees the screen the app has moved to, and
 * tearDown finishes the activities before the server stops.
 */
package com.garmelin.ssm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DbFacade;
import app.util.AppUtils;

import com.garmelin.ssm.login.LoginActivity;
import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * Made new in setUp for each test, so each test gets its own host, database and server.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private Activity openList(Activity login) {
        login.findViewById(R.id.connect_other_server_button).performClick();
        // At most one started activity is followed, and the wait ends once 1000 ms pass with no
        // screen started or finished.
        Activity list = standIn.host.follow(1, 1000);
        assertEquals(ServerListActivity.class, list.getClass());
        return list;
    }

    /**
     * With a null view, performItemClick still reaches the list's item click listener, with both
     * the position and the id set to position.
     */
    private static void tap(Activity list, int position) {
        ((ListView) list.findViewById(R.id.ServerList)).performItemClick(null, position, position);
    }

    private static String serverName(Activity login) {
        return ((TextView) login.findViewById(R.id.server_login_name_textView)).getText().toString();
    }

    @Test
    public void pickEditAndDeleteWithBookmarksFavoritesAndThumbnails() {
        standIn.saveServer("admin", "admin1234");
        // insertServer returns a long id. The bookmark, favorite and thumbnail below are all keyed
        // by it, so the delete step can check that each one went with the server.
        int backup = (int) DbFacade.insertServer("Backup", 0, "127.0.0.1", 1, "", "viewer", "viewer1234", false, false);
        DbFacade.insertBookmark(backup, new byte[1], "nvr-1", "NVR Front", 1L, "door", "cam-1", "Lobby", 0, "");
        DbFacade.insertFavorite(backup, new byte[1], new byte[1], "front", 1L);
        AppUtils.writeThumbnailFile(AppHost.app(), backup, 1, new byte[1]);
        standIn.host.launch();
        // Up to five screens are followed after launch, until 3000 ms pass with nothing started or
        // finished.
        Activity login = standIn.host.follow(5, 3000);

        // pick: the list is by name, "Backup" first
        tap(openList(login), 0);
        // Picking a row finishes the list, so follow returns the same login activity instance.
        assertEquals(login, standIn.host.follow(1, 1000));
        assertEquals("Backup", serverName(login));

        // edit: rename it
        Activity list = openList(login);
        // After btnMiddle, the same row tap opens the screen with the add/edit fields, as the next
        // lines use.
        list.findViewById(R.id.btnMiddle).performClick();
        tap(list, 0);
        Activity edit = standIn.host.follow(1, 1000);
        ((EditText) edit.findViewById(R.id.server_add_name_editText)).setText("Spare");
        edit.findViewById(R.id.server_add_save_button).performClick();
        assertEquals(list, standIn.host.follow(1, 1000));
        // The server keeps its id through the save: one row still has that id, and the new name is
        // found.
        assertEquals(1, DbFacade.queryServerById(backup).getCount());
        assertTrue(DbFacade.isServerNameExists("Spare"));

        // delete it, with what belongs to it
        list.findViewById(R.id.btnRight).performClick();
        // After btnRight, the row tap and then btnLeft lead to an AlertDialog, and its positive
        // button confirms the delete that is checked below.
        tap(list, 0);
        list.findViewById(R.id.btnLeft).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the main looper 100 ms so the work the delete posts back is done before the
        // checks.
        AppHost.settle(100);
        assertEquals(0, DbFacade.queryServerById(backup).getCount());
        assertTrue(DbFacade.getBookmarkList(backup).isEmpty());
        assertEquals(0, DbFacade.queryFavoritesBySequence(backup).getCount());
        assertFalse(new File(AppHost.app().getDir("favorite", 0), String.valueOf(backup)).exists());

        // back on the login screen the remaining server is shown
        list.onBackPressed();
        // Back on the list finishes it, and follow pops it to reveal the login activity.
        assertEquals(LoginActivity.class, standIn.host.follow(1, 1000).getClass());
        // Only the server from saveServer is left, so its name is the one shown.
        assertEquals("Stand-in", serverName(login));
    }
}
