package app.utils;

/**
 * Stand-in for the push-notification SDK's HTTP response handler (not served here). The request
 * runnables call onSuccess with the body of a 2xx answer, otherwise onFailure with the status
 * (-1 when the server could not be reached), the body and the error.
 */
public class j2 {

    public void onSuccess(String response) {
    }

    public void onFailure(int statusCode, String response, Throwable throwable) {
    }
}
