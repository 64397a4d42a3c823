/*
 * Bookmark tab screen built on BaseTabActivity. The base class asks it for the tab click listener
 * and the fragment, and it supplies a BookmarkFragment wired to a callback that sets the title or
 * asks to log out. The bottom bar starts the other tab screens, reusing instances already running,
 * and back presses go to the fragment.
 */
package com.garmelin.ssm.bookmark;

import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import app.devicelist.BookmarkFragment;

import com.garmelin.ssm.common.BaseTabActivity;
import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.search.SearchListActivity;
import com.garmelin.ssm.setup.SetupActivity;
import com.garmelin.ssm21.R;

/**
 * Bookmark tab: lists the current server's bookmarks in a BookmarkFragment.
 */
public class BookmarkListActivity extends BaseTabActivity {

	private Fragment currentFragment;
	private BookmarkFragment bookmarkFragment;

	/**
	 * Bottom tab bar: the Live, Search and Setup ids start their screens; any other id does nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;

			switch (v.getId()) {
			case R.id.rlLiveView:
				intent = new Intent(BookmarkListActivity.this, LiveListActivity.class);
				break;
			case R.id.rlSearchView:
				intent = new Intent(BookmarkListActivity.this, SearchListActivity.class);
				break;
			case R.id.rlSetupView:
				intent = new Intent(BookmarkListActivity.this, SetupActivity.class);
				break;
			default:
				break;
			}

			if (intent != null) {
				// REORDER_TO_FRONT brings an existing instance of the target screen to the top
				// instead of starting another. SINGLE_TOP avoids a new instance when it is already
				// on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		}
	};

	/**
	 * onRefresh comes from a back press in normal mode and asks to confirm logout, as the other
	 * tabs do at their top level.
	 */
	BookmarkFragment.Listener callback = new BookmarkFragment.Listener() {
		@Override
		public void onRefresh() {
			confirmLogout(BookmarkListActivity.this);
		}

		@Override
		public void showTitle(String title) {
			setTitleText(title);
		}
	};

	@Override
	protected View.OnClickListener createTabClickListener() {
		return clickListener;
	}

	@Override
	protected void onFragmentShown() {
		// Marks tab 3 as selected in the bottom bar whenever the fragment is shown.
		selectTab(3);
	}

	/**
	 * Only index 1 produces a fragment; any other index returns null.
	 */
	@Override
	protected Fragment createFragment(int index) {
		// Reset first, so an index other than 1 returns null rather than a fragment left from an
		// earlier call.
		currentFragment = null;

		if (index == 1) {
			bookmarkFragment = new BookmarkFragment();
			bookmarkFragment.setListener(callback);
			setTitleRes(R.string.Bookmark_List);

			currentFragment = bookmarkFragment;
		}

		return currentFragment;
	}

	/**
	 * Back is always consumed and handed to the fragment, which leaves edit or delete mode or asks
	 * to log out.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// bookmarkFragment is set only by createFragment(1), so that call must have happened
			// before a back press arrives.
			bookmarkFragment.onComplete();
			return true;
		}

		// All other keys keep the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
