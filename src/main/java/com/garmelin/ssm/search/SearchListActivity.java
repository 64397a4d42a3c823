/*
 * Drives the search tab's site list. createFragment builds a SiteListFragment in search mode and
 * attaches a callback, which updates the title, asks to log out when backing out of the top level,
 * or opens the calendar screen for the chosen channel. Tab buttons jump to the setup, live and
 * bookmark screens, and the back key goes to the fragment instead of closing the activity.
 */
package com.garmelin.ssm.search;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import app.devicelist.SiteListFragment;

import com.garmelin.ssm.bookmark.BookmarkListActivity;
import com.garmelin.ssm.common.BaseTabActivity;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.setup.SetupActivity;
import com.garmelin.ssm21.R;

import java.util.ArrayList;

public class SearchListActivity extends BaseTabActivity {
	
	private Fragment currentFragment;
	private SiteListFragment searchFragment;
	
	/**
	 * While true, the next back key press is swallowed and the flag is cleared, so only one press
	 * is ignored.
	 */
	private boolean ignoreBack = false;
	
		/**
		 * Click event handler
		 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = null;

			switch (v.getId()) {
			case R.id.rlSetupView:
				intent = new Intent(SearchListActivity.this, SetupActivity.class);
				break;
			case R.id.rlLiveView:
				intent = new Intent(SearchListActivity.this, LiveListActivity.class);
				break;
			case R.id.rlBookmarkView:
				intent = new Intent(SearchListActivity.this, BookmarkListActivity.class);
				break;
			default:
				break;
			}
			
			if (intent != null) {
				// REORDER_TO_FRONT brings an existing instance of the target screen forward
				// instead of stacking a new copy on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		}
	};
		/**
		 * Callback to get active camera list
		 */
	SiteListFragment.SiteListCallback callback = new SiteListFragment.SiteListCallback() {
		@Override
		public void onTopLevelBack() {
			confirmLogout(SearchListActivity.this);
		}

		@Override
		public void onTitleChanged(String sTitle) {
			// A null or empty title falls back to the site list title resource.
			if (sTitle != null && !"".equals(sTitle)) {
				setTitleText(sTitle);
			}
			else {
				setTitleRes(R.string.Site_List);
			}
		}

		@Override
		public void onChannelsSelected(ArrayList<ItemData> list, int nGroupId, String sParentName) {
			Intent nIntent = null;
			nIntent = new Intent(SearchListActivity.this, SearchCalendarActivity.class);
			// Only the first selected item is passed on, so the list must hold at least one item.
			nIntent.putExtra("CameraInfo", list.get(0));
			nIntent.putExtra("ParentName", sParentName);
			startActivity(nIntent);
		}
	};
	
	
	// Overridden functions
		/**
		 * Implemented for creating the OnClickListener setter
		 */
	@Override
	protected OnClickListener createTabClickListener () {
		return clickListener;
	}
	
		/**
		 * Implemented for setting the tab button state
		 */
	@Override
	protected void onFragmentShown () {
		selectTab(2);
	}
	
		/**
		 * Implemented for creating the fragment and set the callback listener
		 */
	@Override
	protected Fragment createFragment(int index) {
		currentFragment = null;
		
		// Only index 1 yields a fragment; any other index returns null.
		if (index == 1) {
			searchFragment = new SiteListFragment();
			searchFragment.setListener(callback);
			setTitleRes(R.string.Site_List);
			
			Bundle args = new Bundle();
			args.putInt("SetMode", 2); 
			searchFragment.setArguments(args);
			
			currentFragment = searchFragment;
		}
		
		return currentFragment;
	}
	
	@Override
	public boolean onKeyDown(int a_nKeyCode, KeyEvent a_rEvent)
	{
		switch (a_nKeyCode)
		{
		// Back is always consumed by returning true, so the activity never finishes here; when
		// ignoreBack is clear, the fragment's onComplete handles the press.
		case KeyEvent.KEYCODE_BACK:
			if (ignoreBack) {
				ignoreBack = false;
			}
			else {
				((SiteListFragment)currentFragment).onComplete();
			}
			return (true);
		}
		
		return (super.onKeyDown(a_nKeyCode, a_rEvent));
	}
}
