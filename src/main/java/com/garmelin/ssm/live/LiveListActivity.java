/*
 * Hosts four list fragments behind a tab bar and starts LivePlayerActivity when one of them hands
 * back a list of cameras. createFragment maps tab ids 1 to 4 to fragment instances made once as
 * fields, setting the title and attaching that fragment's callback each time. selectListTab
 * updates the button states and calls replaceFragment only when the id changes. The callbacks send
 * back presses to confirmLogout, titles to the title bar and camera selections to startPlayer,
 * which picks a grid size from the list length and play type. If the first favorites load is
 * empty, the favorites callback switches once to the site tab.
 */
package com.garmelin.ssm.live;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import app.devicelist.DeviceListFragment;
import app.devicelist.FavoriteListFragment;
import app.devicelist.LayoutFragment;
import app.devicelist.SiteListFragment;

import com.garmelin.ssm.bookmark.BookmarkListActivity;
import com.garmelin.ssm.common.BaseTabActivity;
import com.garmelin.ssm.common.CompletionCallback;
import com.garmelin.ssm.common.DialogHelper;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.search.SearchListActivity;
import com.garmelin.ssm.setup.SetupActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;

import java.util.ArrayList;

public class LiveListActivity extends BaseTabActivity {

    /**
     * The four list tab buttons; their selected state marks the current tab.
     */
    ImageButton favoriteTab;
    ImageButton siteTab;
    ImageButton layoutTab;
    ImageButton deviceTab;

    Fragment currentFragment;

    /**
     * When set, the next back press only clears it and does not reach the fragment.
     */
    private boolean backPending = false;
    /**
     * Stays true until the first empty favorites report, so showEmpty switches tabs at most once.
     */
    private boolean initialLoad = true;

    /**
     * Each fragment is created with the activity, and createFragment returns the same instance on
     * every switch to its tab.
     */
    FavoriteListFragment favoriteFragment = new FavoriteListFragment();
    DeviceListFragment  deviceFragment = new DeviceListFragment();
    SiteListFragment    siteFragment = new SiteListFragment();
    LayoutFragment      layoutFragment = new LayoutFragment();

    /**
     * Starts at 1 to match the favorites tab that onFragmentShown marks as selected. selectListTab
     * therefore ignores a first request for tab 1 instead of replacing the same fragment.
     */
    int currentTab = 1;

    /**
     * Opens the bookmark, search or setup screen; the flags bring a running instance to the front
     * rather than stacking a new one, and any other view id does nothing.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = null;
            switch (view.getId()) {
                case R.id.rlBookmarkView:
                    intent = new Intent(LiveListActivity.this, BookmarkListActivity.class);
                    break;
                case R.id.rlSearchView:
                    intent = new Intent(LiveListActivity.this, SearchListActivity.class);
                    break;
                case R.id.rlSetupView:
                    intent = new Intent(LiveListActivity.this, SetupActivity.class);
                    break;
            }
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    };

    /**
     * Shows a toast and starts nothing when the list is null or empty; otherwise it passes the
     * type, grid size, title and cameras to LivePlayerActivity.
     */
    private void startPlayer(ArrayList<ItemData> list, int type, String title) {

        Rect rect = new Rect();
        // The top of the visible display frame is recorded as the status bar height before the
        // player starts.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        TheApp.setStatusBarHeight(rect.top);

        // For types 4 and 5: one camera gives 1, two to four give 4, five to nine give 9 and more
        // than nine give 16; other types give 1 for one camera and 4 otherwise. For example, seven
        // cameras from the layout list give 9, but seven from the device list give 4.
        int streamCount = 4;
        if (list != null && list.size() > 0) {
            if (type == 4 || type == 5) {
                if (list.size() == 1)
                    streamCount = 1;
                else if (list.size() > 4) {
                    if (list.size() > 9)
                        streamCount = 16;
                    else
                        streamCount = 9;

                } else
                    streamCount = 4;
            } else {
                if (list.size() != 1)
                    streamCount = 4;
                else
                    streamCount = 1;
            }

            Intent intent = new Intent(LiveListActivity.this, LivePlayerActivity.class);
            intent.putExtra("PlayType", type);
            intent.putExtra("StreamCount", streamCount);
            intent.putExtra("ParentName", title);
            // An ArrayList resolves to the Serializable overload of putExtra, so every ItemData in
            // the list must serialize.
            intent.putExtra("CameraList", list);

            startActivity(intent);
        } else
            DialogHelper.showLongToast(LiveListActivity.this, R.string.EmptyCameraList);
    }

