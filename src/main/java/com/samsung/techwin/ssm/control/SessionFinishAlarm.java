/*
 * Handles the alarm that ends a session. On receipt it passes false to Logger.setSessionAlarm,
 * then starts a background task that sends a signed DELETE to the session endpoint and afterwards
 * closes the app. The task reads the server info in onPreExecute, resolves a DDNS address if the
 * server uses one, builds the URL, signs the path with a timestamp and the stored password, and
 * sends the request with twenty-second timeouts. Whatever the response, and even when DDNS
 * resolution fails and nothing is sent, onPostExecute asks the current BaseActivity to kill the
 * app.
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
import app.net.Endpoint;
import app.net.RequestManager;
import app.util.CryptoUtil;
import app.util.Logger;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ServerInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SessionFinishAlarm extends BroadcastReceiver {
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("SessionFinishAlarm", "onReceive()");

        mContext = context;

        Logger.setSessionAlarm(context, false);
        new DeleteSessionTask().execute();
    }

    /**
     * session is filled in onPreExecute, which AsyncTask runs on the main thread before
     * doInBackground, so doInBackground never sees the field before it is assigned.
     */
    class DeleteSessionTask extends AsyncTask<Void, Void, Void> {
        ServerInfo session = null;

        @Override
        protected Void doInBackground(Void... params) {
            Message message = new Message();
            Endpoint endpoint = ApiEndpoint.DeleteSession;
            HttpURLConnection connection = null;
            // Stays -1 when no response code is read, for example when opening or connecting
            // throws.
            int statusCode = -1;

            try {
                // Resolve the server address through DDNS first.
                if (session.getAddressType() == 1) {
                    RequestManager.getInstance();
                    Message result = RequestManager.queryRedirection(session.getDdnsId());

                    if (result.arg1 == DdnsStatus.DDNSOn.getValue()) {
                        session.setHostAndPort((String)result.obj, result.arg2);
                    } else {
                        // Any status other than DDNSOn (4) skips the request, but onPostExecute
                        // still runs and closes the app.
                        return null;
                    }
                }

                // Send delete-session request.
                String urlPath = endpoint.getPath();
                URL url = new URL(
                        session.getScheme(endpoint.isAuthRequired()),
                        session.getHost(),
                        session.getEffectivePort(endpoint.isAuthRequired()),
                        urlPath);
                Logger.debug("SessionFinishAlarm", url.getPath());
                // Lower-casing lets the scheme check also match "HTTPS".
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
                    // Signs "path:timestamp" with the session password as key, e.g. path /s at
                    // 1234 signs "/s:1234"; x-ssm-date carries the same timestamp, so both must
                    // use this one value.
                    String signature = CryptoUtil.sign(url.getPath() + ":" + String.valueOf(timestamp), username);

                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    connection.setRequestMethod("DELETE");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("x-ssm-date", String.valueOf(timestamp));

                    // The header value is "TSM " plus Base64 of "userId:signature"; NO_WRAP keeps
                    // line breaks out of the header.
                    credentials = Base64.encodeToString((AppSession.getInstance().getUserId() + ":" + signature).getBytes("UTF-8"), Base64.NO_WRAP);

                    connection.setRequestProperty("Authorization", "TSM " + credentials);
                    connection.connect();

                    statusCode = connection.getResponseCode();
                    message.arg1 = statusCode;

                    connection.disconnect();
                    // Cleared so the finally block does not disconnect twice; after an exception
                    // it is still set and finally closes it.
                    connection = null;
                }
            } catch (Exception e) {
                Logger.info("SessionFinishAlarm", e.getMessage());
                message.arg1 = statusCode;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reached whatever the request outcome; with no current activity nothing is closed.
            Activity a = BaseActivity.current;
            if (a != null) {
                ((BaseActivity)a).killApp();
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
