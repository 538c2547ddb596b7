package app.utils;

import org.json.JSONException;

/**
 * Stand-in for the push-notification SDK's set-subscription task (not served here): records the
 * user's subscription choice in the player state that is to be sent to the push server.
 */
public class o1 implements Runnable {

    private final boolean enable;

    public o1(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void run() {
        d3 state = AppUtils.getDataManager();
        synchronized (state.b_4) {
            try {
                state.m().b_4.put("userSubscribePref", enable);
            } catch (JSONException e) {
                p1.b(p1.n.ERROR, "Could not set the subscription", e);
            }
        }
    }
}
