/*
 * Checks the timeline on cam-4's two overlap tracks. It starts with track 0's window and switches
 * to track 1 through the overlap dialog. The start picker then snaps a time before the recording
 * to its beginning. Paging to the previous day, which has nothing recorded, shows the No_Record
 * toast and turns play off, and paging back restores it. Every timeline request is checked through
 * recorderQueries for its overlap and date parameters.
 */
package com.garmelin.ssm.search;

import static com.garmelin.ssm.search.SearchSteps.at;
import static com.garmelin.ssm.search.SearchSteps.last;
import static com.garmelin.ssm.search.SearchSteps.pickTime;
import static com.garmelin.ssm.search.SearchSteps.recorderQueries;
import static com.garmelin.ssm.search.SearchSteps.text;
import static com.garmelin.ssm.search.SearchSteps.todaysTimeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    private final StandIn standIn;

    public TimelineTest() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /** Overlap tracks, the day's recordings, the knob snapping to them, the start picker, previous and next day. */
    @Test
    public void timelineShowsTheTracksRecordingsAndDays() {
        // cam-4 today: track 0 01:00-02:00, track 1 01:30-01:45
        Activity timeline = todaysTimeline(standIn, "Warehouse", "Warehouse Aisle");
        assertEquals(SearchTimeLineActivity.class, timeline.getClass());
        // The first query asks for track 0, and the window shows its 01:00 to 02:00 recording.
        assertTrue(last(recorderQueries(standIn, "timeline")).contains("&overlap=0"));
        assertEquals(at(1, 0), text(timeline, R.id.StartTime_Button));
        assertEquals(at(2, 0), text(timeline, R.id.EndTime_Button));
        // view02 is checked through ArrowView's own isVisible.
        assertTrue(((ArrowView) timeline.findViewById(R.id.view02)).isVisible());
        assertTrue(timeline.findViewById(R.id.Play_Button).isEnabled());

        timeline.findViewById(R.id.Overlap_Button).performClick();
        AlertDialog overlaps = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists both tracks. Picking index 1 re-queries with overlap=1 and sets the
        // window to track 1's 01:30 to 01:45.
        assertEquals(2, overlaps.getListView().getCount());
        overlaps.getListView().performItemClick(null, 1, 1);
        standIn.host.follow(1, 1500);
        assertTrue(last(recorderQueries(standIn, "timeline")).contains("&overlap=1"));
        assertEquals(at(1, 30), text(timeline, R.id.StartTime_Button));
        assertEquals(at(1, 45), text(timeline, R.id.EndTime_Button));

        // a start before the track's recording snaps to its beginning; one inside it stays
        timeline.findViewById(R.id.StartTime_Button).performClick();
        // 01:00 is before track 1's recording, so the start snaps up to 01:30.
        pickTime(1, 0);
        standIn.host.follow(1, 500);
        assertEquals(at(1, 30), text(timeline, R.id.StartTime_Button));
        timeline.findViewById(R.id.StartTime_Button).performClick();
        pickTime(1, 40);
        standIn.host.follow(1, 500);
        assertEquals(at(1, 40), text(timeline, R.id.StartTime_Button));
        // A start inside the recording keeps the existing 01:45 end.
        assertEquals(at(1, 45), text(timeline, R.id.EndTime_Button));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        timeline.findViewById(R.id.LastDay_Button).performClick();
        standIn.host.follow(1, 1500);
        // %1$tY%1$tm%1$td formats the same calendar as yyyymmdd, and the trailing & anchors the
        // match to the whole date.
        assertTrue(last(recorderQueries(standIn, "timeline")).contains(String.format("&date=%1$tY%1$tm%1$td&", day)));
        assertEquals(timeline.getString(R.string.No_Record), ShadowToast.getTextOfLatestToast());
        assertFalse(timeline.findViewById(R.id.Play_Button).isEnabled());
        day.add(Calendar.DAY_OF_MONTH, 1);
        timeline.findViewById(R.id.NextDay_Button).performClick();
        standIn.host.follow(1, 1500);
        assertTrue(last(recorderQueries(standIn, "timeline")).contains(String.format("&date=%1$tY%1$tm%1$td&", day)));
        // Back on today, track 1's start of 01:30 is shown again rather than the 01:40 picked
        // earlier.
        assertEquals(at(1, 30), text(timeline, R.id.StartTime_Button));
        assertTrue(timeline.findViewById(R.id.Play_Button).isEnabled());
    }
}
