/*
 * Ends the session, either at once or after the user confirms, depending on the Mode extra, by
 * sending a DeleteSession request. The response arrives as a Message on LogoutHandler, which holds
 * the activity weakly and passes the message to handleResponse. An arg1 of 0 shows an error
 * message, 1 goes on without a message, and any other value is ignored. routeAfterLogout then
 * marks the app logged out and turns logging off. Based on the result's code, it clears saved
 * login data, shows a disconnection dialog first, or sets AppFlags.exitRequested, and then brings
 * LoginActivity to the front.
 */
package com.garmelin.ssm.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.util.Logger;

import com.garmelin.ssm.common.AppFlags;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.DialogHelper;
import app.base.BaseActivity;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;
import app.api.ApiEndpoint;
import app.result.ServiceResult;

import java.lang.ref.WeakReference;

public class LogoutActivity extends BaseActivity {

    /**
     * Created with the activity and kept for its lifetime, so every response goes through one
     * handler instance.
     */
    private final LogoutHandler handler = new LogoutHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TheApp.applyOrientation(this);

        // With no intent the mode falls back to 2 (confirm first); with an intent that lacks Mode
        // it is 3 (immediate).
        Intent intent = getIntent();

        // 2 : 확인 후 로그아웃, 1 / 3 : 바로 로그아웃
        int mode = (intent != null) ? intent.getIntExtra("Mode", 3) : 2;

        // Set before startLogout, so the handler is in place before any DeleteSession request is
        // sent.
        setHandler(handler);

        startLogout(mode);
    }

    /**
     * Types 1 and 3 send the request at once behind a spinner. Type 2 sends it only after the user
     * confirms, and the negative button or a cancel closes the activity without logging out. Any
     * other type does nothing, and the activity stays open.
     */
    public void startLogout(int type) {
        Logger.log("LogoutActivity", "startLogout() Type : " + type);

        if (type == 1 || type == 3) {
            showProgress();
            startDeleteRequest(ApiEndpoint.DeleteSession, null, type);
        } else if (type == 2) {
            DialogHelper.showCancelableConfirmDialog(this, R.string.Logout, R.string.Check_Logout,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress();
                            startDeleteRequest(ApiEndpoint.DeleteSession, null, type);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }
            );
        }
    }

    /**
     * Static, with a weak reference, so queued messages don't keep a finished activity alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class LogoutHandler extends Handler {
        private final WeakReference<LogoutActivity> activityReference;

        public LogoutHandler(LogoutActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            LogoutActivity activity = activityReference.get();
            if (activity != null) {
                activity.handleResponse(message);
            }
        }
    }

    private void handleResponse(Message msg) {
        // msg.obj is expected to be a ServiceResult whenever arg1 is 0 or 1.
        ServiceResult result = (ServiceResult) msg.obj;
        switch (msg.arg1) {
            // 0 : 오류 응답
            case 0:
                ResultCode resultCode = ResultCode.DEVICE_NG;
                String resultStr = "";
                if (result.data instanceof NetManagerErrorModel) {
                    NetManagerErrorModel serverError = (NetManagerErrorModel) result.data;
                    // Takes the first ResultCode whose tag matches the server code; with no match,
                    // the DEVICE_NG message is used.
                    for(ResultCode rs : ResultCode.values()) {
                        if(rs.matchesTag(serverError.code)) {
                            resultCode = rs;
                            break;
                        }
                    }

                    resultStr = getString(resultCode.getMessageId());

                    if (ResultCode.USER_ALREADY_LOCKED.matchesTag(serverError.code)
                            ||
                            ResultCode.USER_LOCK.matchesTag(serverError.code)) {
                        int retryLockTime = 0;
                        // A null, "null" or empty extra counts as 0 seconds. Any other
                        // non-numeric text throws NumberFormatException.
                        if (result.extra != null && !result.extra.equals("null") && !result.extra.equals("")) {
                            retryLockTime = Integer.parseInt(result.extra);
                        }

                        // For an extra of "30", the message becomes the lookup text, a space, and
                        // Login_Try_Again formatted with 30.
                        resultStr += " " + String.format(getString(R.string.Login_Try_Again), retryLockTime);
                    }

                    showMessage(resultStr);
                } else if (result.data instanceof ResultCode) {
                    // A ResultCode in data is shown through its own message resource.
                    resultCode = (ResultCode) result.data;
                    showResourceMessage(resultCode.getMessageId());
                } else {
                    // Any other payload shows the status name, for example "FAIL : " followed by
                    // the enum name.
                    resultStr = "FAIL : " + result.status.name();
                    showMessage(resultStr);
                }
                break;
            // Success shows nothing and goes straight on to routing.
            case 1:
                break;
            // Other arg1 values leave the activity as it is, with no routing.
            default:
                return;
        }

        // Both error and success reach this call, so the local logout completes even when the
        // server reports an error.
        routeAfterLogout(result.code);
    }

    /**
     * type here is the response's code, not the Mode extra.
     */
    private void routeAfterLogout(int type) {
        Intent intent;

        // Session and logging are switched off before any branch, so every route leaves the app
        // logged out.
        AppSession.setLoggedIn(false);
        Logger.setActive(this, false);
        Logger.setEnabled(this, false);

        // Code 2 clears the saved login info and returns to login at once.
        if (type == 2) {
            hideProgress();
            // 로그 아웃시 로그인 정보를 지운다.
            AppSession.clearLoginInfo();
            intent = new Intent(this, LoginActivity.class);
        } else {
            hideProgress();
            // Code 1 waits for the user to acknowledge a disconnection message; only its OK
            // handler clears the login info and opens LoginActivity, so the method returns without
            // starting anything.
            if (type == 1) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 로그 아웃시 로그인 정보를 지운다.
                        AppSession.clearLoginInfo();
                        Intent intent = new Intent(LogoutActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }
                };
                DialogHelper.showMessageDialog(this,
                        R.string.Logout,
                        getString(R.string.Disconnect_To_Server) + "\n"
                                + getString(R.string.Check_SSM_Network),
                        listener);
                return;
            } else {
                // Any other code keeps the login info and sets exitRequested before returning to
                // login.
                AppFlags.exitRequested = true;
                intent = new Intent(this, LoginActivity.class);
            }
        }

        // SINGLE_TOP with CLEAR_TOP reuses an existing LoginActivity in the task and closes the
        // activities above it, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
        finish();
    }
}
