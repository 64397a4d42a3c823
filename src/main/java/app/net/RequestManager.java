/*
 * Sends the app's HTTP requests on background AsyncTasks and hands a ServiceResult back to a
 * listener on the UI thread. Callers use the singleton's execute methods, each of which builds a
 * RequestTask. Device requests go to a host and port given by the caller, with Basic credentials
 * and a digest retry on 401. All other requests are signed with the stored secret and go to the
 * host held in the shared static serverSettings. When that object has address type 1,
 * queryRedirection first asks the DDNS server for the current host and port and writes them back
 * into it. For that reason setServerSettings must run before any non-device request.
 */
package app.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import app.api.ApiEndpoint;
import app.json.JsonMapper;
import app.net.HttpConstants.HttpMethod;
import app.result.RequestParams;
import app.result.ServiceResult;
import com.samsung.techwin.ssm.control.DdnsStatus;
import com.samsung.techwin.ssm.control.ResultCode;
import app.util.CryptoUtil;
import app.util.Logger;
import app.util.SettingsStore;
import net.brimeza.DigestAuth;

public class RequestManager {
    private static final String logTag = "RequestManager";
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    static RequestManager instance = null;
    /**
     * Shared by every RequestTask. GET, POST and DELETE read it, and the DDNS lookup also rewrites
     * its host and port. While it is still null those calls throw inside doInBackground, and the
     * request ends as DEVICE_NG.
     */
    static ServerInfo serverSettings;

    private RequestManager() {

    }


