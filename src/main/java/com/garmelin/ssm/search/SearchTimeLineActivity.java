/*
 * Shows the recording timeline of one camera for one day and starts single-camera playback from
 * it. onCreate reads the camera, date and parent name from the intent. showFragment hands the
 * camera and date to a TimelineFragment as arguments, and that fragment's play request launches
 * SearchSinglePlayerActivity with the chosen start time, time range and overlap. Tab buttons
 * switch to the setup, live and bookmark screens.
 */
package com.garmelin.ssm.search;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import app.devicelist.TimelineFragment;

import com.garmelin.ssm.bookmark.BookmarkListActivity;
import com.garmelin.ssm.common.BaseTabActivity;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.setup.SetupActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;

public class SearchTimeLineActivity extends BaseTabActivity {
		
	// Fragment
	private Fragment currentFragment;
	private TimelineFragment timeLineFragment;
	
	/**
	 * Holds a 1-based month, converted from the 0-based intent extra in onCreate.
	 */
	private CalendarDay date;
	private ItemData cameraInfo;
	private String parentName;

	/**
	 * Click event handler
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = null;
		
			switch (v.getId()) {
			case R.id.rlSetupView:
				intent = new Intent(SearchTimeLineActivity.this, SetupActivity.class);
				break;
			case R.id.rlLiveView:
				intent = new Intent(SearchTimeLineActivity.this, LiveListActivity.class);
				break;
			case R.id.rlBookmarkView:
				intent = new Intent(SearchTimeLineActivity.this, BookmarkListActivity.class);
				break;
			default:
				break;
			}
			
			if (intent != null) {
				// CLEAR_TOP together with SINGLE_TOP reuses a running instance of the target
				// screen and closes any activities stacked above it.
				intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Callback to handle selected items in record list
	 */
	TimelineFragment.PlayerListener callback = new TimelineFragment.PlayerListener() {

		@Override
		public void onPlayRequested(ItemData cameraInfo, long a_startTime, String a_sStartTime, String a_sEndTime, int overlap) {
			Rect rect = new Rect();
			Window win = SearchTimeLineActivity.this.getWindow();
			// The top of the visible display frame is the space taken by the status bar; it is
			// stored app-wide before the player opens.
			win.getDecorView().getWindowVisibleDisplayFrame(rect);
			
			// Pass the top of the visible display frame
			TheApp.setStatusBarHeight(rect.top);
			
			Intent intent = new Intent(SearchTimeLineActivity.this, SearchSinglePlayerActivity.class);
			intent.putExtra("CameraInfo", cameraInfo);
			intent.putExtra("Time", a_startTime);
			intent.putExtra("StartTime", a_sStartTime);
			intent.putExtra("EndTime", a_sEndTime);
			intent.putExtra("Overlap", overlap);
			intent.putExtra("MultiRecord", "H");
			intent.putExtra("ParentName", parentName);
			startActivity(intent);
		}	
	};
	
	
	// Overridden functions
	@Override
	protected OnClickListener createTabClickListener () {
		return clickListener;
	}
	
	@Override
	protected void onFragmentShown () {
		selectTab(2);
	}
	
	@Override
	protected void showFragment (int index) {
		// createFragment returns a fragment only for index 1.
		Fragment nFragment = createFragment(index);
		Bundle nBundle = new Bundle();
		
		// The keys match the intent extras read in onCreate, but Month is passed on already
		// 1-based.
		nBundle.putSerializable("CameraInfo", cameraInfo);
        nBundle.putInt("Year", date.getYear());
        nBundle.putInt("Month", date.getMonth());
        nBundle.putInt("Day", date.getDay());
        nFragment.setArguments(nBundle);
		
		FragmentManager nFragmentManager = getFragmentManager();
		FragmentTransaction nFragmentTransaction = nFragmentManager.beginTransaction();
		
		nFragmentTransaction.add(R.id.llFragment, nFragment);
		
		nFragmentTransaction.commit();
		
		onFragmentShown();
	}

	@Override
	protected Fragment createFragment(int index) {
		currentFragment = null;
		
		if (index == 1) {
			timeLineFragment = new TimelineFragment();
			timeLineFragment.setPlayerListener(callback);
			setTitleText(cameraInfo.getName());
			currentFragment = timeLineFragment;

		}
		
		return currentFragment;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish() closes this screen whatever the base back handling did.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle a_savedInstanceState) {
		
		// The fields are filled before super.onCreate, since showFragment and createFragment
		// dereference date and cameraInfo.
		Intent nIntent = getIntent();
		if (nIntent != null) {
			cameraInfo = (ItemData) nIntent.getSerializableExtra("CameraInfo");
			date = new CalendarDay();
			date.setYear(nIntent.getIntExtra("Year", -1)); // -1 error year
			// Example: a Month extra of 4 is stored as 5; a missing Month becomes 0, while a
			// missing Year or Day stays -1.
			date.setMonth(nIntent.getIntExtra("Month", -1)+1); // -1 error month, month type is 0 - based
			date.setDay(nIntent.getIntExtra("Day", -1)); // -1 error day
			
			parentName = nIntent.getStringExtra("ParentName");
			
		}
		
		super.onCreate(a_savedInstanceState);
	}
}
