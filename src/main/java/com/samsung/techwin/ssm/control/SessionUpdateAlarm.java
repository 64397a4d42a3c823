/*
 * Renews the server session each time its alarm fires and ends the session after repeated
 * failures. A static counter, shared by every receiver instance in the process, counts alarms
 * since the last successful renewal. While the count is below five, each alarm passes true to
 * Logger.setSessionAlarm, increments the count and starts a task that sends a signed PUT to the
 * session endpoint. The task resolves a DDNS address when needed, signs the path with a timestamp
 * and the stored password, and maps the HTTP status to a ResultCode; only SUCCESS resets the
 * counter. Once the count reaches five, the next alarm resets it and either opens the logout
 * screen or, in the background, kills the app.
 */
package com.samsung.techwin.ssm.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Base64;

import app.api.ApiEndpoint;
import app.base.BaseActivity;
import app.base.BaseApplication;
import app.net.Endpoint;
import app.net.RequestManager;
import app.util.CryptoUtil;
import app.util.Logger;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm.login.LogoutActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SessionUpdateAlarm extends BroadcastReceiver {
    /**
     * Incremented before each request and reset only by a successful renewal or by the logout
     * branch; five failed renewals bring it to 5, and the sixth alarm logs out without sending a
     * request.
     */
    private static int errorCount = 0;
    Context mContext;

    /**
     * Only HTTP 200 counts as success; any other code, such as 204, 401 or the -1 left when no
     * response was read, becomes DEVICE_NG.
     */
    private ResultCode toResultCode(Message message) {
        ResultCode result = ResultCode.SUCCESS;

        if (message.arg1 == HttpURLConnection.HTTP_OK) {
            result = ResultCode.SUCCESS;
        } else {
            result = ResultCode.DEVICE_NG;
        }

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("SessionUpdateAlarm", "onReceive() mErrorCount = " + errorCount);

        mContext = context;

        if (errorCount >= 5) {
            errorCount = 0;

            // Too many failed renewals: log out in the foreground, otherwise close the app.
            if (((BaseApplication)context.getApplicationContext()).isForeground()) {
                // NEW_TASK is needed because the activity is started from a receiver's
                // non-activity context; Mode 1 is passed through to LogoutActivity as given.
                Intent intentLogout = new Intent(mContext, LogoutActivity.class);
                intentLogout.putExtra("Mode", 1);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intentLogout);
            } else {
                Activity a = BaseActivity.current;
                if (a != null) {
                    ((BaseActivity)a).killApp();
                }
            }
        }
        else {
            Logger.setSessionAlarm(mContext, true);

            // Counted before the result is known, so a renewal still in flight already counts as a
            // failure until onPostExecute resets it.
            errorCount++;
            new UpdateSessionTask().execute();
        }
    }

    /**
     * session is assigned in onPreExecute, which runs on the main thread before doInBackground.
     */
    class UpdateSessionTask extends AsyncTask<Void, Void, ResultCode> {
        ServerInfo session = null;

        @Override
        protected ResultCode doInBackground(Void... params) {
            Message message = new Message();
            Endpoint endpoint = ApiEndpoint.PutSession;
            HttpURLConnection connection = null;
            int statusCode = -1;

            try {
                // Resolve the server address through DDNS first.
                if (session.getAddressType() == 1) {
                    RequestManager.getInstance();
                    Message result = RequestManager.queryRedirection(session.getDdnsId());

                    if (result.arg1 == DdnsStatus.DDNSOn.getValue()) {
                        session.setHostAndPort((String)result.obj, result.arg2);
                    } else {
                        // The null returned when DDNS is not DDNSOn is not SUCCESS, so
                        // onPostExecute leaves the counter raised and the attempt counts as a
                        // failure.
                        return null;
                    }
                }

                // Send heart-beat request.
                String urlPath = endpoint.getPath();
                URL url = new URL(
                        session.getScheme(endpoint.isAuthRequired()),
                        session.getHost(),
                        session.getEffectivePort(endpoint.isAuthRequired()),
                        urlPath);
                Logger.debug("SessionUpdateAlarm", url.getPath());
                if (url.getProtocol().toLowerCase().equals("https")) {
                    RequestManager.usePlatformTrust();
                    HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
                    https.setHostnameVerifier(RequestManager.platformHostnameVerifier);
                    connection = https;
                } else {
                    connection = (HttpURLConnection)url.openConnection();
                }

                if (connection != null) {
                    String credentials = null;
                    long timestamp = System.currentTimeMillis();
                    String username = session.getPassword();
                    // Signs "path:timestamp" with the session password; x-ssm-date carries the
                    // same timestamp, e.g. path /s at 1234 signs "/s:1234" and sends 1234.
                    String signature = CryptoUtil.sign(url.getPath() + ":" + String.valueOf(timestamp), username);

                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    connection.setRequestMethod("PUT");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("x-ssm-date", String.valueOf(timestamp));

                    // Authorization is "TSM " plus unwrapped Base64 of "userId:signature".
                    credentials = Base64.encodeToString((AppSession.getInstance().getUserId() + ":" + signature).getBytes("UTF-8"), Base64.NO_WRAP);

                    connection.setRequestProperty("Authorization", "TSM " + credentials);
                    connection.connect();

                    statusCode = connection.getResponseCode();
                    message.arg1 = statusCode;

                    connection.disconnect();
                    // Cleared so finally skips a second disconnect; after an exception it stays
                    // set and finally closes it.
                    connection = null;
                }
            } catch (Exception e) {
                Logger.info("SessionUpdateAlarm", e.getMessage());
                // statusCode is still -1 unless the exception came after the response code was
                // read, so the result maps to DEVICE_NG.
                message.arg1 = statusCode;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            ResultCode result = toResultCode(message);
            result.isSuccess();

            return result;
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            // Written as SUCCESS.equals(result) so a null result from the DDNS branch causes no
            // NullPointerException and simply leaves the counter as it is.
            if (ResultCode.SUCCESS.equals(result)) {
                errorCount = 0;
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            session = AppSession.getServerInfo();
        }
    }
}
