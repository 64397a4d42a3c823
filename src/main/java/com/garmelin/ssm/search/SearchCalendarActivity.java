/*
 * Tab screen that shows a calendar for one camera and opens the timeline search for a day the user
 * picks. onCreate reads the camera info and parent name from the intent before calling
 * super.onCreate. showFragment builds the calendar fragment through createFragment and gives it
 * the camera info as an argument. A selected day starts SearchTimeLineActivity with that day's
 * year, month and day plus the same camera info and parent name. The bottom tabs open the
 * bookmark, live and setup screens.
 */
package com.garmelin.ssm.search;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.devicelist.CalendarFragment;
import com.garmelin.ssm.bookmark.BookmarkListActivity;
import com.garmelin.ssm.common.BaseTabActivity;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.setup.SetupActivity;
import com.garmelin.ssm21.R;

public class SearchCalendarActivity extends BaseTabActivity {
    private Fragment currentFragment;
    private CalendarFragment calendarFragment;
    private ItemData cameraInfo;
    private String parentName;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.rlBookmarkView:
                    intent = new Intent(SearchCalendarActivity.this,
                            BookmarkListActivity.class);
                    break;

                case R.id.rlLiveView:
                    intent = new Intent(SearchCalendarActivity.this,
                            LiveListActivity.class);
                    break;

                case R.id.rlSetupView:
                    intent = new Intent(SearchCalendarActivity.this,
                            SetupActivity.class);
                    break;
            }

            if (intent != null) {
                // Reuses an existing instance of the target screen in the task and clears the
                // activities above it, instead of stacking a new copy.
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
        // Only tab index 1 produces a fragment here.
        Fragment fragment = createFragment(tabIndex);
        Bundle bundle = new Bundle();
        // The fragment receives the camera info under "CameraInfo", the same key used for this
        // activity's own intent.
        bundle.putSerializable("CameraInfo", cameraInfo);
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        // Adds the fragment to the llFragment container, then onFragmentShown selects tab 2.
        transaction.add(R.id.llFragment, fragment);
        transaction.commit();

        onFragmentShown();
    }

    @Override
    protected Fragment createFragment(int tabIndex) {
        // Reset so that any index other than 1 returns null rather than a previously built
        // fragment.
        currentFragment = null;

        if (tabIndex == 1) {
            calendarFragment = new CalendarFragment();
            calendarFragment.setOnDaySelectedListener(dateSelectListener);
            setTitleRes(R.string.Date);
            currentFragment = calendarFragment;
        }
        return currentFragment;
    }


    CalendarFragment.OnDaySelectedListener dateSelectListener = new CalendarFragment.OnDaySelectedListener() {
        @Override
        public void onDaySelected(CalendarDay day) {
            // Callbacks for days that are not selected start nothing.
            if (day.isSelected()) {
                Intent intent = new Intent(SearchCalendarActivity.this, SearchTimeLineActivity.class);
                intent.putExtra("CameraInfo", cameraInfo);
                intent.putExtra("Year", day.getYear());
                intent.putExtra("Month", day.getMonth());
                intent.putExtra("Day", day.getDay());
                // Passes the parent name through unchanged so the next screen gets the same value
                // this one received.
                intent.putExtra("ParentName", parentName);
                SearchCalendarActivity.this.startActivity(intent);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // Either value stays null when its extra is missing.
            cameraInfo = (ItemData) intent.getSerializableExtra("CameraInfo");
            parentName = intent.getStringExtra("ParentName");
        }
        super.onCreate(savedInstanceState);
    }
}
