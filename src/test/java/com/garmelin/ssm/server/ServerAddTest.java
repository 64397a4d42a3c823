/*
 * Walks through adding a server found on the LAN. On launch the app lands on ServerAddActivity,
 * and a search lists two discovered devices. Picking the NVR fills in the port, and saving with
 * typed credentials leads to the login screen. The saved row is then read back through DbFacade:
 * the id must not be stored as the typed text, and the password must decrypt back to what was
 * typed. Logging in then opens LiveListActivity.
 */
package com.garmelin.ssm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DbFacade;
import app.util.CryptoUtil;

import c.c.a.a.discovery.DiscoveryResult;

import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;
import com.garmelin.ssm21.TheApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerAddTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test gets a fresh StandIn.
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void aServerFoundOnTheLanIsPickedSavedEncryptedAndLoggedInTo() {
        standIn.host.launch();
        // follow(5, 3000) is expected to end on ServerAddActivity after launch.
        Activity add = standIn.host.follow(5, 3000);
        assertEquals(ServerAddActivity.class, add.getClass());

        add.findViewById(R.id.server_add_search_button).performClick();
        AppHost.settle(1500);
        ListView found = (ListView) add.findViewById(R.id.server_add_ip_listView);
        assertEquals(2, found.getAdapter().getCount());
        // The two results may come back in either order, so the NVR's row is found by its name.
        int nvr = ((DiscoveryResult) found.getAdapter().getItem(0)).getName().equals("NVR Front") ? 0 : 1;
        found.performItemClick(null, nvr, nvr);
        // Picking a result fills in the port the StandIn's server listens on.
        assertEquals(String.valueOf(standIn.server.port()),
                ((EditText) add.findViewById(R.id.server_add_port_editText)).getText().toString());
        ((EditText) add.findViewById(R.id.server_add_id_editText)).setText("admin");
        ((EditText) add.findViewById(R.id.server_add_password_editText)).setText("admin1234");
        add.findViewById(R.id.server_add_save_button).performClick();

        Activity login = standIn.host.follow(5, 2000);
        assertEquals("NVR Front", ((TextView) login.findViewById(R.id.server_login_name_textView)).getText().toString());
        // The first row by name is the server just saved.
        Cursor c = DbFacade.queryServersByName();
        c.moveToFirst();
        assertEquals("127.0.0.1", c.getString(c.getColumnIndex("host")));
        // The stored id must differ from the typed text, and the password must decrypt with
        // TheApp.randomToken back to what was typed.
        assertFalse("admin".equals(c.getString(c.getColumnIndex("id"))));
        assertEquals("admin1234", CryptoUtil.decrypt(TheApp.randomToken, c.getString(c.getColumnIndex("password"))));
        c.close();

        login.findViewById(R.id.server_login_button).performClick();
        // Logging in with the saved entry must end on LiveListActivity.
        assertEquals(LiveListActivity.class, standIn.host.follow(5, 3000).getClass());
    }
}
