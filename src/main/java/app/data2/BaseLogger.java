/*
 * Writes each log message both to the Android system log and to a persistent LogStore named after
 * the runtime subclass's simple name, so each subclass gets its own stored log.
 */
package app.data2;

import android.content.Context;
import android.util.Log;

import cz.cybenix.alihistory.App;

public class BaseLogger {
    public String tag;
    public Context context;
    public LogStore logger;
    
    public BaseLogger() {
        context = App.instance;
        tag = getClass().getSimpleName();
        // Android log tags are limited to 23 characters
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        logger = new LogStore(context, tag);
    }

    public void log(int priority, String message) {
        Log.println(priority, tag, message);
        // Stored lines carry the numeric priority, e.g. "[3] msg" for Log.DEBUG.
        logger.append("[" + priority + "] " + message);
    }
}
