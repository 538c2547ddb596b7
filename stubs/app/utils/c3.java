package app.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push-notification SDK's handler of a read of the player's tags (not served
 * here): stores the tags of the answer in the current player state and marks that the server answered.
 */
public class c3 extends j2 {

    private final d3 state;

    public c3(d3 state) {
        this.state = state;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject json = new JSONObject(response);
            synchronized (state.b_4) {
                state.j = true;
                if (json.has("tags"))
                    state.i.c_4.put("tags", json.optJSONObject("tags"));
            }
        } catch (JSONException e) {
            p1.b(p1.n.ERROR, "Could not read the tags", e);
        }
    }
}
