package app.utils;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push-notification SDK's player-state synchronizer (not served here): the
 * player state to send to the server, and the JSON diff that updates it.
 */
public abstract class e3 {

    /** A player state: b_4 holds the values that other values depend on, c_4 those sent to the server. */
    public static class UserState {
        public final JSONObject b_4 = new JSONObject();
        public final JSONObject c_4 = new JSONObject();
    }

    /** The result of reading the tags: whether the server answered, and the tags (null when none). */
    public static class c_2 {
        public final boolean serverSuccess;
        public final JSONObject tags;

        public c_2(boolean serverSuccess, JSONObject tags) {
            this.serverSuccess = serverSuccess;
            this.tags = tags;
        }
    }

    /** Lock guarding the state. */
    public final Object b_4 = new Object();
    /** The state to send to the server (the tags read from the server are merged into it). */
    public final UserState i = new UserState();
    /** Whether the server answered the last read of the tags. */
    public boolean j;

    /** The state to send to the server, for a change. */
    public UserState m() {
        return i;
    }

    /**
     * Writes into out (a new object when null) each value of changes that cur lacks or holds
     * differently, and each one named in fields; returns out.
     */
    public JSONObject h(JSONObject cur, JSONObject changes, JSONObject out, Set<String> fields) throws JSONException {
        JSONObject output = out != null ? out : new JSONObject();
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = changes.get(key);
            if (!cur.has(key) || !value.equals(cur.get(key)) || (fields != null && fields.contains(key)))
                output.put(key, value);
        }
        return output;
    }
}
