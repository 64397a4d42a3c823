/*
 * Robolectric tests of the session after login: the heartbeat alarm, losing the server, logging
 * out from the back key and from setup, and the session finish alarm. setUp saves a server and
 * registers the manifest receivers before any test logs in. beat fires the next scheduled alarm by
 * hand and lets the app settle, which stands in for time passing. The StandIn server counts
 * heartbeats and open sessions, and the tests check those counts.
 */
package com.garmelin.ssm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListView;

import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.StandIn;
import com.samsung.techwin.ssm.control.SessionFinishAlarm;
import com.samsung.techwin.ssm.control.SessionUpdateAlarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        standIn.saveServer("", "");
        AppHost.registerManifestReceivers();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The heartbeat alarm goes off: its broadcast is delivered, and the beat it sends is let finish. */
    private void beat() throws Exception {
        // peekNextScheduledAlarm returns the earliest alarm without removing it. A null result
        // means nothing is armed, which the assertion reports.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("heartbeat armed", alarm);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's PendingIntent must target SessionUpdateAlarm, so a different alarm coming
        // next fails the test rather than being fired as a heartbeat.
        assertEquals(SessionUpdateAlarm.class.getName(), intent.getComponent().getClassName());
        alarms().fireAlarm(alarm);
        // Gives the request sent by the receiver time to finish before the next beat or assertion.
        AppHost.settle(300);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void heartbeatsPutTheSessionAndFiveMissesLeadToTheLostSessionLogout() throws Exception {
        standIn.logIn("admin", "admin1234");
        // Two beats are expected to give exactly two heartbeats on the server.
        beat();
        beat();
        // each beat is a PUT of the session
        assertEquals(2, standIn.server.heartbeats());

        // the server goes away: five beats miss, the next one logs out
        standIn.server.stop();
        for (int i = 0; i < 5; i++) {
            beat();
        }
        // After five misses the app still shows the live list, so the logout is not triggered by
        // five misses.
        assertEquals(LiveListActivity.class, standIn.host.follow(1, 500).getClass());
        // The sixth miss leads to the logout screen.
        beat();
        assertEquals(LogoutActivity.class, standIn.host.follow(1, 2000).getClass());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class, standIn.host.follow(3, 2000).getClass());
        // Back on the login screen no alarm is scheduled, which shows the logout cancelled the
        // heartbeat.
        assertNull("heartbeat stopped", alarms().peekNextScheduledAlarm());
    }

    @Test
    public void backKeyOnTheTabScreenEndsTheSessionAndTheApp() {
        LiveListActivity live = (LiveListActivity) standIn.logIn("admin", "admin1234");
        // Exactly one session is open on the server before the back key is pressed.
        assertEquals(1, standIn.server.sessions().size());
        // Calls onKeyDown on the activity directly instead of dispatching the key through a
        // window.
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(DialogInterface.BUTTON_POSITIVE);
        // follow returns null because no activity is left once the app has ended.
        assertNull(standIn.host.follow(5, 2000));
        assertTrue(standIn.server.sessions().isEmpty());
    }

    @Test
    public void logoutFromSetupEndsTheSessionAndReturnsToLogin() {
        // the guest has no video permission: the login leads to setup, whose first entry is logout
        ListView setup = (ListView) standIn.logIn("guest", "guest1234").findViewById(android.R.id.list);
        assertEquals("ID : guest", ((Preference) setup.getAdapter().getItem(0)).getSummary().toString());
        // Clicking position 0 of the setup list, the entry whose summary shows the id, opens the
        // logout screen.
        setup.performItemClick(null, 0, 0);
        assertEquals(LogoutActivity.class, standIn.host.follow(1, 1000).getClass());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class, standIn.host.follow(3, 2000).getClass());
        assertTrue(standIn.server.sessions().isEmpty());
    }

    @Test
    public void sessionFinishAlarmDeletesTheSessionAndEndsTheApp() {
        standIn.logIn("admin", "admin1234");
        // The current manager is kept so that finally can put it back for later tests.
        SecurityManager before = System.getSecurityManager();
        // A one-element array lets the anonymous class record the exit status.
        final int[] exit = {-1};
        // checkPermission allows everything, while checkExit records the status and throws. This
        // turns System.exit into a SecurityException instead of ending the JVM that runs the
        // tests.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            AppHost.app().sendBroadcast(new Intent(AppHost.app(), SessionFinishAlarm.class));
            AppHost.settle(1000);
        } catch (SecurityException expected) {
            // killApp ends the process
        } finally {
            System.setSecurityManager(before);
        }
        // An exit status of 0 was requested. The value is still -1 if the app never tried to exit.
        assertEquals(0, exit[0]);
        assertTrue(standIn.server.sessions().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
