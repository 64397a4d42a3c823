/*
 * Runs one HTTP GET on a background thread and posts the outcome to an Android Handler. The first
 * constructor targets a device at host:port; it builds a query string from the public fields of
 * RequestParams and authenticates with Basic, then with Digest if it gets a 401. The second
 * constructor targets the configured server; it fills the path from string arguments and signs it
 * with a timestamped TSM header. run() opens the chosen connection and reads the body into a
 * ServiceResult according to the status code. deliver() then turns that body into the endpoint's
 * model or an error value and sends it as a Message.
 */
package app.net;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.api.ApiEndpoint;
import app.json.JsonMapper;
import app.result.RequestParams;
import app.result.ServiceResult;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.samsung.techwin.ssm.control.ResultCode;
import app.util.CryptoUtil;
import app.util.Logger;
import net.brimeza.DigestAuth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * P2P, Local에 따라 HTTP Request 요청을 수행하는 Thread
 */

public class HttpRequestThread extends Thread {

    final static HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private final String tag = HttpRequestThread.class.getName();

    /**
     * Copied into ServiceResult.code, so the receiving Handler can tell which request a message
     * answers.
     */
    private int requestCode;
    /**
     * Receives the Message built by deliver(), with the ServiceResult in obj and success as arg1.
     */
    private Handler handler;

    Endpoint endpoint;
    /**
     * userId, password, host, port and params are set only by the device constructor and read only
     * on the device path.
     */
    String userId;
    String password;
    String host;
    int port;
    RequestParams params;

    /**
     * Chooses the path in run(): true means openConnection with query parameters, false means
     * openTsmConnection with config and args.
     */
    boolean isDeviceRequest = false;

    /**
     * Server settings for the TSM path; this stays null for device requests, so openTsmConnection
     * depends on the second constructor.
     */
    ServerInfo config = null;
    /**
     * Values substituted into the format specifiers of the endpoint path by openTsmConnection.
     */
    String[] args;

    /**
     * Device request: the credentials are sent as Basic auth and reused for Digest if the device
     * challenges; config and args stay unset.
     */
    public HttpRequestThread(Handler h, Endpoint e, RequestParams p, String id, String pw, String host, int port, int requestCode) {
        handler = h;
        endpoint = e;
        this.userId = id;
        this.password = pw;
        this.host = host;
        this.port = port;
        params = p;
        this.requestCode = requestCode;
        isDeviceRequest = true;
    }

    /**
     * Server request: the scheme, host, port and signing key are all read from config when the
     * connection opens.
     */
    public HttpRequestThread(Handler h, ServerInfo config, Endpoint e, String[] p, int requestCode) {
        handler = h;
        this.config = config;
        endpoint = e;
        args = p;
        this.requestCode = requestCode;
        isDeviceRequest = false;
    }