    /**
     * Asks the DDNS server for a device's current address over a plain TCP socket and returns the
     * answer packed into a Message: arg1 holds a DdnsStatus value, obj the IP string and arg2 the
     * web port. Any exception is only logged, so the caller gets the Message with whatever fields
     * were set before the failure and must check arg1 before trusting obj or arg2.
     */
    @SuppressWarnings("unused")
    public static Message queryRedirection(String bcasId) {
        Message msg = new Message();
        Socket mSocket = null;
        BufferedWriter out = null;
        BufferedReader in = null;
        PrintWriter pout = null;

        try {
            DnsResolver resolver = DnsResolver.create();

            String domain = SettingsStore.getDdnsHost("ddns.camera-vendor.example");		// DDNS 서버 주소
            int port = SettingsStore.getDdnsPort(7016);						// DDNS Redirection Port
            // In String.format, %n becomes the platform line separator, so the request ends with
            // an empty line. println then adds one more.
            String strToServer = String.format("DIRGETSVRINFO BMSP/0.3%nID:%s%n%n", bcasId);

            // The name lookup runs on a separate daemon thread so the wait can be capped at 30
            // seconds. A TimeoutException from get falls through to the generic Exception handler.
            InetAddress resolvedIpAddress = resolver.resolveAddress(domain).get(30000, TimeUnit.MILLISECONDS);
            String ipv4String = resolvedIpAddress.getHostAddress();

            InetSocketAddress socketAddress = new InetSocketAddress(ipv4String, port);
            mSocket = new Socket();
            // Both the read timeout and the connect timeout are 30 seconds, so a silent server
            // makes readLine throw instead of blocking forever.
            mSocket.setSoTimeout(30000);
            mSocket.connect(socketAddress, 30000);

            // Both directions use EUC-KR, so the id and the reply lines are encoded and decoded
            // with that charset.
            out = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), CharsetName.EUCKR.getValue()));

            in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), CharsetName.EUCKR.getValue()));

            // Autoflush is on, so println pushes the request to the socket at once, before the
            // read loop starts.
            pout = new PrintWriter(out, true);
            Logger.debug(logTag, "Request : " + strToServer.replaceAll("%n", " "));

            pout.println(strToServer);
            String output = "";
            StringBuilder body = new StringBuilder();
            boolean isStatusOk = false;
            // an empty line ends the response
            while ((output = in.readLine()) != null) {
                if ("".equals(output)) {
                    break;
                }

                // The collected text is used only for the debug log below.
                body.append(output);
                body.append(" ");

                if (!isStatusOk) {
                    // The limit of 3 keeps any spaces inside the status text. For example, "X 404
                    // No ID Exist" gives status[2] = "No ID Exist". A line with fewer than two
                    // spaces throws here and is caught by the generic handler.
                    String[] status = output.split(" ", 3);
                    if (status[2].endsWith("OK")) { //SUCCESS
                        msg.arg1 = (DdnsStatus.DDNSOn.getValue());
                        isStatusOk = true;
                    } else if (status[2].endsWith("No ID Exist")) { //NO ID
                        msg.arg1 = (DdnsStatus.DDNSNotExist.getValue());
                        // Reading stops at the first failing status, so no address fields are
                        // parsed.
                        break;
                    } else {
                        msg.arg1 = (DdnsStatus.DDNSServerError.getValue());
                        break;
                    }
                }

                // The status line itself also reaches this check right after it is accepted. It
                // matches none of the keys below, so it has no effect.
                if (isStatusOk) {
                    // The limit of 2 splits only at the first ": ", so a value that itself
                    // contains ": " stays whole in str[1]. A key line with no value makes str[1]
                    // throw, and the handler catches it.
                    String[] str = output.split(": ", 2);

                    if ("IP".equals(str[0])) {
                        msg.obj = str[1];
                    } else if ("WEB_PORT".equals(str[0])) {
                        // A port that is not a number throws NumberFormatException. The generic
                        // handler catches it, and arg1 is left as DDNSOn.
                        msg.arg2 = Integer.valueOf(str[1]);
                    } else if ("STREAM_PORT".equals(str[0])) {

                    }
                }
            }

            Logger.debug(logTag, "[setRedirection] Response : " + body.toString());

        } catch (UnknownHostException e) {
            Logger.log(logTag, "[setRedirection] UnknownHostException");
            Logger.log(logTag, Log.getStackTraceString(e));
        } catch (IOException e) {
            Logger.log(logTag, "[setRedirection] IOException");
            Logger.log(logTag, Log.getStackTraceString(e));
        } catch (Exception e) {
            Logger.log(logTag, "[setRedirection] Exception");
            Logger.log(logTag, Log.getStackTraceString(e));
        } finally {
            try {
                // Closing pout also closes out, which it wraps. The later calls close what is left
                // if an earlier wrapper was never created.
                if (pout != null) pout.close();
                if (in != null) in.close();
                if (out != null) out.close();
                if (mSocket != null) mSocket.close();
            } catch (Exception e) {
                Logger.log(logTag, "[setRedirection] Exception");
                Logger.log(logTag, Log.getStackTraceString(e));
            }
        }

        return msg;
    }


    /**
     * A one-shot helper. Each instance owns a single-thread executor that resolveAddress shuts
     * down, so create() must be called again for every lookup.
     */
    private static class DnsResolver {
        /**
         * The thread is a daemon, so a lookup still hanging after the caller has given up never
         * keeps the process alive.
         */
        private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        });

        static DnsResolver create() {
            return new DnsResolver();
        }

        Future<InetAddress> resolveAddress(final String hostname){
            FutureTask<InetAddress> task = new FutureTask<>(new Callable<InetAddress>() {
                @Override
                public InetAddress call() throws UnknownHostException {
                    return InetAddress.getByName(hostname);
                }
            });
            executor.execute(task);
            // shutdown lets the task already queued run to the end but rejects any later task. The
            // worker thread exits once the lookup returns.
            executor.shutdown();
            return task;
        }
    }


    /** Checks the host name as the platform does. */
    public static final HostnameVerifier platformHostnameVerifier = new HostnameVerifier() {
        // Reads the default verifier on every call, so a later change to HttpsURLConnection's
        // default verifier also changes what this field accepts.
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };


    /**
     * Creates the instance lazily on first use. Later calls return the same object.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }


    /** Sets a default HTTPS socket factory that trusts only what the platform trusts. */
    public static void usePlatformTrust() {
        try {
            // Initializing with a null KeyStore makes the factory load the system's default
            // trusted certificates.
            TrustManagerFactory platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            platformTrust.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, platformTrust.getTrustManagers(), new SecureRandom());
            // This sets the default for the whole process, so every HttpsURLConnection opened
            // afterwards uses it. If setup fails, the exception is only printed and the previous
            // default stays in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a device request: the constructor that takes credentials sets isDeviceRequest. params
     * and method reach doInBackground as params[0] and params[1], but the device path never reads
     * method. THREAD_POOL_EXECUTOR lets several requests run at the same time instead of one after
     * another.
     */
    public synchronized void executeRequest(Activity activity, Endpoint endPoint, RequestParams params,
                                            ResultListener listener, HttpMethod method, String id, String pw, String address, int port, int requestId) {
        new RequestTask(activity, endPoint, id, pw, address, port, listener, requestId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params, method);
    }


    /**
     * Shortcut for a device GET request.
     */
    public synchronized void executeGet(Activity activity, Endpoint endPoint, RequestParams params, ResultListener listener, String id, String pw, String address, int port, int requestId) {
        executeRequest(activity, endPoint, params, listener, HttpMethod.GET, id, pw, address, port, requestId);
    }


    /**
     * Starts a server request. Only params and method are passed, so body stays null in the task.
     * A null params adds no query string.
     */
    public synchronized void executeBatch(Activity activity, Endpoint endPoint, String[] pathParams, RequestParams params, ResultListener listener, HttpMethod method, int requestId) {
        new RequestTask(activity, endPoint, pathParams, listener, requestId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params, method);
    }

    /*HTTP RESTFul 프로토콜을 사용하는 서버의 API 요청에 사용*/
    public synchronized void executeBatchWithBody(Activity activity, Endpoint endPoint, String[] pathParams, RequestParams params, ResultListener listener, HttpMethod method, String body, int requestId) {
        // The body becomes params[2], which doInBackground stores for openPostConnection.
        new RequestTask(activity, endPoint, pathParams, listener, requestId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params, method, body);
    }


    public synchronized void executeDelete(Activity activity, Endpoint endpoint, String[] path, ResultListener listener, int requestId) {
        // A server DELETE with path arguments and no query parameters.
        executeBatch(activity, endpoint, path, null, listener, HttpMethod.DELETE, requestId);
    }

    public synchronized void executePost(Activity activity, Endpoint endpoint, String[] path, ResultListener listener, String body, int requestId) {
        // A server POST with path arguments, a JSON body and no query parameters.
        executeBatchWithBody(activity, endpoint, path, null, listener, HttpMethod.POST, body, requestId);
    }



    /**
     * Writes the static field, so the change applies to all tasks, including ones already running.
     */
    public void setServerSettings(ServerInfo serverSettings) {
        RequestManager.serverSettings = serverSettings;
    }

    public synchronized void executeGetBatch(Activity activity, Endpoint endpoint, String[] path, ResultListener listener, int requestId) {
        // A server GET with path arguments and no query parameters.
        executeBatch(activity, endpoint, path, null, listener, HttpMethod.GET, requestId);
    }

    /**
     * One request from start to finish: onPreExecute tells the listener the request started,
     * doInBackground opens the connection and reads the response, and onPostExecute decodes the
     * result. As an inner class it can use the outer class's static serverSettings and its
     * helpers.
     */
    public class RequestTask extends AsyncTask<Object, Void, ServiceResult> {
        int requestId = 0;
        /**
         * Chooses the path in doInBackground: true means Basic/digest auth to host and port, false
         * means a signed request to serverSettings.
         */
        boolean isDeviceRequest = false;

        Activity activity;
        Endpoint api;
        String userId;
        String password;
        String host;
        int port;
        ResultListener listener;
        String[] pathArgs;
        RequestParams request;
        HttpMethod method;
        String body;

        /**
         * Device constructor. It fills in the credentials and address used by openBasicConnection.
         */
        public RequestTask(Activity activity, Endpoint api, String userId, String password, String host, int port, ResultListener listener, int requestId) {
            this.activity = activity;
            this.api = api;
            this.userId = userId;
            this.password = password;
            this.host = host;
            this.port = port;
            this.listener = listener;
            this.requestId = requestId;
            isDeviceRequest = true;
        }


        /**
         * Server constructor. It leaves userId, password, host and port unset, since the server
         * path takes them from serverSettings.
         */
        public RequestTask(Activity activity, Endpoint api, String[] pathArgs, ResultListener listener, int requestId) {
            this.activity = activity;
            this.api = api;
            this.pathArgs = pathArgs;
            this.listener = listener;
            this.requestId = requestId;
            isDeviceRequest = false;
        }


        /**
         * Builds "?name=value&..." from the public instance fields of params, in the order
         * returned by getFields, which the language does not fix. A field is skipped when its
         * value is null, an Integer equal to Integer.MIN_VALUE, or the very String object
         * HttpConstants.EMPTY_VALUE (compared by reference). For example, a=5, b=null, c="x" gives
         * "?a=5&c=x". When every field is skipped, the result is an empty string.
         */
        private String buildQueryString(RequestParams params) {
            if (params == null) {
                return "";
            }

            char separator = '?';
            StringBuilder queryString = new StringBuilder();

            Field[] fields = params.getClass().getFields();
            if (fields.length > 0) {
                boolean isFirst = true;
                for (Field field : fields) {
                    // Static fields are excluded, so constants declared on the params class never
                    // become query parameters.
                    if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                        try {
                            Object value = field.get(params);
                            if (value == null || value instanceof Integer && ((Integer) value).intValue() == Integer.MIN_VALUE
                                    || value instanceof String && (String)value == HttpConstants.EMPTY_VALUE
                                    ) {
                                continue;
                            }
                            if (isFirst) {
                                queryString.append(separator);
                                isFirst = false;
                            } else {
                                queryString.append('&');
                            }

                            queryString.append(field.getName());
                            queryString.append("=");
                            queryString.append(value);
                        } catch (Exception e) {
                            // A field that cannot be read is left out. Nothing was appended for it
                            // yet, so the separators stay consistent.
                            e.printStackTrace();
                        }

                        Logger.log(RequestTask.class.getSimpleName(), "getParams : " + queryString.toString());
                    }
                }
                Logger.log(RequestTask.class.getSimpleName(), "getParams end ------------------------------------ ");
            }

            return queryString.toString();
        }


        /**
         * Sends a Basic-auth request to the device's host and port. If the answer is 401, it
         * builds a digest header from that response's challenge and sends the request again on a
         * new connection. The connection returned is already connected, and the caller reads its
         * response code.
         */
        private HttpURLConnection openBasicConnection(Endpoint api, String queryString) throws IOException {
            String reqPath = api.getPath() + queryString;
            URL url = new URL("http", host, port, reqPath);
            HttpURLConnection conn = null;

            if (url.getProtocol().toLowerCase().equals("https")) {
                usePlatformTrust();
                HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
                httpsConn.setHostnameVerifier(platformHostnameVerifier);
                conn = httpsConn;
            } else {
                conn = (HttpURLConnection)url.openConnection();
            }

            if (conn != null) {
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // The credentials are "user:password" in UTF-8, Base64-encoded with NO_WRAP so no
                // newline ends up in the header. For example, "a:b" becomes "YTpi".
                String encodedCredentials = Base64.encodeToString((userId+":"+password).getBytes("UTF-8"), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic "+encodedCredentials);
                conn.connect();
            }

            // getResponseCode here reads the first response. On any code other than 401 that
            // connection is returned unchanged.
            if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                DigestAuth auth = DigestAuth.fromConnection(conn);
                auth.setUsername(userId);
                auth.setPassword(password);
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // The digest is computed for GET and for the URL's file (path plus query). The new
                // connection never sets a method, so it sends its default, GET.
                conn.setRequestProperty("Authorization", auth.buildAuthorization("GET", conn.getURL().getFile()));
                conn.connect();
            }

            return conn;
        }


        private HttpURLConnection openGetConnection(Endpoint api, String queryString) throws IOException {
            // With address type 1, every request first asks the DDNS server for the current
            // address and stores it in the shared settings. If the lookup does not report DDNSOn,
            // null is returned, and doInBackground reports that as DEVICE_NG.
            if(serverSettings.getAddressType() == 1) // DDNS
            {
                Message msg = queryRedirection(serverSettings.getDdnsId());

                if(msg.arg1 == DdnsStatus.DDNSOn.getValue())
                    serverSettings.setHostAndPort((String)msg.obj, msg.arg2);
                else
                {
                    return null;
                }
            }

            // The endpoint path is used as a format pattern when path arguments are given. For
            // example, "/users/%s" with {"42"} gives "/users/42".
            String reqPath = pathArgs != null ? String.format(api.getPath(), pathArgs) : api.getPath();
            reqPath += queryString;
            // isAuthRequired chooses both the scheme and the port taken from the settings.
            URL url = new URL(serverSettings.getScheme(api.isAuthRequired()), serverSettings.getHost(), serverSettings.getEffectivePort(api.isAuthRequired()), reqPath);
            HttpURLConnection conn = null;
            Logger.log(logTag, url.getPath());
            if (url.getProtocol().toLowerCase().equals("https")) {
                // The platform-trust factory is set as the default just before the HTTPS
                // connection is opened.
                usePlatformTrust();
                HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
                httpsConn.setHostnameVerifier(platformHostnameVerifier);
                conn = httpsConn;
            }
            else {
                conn = (HttpURLConnection)url.openConnection();
            }

            if (conn != null) {
                long date = System.currentTimeMillis();
                String secretKey = serverSettings.getPassword();
                String encodedCredentials;
                String signature = "";

                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod(HttpMethod.GET.name());
                conn.setRequestProperty("Content-Type", "application/json");

                // The same millisecond value goes into x-ssm-date and into the signed string
                // "path?query:millis".
                conn.setRequestProperty("x-ssm-date", String.valueOf(date));
                signature = CryptoUtil.sign(reqPath + ":" + date, secretKey);
                String authorization = AppSession.getInstance().getUserId() + ":" + signature;
                encodedCredentials = Base64.encodeToString(authorization.getBytes("UTF-8"), Base64.NO_WRAP);
                // The header is "TSM " followed by Base64 of "userId:signature", with the user id
                // taken from AppSession.
                conn.setRequestProperty("Authorization", "TSM " + encodedCredentials);
                conn.connect();
            }
            return conn;
        }


        private HttpURLConnection openPostConnection(Endpoint api, String queryString, String body) throws IOException {
            // The same DDNS step as in the GET path. A failed lookup returns null.
            if(serverSettings.getAddressType() == 1) // DDNS
            {
                Message msg = queryRedirection(serverSettings.getDdnsId());

                if(msg.arg1 == DdnsStatus.DDNSOn.getValue())
                    serverSettings.setHostAndPort((String)msg.obj, msg.arg2);
                else
                {
                    return null;
                }
            }

            String reqPath = pathArgs != null ? String.format(api.getPath(), pathArgs) : api.getPath();
            reqPath += queryString;
            URL url = new URL(serverSettings.getScheme(api.isAuthRequired()), serverSettings.getHost(), serverSettings.getEffectivePort(api.isAuthRequired()), reqPath);
            HttpURLConnection conn = null;
            Logger.log(logTag, url.getPath());

            if (url.getProtocol().toLowerCase().equals("https")) {
                usePlatformTrust();
                HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
                httpsConn.setHostnameVerifier(platformHostnameVerifier);
                conn = httpsConn;
            }
            else {
                conn = (HttpURLConnection)url.openConnection();
            }

            if (conn != null) {
                long date = System.currentTimeMillis();
                String secretKey = serverSettings.getPassword();
                String encodedCredentials;

                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod(HttpMethod.POST.name());
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);


                conn.setRequestProperty("Content-Type", "application/json");

                conn.setRequestProperty("x-ssm-date", String.valueOf(date));

                // Here only url.getPath() is signed, without the query string. The GET and DELETE
                // paths sign reqPath, which includes the query.
                String signature = CryptoUtil.sign(url.getPath() + ":" + date, secretKey);
                // AddSession sends "null" in place of the user id
                String authorization;
                if (api.getCode() == ApiEndpoint.AddSession.getCode()) {
                    authorization = null + ":" + signature;
                }
                else {
                    authorization = AppSession.getInstance().getUserId() + ":" + signature;
                }
                encodedCredentials = Base64.encodeToString(authorization.getBytes("UTF-8"), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "TSM " + encodedCredentials);

                conn.connect();

                // The body is written as UTF-8 after connect. flush sends the bytes, and the
                // response is read later through getResponseCode. A null body throws here, and
                // doInBackground reports that as DEVICE_NG.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), CharsetName.UTF8.getValue()));
                writer.write(body);
                writer.flush();
            }

            return conn;

        }


        /**
         * This path does no DDNS lookup. It uses whatever host and port serverSettings holds at
         * the time, which may have been set by an earlier GET or POST.
         */
        private HttpURLConnection openDeleteConnection(Endpoint api, String queryString) throws IOException {
            String reqPath = pathArgs != null ? String.format(api.getPath(), pathArgs) : api.getPath();
            reqPath += queryString;
            URL url = new URL(serverSettings.getScheme(api.isAuthRequired()), serverSettings.getHost(), serverSettings.getEffectivePort(api.isAuthRequired()), reqPath);
            HttpURLConnection conn = null;

            Logger.log(logTag, url.getPath());

            if (url.getProtocol().toLowerCase().equals("https")) {
                usePlatformTrust();
                HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
                httpsConn.setHostnameVerifier(platformHostnameVerifier);
                conn = httpsConn;
            }
            else {
                conn = (HttpURLConnection)url.openConnection();
            }

            if (conn != null) {
                long date = System.currentTimeMillis();
                String secretKey = serverSettings.getPassword();
                String encodedCredentials;

                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod(HttpMethod.DELETE.name());

                conn.setRequestProperty("Content-Type", "application/json");

                conn.setRequestProperty("x-ssm-date", String.valueOf(date));

                // Like the GET path, this signs the path together with its query string and the
                // current millisecond value.
                String signature = CryptoUtil.sign(reqPath + ":" + date, secretKey);
                String authorization = AppSession.getInstance().getUserId() + ":" + signature;
                encodedCredentials = Base64.encodeToString(authorization.getBytes("UTF-8"), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "TSM " + encodedCredentials);

                conn.connect();
            }

            return conn;
        }


        private HttpURLConnection openPutConnection(Endpoint api, String queryString) {

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                // The Thread object serves only as a Runnable and is never started. runOnUiThread
                // runs it at once when already on the UI thread and queues it otherwise.
                // super.run() does nothing here, because no target was given.
                activity.runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        listener.onRequestStart(api);
                    }
                });
            }
        }


        @Override
        protected ServiceResult doInBackground(Object[] params) {
            ServiceResult result = new ServiceResult();

            if (params.length > 0) {
                request = (RequestParams)params[0];
            }
            if (params.length > 1) {
                method = (HttpMethod)params[1];
            }
            if (params.length > 2) {
                body = (String)params[2];
            }

            Logger.debug(logTag, "------------------------------------------------");
            // api is cast to Enum for its name, so every Endpoint passed in must be an enum
            // constant.
            Logger.log(logTag, String.format("service %s :: %s", ((Enum)api).name(), api.getPath()));
            HttpURLConnection conn = null;
            try {
                if (isDeviceRequest) {
                    conn = openBasicConnection(api, buildQueryString(request));
                }
                else {
                    // A null method throws on the switch. The catch below turns that into
                    // DEVICE_NG.
                    switch (method) {
                        case GET :
                            conn = openGetConnection(api, buildQueryString(request));
                            break;

                        case POST :
                            conn = openPostConnection(api, buildQueryString(request), body);
                            break;

                        case PUT :
                            conn = openPutConnection(api, buildQueryString(request));
                            break;

                        case DELETE :
                            conn = openDeleteConnection(api, buildQueryString(request));
                            break;

                        default : break;
                    }
                }

                // A null connection comes from a failed DDNS lookup or from the PUT path. It is
                // reported as DEVICE_NG without reading a response.
                if (conn == null) {
                    result.status = ResultCode.DEVICE_NG;
                    result.body = "";

                    result.target = (ApiEndpoint) api;
                    return result;
                }

                int responseCode = conn.getResponseCode();
                StringBuilder responseBody = new StringBuilder();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is trimmed and joined with no separator. For example, "{", "
                        // \"a\":1", "}" becomes {"a":1}. A line break inside a JSON string value
                        // is therefore lost.
                        responseBody.append(line.trim());
                    }

                    result.status = ResultCode.SUCCESS;
                    result.body = responseBody.toString();
                    Logger.log(logTag, result.body);
                }
                else if (responseCode == HttpURLConnection.HTTP_BAD_METHOD ||
                        responseCode == HttpURLConnection.HTTP_BAD_REQUEST ||
                        responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBody.append(line.trim());
                    }

                    result.status = ResultCode.CONNERROR;
                    result.body = responseBody.toString();
                    // Takes the first value of the LockTime header, or "0" when the header is
                    // absent or empty.
                    result.extra = (conn.getHeaderFields().get("LockTime") != null && conn.getHeaderFields().get("LockTime").size() > 0) ? conn.getHeaderFields().get("LockTime").get(0) : "0";  //Account Lock 시간
                } else {
                    result.status = ResultCode.DEVICE_NG;
                    result.body = "";
                }

                result.target = (ApiEndpoint) api;
                Logger.log(logTag, "output : "+responseBody.toString());
            } catch (Exception e) {
                e.printStackTrace();
                result.status = ResultCode.DEVICE_NG;
                result.body = "";
                result.target = (ApiEndpoint) api;
            }

            return result;
        }


        @Override
        protected void onPostExecute(final ServiceResult result) {
            super.onPostExecute(result);
            // The body is captured before posting, so the Runnable reads the value doInBackground
            // produced.
            final String body = result.body;
            if (listener != null) {
                activity.runOnUiThread(new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            if (result.status.isSuccess()) {
                                result.success = true;
                                if (body == null || "".equals(body) || "null".equals(body) ){
                                    result.data = null;
                                }
                                else {
                                    result.data = JsonMapper.parse(api.getModelClass(), body);
                                }
                            }
                            else if(result.status ==  ResultCode.CONNERROR){
                                result.success = false;
                                result.data = JsonMapper.parse(NetManagerErrorModel.class, body);
                            }
                            else {
                                result.success = false;
                                result.data = result.status;
                            }

                            result.code = requestId;
                            listener.onRequestResult(api, result);
                        } catch (Exception e) {
                            e.printStackTrace();

                            result.success = false;
                            result.data = ResultCode.DEVICE_NG;
                            result.code = requestId;
                            listener.onRequestResult(api, result);
                        }
                    }
                });
            }
        }
    }
}
