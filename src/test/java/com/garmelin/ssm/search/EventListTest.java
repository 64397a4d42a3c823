/*
 * Drives event search from end to end. One test opens today's timeline through SearchSteps, sets
 * the event-type filter and the end-time picker, then follows the event list into the player. The
 * other test starts the event list directly on recordings placed in RecordRegistry. Each test
 * instance builds its own StandIn and stops it afterwards. Expected times go through
 * SearchSteps.at, so they follow the same short time format the buttons use.
 */
package com.garmelin.ssm.search;

import static com.garmelin.ssm.search.SearchSteps.at;
import static com.garmelin.ssm.search.SearchSteps.checkItems;
import static com.garmelin.ssm.search.SearchSteps.pickTime;
import static com.garmelin.ssm.search.SearchSteps.text;
import static com.garmelin.ssm.search.SearchSteps.todaysTimeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import client.core.media.data.record.RecordRegistry;
import client.core.media.data.record.RecordSchedule;
import client.core.media.data.record.RecordSchedule.DstMode;
import client.core.media.data.record.RecordSchedule.EventCategory;

import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own StandIn and
     * host.
     */
    private final StandIn standIn;

    public EventListTest() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        // Runs after every test, even one whose assertion threw, so the StandIn is always stopped.
        standIn.stop();
    }

    /** The motion filter moves the start to the motion recording; its event list plays the pick from its start. */
    @Test
    public void eventFilterListsTheMotionRecordingAndPlaysIt() {
        // cam-1 today: continuous 00:00-06:00, motion 08:30-09:15
        Activity timeline = todaysTimeline(standIn, "Lobby", "Lobby Entrance");
        timeline.findViewById(R.id.Event_Button).performClick();
        // checkItems(3) ticks the fourth entry of the filter dialog and presses OK; the test's
        // comment calls this the motion filter.
        checkItems(3);
        standIn.host.follow(1, 500);
        // With a filter set, the play button reads Search, and pressing it opens the event list
        // rather than playback.
        assertEquals(timeline.getString(R.string.Search), text(timeline, R.id.Play_Button));
        // The start jumps to the motion recording's 08:30, and the end shows 09:30, which is later
        // than the recording's 09:15 end.
        assertEquals(at(8, 30), text(timeline, R.id.StartTime_Button));
        assertEquals(at(9, 30), text(timeline, R.id.EndTime_Button));
        // The end is narrowed to 09:00 before searching, so the list header below shows 08:30 ~
        // 09:00.
        timeline.findViewById(R.id.EndTime_Button).performClick();
        pickTime(9, 0);
        assertEquals(at(9, 0), text(timeline, R.id.EndTime_Button));

        timeline.findViewById(R.id.Play_Button).performClick();
        Activity events = standIn.host.follow(1, 1500);
        assertEquals(SearchEventListActivity.class, events.getClass());
        assertEquals(at(8, 30) + " ~ " + at(9, 0), text(events, R.id.EventTime));
        ListView list = events.findViewById(R.id.EventListView);
        // Only the one motion recording overlaps the window.
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the row plays the recording over its own bounds, 08:30 to 09:15, rather than the
        // narrowed 09:00 end.
        list.performItemClick(null, 0, 0);
        Activity player = standIn.host.follow(3, 2500);
        assertEquals(SearchSinglePlayerActivity.class, player.getClass());
        Intent opened = player.getIntent();
        // Only the T-separated hhmmss tail of the extra is checked, so the date part is free to be
        // whatever today is.
        assertTrue(opened.getStringExtra("StartTime"), opened.getStringExtra("StartTime").endsWith("T083000"));
        assertTrue(opened.getStringExtra("EndTime"), opened.getStringExtra("EndTime").endsWith("T091500"));
    }

    /**
     * Clears seconds and milliseconds so the recording bounds fall exactly on the minute and match
     * the window bounds built the same way.
     */
    private static GregorianCalendar today(int hour, int minute) {
        GregorianCalendar time = new GregorianCalendar();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /**
     * The second test passes 4 for motion and 2 for an alarm, as its own comments name them.
     */
    private static RecordSchedule recording(int fromHour, int fromMinute, int toHour, int toMinute, int recType) {
        RecordSchedule recording = new RecordSchedule();
        recording.setStart(today(fromHour, fromMinute));
        recording.setEnd(today(toHour, toMinute));
        recording.setEventMask(recType);
        return recording;
    }

    /** The list keeps the recordings of the chosen types that overlap the window, its bounds excluded. */
    @Test
    public void eventListKeepsTheChosenTypesOverlappingTheWindow() {
        // Checked against the 10:00 to 11:00 window, the recording ending at 10:00 and the one
        // starting at 11:00 only touch a bound, so both are dropped. The alarm is not a chosen
        // type. That leaves 10:59-12:00 and 09:30-10:30, for a count of 2.
        RecordRegistry.setTypes(new RecordSchedule[] {
                recording(9, 0, 10, 0, 4), // motion ending as the window starts
                recording(10, 59, 12, 0, 4), // motion from the window's last minute
                recording(11, 0, 12, 0, 4), // motion starting as the window ends
                recording(10, 10, 10, 20, 2), // an alarm inside the window
                recording(9, 30, 10, 30, 4)}); // motion across the window's start
        // Supplies what the timeline would normally pass: the chosen categories as an EnumSet, the
        // window as two calendars, and the time mode with DST off.
        Intent intent = new Intent(AppHost.app(), SearchEventListActivity.class)
                .putExtra("EventType", EnumSet.of(EventCategory.MotionDetection))
                .putExtra("StartTime", today(10, 0)).putExtra("EndTime", today(11, 0))
                .putExtra("TimeType", DstMode.Normal).putExtra("DstEnable", false);
        Activity events = standIn.host.start(intent, 0);
        ListView list = events.findViewById(R.id.EventListView);
        assertEquals(2, list.getAdapter().getCount());
        // The result carries the index into the array given to setTypes, not the row position: row
        // 1 maps to index 4, the 09:30-10:30 motion.
        list.performItemClick(null, 1, 1);
        assertTrue(events.isFinishing());
        assertEquals(4, shadowOf(events).getResultIntent().getIntExtra("index", -1));
    }
}
