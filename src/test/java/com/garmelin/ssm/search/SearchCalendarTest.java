/*
 * Checks the channel calendar. The header shows year and month, and the recorder query names the
 * camera and the 1-based month. Days with recordings get a marked background, and the months page
 * back and forward with a fresh query each time. Tapping today opens the timeline for that date.
 * The second test pages forward to the last month allowed, then checks that the next button turns
 * off and that going back a month turns it on again.
 */
package com.garmelin.ssm.search;

import static com.garmelin.ssm.search.SearchSteps.calendarOf;
import static com.garmelin.ssm.search.SearchSteps.dayCell;
import static com.garmelin.ssm.search.SearchSteps.isMarked;
import static com.garmelin.ssm.search.SearchSteps.last;
import static com.garmelin.ssm.search.SearchSteps.recorderQueries;
import static com.garmelin.ssm.search.SearchSteps.tapDay;
import static com.garmelin.ssm.search.SearchSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SearchCalendarTest {
    private final StandIn standIn;

    public SearchCalendarTest() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /** Search site list, a channel's calendar with its recorded days, month back and forward, a day's timeline. */
    @Test
    public void channelCalendarMarksRecordedDaysPagesMonthsAndOpensTheTimeline() {
        Activity calendar = calendarOf(standIn, "Lobby", "Lobby Entrance");
        assertEquals(SearchCalendarActivity.class, calendar.getClass());
        Calendar day = Calendar.getInstance();
        int year = day.get(Calendar.YEAR), month = day.get(Calendar.MONTH), today = day.get(Calendar.DAY_OF_MONTH);
        // Calendar months are 0-based, so month + 1 is printed with two digits: index 2 shows as
        // "03".
        assertEquals(String.format("%d / %02d", year, month + 1), text(calendar, R.id.Date_TextView));
        // The query names the camera and the 1-based month.
        assertTrue(last(recorderQueries(standIn, "calendar")).contains("camerauuid=cam-1&year=" + year + "&mon=" + (month + 1)));
        // cam-1 records today and three days ago, nothing on the other days of this month
        assertTrue(isMarked(calendar, dayCell(year, month, today)));
        // Picks a day that is neither today nor the recorded day three days back: five days back
        // when today > 5, otherwise tomorrow. For example, day 20 gives 15 and day 4 gives 5.
        int quiet = today > 5 ? today - 5 : today + 1;
        assertFalse(isMarked(calendar, dayCell(year, month, quiet)));

        calendar.findViewById(R.id.LastMonth_Button).performClick();
        standIn.host.follow(1, 1500);
        // Shifting the calendar makes the expected header and query cross a year boundary
        // correctly, so January goes back to the previous December.
        day.add(Calendar.MONTH, -1);
        assertEquals(String.format("%d / %02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1), text(calendar, R.id.Date_TextView));
        assertTrue(last(recorderQueries(standIn, "calendar")).endsWith("&year=" + day.get(Calendar.YEAR) + "&mon=" + (day.get(Calendar.MONTH) + 1)));
        calendar.findViewById(R.id.NextMonth_Button).performClick();
        standIn.host.follow(1, 1500);
        assertTrue(last(recorderQueries(standIn, "calendar")).endsWith("&year=" + year + "&mon=" + (month + 1)));
        // Coming back to the current month re-queries it, and today's mark is drawn again.
        assertTrue(isMarked(calendar, dayCell(year, month, today)));

        tapDay(calendar, year, month, today);
        Activity timeline = standIn.host.follow(3, 3000);
        assertEquals(SearchTimeLineActivity.class, timeline.getClass());
        // The timeline query carries the tapped day as yyyyMMdd.
        assertTrue(last(recorderQueries(standIn, "timeline")).contains(String.format("camerauuid=cam-1&date=%d%02d%02d", year, month + 1, today)));
    }

    /** The months page forward no further than December 2036, and back again from there. */
    @Test
    public void monthsPageNoFurtherThanDecember2036() {
        Activity calendar = calendarOf(standIn, "Lobby", "Lobby Entrance");
        Calendar now = Calendar.getInstance();
        View next = calendar.findViewById(R.id.NextMonth_Button);
        // Counts the clicks needed to reach the final December: years left times 12, plus 11 minus
        // the current 0-based month. For example, month index 5 two years before gives 2*12 + 11 -
        // 5 = 30.
        for (int i = (2036 - now.get(Calendar.YEAR)) * 12 + 11 - now.get(Calendar.MONTH); i > 0; i--) {
            assertTrue(next.isEnabled());
            next.performClick();
            // the spinner holds the screen until the month's answer is in
            for (long end = System.currentTimeMillis() + 3000; ShadowDialog.getLatestDialog().isShowing()
                    && System.currentTimeMillis() < end; ) {
                AppHost.settle(5);
            }
        }
        assertEquals("2036 / 12", text(calendar, R.id.Date_TextView));
        assertFalse(next.isEnabled());
        // The header is read straight after the click with no follow, so paging back from the
        // limit must update it at once.
        calendar.findViewById(R.id.LastMonth_Button).performClick();
        assertEquals("2036 / 11", text(calendar, R.id.Date_TextView));
        assertTrue(next.isEnabled());
    }
}
