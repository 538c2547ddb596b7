package app.utils;

import org.json.JSONObject;

/**
 * Stand-in for the push-notification SDK's asynchronous PUT task (not served here): sends the
 * body to the push service through AppUtils.executeHttpRequest, which hands the answer or the
 * failure to the handler and does nothing while the privacy consent is missing.
 */
public class e2 implements Runnable {

    private final String url;
    private final JSONObject jsonBody;
    private final j2 handler;

    public e2(String url, JSONObject jsonBody, j2 handler) {
        this.url = url;
        this.jsonBody = jsonBody;
        this.handler = handler;
    }

    @Override
    public void run() {
        AppUtils.executeHttpRequest(url, "PUT", jsonBody, handler, 120000, null);
    }
}
