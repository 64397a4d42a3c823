/*
 * Robolectric tests of reaching a server by its DDNS id rather than by an address. One test adds
 * such a server on the add screen and logs in; the other inserts a row directly with an id the
 * directory does not know. Both tests read the request that the StandIn server logged with method
 * "DDNS" to check the query sent and the status returned. setUp builds a new StandIn for each test
 * and tearDown stops it, so no logged requests carry over.
 */
package com.garmelin.ssm.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.db.DbFacade;

import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.server.ServerAddActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DdnsTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private StandInServer.Request lookup() {
        // Returns the first logged DDNS request. get() throws NoSuchElementException if the app
        // never made a lookup, so the test fails at this point in that case.
        return standIn.server.requests().stream().filter(r -> r.method().equals("DDNS")).findFirst().get();
    }

    @Test
    public void aServerTypedInAsDdnsIsReachedThroughTheDirectory() {
        standIn.host.launch();
        // With no server saved, launching the app is expected to lead to the add screen.
        Activity add = standIn.host.follow(5, 3000);
        assertEquals(ServerAddActivity.class, add.getClass());
        ((EditText) add.findViewById(R.id.server_add_name_editText)).setText("Remote");
        ((RadioGroup) add.findViewById(R.id.server_add_type_radioGroup)).check(R.id.server_add_ddns_radio);
        ((EditText) add.findViewById(R.id.server_add_ddns_editText)).setText("standin01");
        // After saving, the app follows on to the login screen, which submit fills in with auto
        // login left off.
        add.findViewById(R.id.server_add_save_button).performClick();

        Activity next = LoginTest.submit(standIn, standIn.host.follow(5, 2000), "admin", "admin1234", false);
        assertEquals(LiveListActivity.class, next.getClass());
        // The typed DDNS id is sent as the ID query parameter, and the same lookup is answered
        // 200.
        assertEquals("ID=standin01", lookup().query());
        assertEquals(200, lookup().status());
    }

    @Test
    public void anUnknownDdnsIdSaysTheServerCannotBeReached() {
        // Skips the add screen by writing the server row directly. "nobody" is the id that the
        // assertions below expect the directory to answer 404 for.
        DbFacade.insertServer("Remote", 1, "", 0, "nobody", "admin", "admin1234", false, false);
        // A failed lookup leaves the app on the login screen.
        assertEquals(LoginActivity.class, standIn.logIn("admin", "admin1234").getClass());
        assertEquals(404, lookup().status());
        assertEquals("Cannot connect to the server.", ShadowToast.getTextOfLatestToast());
    }
}