    FavoriteListFragment.ActionListener favoriteCallback =
            new FavoriteListFragment.ActionListener() {
        @Override
        public void onBack() {
            confirmLogout(LiveListActivity.this);
        }

        @Override
        public void setTitle(String title) {
            // A null or empty title falls back to the default title resource.
            if (title == null || "".equals(title))
                LiveListActivity.this.setTitleRes(R.string.Favorite_List);
            else
                LiveListActivity.this.setTitleText(title);
        }

        @Override
        public void updateList(ArrayList<ItemData> list, String title) {
            // Favorites always play with type 5, so their grid size follows the camera count.
            startPlayer(list, 5, title);
        }

        @Override
        public void showEmpty() {
            // Only the first empty report moves to the site tab; later ones leave the user on the
            // favorites tab.
            if (initialLoad) {
                initialLoad = false;
                selectListTab(3);
            }
        }
    };

    DeviceListFragment.DeviceListCallback deviceCallback = new DeviceListFragment.DeviceListCallback() {
        @Override
        public void goBack() {
            confirmLogout(LiveListActivity.this);
        }

        @Override
        public void setTitle(String title) {
            if (title == null || "".equals(title))
                LiveListActivity.this.setTitleRes(R.string.Site_List);
            else
                LiveListActivity.this.setTitleText(title);
        }

        @Override
        public void onSelectionResult(ArrayList<ItemData> cameras, int type, String title) {
            // The device list supplies its own play type, which decides how startPlayer sizes the
            // grid.
            startPlayer(cameras, type, title);
        }
    };

    SiteListFragment.SiteListCallback siteCallback = new SiteListFragment.SiteListCallback() {
        @Override
        public void onTopLevelBack() {
            confirmLogout(LiveListActivity.this);
        }

        @Override
        public void onTitleChanged(String title) {
            if (title == null || "".equals(title))
                LiveListActivity.this.setTitleRes(R.string.Site_List);
            else
                LiveListActivity.this.setTitleText(title);
        }

        @Override
        public void onChannelsSelected(ArrayList<ItemData> cameras, int type, String title) {
            startPlayer(cameras, type, title);
        }
    };

    LayoutFragment.ListHost layoutCallback = new LayoutFragment.ListHost() {

        @Override
        public void onBack() {
            confirmLogout(LiveListActivity.this);
        }

        @Override
        public void onSelected(ArrayList<ItemData> list, String title) {
            // Layouts always play with type 4, sharing the count-based grid rule with favorites.
            startPlayer(list, 4, title);
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The device button maps to id 2 and the site button to 3, matching the ids
            // createFragment uses.
            switch (v.getId()) {
                case R.id.Favorite_Tab_Button:
                    selectListTab(1);
                    break;
                case R.id.Site_Tab_Button:
                    selectListTab(3);
                    break;
                case R.id.Layout_Tab_Button:
                    selectListTab(4);
                    break;
                case R.id.Device_Tab_Button:
                    selectListTab(2);
                    break;
            }
        }
    };

    /**
     * The base class gets the bookmark, search and setup navigation listener here, while the list
     * tab buttons use tabClickListener, attached in onFragmentShown.
     */
    @Override
    protected View.OnClickListener createTabClickListener() {
        return navClickListener;
    }

