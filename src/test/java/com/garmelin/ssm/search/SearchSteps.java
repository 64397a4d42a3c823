/*
 * Shared steps for the search tests. These are logging in and tapping down the site list to a
 * channel, tapping calendar days, answering the time picker and multi-choice dialogs, reading view
 * text, and filtering the requests the StandIn's server answered. calendarOf and todaysTimeline
 * build on tapRow and tapDay, and each tap is followed through the host to the next screen.
 * dayCell gives the grid position that tapDay, dayView and isMarked share. All the helpers are
 * static, and none keeps any state between calls.
 */
package com.garmelin.ssm.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm21.AppHost;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.StandIn;

import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The steps a user takes on the search screens, shared by the search and bookmark tests. */
public final class SearchSteps {
    /**
     * Private, because the class holds only static helpers.
     */
    private SearchSteps() {
    }

    /** Logs in as the searcher and walks the search site list down to a channel's calendar. */
    public static Activity calendarOf(StandIn standIn, String... sitesThenChannel) {
        // Saves the searcher account and logs in. Each name then taps a row of DeviceListView and
        // follows to the next screen, so names go from site down to channel. The result is
        // whatever the last tap opened, such as the calendar or the password prompt.
        standIn.saveServer("searcher", "search1234");
        Activity shown = standIn.logIn("searcher", "search1234");
        for (String row : sitesThenChannel) {
            tapRow(shown, R.id.DeviceListView, row);
            shown = standIn.host.follow(3, 2500);
        }
        return shown;
    }

    /** The calendar of Lobby Entrance (cam-1), then today's marked day: its timeline. */
    public static Activity todaysTimeline(StandIn standIn, String... sitesThenChannel) {
        Activity calendar = calendarOf(standIn, sitesThenChannel);
        Calendar today = Calendar.getInstance();
        // Tapping today's cell assumes the calendar opens on the current month.
        tapDay(calendar, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        return standIn.host.follow(3, 3000);
    }

    /** Taps the row of a list whose RowItem text is the given one. */
    public static void tapRow(Activity activity, int listId, String text) {
        // Rows are compared by RowItem.getText, or by String.valueOf for other items, and the
        // first match is clicked. With no match, an AssertionError lists every text seen so the
        // failure shows what the list held.
        ListView list = activity.findViewById(listId);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String rowText = item instanceof RowItem ? ((RowItem) item).getText() : String.valueOf(item);
            seen.add(rowText);
            if (text.equals(rowText)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + seen);
    }

    /** The calendar grid's cell of a day of the shown month (Sunday first, month 0-based). */
    public static int dayCell(int year, int month, int day) {
        // clear() resets all fields, so only the date set below decides the weekday. The index is
        // the weekday of the 1st minus one (Sunday is 0), plus day - 1. A month starting on
        // Wednesday (DAY_OF_WEEK 4) puts day 10 at 3 + 9 = 12.
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month, 1);
        return first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
    }

    public static void tapDay(Activity calendar, int year, int month, int day) {
        AdapterView<?> grid = calendar.findViewById(R.id.Calendar_GridView);
        int cell = dayCell(year, month, day);
        grid.performItemClick(null, cell, cell);
    }

    /** The text of a day cell as the grid draws it: its background tells a marked day. */
    public static TextView dayView(Activity calendar, int cell) {
        AdapterView<?> grid = calendar.findViewById(R.id.Calendar_GridView);
        // Asks the adapter for a fresh view of the cell, with no recycled view, and returns its
        // day text.
        return (TextView) grid.getAdapter().getView(cell, null, grid).findViewById(R.id.Day_TextView);
    }

    public static boolean isMarked(Activity calendar, int cell) {
        // A day counts as marked only when its background was created from
        // gridview_recode_selector.
        return shadowOf(dayView(calendar, cell).getBackground()).getCreatedFromResId() == R.drawable.gridview_recode_selector;
    }

    /** A time of today as the pickers show it. */
    public static String at(int hour, int minute) {
        // Keeps today's date with the given hour and minute, formatted in the default locale's
        // short time style.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(time.getTime());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the time in the time picker the app shows and presses its OK. */
    public static void pickTime(int hour, int minute) {
        // Takes the latest dialog, so a time picker must be the one just opened; any other dialog
        // fails the cast.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
    }

    /** Checks the items of the multi-choice dialog the app shows and presses its OK. */
    public static void checkItems(int... items) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int item : items) {
            // Each index is clicked once, which toggles that item; passing an index twice would
            // untick it.
            dialog.getListView().performItemClick(null, item, item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
    }

    /** The recorder requests of one msubmenu the stand-in answered, in order. */
    public static List<String> recorderQueries(StandIn standIn, String msubmenu) {
        List<String> out = new ArrayList<>();
        for (standin.StandInServer.Request r : standIn.server.requests()) {
            // Skips requests with no query or with a status other than 200. The trailing & after
            // the name keeps, for example, "calendar" from matching a longer submenu name.
            if (r.query() != null && r.query().startsWith("msubmenu=" + msubmenu + "&") && r.status() == 200) {
                out.add(r.query());
            }
        }
        return out;
    }

    public static String last(List<String> list) {
        // Returns an empty string for an empty list, so callers' endsWith and contains checks fail
        // instead of throwing.
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }
}
