/*
 * Opens the search timeline of cam-4 directly for a chosen day. It checks the recorder query, the
 * start and end buttons after a time is picked, and the times handed to the player. timelineOf
 * goes through SearchSteps to the calendar only to borrow its CameraInfo extra, then starts the
 * timeline itself. The other SearchSteps helpers read button text, drive the time picker and give
 * the logged recorder requests.
 */
package com.garmelin.ssm.search;

import static com.garmelin.ssm.search.SearchSteps.at;
import static com.garmelin.ssm.search.SearchSteps.calendarOf;
import static com.garmelin.ssm.search.SearchSteps.last;
import static com.garmelin.ssm.search.SearchSteps.pickTime;
import static com.garmelin.ssm.search.SearchSteps.recorderQueries;
import static com.garmelin.ssm.search.SearchSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The timeline of cam-4, whose recorder (nvr-2) changes to daylight saving time on the second
 * Sunday of March at 02:00 and back on the first Sunday of November at 02:00 (the channel's time
 * zone comes from GetComponentDetail), on those days of 2026.
 */
@RunWith(RobolectricTestRunner.class)
public class DstDaysTest {
    private final StandIn standIn;

    public DstDaysTest() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /** The timeline of a day, opened with the intent the calendar sends for a marked day. */
    private Activity timelineOf(int month, int day) {
        Activity calendar = calendarOf(standIn, "Warehouse", "Warehouse Aisle");
        // These are the extras the calendar would send for a marked day: the CameraInfo taken from
        // the calendar's own intent, plus the year, month, day and parent name.
        Intent intent = new Intent(calendar, SearchTimeLineActivity.class)
                .putExtra("CameraInfo", calendar.getIntent().getSerializableExtra("CameraInfo"))
                .putExtra("Year", 2026).putExtra("Month", month).putExtra("Day", day)
                .putExtra("ParentName", "Warehouse");
        standIn.host.start(intent, -1);
        return standIn.host.follow(1, 3000);
    }

    /** Spring: 02:00 to 03:00 does not exist; a recording from 01:00 to 04:00 (DST) has the hour cut out. */
    @Test
    public void springDaySkipsTheMissingHour() {
        Activity timeline = timelineOf(Calendar.MARCH, 8);
        // The whole day is queried. On this day the Z suffix is on etime; on the fall day it is on
        // stime instead.
        assertTrue(last(recorderQueries(standIn, "timeline")), last(recorderQueries(standIn, "timeline")).contains("&date=20260308&stime=000000&etime=235959Z&"));
        // Before any pick, the buttons show 01:00 and 01:59.
        assertEquals(at(1, 0), text(timeline, R.id.StartTime_Button));
        assertEquals(at(1, 59), text(timeline, R.id.EndTime_Button));
        timeline.findViewById(R.id.StartTime_Button).performClick();
        // 02:30 does not exist on this day, so the start moves on to 03:00 and the end to 04:00,
        // the end of the recording.
        pickTime(2, 30);
        standIn.host.follow(1, 500);
        assertEquals(at(3, 0), text(timeline, R.id.StartTime_Button));
        assertEquals(at(4, 0), text(timeline, R.id.EndTime_Button));
        timeline.findViewById(R.id.Play_Button).performClick();
        Intent player = standIn.host.follow(1, 2000).getIntent();
        // The start time is passed with a trailing Z and the end time without one.
        assertEquals("20260308T030000Z", player.getStringExtra("StartTime"));
        assertEquals("20260308T040000", player.getStringExtra("EndTime"));
    }

    /** Fall: 01:00 to 02:00 comes twice; a start in it asks which, and the second is standard time. */
    @Test
    public void fallDayAsksWhichRepeatedHour() {
        Activity timeline = timelineOf(Calendar.NOVEMBER, 1);
        assertTrue(last(recorderQueries(standIn, "timeline")), last(recorderQueries(standIn, "timeline")).contains("&date=20261101&stime=000000Z&etime=235959&"));
        assertEquals(at(0, 30), text(timeline, R.id.StartTime_Button));
        assertEquals(at(1, 30), text(timeline, R.id.EndTime_Button));
        timeline.findViewById(R.id.StartTime_Button).performClick();
        pickTime(1, 15);
        // 01:15 occurs twice on this day, so picking it opens a list with two entries.
        AlertDialog which = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, which.getListView().getCount());
        // Position 1, the second entry, is chosen.
        which.getListView().performItemClick(null, 1, 1);
        AppHost.settle(300);
        assertEquals(at(1, 15), text(timeline, R.id.StartTime_Button));
        // The end follows one hour after the chosen start.
        assertEquals(at(2, 15), text(timeline, R.id.EndTime_Button));
        timeline.findViewById(R.id.Play_Button).performClick();
        Intent player = standIn.host.follow(1, 2000).getIntent();
        // Neither time carries a Z here, unlike the spring start.
        assertEquals("20261101T011500", player.getStringExtra("StartTime"));
        assertEquals("20261101T021500", player.getStringExtra("EndTime"));
    }
}