    @Override
    protected void onFragmentShown() {
        // Favorites is the starting tab. Its button is marked selected and pressed here because
        // selectListTab(1) does nothing while currentTab is already 1.
        selectTab(1);

        // The tab buttons are looked up only here, so selectListTab dereferences null fields if it
        // runs before this method.
        favoriteTab = (ImageButton) findViewById(R.id.Favorite_Tab_Button);
        favoriteTab.setOnClickListener(tabClickListener);
        favoriteTab.setSelected(true);
        // Only the favorites button gets the pressed background; selectListTab later changes
        // selection state but never backgrounds.
        favoriteTab.setBackgroundResource(R.drawable.list_btn_press);

        siteTab = (ImageButton) findViewById(R.id.Site_Tab_Button);
        siteTab.setOnClickListener(tabClickListener);
        layoutTab = (ImageButton) findViewById(R.id.Layout_Tab_Button);
        layoutTab.setOnClickListener(tabClickListener);
        deviceTab = (ImageButton) findViewById(R.id.Device_Tab_Button);
        deviceTab.setOnClickListener(tabClickListener);
    }

    @Override
    protected void setBaseLayout() {
        setContentView(R.layout.live_fragmentactivity);
    }

    @Override
    protected Fragment createFragment(int requestID) {
        // An id outside 1 to 4 returns null and also sets currentFragment to null, so the back key
        // then reaches no fragment.
        Fragment fragment = null;
        switch (requestID) {
            case 1:
                fragment = favoriteFragment;
                setTitleRes(R.string.Favorite_List);
                favoriteFragment.setListener(favoriteCallback);
                break;
            case 2:
                fragment = deviceFragment;
                setTitleRes(R.string.DeviceServer_List);
                deviceFragment.setCallback(deviceCallback);
                break;
            case 3: {
                fragment = siteFragment;
                setTitleRes(R.string.Site_List);
                Bundle args = new Bundle();
                // The site fragment gets a fresh argument bundle on each switch to its tab.
                args.putInt("SetMode", 1);
                siteFragment.setArguments(args);
                siteFragment.setListener(siteCallback);
                break;
            }
            case 4:
                fragment = layoutFragment;
                setTitleRes(R.string.Layout_List);
                layoutFragment.setListener(layoutCallback);
                break;
        }
        // Kept for onKeyDown, which passes back presses to this fragment.
        currentFragment = fragment;
        return fragment;
    }

    /**
     * Switches only when id differs from currentTab, and ids outside 1 to 4 do nothing. The
     * button of the chosen tab is selected and the other three are deselected.
     */
    public void selectListTab(int id) {
        boolean pass = false;

        // For example, a tap on the site button while on favorites gives id 3 with currentTab 1,
        // so only the site button is selected, currentTab becomes 3 and replaceFragment(3) runs.
        if (id == 1 && currentTab != 1) {
            favoriteTab.setSelected(true);
            siteTab.setSelected(false);
            layoutTab.setSelected(false);
            deviceTab.setSelected(false);
            pass = true;
        } else if (id == 2 && currentTab != 2) {
            favoriteTab.setSelected(false);
            siteTab.setSelected(false);
            layoutTab.setSelected(false);
            deviceTab.setSelected(true);
            pass = true;
        } else if (id == 3 && currentTab!= 3) {
            siteTab.setSelected(true);
            favoriteTab.setSelected(false);
            layoutTab.setSelected(false);
            deviceTab.setSelected(false);
            pass = true;
        } else if (id == 4 && currentTab!= 4) {
            layoutTab.setSelected(true);
            siteTab.setSelected(false);
            favoriteTab.setSelected(false);
            deviceTab.setSelected(false);
            pass = true;
        }

        if (pass) {
            currentTab = id;
            replaceFragment(id);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (backPending)
                    backPending = false;
                else {
                    if (currentFragment instanceof CompletionCallback)
                        ((CompletionCallback)currentFragment).onComplete();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
