/*
 * Gives activities shared helpers: toasts, a non-cancellable spinner, and request starters that
 * all go through the BaseApplication fetched in onCreate, with the activity as the ResultListener.
 * Results reach onRequestResult and are forwarded as Messages to the Handler a subclass installs
 * with setHandler. onCreate must run before any request method, because it sets application.
 */
package app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.net.Endpoint;
import app.net.ResultListener;
import app.result.RequestParams;
import app.result.ServiceResult;

import app.util.Logger;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.DialogHelper;

import androidx.core.app.ActivityCompat;

/**
 * Activity 기본 클래스
 * - Result 메시지는 Handler로 전달하여 UI 처리함
 */
public class BaseActivity extends Activity implements ResultListener {
    /**
     * Overwritten by each onCreate, so it holds the most recently created BaseActivity.
     */
    public static Activity current;
    protected final Object lock = new Object();
    ProgressDialog progressDialog = null;
    BaseApplication application;
    /**
     * While this is null, onRequestResult drops results.
     */
    private Handler handler = null;

    protected void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startRequest(Endpoint endpoint, RequestParams requestParams, String id, String pw, String host, int port, int requestId) {
        application.startRequest(BaseActivity.this, endpoint, requestParams, this, id, pw, host, port, requestId);
    }

    protected void showMessage(String text) {
        DialogHelper.showShortToastText(BaseActivity.this, text);
    }

    protected void showResourceMessage(int resId) {
        DialogHelper.showShortToast(BaseActivity.this, resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (BaseApplication) getApplication();

        current = BaseActivity.this;
    }

    protected void showProgress() {
        // A new dialog is built only when none is showing, so repeated calls do not stack
        // spinners.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    protected void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Dropping the reference makes the next showProgress build a fresh dialog.
            progressDialog = null;
        }
    }

    @Override
    public void onRequestStart(Endpoint event) {

    }

    @Override
    public void onRequestResult(Endpoint event, Object result) {
        if (handler != null) {
            // The cast means any result that is not a ServiceResult throws here; arg1 is 1 on
            // success and 0 otherwise, and obj carries the whole result.
            ServiceResult serviceResult = (ServiceResult) result;

            Message message = new Message();
            message.arg1 = serviceResult.success ? 1 : 0;
            message.obj = serviceResult;
            handler.sendMessage(message);
        }
    }

    public void startRequests(Endpoint endpoint, String[] sets) {
        // Uses request code 0.
        startBatchRequest(endpoint, sets, 0);
    }

    public void startBatchRequest(Endpoint endpoint, String[] sets, int requestCode) {
        application.startBatch(BaseActivity.this, endpoint, sets, this, requestCode);
    }

    public void startDeleteRequest(Endpoint endpoint, String[] sets, int requestCode) {
        application.startDelete(BaseActivity.this, endpoint, sets, this, requestCode);
    }

    public void queueRequests(Endpoint endpoint, String[] sets) {
        // Reaches the same executeGetBatch call as startBatchRequest, just through the
        // application's queueBatch.
        application.queueBatch(BaseActivity.this, endpoint, sets, this, 0);
    }

    public void queueBatchRequests(Endpoint endpoint, String[] sets, int requestCode) {
        application.queueBatch(BaseActivity.this, endpoint, sets, this, requestCode);
    }

    public void startPlainRequest(Endpoint endpoint) {
        // Sends null sets with request code 0.
        startRequests(endpoint, null);
    }

    public void startTaggedRequest(Endpoint endpoint, String tag, int requestCode) {
        // Goes to the application's POST path with null sets.
        application.startTaggedBatch(BaseActivity.this, endpoint, null, this, tag, requestCode);
    }

    public void killApp() {
        // Logs the user out and turns off file and general logging before clearing login info,
        // then finishes this activity and those below it in the task with the same affinity, and
        // ends the process with status 0.
        AppSession.setLoggedIn(false);

        Logger.setFileEnabled(this, false);
        Logger.setEnabled(this, false);
        
        AppSession.clearLoginInfo();

        Logger.log("BaseActivity", "appKill finishAffinity");
        
        ActivityCompat.finishAffinity(this);

        System.runFinalization();
        System.exit(0);
    }

    protected void showMessageText(String text) {
        DialogHelper.showShortToastText(BaseActivity.this, text);
    }

    protected void showResourceMessageAlt(int resId) {
        DialogHelper.showShortToast(BaseActivity.this, resId);
    }
}
