/*
 * Robolectric tests of the login screen against a StandIn server. They cover the full request
 * chain of an admin login with auto login, what is stored for the saved server, the screen chosen
 * for an account, a server list with its types rewritten, and the messages for empty fields and a
 * wrong password. submit and calls are package-visible static helpers that DdnsTest also uses.
 * calls turns the server's request log into "METHOD path status" strings, so the order of requests
 * can be compared as a list.
 */
package com.garmelin.ssm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;

import app.db.DbFacade;
import app.util.CryptoUtil;

import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.search.SearchListActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;
import com.garmelin.ssm21.TheApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Types the id and password on the login screen, ticks auto login if asked, and logs in. */
    static Activity submit(StandIn standIn, Activity login, String id, String password, boolean autoLogin) {
        ((EditText) login.findViewById(R.id.server_login_id_editText)).setText(id);
        ((EditText) login.findViewById(R.id.server_login_password_editText)).setText(password);
        ((CheckBox) login.findViewById(R.id.server_login_auto_login_checkbox)).setChecked(autoLogin);
        login.findViewById(R.id.server_login_button).performClick();
        // Returns whatever activity the host reaches after the click. On a rejected login this is
        // the same login activity, which the wrong-password test checks by identity.
        return standIn.host.follow(5, 2000);
    }

    static List<String> calls(StandInServer server) {
        List<String> out = new ArrayList<>();
        for (StandInServer.Request r : server.requests()) {
            // For example, a successful session post is logged as "POST /V1/Session 200".
            out.add(r.method() + " " + r.path() + " " + r.status());
        }
        return out;
    }

    @Test
    public void adminGoesThroughTheChainToTheLiveListAndIsLoggedInAgainAtTheNextStart() {
        // saveServer returns the row id as a long; it is narrowed to int because queryServerById
        // takes that value.
        int row = (int) standIn.saveServer("", "");
        standIn.host.launch();
        Activity next = submit(standIn, standIn.host.follow(5, 3000), "admin", "admin1234", true);

        assertEquals(LiveListActivity.class, next.getClass());
        // Only the first eight requests are compared, so any requests made after the live list
        // opens do not affect this check. The cgihandle.aspx call is answered 401 once before it
        // is answered 200.
        assertEquals(List.of("GET /V1/report/status 200", "POST /V1/Session 200",
                "GET /V1/Domain/UserGroup/grp-admin 200", "GET /v2/federation/sites 200", "GET /v3/servers 200",
                "GET /v3/servers/srv-main 200", "GET /cgihandle.aspx 401", "GET /cgihandle.aspx 200"),
                calls(standIn.server).subList(0, 8));
        // save id (ticked by auto login) and auto login keep the id and password, encrypted
        Cursor c = DbFacade.queryServerById(row);
        c.moveToFirst();
        // The stored id must differ from the plain text, yet decrypting it with TheApp.randomToken
        // must give it back. The password is checked the same way.
        assertFalse("admin".equals(c.getString(c.getColumnIndex("id"))));
        assertEquals("admin", CryptoUtil.decrypt(TheApp.randomToken, c.getString(c.getColumnIndex("id"))));
        assertEquals("admin1234", CryptoUtil.decrypt(TheApp.randomToken, c.getString(c.getColumnIndex("password"))));
        assertEquals(1, c.getInt(c.getColumnIndex("auto_login")));
        c.close();

        // the next start logs in by itself
        standIn.server.clearRequests();
        standIn.host.launch();
        // No form is submitted on this start, so the session POST in the cleared log can only come
        // from the automatic login.
        assertEquals(LiveListActivity.class, standIn.host.follow(8, 3000).getClass());
        assertTrue(calls(standIn.server).contains("POST /V1/Session 200"));
    }

    @Test
    public void permissionBitsChooseTheScreen() {
        // The saved server is needed before logIn. With these credentials the account is expected
        // to land on the search list instead of the live list.
        standIn.saveServer("", "");
        // search only: the search list
        assertEquals(SearchListActivity.class, standIn.logIn("searcher", "search1234").getClass());
    }

    @Test
    public void aServerListWithoutRecordingServersStillEntersTheNextScreen() throws Exception {
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        // Copies the stub data with every "type": 4097 changed to 4098, so the server list has no
        // entry of type 4097.
        Files.writeString(data.toPath(), Files.readString(Path.of("stubs/server/data.json")).replace("\"type\": 4097", "\"type\": 4098"));
        // The StandIn built in setUp is stopped before it is replaced. Because the field is
        // reassigned, tearDown stops the replacement.
        standIn.stop();
        standIn = new StandIn(null, data);
        standIn.saveServer("", "");

        assertEquals(LiveListActivity.class, standIn.logIn("admin", "admin1234").getClass());
        assertTrue(calls(standIn.server).contains("GET /v3/servers 200"));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordGiveTheirMessages() {
        standIn.saveServer("", "");
        standIn.host.launch();
        Activity login = standIn.host.follow(5, 3000);

        submit(standIn, login, "", "x", false);
        assertEquals("Enter the ID.", ShadowToast.getTextOfLatestToast());
        submit(standIn, login, "admin", "", false);
        assertEquals("Enter the password.", ShadowToast.getTextOfLatestToast());
        // Neither empty-field case reached the server, because the request log is still empty.
        assertTrue(standIn.server.requests().isEmpty());

        // A wrong password leaves the very same login activity in front, and the error is shown as
        // a toast.
        assertEquals(login, submit(standIn, login, "admin", "wrong", false));
        assertEquals("The password is wrong.", ShadowToast.getTextOfLatestToast());
    }
}
