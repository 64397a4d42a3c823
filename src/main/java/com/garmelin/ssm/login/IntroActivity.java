/*
 * Shows the intro screen, asks for permission to write external storage, and then moves on to the
 * login screen. Until a result arrives, onResume runs the permission check. Either result records
 * the outcome through DbFacade and starts LoadTask. LoadTask shows a spinner, waits one second off
 * the main thread, sets AppFlags.autoLoginPending, opens LoginActivity and finishes this activity.
 * onCreate reads the AutoLogin extra into autoLogin.
 */
package com.garmelin.ssm.login;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.garmelin.ssm.common.AppFlags;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import app.base.BaseActivity;
import app.db.DbFacade;
import app.util.Logger;

import java.util.ArrayList;

public class IntroActivity extends BaseActivity {

    private int loginAttempts = 0;
    /**
     * Set by either permission result, so that later resumes, such as the one after the permission
     * dialog closes, don't run the check again.
     */
    private boolean permissionHandled = false;
    private boolean autoLogin = false;

    /*
        // Intent 추가 파라메터
        1. autologin : 자동 로그인 시도 여부
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TheApp.applyOrientation(this);
        setContentView(R.layout.intro);

        Logger.log("IntroActivity", "onCreate()");

        // 파라메터 가져 오기
        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra leaves autoLogin false.
            autoLogin = intent.getBooleanExtra("AutoLogin", false);
            Logger.log("IntroActivity", "onCreate() AutoLogin : " + autoLogin);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("IntroActivity", "onDestroy()");
    }

    @Override
    protected void onResume() {
        // Runs on every resume until a result arrives, so leaving and coming back before answering
        // asks again.
        if(!permissionHandled) {
            new TedPermission(this)
                    .setPermissionListener(permissionListener)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        }
        super.onResume();
    }

    /**
     * Left empty, so Back does nothing while the intro is shown.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Grant and denial follow the same path apart from the stored flag, so a denial still reaches
     * the login screen.
     */
    PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            permissionHandled = true;
            DbFacade.updatePermission("writeexternal", true);
            new LoadTask().execute();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            permissionHandled = true;
            DbFacade.updatePermission("writeexternal", false);
            new LoadTask().execute();
        }
    };

    /**
     * 프로그레스 창 생성이랑 로그인 화면 실행
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        /**
         * 프로그레스 창 생성
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(IntroActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user can't dismiss the spinner before the login screen opens.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * 1초간 대기
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interruption only prints the trace; the task still returns, and onPostExecute
                // still runs.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 로그인 화면 startActivity
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the wait, so the dialog is dismissed before the
            // activity finishes.
            progressDialog.dismiss();
            Intent loginScreen = new Intent(IntroActivity.this, LoginActivity.class);
            // The flag is set to true on every run, whatever the AutoLogin extra was.
            AppFlags.autoLoginPending = true;
            startActivity(loginScreen);
            // Finishing here keeps the intro off the back stack, so Back from the login screen
            // doesn't return to it.
            IntroActivity.this.finish();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
