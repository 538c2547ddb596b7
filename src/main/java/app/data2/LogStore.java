/*
 * Keeps a rolling log in a private SharedPreferences file per tag, storing each timestamped line
 * under "log_N", with "first" and "last" marking the live range. append is synchronized and saves
 * through apply, so writes are asynchronous.
 */
package app.data2;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogStore {
    private static final int VERSION = 1;
    private static final int LOG_MAX_LENGTH = 400;

    public SharedPreferences prefs;

    public LogStore(Context context, String tag) {
        this.prefs = context.getSharedPreferences("logger_" + tag, Context.MODE_PRIVATE);
    }

    public synchronized void append(String message) {
        SharedPreferences.Editor editor = prefs.edit();
        int first = prefs.getInt("first", 0);
        int last = prefs.getInt("last", -1);

        long now = System.currentTimeMillis();
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now));

        if (prefs.getInt("version", 0) < VERSION) {
            editor.putInt("version", VERSION);
        }

        last++;
        editor.putString("log_" + last, "[" + timestamp + "] " + message);
        editor.putInt("last", last);

        // Keeps last − first ≤ 400, i.e. up to 401 entries: with first 0 and last 401, log_0 is
        // removed and first becomes 1.
        while (last - first > LOG_MAX_LENGTH) {
            editor.remove("log_" + first);
            first++;
            editor.putInt("first", first);
        }

        editor.apply();
    }
}
