/*
 * Adds ServerListFragment on first creation and, after a recreation, finds the copy the fragment
 * manager restored, so only one is ever attached; BACK is handed to that fragment.
 */
package com.garmelin.ssm.server;

import android.os.Bundle;

import app.base.BaseActivity;
import app.devicelist.ServerListFragment;
import app.util.Logger;

import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;

/**
 * 서버 목록 화면
 * Hosts ServerListFragment. A picked server comes back to the caller as RESULT_OK with its "rowId";
 * leaving without a pick gives RESULT_CANCELED.
 */
public class ServerListActivity extends BaseActivity {

	private static final String TAG = "ServerListActivity";

	/**
	 * Kept so BACK can reach the fragment; it is null only if the container held no such fragment
	 * after a restore.
	 */
	private ServerListFragment serverListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TheApp.applyOrientation(this);

		Logger.log(TAG, "############ onCreate()");

		setContentView(R.layout.server_list_activity);

		// With a saved state the framework has already re-added the fragment, and adding it again
		// would stack a second one in the container.
		if (savedInstanceState == null) {
			serverListFragment = new ServerListFragment();
			getFragmentManager().beginTransaction().add(R.id.llFragment, serverListFragment).commit();
		} else {
			serverListFragment = (ServerListFragment) getFragmentManager().findFragmentById(R.id.llFragment);
		}
	}

	/**
	 * BACK 키는 fragment로 전달한다: 편집/삭제 모드이면 목록 모드로 돌아가고, 목록 모드이면 화면을 닫는다.
	 */
	@Override
	public void onBackPressed() {
		if (serverListFragment != null) {
			serverListFragment.onComplete();
		} else {
			finish();
		}
	}
}
