package app.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Stand-in for the push-notification SDK's HTTP request task (not served here): sends the request
 * to the push service's address and hands the answer, or the failure when the service cannot be
 * reached, to the handler on a new thread, which it leaves in connectThread[0].
 */
public class g2 implements Runnable {

    /** The push service's API address. */
    static String baseUrl = "https://onesignal.com/api/v1/";

    private final Thread[] connectThread;
    private final String url;
    private final String method;
    private final JSONObject jsonBody;
    private final j2 handler;
    private final int timeoutMs;

    public g2(Thread[] connectThread, String url, String method, JSONObject jsonBody, j2 handler, int timeoutMs, String cacheKey) {
        this.connectThread = connectThread;
        this.url = url;
        this.method = method;
        this.jsonBody = jsonBody;
        this.handler = handler;
        this.timeoutMs = timeoutMs;
        // cacheKey names the SDK's cache of earlier answers, which this stand-in does not keep.
    }

    @Override
    public void run() {
        connectThread[0] = request();
    }

    private Thread request() {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(baseUrl + url).openConnection();
            con.setUseCaches(false);
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            if (method != null) {
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestMethod(method);
                con.setDoOutput(true);
            }
            if (jsonBody != null) {
                try (OutputStream out = con.getOutputStream()) {
                    out.write(jsonBody.toString().getBytes("UTF-8"));
                }
            }
            final int status = con.getResponseCode();
            if (status >= 200 && status <= 299) {
                final String body = read(con.getInputStream());
                return callback(() -> handler.onSuccess(body));
            }
            final String body = read(con.getErrorStream());
            p1.b(p1.n.INFO, "Request " + url + " failed with status " + status, null);
            return callback(() -> handler.onFailure(status, body, null));
        } catch (Throwable t) {
            p1.b(p1.n.INFO, "Could not send the request " + url + ", the push service cannot be reached", t);
            return callback(() -> handler.onFailure(-1, null, t));
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private Thread callback(Runnable call) {
        if (handler == null) return null;
        Thread thread = new Thread(call, "OS_REST_CALLBACK");
        thread.start();
        return thread;
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) bytes.write(buffer, 0, count);
            return bytes.toString("UTF-8");
        }
    }
}