    /**
     * QueryString 형식으로 파라미터 문자열 생성
     */
    private String buildQuery(RequestParams data) {
        // Null params give an empty query, so the endpoint path is used unchanged.
        if (data == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // getFields returns only public fields, inherited ones included, and reflection does not
        // fix their order, so parameter order in the query is not guaranteed.
        Field[] fields = data.getClass().getFields();

        boolean isFirst = true;
        if (fields.length > 0) {
            for (Field f : fields) {
                if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                    try {
                        Object value = f.get(data);

                        // Null fields are left out of the query.
                        if (value == null) {
                            continue;
                        }

                        if (value instanceof Integer) {
                            Integer intVal = (Integer) value;
                            // Integer.MIN_VALUE marks an unset int field and is skipped; for
                            // example, fields a=3 and b=MIN_VALUE give "?a=3".
                            if (intVal == Integer.MIN_VALUE) {
                                continue;
                            }
                        }

                        if (value instanceof String) {
                            String strVal = (String) value;
                            if (strVal == HttpConstants.EMPTY_VALUE) {
                                continue;
                            }
                        }

                        // The first kept field is prefixed with '?' and later ones with '&'; each
                        // value is appended as its toString text, as is.
                        sb.append((isFirst ? "?" : "&"));
                        isFirst = false;
                        sb.append(f.getName());
                        sb.append("=");
                        sb.append(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Local Network 접근 (Basic, Digest Auth)
     */
    private HttpURLConnection openConnection(Endpoint endpoint, String queryString) throws IOException {
        HttpURLConnection conn = null;

        // The query from buildQuery, which starts with '?' when it is non-empty, is appended
        // straight onto the endpoint path.
        String path = endpoint.getPath();
        path += queryString;

        /* Local Device에 접근하기 위해서 참조하는 프로토콜은 http와 https인데 https인 경우 모든 인증서를 신뢰하도록 한다. */
        URL url = new URL("http", host, port, path);
        if (url.getProtocol().toLowerCase().equals("https")) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            SSLSocketFactory deviceFactory = deviceSocketFactory();
            if (deviceFactory != null) {
                httpsConn.setSSLSocketFactory(deviceFactory);
            }
            httpsConn.setHostnameVerifier(ALLOW_ALL_HOSTNAMES);
            conn = httpsConn;
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        if (conn != null) {
            // Connect and read timeouts are 30 seconds each; a timeout surfaces as an IOException,
            // which run() turns into DEVICE_NG.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            // Basic credentials go out on the first request as Base64 of "id:password" in UTF-8;
            // for example, "a:b" becomes "YTpi". NO_WRAP keeps the header on one line.
            conn.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString((userId + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
            conn.connect();
        }
        // A 401 means the device wants Digest. DigestAuth reads the challenge from the first
        // response, and a fresh connection is sent with the computed header. GET matches the
        // default request method, and getFile() supplies path plus query as the digested URI.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            DigestAuth auth = DigestAuth.fromConnection(conn);
            auth.setUsername(userId);
            auth.setPassword(password);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("Authorization", auth.buildAuthorization("GET", conn.getURL().getFile()));
            conn.connect();
        }

        // The connection comes back already connected; if the Digest retry also gets 401, run()
        // sees that 401 and reports CONNERROR.
        return conn;
    }

    /**
     * 서버 접속 (TSM 인증)
     */
    private HttpURLConnection openTsmConnection(Endpoint endpoint, String... parameters) throws IOException {
        HttpURLConnection conn = null;
        long localTime = 0;
        String path = endpoint.getPath();

        // Parameters fill format specifiers in the path, so "/a/%s/b" with {"7"} gives "/a/7/b";
        // with no parameters, format is never called.
        if (parameters != null && parameters.length > 0) {
            path = String.format(path, (Object[]) parameters);
        }

        // config chooses the scheme and the effective port from the endpoint's auth flag.
        URL url = new URL(config.getScheme(endpoint.isAuthRequired()), config.getHost(), config.getEffectivePort(endpoint
                .isAuthRequired()), path);

        Logger.v(tag, url.getPath());

        conn = (HttpURLConnection) url.openConnection();

        if (conn != null) {
            // The same timestamp goes into the x-ssm-date header and into the signed text, so the
            // two always agree.
            localTime = System.currentTimeMillis();
            // Although it is named id, this holds the server password, which is the key for
            // CryptoUtil.sign below.
            String id = config.getPassword();

            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestMethod(HttpConstants.HttpMethod.GET.name());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-ssm-date", String.valueOf(localTime));

            // The signed text is the formatted path, a colon and the timestamp, for example
            // "/a/7/b:12345".
            String signature = CryptoUtil.sign(path + ":" + localTime, id);

            // The header is "TSM " plus Base64 of the session user id, a colon and the signature.
            conn.setRequestProperty("Authorization",
                    "TSM " + Base64.encodeToString((AppSession.getInstance().getUserId() + ":" + signature).getBytes("UTF-8"), Base64.NO_WRAP));

            conn.connect();
        }

        return conn;
    }

    private static SSLSocketFactory deviceSocketFactory() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A success body is parsed as JSON into the endpoint's model class and a CONNERROR body into
     * NetManagerErrorModel; any other failure carries its ResultCode as data. An exception while
     * parsing downgrades the result to DEVICE_NG, with that code as data. arg1 is 1 for success
     * and 0 otherwise, and the Handler handles the message on its own thread.
     */
    private void deliver(ServiceResult result) {
        String res = result.body;

        try {
            Object obj = null;
            if (result.status.isSuccess()) {
                result.success = true;
                obj = JsonMapper.parse(endpoint.getModelClass(), res);
            }else {
                // 400, 401 and 405 replies carry a server error body, so they are parsed instead
                // of being reduced to a bare code.
                if (result.status == ResultCode.CONNERROR) {
                    result.success = false;
                    obj = JsonMapper.parse(NetManagerErrorModel.class,res);
                }else {
                    result.success = false;
                    obj = result.status;
                }
            }
            result.data = obj;
            result.code = requestCode;

        } catch (Exception e) {
            e.printStackTrace();
            result.success = false;
            result.data = ResultCode.DEVICE_NG;
            result.code = requestCode;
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
            HttpURLConnection connection;

            // The device constructor sends query parameters with Basic or Digest auth; the server
            // constructor sends the signed, formatted path.
            if (isDeviceRequest) connection = openConnection(endpoint, buildQuery(params));
            else
                connection = openTsmConnection(endpoint, args);

            if (connection == null) {
                result.status = ResultCode.DEVICE_NG;
                result.body = "";
                deliver(result);
            }
            // The status code decides how the body is read: 200 reads getInputStream, 400, 401 and
            // 405 read getErrorStream, and any other code gives DEVICE_NG with an empty body.
            int code = connection.getResponseCode();
            BufferedReader in;
            StringBuilder sb = new StringBuilder();
            String line;
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = in.readLine()) != null)
                        sb.append(line.trim());

                    result.status = ResultCode.SUCCESS;
                    result.body = sb.toString();
                    break;

                case HttpURLConnection.HTTP_BAD_METHOD:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                // On the device path, a 401 here means the Digest retry was also refused; on the
                // server path, it means the TSM header was refused.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                        in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                        while ((line = in.readLine()) != null)
                            sb.append(line.trim());
 
                        result.status = ResultCode.CONNERROR;
                        result.body = sb.toString();
                        break;

                default:
                    result.status = ResultCode.DEVICE_NG;
                    result.body = "";
                    break;
            }
            // target is typed ApiEndpoint, so every endpoint given to this thread has to be one.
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
