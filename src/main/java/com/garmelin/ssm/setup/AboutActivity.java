package com.garmelin.ssm.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import app.util.Logger;

import app.base.BaseActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;

/**
 * 앱 정보 화면
 */
public class AboutActivity extends BaseActivity {

    // 화면 최초 생성
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Orientation is applied after the layout is set, locking non-tablet devices to portrait.
        TheApp.applyOrientation(this);

        Logger.log("AboutActivity", "############ onCreate()");
        TextView text = (TextView) findViewById(R.id.left_text);
        text.setText(R.string.About);

        Context context = this;
        TextView version = (TextView) findViewById(R.id.tvVersion);
        TextView date = (TextView) findViewById(R.id.tvCreateDate);
        TextView companyname = (TextView) findViewById(R.id.tvCopyright);

        version.setText(getString(R.string.Version) + " : " + getString(R.string.Version_num));
        date.setText(getString(R.string.Created_Date) + " : " + TheApp.getBuildDate(context));
        companyname.setText(getString(R.string.Copyright) + " : " + getString(R.string.Techwin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 터치 하면 종료
        finish();

        // Any touch that reaches the activity finishes it, and returning true marks the event as
        // consumed.
        return true;
    }
}
