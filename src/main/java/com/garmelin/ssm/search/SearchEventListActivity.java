/*
 * Lists recorded events that match the requested categories and time window, and returns the one
 * the user picks to the calling activity. loadIntentData runs before super.onCreate; it reads the
 * categories, window, DST mode and DST switch from the intent and filters the records from
 * RecordRegistry.getTypes(). When the DST switch is on, each record's start and end are moved by
 * one hour to match the requested mode before the window check. The kept records and their
 * positions in the registry array are held in two parallel lists and passed to EventListFragment
 * together with the window formatted as text. Picking an event finishes with RESULT_OK and an
 * intent holding the list position, the registry index, the start time and the record's DST mode.
 */
package com.garmelin.ssm.search;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.devicelist.EventListFragment;
import client.core.media.data.record.RecordRegistry;
import client.core.media.data.record.RecordSchedule;
import client.core.media.data.record.RecordSchedule.DstMode;
import client.core.media.data.record.RecordSchedule.EventCategory;
import com.garmelin.ssm.bookmark.BookmarkListActivity;
import com.garmelin.ssm.common.BaseTabActivity;
import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.setup.SetupActivity;
import com.garmelin.ssm21.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.GregorianCalendar;

public class SearchEventListActivity extends BaseTabActivity {
    private Fragment currentFragment;
    private EventListFragment eventFragment;
    /**
     * Registry snapshot used only during filtering and dropped afterwards.
     */
    private RecordSchedule events[];
    private EnumSet<EventCategory> eventTypes;
    private GregorianCalendar startTime, endTime;
    private RecordSchedule.DstMode timeType;
    /**
     * Parallel to eventList: eventIndexes.get(k) is the registry index of eventList.get(k).
     */
    private ArrayList<Integer> eventIndexes = new ArrayList<Integer>();
    private ArrayList<RecordSchedule> eventList = new ArrayList<RecordSchedule>();
    /**
     * When an intent is present this is overwritten with the intent's value, which defaults to
     * false.
     */
    private boolean dstEnable = true;
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.rlBookmarkView:
                    intent = new Intent(SearchEventListActivity.this,
                            BookmarkListActivity.class);
                    break;

                case R.id.rlLiveView:
                    intent = new Intent(SearchEventListActivity.this,
                            LiveListActivity.class);
                    break;

