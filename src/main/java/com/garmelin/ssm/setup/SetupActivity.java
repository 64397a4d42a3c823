/*
 * Hosts the settings tab of the tabbed main screen. Tab clicks jump to the live, bookmark or
 * search activities, reusing an existing instance rather than stacking a new one. Actions reported
 * by the settings fragment open the logout, about or help screens. The back key asks to confirm
 * logout instead of leaving.
 */
package com.garmelin.ssm.setup;

import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.devicelist.SettingsFragment;
import app.util.Logger;

import com.garmelin.ssm.bookmark.BookmarkListActivity;
import com.garmelin.ssm.common.BaseTabActivity;
import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.login.LogoutActivity;
import com.garmelin.ssm.search.SearchListActivity;
import com.garmelin.ssm21.R;

/**
 * 설정 화면
 */
public class SetupActivity extends BaseTabActivity {
    private static final String TAG = SetupActivity.class.getName();
    private SettingsFragment menuFragment;
    /**
     * Gates showTitle in onResume; while it stays false, every resume rewrites the title text.
     */
    private boolean titleShown = false;
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;

            int viewId = v.getId();
            switch (viewId) {
                case R.id.rlLiveView:
                    intent = new Intent(SetupActivity.this, LiveListActivity.class);
                    break;

                case R.id.rlBookmarkView:
                    intent = new Intent(SetupActivity.this, BookmarkListActivity.class);
                    break;

                case R.id.rlSearchView:
                    intent = new Intent(SetupActivity.this, SearchListActivity.class);
                    break;
            }

            // Other view ids leave intent null, so the click does nothing. With CLEAR_TOP and
            // SINGLE_TOP, if the target is already in the task, the activities above it are closed
            // and the existing instance receives the intent instead of a new copy being created.
            if (intent != null) {
                // 중복 Activity 제거(Activity 위로 쌓이는 현상 제거)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    };

    // 설정 fragment 이벤트 리스너
    SettingsFragment.OnActionListener setupCallback = new SettingsFragment.OnActionListener() {
        @Override
        public void onAction(String action) {
            // 각 화면으로 이동
            openSetupPage(action);
        }
    };

    // 각 설정 화면으로 이동
    private void openSetupPage(String pref) {
        Logger.log(TAG, "onSetupCallbackListener() Pref : " + pref);
        Intent intent = null;

        // Action strings map to screens: logout opens LogoutActivity with Mode 2, about opens
        // AboutActivity and help opens the PDF manual; any other string starts nothing.
        if (pref == "logout") {
            intent = new Intent(this, LogoutActivity.class);
            intent.putExtra("Mode", 2);
        } else if (pref == "about") {
            intent = new Intent(this, AboutActivity.class);
        } else if (pref == "help") {
            intent = new Intent(this, PdfViewerActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    // 타이틀바
    private void showTitle() {
        TextView text = (TextView) findViewById(R.id.left_text);
        text.setText(R.string.Setup);
    }

    @Override
    protected View.OnClickListener createTabClickListener() {
        return navigationClickListener;
    }

    @Override
    protected void onFragmentShown() {
        // Tab 4 is marked as selected whenever the fragment becomes visible.
        this.selectTab(4);

    }

    @Override
    protected Fragment createFragment(int tabIndex) {

        // The field is reset on each call, so only tab index 1 yields a SettingsFragment, wired to
        // setupCallback; any other index returns null.
        menuFragment = null;

        if (tabIndex == 1) {
            menuFragment = new SettingsFragment();
            menuFragment.setListener(setupCallback);

        }
        return menuFragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and never reaches the default handler, so this screen does not
        // finish on back unless confirmLogout does so.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmLogout(this);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.log(TAG, "onResume()");

        if (!titleShown) {
            showTitle();
        }
    }
}
