/*
 * Checks a server's reachability and version on a background thread and posts the outcome to a
 * Handler. When the config's address type is 1, it first resolves host and port through
 * RequestManager.queryRedirection and writes them back into the shared ServerInfo. It then sends
 * an unsigned GET to the endpoint path. A 200 reply gives SUCCESS, the optional sslport header and
 * a flag saying whether the ServerVersion header is newer than TheApp.version; anything else gives
 * DEVICE_NG.
 */
package app.net;

import android.os.Handler;
import android.os.Message;

import app.api.ApiEndpoint;
import app.result.ServiceResult;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.DdnsStatus;
import com.samsung.techwin.ssm.control.ResultCode;
import app.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * 접속 버전 확인용 HTTP Request 요청을 수행하는 Thread
 * */

public class VersionCheckThread extends Thread {
    private final String tag = VersionCheckThread.class.getName();

	/**
	 * Receives the single Message from deliver(), with the ServiceResult in obj.
	 */
	private Handler handler;

    Endpoint endpoint;

    /**
     * run() changes this object when redirection succeeds, so every holder of the same ServerInfo
     * sees the resolved host and port afterwards.
     */
    ServerInfo config = null;

    static {
        new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    public VersionCheckThread(Handler h, ServerInfo config, Endpoint e) {
        handler = h;
        this.config = config;
        endpoint = e;
    }


    /**
     * Nothing is parsed and code is not set here: success leaves data untouched, and failure puts
     * the ResultCode into data. arg1 is 1 for success and 0 otherwise.
     */
    private void deliver(ServiceResult result) {
        try {
            Object obj = null;
            if (result.status.isSuccess()) {
                result.success = true;
            }else {
                result.success = false;
                obj = result.status;
                result.data = obj;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.success = false;
            result.data = ResultCode.DEVICE_NG;
        }

        Message m = new Message();
        m.arg1 = result.success ? 1 : 0;
        m.obj = result;
        // Handler로 HTTP Request 호출 완료 전달
        handler.sendMessage(m);
    }

    @Override
    public void run() {
        ServiceResult result = new ServiceResult();
        String.format("service %s :: %s", ((Enum) endpoint).name(), endpoint.getPath());
        try {
            // port가 1인 경우 포트맵핑을 통해 접속정보 읽도록 함
            if (config.getAddressType() == 1) {
                RequestManager.getInstance();
                // As used below, the reply's arg1 holds a DdnsStatus value, obj the host string
                // and arg2 the port.
                Message msgMapping = RequestManager.queryRedirection(config.getDdnsId());
                if(msgMapping.arg1 != DdnsStatus.DDNSOn.getValue()) {
                    // the lookup failed: reported like a server that cannot be reached
                    result.status = ResultCode.DEVICE_NG;
                    result.target = (ApiEndpoint) endpoint;
                    deliver(result);
                    return;
                }

                // Host and port are overwritten before the URL is built, so the request goes to
                // the resolved address.
                config.setHostAndPort((String) msgMapping.obj, msgMapping.arg2);
            }

            HttpURLConnection connection;
            String path = endpoint.getPath();

            // The auth flag is passed as false for the scheme and port, and no Authorization
            // header is sent.
            URL url = new URL(config.getScheme(false), config.getHost(), config.getEffectivePort(false), path);

            Logger.v(tag, url.getPath());

            connection = (HttpURLConnection) url.openConnection();

            if (connection != null) {
                long localTime = System.currentTimeMillis();

                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setRequestMethod(HttpConstants.HttpMethod.GET.name());
                connection.setRequestProperty("Content-Type", "application/json");
                // x-ssm-date carries the local time, but no signature is computed for this
                // request.
                connection.setRequestProperty("x-ssm-date", String.valueOf(localTime));

                connection.connect();

                int code = connection.getResponseCode();
                // Any code other than 200, redirects and auth errors included, counts as
                // DEVICE_NG, and the headers are then ignored.
                if (code != HttpURLConnection.HTTP_OK) {
                    result.status = ResultCode.DEVICE_NG;
                } else {
                    result.status = ResultCode.SUCCESS;

                    // ssl port 처리
                    if (connection.getHeaderField("sslport") != null && connection.getHeaderField("sslport").length() > 0) {
                        // Copied only when present and non-empty; otherwise sslPort stays null.
                        result.sslPort = connection.getHeaderField("sslport");
                    }

                    // server version 처리
                    boolean isServerVersionNewer = false;
                    if (connection.getHeaderField("ServerVersion") != null && connection.getHeaderField("ServerVersion").length() > 0) {
                        String serverVersion = connection.getHeaderField("ServerVersion");

                        // This loop runs at most once: it sets the flag to true, skips the
                        // comparison when the two strings are equal, and the final break ends it.
                        // So identical versions leave the flag true.
                        for (isServerVersionNewer = true; !TheApp.version.equals(serverVersion);) {
                            String serverVersionString[] = serverVersion.split("\\.");
                            String mobileVersionString[] = TheApp.version.split("\\.");

                            // 자릿수가 다르면 없는 자리는 0으로 비교
                            for (int i = 0; i < serverVersionString.length || i < mobileVersionString.length; ++i) {
                                int serverVersionInt = (i < serverVersionString.length) ? Integer.parseInt(serverVersionString[i]) : 0;
                                int mobileVersionInt = (i < mobileVersionString.length) ? Integer.parseInt(mobileVersionString[i]) : 0;

                                if (serverVersionInt < mobileVersionInt) {
                                    isServerVersionNewer = false;
                                    break;
                                } else if (serverVersionInt > mobileVersionInt) {
                                    isServerVersionNewer = true;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    result.serverVersionNewer = isServerVersionNewer;
                }
                // Only headers are used, so the connection is released without reading a body.
                connection.disconnect();
            } else {
                result.status = ResultCode.DEVICE_NG;
                result.body = "";
            }
            result.target = (ApiEndpoint) endpoint;

            deliver(result);
        } catch (Exception e) {
            e.printStackTrace();
            result.status = ResultCode.DEVICE_NG;
            result.body = "";
            result.target = (ApiEndpoint) endpoint;
            deliver(result);
        }
    }
}