                case R.id.rlSetupView:
                    intent = new Intent(SearchEventListActivity.this,
                            SetupActivity.class);
                    break;
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    };

    @Override
    protected View.OnClickListener createTabClickListener() {
        return tabClickListener;
    }

    @Override
    protected void onFragmentShown() {
        selectTab(2);
    }

    @Override
    protected void showFragment(int tabIndex) {
        currentFragment = createFragment(tabIndex);
        Bundle bundle = new Bundle();
        bundle.putSerializable("TimeLine", eventList);
        bundle.putIntegerArrayList("TimeLineIndex", eventIndexes);
        // Both window ends are formatted in the locale's short time style and joined with " ~ ",
        // so startTime and endTime must be set.
        bundle.putString("EventTime", timeFormat.format(startTime.getTime())+" ~ "+timeFormat.format(endTime.getTime()));
        currentFragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.add(R.id.llFragment, currentFragment);
        transaction.commit();

        onFragmentShown();
    }

    @Override
    protected Fragment createFragment(int tabIndex) {
        currentFragment = null;

        if (tabIndex == 1) {
            eventFragment = new EventListFragment();
            eventFragment.setOnEventSelectedListener(eventClickListener);
            setTitleRes(R.string.Event_List);
            currentFragment = eventFragment;
        }
        return currentFragment;
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            eventTypes = (EnumSet<EventCategory>) intent
                    .getSerializableExtra("EventType");
            startTime = (GregorianCalendar) intent
                    .getSerializableExtra("StartTime");
            endTime = (GregorianCalendar) intent.getSerializableExtra("EndTime");
            timeType = (RecordSchedule.DstMode) intent
                    .getSerializableExtra("TimeType");
            // A missing extra turns DST shifting off.
            dstEnable = intent.getBooleanExtra("DstEnable", false);

            events = RecordRegistry.getTypes();
            if (events != null) {
                // 이벤트 타입에 맞는 것만 리스트에 추가
                for (int i = 0; i < events.length; i++) {
                    // Clones are shifted below, so the registry's own calendars stay unchanged;
                    // the start takes its mode from getDstMode and the end from getActiveDst.
                    GregorianCalendar startTimeDst = (GregorianCalendar) events[i].getStart().clone();
                    RecordSchedule.DstMode startDst = events[i].getDstMode();
                    GregorianCalendar endTimeDst = (GregorianCalendar) events[i].getEnd().clone();
                    RecordSchedule.DstMode endDst = events[i].getActiveDst();
                    if (events[i].matchCategories(eventTypes)) {

                        // DST 바꾸기
                        if (dstEnable) {
                            // Normal and DST2 are both treated as standard time: DST-stamped times
                            // move back one hour, e.g. a 14:00 DST start becomes 13:00 Normal. Any
                            // other mode moves Normal-stamped times forward one hour.
                            if (timeType == DstMode.DST2 || timeType == DstMode.Normal) {
                                if (startDst == DstMode.DST) {
                                    startTimeDst.add(GregorianCalendar.HOUR_OF_DAY, -1);
                                    startDst = DstMode.Normal;
                                }

                                if (endDst == DstMode.DST) {
                                    endTimeDst.add(GregorianCalendar.HOUR_OF_DAY, -1);
                                    endDst = DstMode.Normal;
                                }
                            } else {
                                if (startDst == DstMode.Normal) {
                                    startTimeDst.add(GregorianCalendar.HOUR_OF_DAY, 1);
                                    startDst = DstMode.DST;
                                }

                                if (endDst == DstMode.Normal) {
                                    endTimeDst.add(GregorianCalendar.HOUR_OF_DAY, 1);
                                    endDst = DstMode.DST;
                                }
                            }
                        }

                        boolean isEnd = false;
                        boolean isStart = false;
                        // Overlap test: the event starts before the window ends and ends after the
                        // window starts, with touching ends excluded. With a 10:00-11:00 window,
                        // an event from 09:30 to 10:15 is kept and one from 11:00 to 12:00 is
                        // dropped.
                        isEnd = (startTimeDst.compareTo(endTime) < 0) ? true : false;
                        isStart = (endTimeDst.compareTo(startTime) > 0) ? true : false;

                        if (startTimeDst.compareTo(startTime) < 0) {
                            startTimeDst.setTime(startTime.getTime());
                        }

                        if (isEnd && isStart) {
                            // Adding to both lists at the same point keeps them the same length
                            // and aligned.
                            eventList.add(events[i]);
                            eventIndexes.add(i);
                        }
                    }
                }
                // Releases the registry array once the matches have been copied into the lists.
                events = null;
            }
        }
    }

    EventListFragment.OnEventSelectedListener eventClickListener = new EventListFragment.OnEventSelectedListener() {
        @Override
        public void onEventSelected(int position, Integer index,
                                    GregorianCalendar time, DstMode mode) {
            Intent result = new Intent();
            result.putExtra("position", position);
            // Maps the fragment's list position back to the record's index in the registry array.
            result.putExtra("index", eventIndexes.get(position));
            result.putExtra("StartTime", time);
            // The "DstEnable" extra carries the record's DstMode value, not a boolean.
            result.putExtra("DstEnable", eventList.get(position).getDstMode());
            setResult(RESULT_OK, result);
            SearchEventListActivity.this.finish();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the lists and times are filled in before the base class
        // starts.
        loadIntentData();
        super.onCreate(savedInstanceState);
    }

}
