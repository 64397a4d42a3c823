/*
 * Base for a tab-bar activity whose four tabs share one fragment container. onCreate applies the
 * orientation, sets the layout, wires each tab view to a listener from the subclass, and adds the
 * fragment for position 1. Subclasses supply the fragment for a position through createFragment,
 * the tab listeners through createTabClickListener, and a hook that showFragment runs after it
 * adds a fragment. showFragment puts a new fragment into llFragment, while replaceFragment swaps
 * out what the container holds.
 */
package com.garmelin.ssm.common;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;

import com.garmelin.ssm.login.LogoutActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;

abstract public class BaseTabActivity extends BaseActivity {

    private View tabBar;
    private TextView titleView;

    /**
     * A yes answer starts LogoutActivity with Mode 3; a no answer only closes the dialog. The
     * context passed in is used only to show the dialog.
     */
    protected void confirmLogout(Context context) {
        DialogHelper.showYesNoDialog(context, R.string.DoFinish,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BaseTabActivity.this, LogoutActivity.class);
                        intent.putExtra("Mode", 3);
                        startActivity(intent);
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
    }

    protected void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * initTabBar calls this once for each tab view, so each of the four tabs gets its own listener
     * instance.
     */
    protected abstract View.OnClickListener createTabClickListener();

    /**
     * Runs right after showFragment commits its transaction; commit only schedules the change, so
     * the fragment may not be attached yet.
     */
    protected abstract void onFragmentShown();

    /**
     * initTabBar looks up TapBar and left_text in the layout set here, so any override must still
     * contain both views.
     */
    protected void setBaseLayout() {
        setContentView(R.layout.common_fragmentactivity);
    }

    protected void initTabBar() {
        tabBar = findViewById(R.id.TapBar);
        
        tabBar.findViewById(R.id.rlLiveView).setOnClickListener(createTabClickListener());
        tabBar.findViewById(R.id.rlSearchView).setOnClickListener(createTabClickListener());
        tabBar.findViewById(R.id.rlBookmarkView).setOnClickListener(createTabClickListener());
        tabBar.findViewById(R.id.rlSetupView).setOnClickListener(createTabClickListener());
        
        // titleView is set only here, so setTitleText and setTitleRes throw NullPointerException
        // if they run before initTabBar.
        titleView = (TextView) findViewById(R.id.left_text);
    }

    protected void showFragment(int position) {
        Fragment fragment;
        fragment = createFragment(position);

        // The position reaches the fragment as its "index" argument, added to any arguments
        // createFragment set; replaceFragment does not set it.
        Bundle localBundle = fragment.getArguments();
        if (localBundle == null)
            localBundle = new Bundle();
        localBundle.putInt("index", position);
        fragment.setArguments(localBundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // add rather than replace, so every call puts another fragment into llFragment on top of
        // any that are already there.
        transaction.add(R.id.llFragment, fragment);
        transaction.commit();
        onFragmentShown();
    }

    /**
     * Unlike showFragment, this does not call onFragmentShown, and it removes whatever fragments
     * llFragment held.
     */
    protected void replaceFragment(int position) {
        Fragment fragment = createFragment(position);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.llFragment, fragment);
        transaction.commit();
    }

    /**
     * The result must not be null, because showFragment reads its arguments straight away.
     */
    abstract protected Fragment createFragment(int position);

    protected void setTitleRes(int id) {
        titleView.setText(id);
    }

    /**
     * Looks up TapBar again on every call. Only indices 1 to 4 select a tab, and other values
     * change nothing. No tab is ever deselected, so a tab selected earlier stays selected.
     */
    protected void selectTab(int tabIndex) {
    	tabBar = findViewById(R.id.TapBar);
    	
    	if (tabIndex == 1) {
			tabBar.findViewById(R.id.rlLiveView).setSelected(true);
			tabBar.findViewById(R.id.rlLiveView).setFocusable(true);
		} else if (tabIndex == 2) {
			tabBar.findViewById(R.id.rlSearchView).setSelected(true);
			tabBar.findViewById(R.id.rlSearchView).setFocusable(true);
		} else if (tabIndex == 3) {
			tabBar.findViewById(R.id.rlBookmarkView).setSelected(true);
			tabBar.findViewById(R.id.rlBookmarkView).setFocusable(true);
		} else if (tabIndex == 4) {
			tabBar.findViewById(R.id.rlSetupView).setSelected(true);
			tabBar.findViewById(R.id.rlSetupView).setFocusable(true);
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TheApp.applyOrientation(this);

        // The order matters: initTabBar finds its views in the layout set here, and the
        // onFragmentShown hook in showFragment may use the title view that initTabBar found.
        setBaseLayout();
        initTabBar();
        showFragment(1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
