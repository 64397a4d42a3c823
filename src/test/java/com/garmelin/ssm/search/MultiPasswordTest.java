/*
 * Covers a channel that needs extra passwords. calendarOf stops at MultiPasswordActivity instead
 * of the calendar, and the three passwords are typed in. The first test then checks that the first
 * calendar query, a month paged back and today's timeline query all end with the same pw1 to pw3
 * parameters. It also checks that the player's first stream URL carries them. The second test
 * checks that backing out of the prompt returns to SearchListActivity.
 */
package com.garmelin.ssm.search;

import static com.garmelin.ssm.search.SearchSteps.calendarOf;
import static com.garmelin.ssm.search.SearchSteps.last;
import static com.garmelin.ssm.search.SearchSteps.recorderQueries;
import static com.garmelin.ssm.search.SearchSteps.tapDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import c.c.a.a.stream.StreamUrl;

import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MultiPasswordTest {
    /**
     * The expected query tail: the three values typed below, in slot order, as pw1 to pw3.
     */
    private static final String PASSWORDS = "pw1=dock1&pw2=dock2&pw3=dock3";
    private final StandIn standIn;

    public MultiPasswordTest() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /** The recorder asks for cam-6's extra passwords; the calendar, timeline and RTSP URL then carry them. */
    @Test
    public void extraPasswordsGoWithTheNextRequestsAndTheStream() {
        Activity prompt = calendarOf(standIn, "Warehouse", "Dock", "Dock Bay");
        assertEquals(MultiPasswordActivity.class, prompt.getClass());
        Spinner which = prompt.findViewById(R.id.Multi_Password_Spinner);
        EditText field = prompt.findViewById(R.id.Multi_Password_EditText);
        // The text is set only after settle(50) has let the spinner selection land, so each value
        // goes into the slot just selected.
        for (int i = 0; i < 3; i++) {
            which.setSelection(i);
            AppHost.settle(50);
            field.setText("dock" + (i + 1));
        }
        prompt.findViewById(R.id.Multi_Password_Button).performClick();
        Activity calendar = standIn.host.follow(2, 2500);
        assertEquals(SearchCalendarActivity.class, calendar.getClass());
        // last() yields an empty string when no calendar query was answered, so the check fails
        // rather than throwing.
        assertTrue(last(recorderQueries(standIn, "calendar")).endsWith(PASSWORDS));
        // Paging back must send the passwords again, not just on the first request after the
        // prompt.
        calendar.findViewById(R.id.LastMonth_Button).performClick();
        standIn.host.follow(1, 1500);
        assertTrue(last(recorderQueries(standIn, "calendar")).endsWith(PASSWORDS));
        assertEquals(SearchCalendarActivity.class, standIn.host.current().getClass());
        // Paging forward again puts the current month back in the grid before today's day is
        // tapped.
        calendar.findViewById(R.id.NextMonth_Button).performClick();
        standIn.host.follow(1, 1500);

        Calendar today = Calendar.getInstance();
        tapDay(calendar, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        Activity timeline = standIn.host.follow(3, 3000);
        // The passwords come after overlap=0, at the very end of the timeline query.
        assertTrue(last(recorderQueries(standIn, "timeline")).endsWith("&overlap=0&" + PASSWORDS));
        timeline.findViewById(R.id.Play_Button).performClick();
        Activity player = standIn.host.follow(1, 3000);
        assertEquals(SearchSinglePlayerActivity.class, player.getClass());
        // streamSettings is read off the GL view by reflection; its first URL must both name cam-6
        // and carry the passwords.
        ArrayList<StreamUrl> streams = ReflectionHelpers.getField(player.findViewById(R.id.SearchGLStreamView), "streamSettings");
        assertTrue(streams.get(0).getUrl(), streams.get(0).getUrl().contains("/cam-6/") && streams.get(0).getUrl().contains("&" + PASSWORDS));
    }

    /** Cancelling the password prompt leaves the calendar for the site list. */
    @Test
    public void cancellingThePromptLeavesTheCalendar() {
        Activity prompt = calendarOf(standIn, "Warehouse", "Dock", "Dock Bay");
        prompt.onBackPressed();
        // One back press on the prompt leaves the calendar as well, ending on the site list.
        assertEquals(SearchListActivity.class, standIn.host.follow(2, 2000).getClass());
    }
}
