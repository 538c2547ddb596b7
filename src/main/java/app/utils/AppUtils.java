/*
 * Gathers static helpers used across the app: lazily created shared manager instances, snackbar
 * and view lookup, a diagnostics path that dumps logcat and per-service preference logs into cache
 * files and hands them to an email chooser, blocking HTTP calls run on a worker thread with a join
 * deadline, tag filtering under a lock, a notification table query, argument checks, an int
 * encoding of verification types, a non-recursive jsoup tree walk and TLS socket factory setup.
 * The only shared state is the two static manager fields, which the getters fill on first use.
 * sendLogEmail relies on readLogcat, writeCacheFile and buildServicesHtmlLog, while
 * postHttpRequest and getTags both go through executeHttpRequest.
 */
package app.utils;

import alihistory.price.app.R;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import cz.cybenix.alihistory.broadcast.DummyAlarmReceiver;
import cz.cybenix.alihistory.service.AppAlarmManager;
import cz.cybenix.alihistory.service.FCMService;
import cz.cybenix.alihistory.service.pricenotification.PriceNotificationManager;
import cz.cybenix.alihistory.service.pricenotification.PriceNotificationWorker;
import cz.cybenix.alihistory.service.productupdate.ProductUpdateManager;
import cz.cybenix.alihistory.service.productupdate.ProductUpdateWorker;
import cz.cybenix.alihistory.service.serviceswatchdog.ServicesWatchdogManager;
import cz.cybenix.alihistory.service.serviceswatchdog.ServicesWatchdogWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Public and filled only by getDataManager on its first call, so code reading the field
     * directly sees null until then.
     */
    public static d3 dataManager;
    /**
     * Same lazy rule as dataManager, filled by getAuxManager.
     */
    public static a3 auxManager;

    public static d3 getDataManager() {
        // Creates the instance on the first call and returns that same instance on later calls.
        if (dataManager == null) dataManager = new d3();
        return dataManager;
    }

    public static a3 getAuxManager() {
        if (auxManager == null) auxManager = new a3();
        return auxManager;
    }

    public static String getAppId() {
        // Calling this forces creation of the data manager if no earlier call did.
        return getDataManager().k();
    }

    // Builds a snackbar whose action button and message text are white.
    public static Snackbar createWhiteSnackbar(View view, String text, int duration) {
        // The snackbar is made with LENGTH_LONG, but the duration argument replaces it below, so
        // any duration constant or millisecond value passed in wins.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        // Relies on the snackbar view's first child being a SnackbarContentLayout; the cast throws
        // ClassCastException otherwise.
        SnackbarContentLayout snackbarLayout = (SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0);
        TextView actionView = snackbarLayout.getActionView();
        actionView.setTextColor(Color.WHITE);
        snackbar.setDuration(duration);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) findViewOfType(snackbarView, TextView.class);
        // If no TextView is found, the message keeps its theme colour and the snackbar is still
        // returned.
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
        }
        return snackbar;
    }

    // Depth-first search for the first view that is an instance of the given class.
    public static View findViewOfType(View view, Class t) {
        // The view itself is checked before its children, so a matching root is returned at once;
        // children are searched in index order and the first pre-order hit wins, with null when
        // nothing matches.
        if (t.isInstance(view)) {
            return view;
        }
        else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View match = findViewOfType(viewGroup.getChildAt(i), t);
                if (match != null) return match;
            }
        }
        return null;
    }

    public static Class<?> classForPath(String clsName) {
        try {
            // Turns a slash path into a class name, e.g. java/util/List becomes java.util.List; a
            // missing class surfaces as a RuntimeException wrapping ClassNotFoundException.
            return Class.forName(clsName.replace('/', '.'));
        } catch (ClassNotFoundException cnfe) {
            throw new RuntimeException(cnfe);
        }
    }

    public static void sendLogEmail(Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        // Each attachment is built in its own try block, so an IOException on the logcat file
        // still lets the services file go out, and the mail may carry zero, one or two URIs.
        try {
            File file = writeCacheFile(context, "logcat.txt", readLogcat(false));
            // The authority string has to match a FileProvider declared for the app, and the file
            // must lie under a path that provider exposes, or getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, "cz.cybenix.alihistory.emailProvider", file);
            uris.add(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            File file = writeCacheFile(context, "services.html", buildServicesHtmlLog(context));
            Uri uri = FileProvider.getUriForFile(context, "cz.cybenix.alihistory.emailProvider", file);
            uris.add(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The SENDTO intent with a bare mailto URI serves only as the selector, limiting
        // resolution to apps handling mailto, while the SEND_MULTIPLE intent carries recipient,
        // subject, body and attachments.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        String address = context.getResources().getString(R.string.send_log_email);
        Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "AliHistory log");
        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The body lists OS release, maker, model, kernel, product and device, followed by version
        // strings fixed in the code.
        mailIntent.putExtra(Intent.EXTRA_TEXT,  "Android " + Build.VERSION.RELEASE + "\n" + Build.MANUFACTURER + " " + Build.MODEL +
                                                "\nKernel " + System.getProperty("os.version") + "\n" + Build.PRODUCT + "\n" + Build.DEVICE + "\nVersion: 1.8.4\nVersion code: 121\n");
        mailIntent.setSelector(emailIntent);
        // A null chooser title leaves the title to the system default.
        context.startActivity(Intent.createChooser(mailIntent, null));
    }

    public static String readAssetFile(Context context, String name) {
        String text = "";
        try {
            // Reads the whole asset in one read sized by available() and decodes it with the
            // platform default charset; any IOException leaves the result as an empty string.
            InputStream is = context.getAssets().open(name);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    // With keepTail set, only the most recent 384 KiB of the log are kept.
    public static String readLogcat(boolean keepTail) {
        // Returns an empty string if starting the process or reading its output fails.
        String log = "";
        try {
            // The -d flag makes logcat dump the current buffer and exit, so readLine eventually
            // returns null instead of blocking.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayDeque<String> lines = new ArrayDeque<>();
            int length = 0;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The newline is put back so the joined text keeps its line breaks and the running
                // length counts it.
                line += '\n';
                length += line.length();
                lines.add(line);
                if (keepTail) {
                    // 0x60000 is 393216 characters, not bytes; once the total reaches that, lines
                    // are popped from the front, e.g. a total of 393300 after a 200-character line
                    // loses its oldest lines until it drops below 393216.
                    while (length >= 0x60000) {
                        length -= lines.pop().length();
                    }
                }
            }
            log = TextUtils.join("", lines);
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return log;
    }

    public static File writeCacheFile(Context context, String fileName, String content) throws IOException {
        File cacheDir = context.getCacheDir();
        File file = new File(cacheDir, fileName);
        // An existing file is reused; FileOutputStream opened without append truncates it, so
        // earlier content is replaced.
        if (!file.exists())
            if (!file.createNewFile()) {
                throw new IOException("Can't create file!");
            }

        FileOutputStream fOut = new FileOutputStream(file);
        // The writer encodes the content with the platform default charset.
        OutputStreamWriter writer = new OutputStreamWriter(fOut);
        writer.write(content);
        writer.close();
        fOut.flush();
        fOut.close();
        return file;
    }

    public static String buildServicesHtmlLog(Context context) {
        String[] classNames = {
                ProductUpdateManager.class.getSimpleName(),
                ProductUpdateWorker.class.getSimpleName(),
                PriceNotificationManager.class.getSimpleName(),
                PriceNotificationWorker.class.getSimpleName(),
                ServicesWatchdogManager.class.getSimpleName(),
                ServicesWatchdogWorker.class.getSimpleName(),
                AppAlarmManager.class.getSimpleName(),
                DummyAlarmReceiver.class.getSimpleName(),
                FCMService.class.getSimpleName()};

        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>");
        sb.append("<meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width\">");
        sb.append("</head><body>");
        for (int i = 0; i < classNames.length; i++) {
            String className = classNames[i];
            // Names are cut to 23 characters, so PriceNotificationManager (24) becomes
            // PriceNotificationManage while the 23-character ServicesWatchdogManager stays whole;
            // the preference file name is built from the cut name.
            if (className.length() > 23) className = className.substring(0, 23);

            sb.append("<h1>" + className + "</h1><pre>");
            SharedPreferences prefs = context.getSharedPreferences("logger_" + className, Context.MODE_PRIVATE);
            // Defaults of 0 and -1 make the index loop run zero times when the file holds no
            // counters.
            int first = prefs.getInt("first", 0);
            int last = prefs.getInt("last", -1);

            List<String> logs = new ArrayList<>();
            for (int logIndex = first; logIndex <= last; logIndex++) {
                // Indices between first and last with no stored entry are skipped rather than
                // added as empty lines.
                if (prefs.contains("log_" + logIndex)) {
                    logs.add(prefs.getString("log_" + logIndex, ""));
                }
            }

            for (String log : logs) {
                // Entries go into the pre block as raw text, one per CRLF-ended line.
                sb.append(log + "\r\n");
            }

            sb.append("</pre>");
        }
        sb.append("</body></html>");

        return sb.toString();
    }

    public static void updatePlayerRecord(JSONObject result) {
        e3 remote = getDataManager();
        try {
            JSONObject subscriptionPlayerChanges = new JSONObject();
            // optString with a null fallback plus putOpt means a missing identifier or
            // parent_player_id adds no key, since putOpt ignores null values.
            subscriptionPlayerChanges.putOpt("identifier", result.optString("identifier", null));
            // device_type is copied only when present, because optInt would otherwise supply 0.
            if (result.has("device_type"))
                subscriptionPlayerChanges.put("device_type", result.optInt("device_type"));
            subscriptionPlayerChanges.putOpt("parent_player_id", result.optString("parent_player_id", null));
            JSONObject curSubscription = remote.m().c_4;
            remote.h(curSubscription, subscriptionPlayerChanges, curSubscription, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A separate try block, so a JSONException in the subscription part does not stop this
        // part from running.
        try {
            JSONObject notifPlayerChanges = new JSONObject();
            // Keys absent from result stay out of the change set instead of being written with
            // optInt or optBoolean defaults.
            if (result.has("subscribableStatus"))
                notifPlayerChanges.put("subscribableStatus", result.optInt("subscribableStatus"));
            if (result.has("androidPermission"))
                notifPlayerChanges.put("androidPermission", result.optBoolean("androidPermission"));
            JSONObject curNotifPlayer = remote.m().b_4;
            remote.h(curNotifPlayer, notifPlayerChanges, curNotifPlayer, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 2xx and 4xx map to 0, 3xx and everything else to 1.
    public static int classifyHttpStatus(int status) {
        // Examples: 204 and 404 give 0; 302, 500 and values outside the three ranges such as 100
        // or -1 give 1.
        if (status >= 200 && status <= 299) return 0;
        if (status >= 300 && status <= 399) return 1;
        if (status >= 400 && status <= 499) return 0;
        return 1;
    }

    public static void executeHttpRequest(final String url, final String method, final JSONObject jsonBody, final j2 httpResponder, int timeoutMs, final String cacheKey) {
        // With a null method this check is skipped, as in getTags; otherwise a true result from
        // p1.G(null) makes the method return at once without starting any thread.
        if (method != null && p1.G(null)) {
            return;
        }

        // One-slot array handed to g2; if it holds a thread after the wait below, that thread is
        // joined as well.
        final Thread connectThread[] = new Thread[1];
        Thread connectionExecuteThread = new Thread(new g2(connectThread, url, method, jsonBody, httpResponder, timeoutMs, cacheKey), "OS_HTTPConnection");
        connectionExecuteThread.start();
        try {
            // The caller blocks for up to timeoutMs plus 5000 ms, e.g. 125000 ms for
            // postHttpRequest's 120000; a still-running thread is then interrupted, not stopped.
            connectionExecuteThread.join(timeoutMs + 5000);
            if (connectionExecuteThread.getState() != Thread.State.TERMINATED)
                connectionExecuteThread.interrupt();
            // This second join has no timeout.
            if (connectThread[0] != null) connectThread[0].join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static String lowerCaseOrEmpty(String str) {
        // Locale.ENGLISH keeps case mapping independent of the device locale, e.g. no dotless i
        // under Turkish; null maps to an empty string.
        return (str != null) ? str.toLowerCase(Locale.ENGLISH) : "";
    }

    public static String lowerCaseTrimmed(String str) {
        return AppUtils.lowerCaseOrEmpty(str).trim();
    }

    public static boolean isWriteMethod(String method) {
        // Matching is exact and case-sensitive, so post gives false, and a null method throws
        // NullPointerException.
        return method.equals("POST") || method.equals("PATCH") || method.equals("PUT") || method.equals("DELETE") ||
                method.equals("MOVE");
    }

    public static boolean hasRequestBody(String method) {
        // Any method other than GET or HEAD counts, including ones such as OPTIONS.
        return !method.equals("GET") && !method.equals("HEAD");
    }

    public static void executeAsync(final String url, final JSONObject jsonBody, final j2 httpResponder) {
        // Starts an unnamed thread and returns immediately, with no deadline or join as
        // executeHttpRequest has.
        new Thread(new e2(url, jsonBody, httpResponder)).start();
    }

    public static void postHttpRequest(final String url, final JSONObject jsonBody, final j2 httpResponder) {
        executeHttpRequest(url, "POST", jsonBody, httpResponder, 120000, null);
    }

    public static String buildUrlWithQuery(okhttp3.HttpUrl url) {
        // Yields only encoded path and query, without scheme, host or fragment: path /players/7
        // with query app_id=x gives /players/7?app_id=x, and no query gives the path alone.
        String urlStr = url.encodedPath();
        String query = url.encodedQuery();
        if (query != null)
            urlStr += "?" + query;
        return urlStr;
    }

    public static e3.c_2 getTags(boolean internal) {
        d3 dataManager = getDataManager();
        JSONObject tagsJSONObject = null;

        if (internal) {
            // Only when internal is true, a blocking GET with a null method, a 60000 ms timeout
            // and a cache key runs first; the locked read below starts after it returns.
            executeHttpRequest("players/" + p1.t() + "?app_id=" + p1.r(), null, null, new c3(dataManager), 60000, "CACHE_KEY_GET_TAGS");
        }

        // Tags are read while holding the lock on dataManager.b_4, so other code synchronizing on
        // that object cannot interleave with this read.
        synchronized (dataManager.b_4) {
            boolean outputToInternal = dataManager.j;
            JSONObject filteredTags = new JSONObject();
            JSONObject curPlayerTags = dataManager.i.c_4;
            // Without a tags key tagsJSONObject stays null, which differs from the empty object
            // returned when every tag value was an empty string.
            if (curPlayerTags.has("tags")) {
                JSONObject curTags = curPlayerTags.optJSONObject("tags");
                Iterator<String> keys = curTags.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // Any failure reading one key is swallowed and that key is left out.
                        Object value = curTags.get(key);

                        // Empty tag values are left out
                        if (!"".equals(value))
                            filteredTags.put(key, value);
                    } catch (Throwable t) {
                    }
                }
                tagsJSONObject = filteredTags;
            }

            return new e3.c_2(outputToInternal, tagsJSONObject);
        }
    }

    public static void throwIfTrue(final boolean value, final String message) {
        if (value)
            throw new IllegalArgumentException(message);
    }

    public static <T> T checkNotNull(final T reference, final String message) {
        // Returns the reference so the check can be used inline in an assignment.
        if (reference == null)
            throw new NullPointerException(message);
        return reference;
    }

    public static Integer findSummaryNotificationId(SQLiteDatabase db, String groupId, boolean dismissed) {
        Cursor cursor = null;
        Integer androidNotifId = null;
        // When the flag is true the query matches rows with a null group_id and groupId is
        // ignored; otherwise groupId is bound. Both forms keep only rows not dismissed, not opened
        // and not summaries.
        String sql = (dismissed ? "group_id IS NULL" : "group_id = ?") + " AND dismissed = 0 AND opened = 0 AND is_summary = 0";

        String[] whereArgs = null;
        if (!dismissed)
            whereArgs = new String[]{groupId};

        try {
            // Newest row first with limit 1, so at most one id comes back.
            cursor = db.query("notification", null, sql, whereArgs, null, null, "created_time DESC", "1");
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            androidNotifId = cursor.getInt(cursor.getColumnIndex("android_notification_id"));
            cursor.close();
        } catch (Throwable t) {
            // On any failure the error goes to p1.b and the method returns null unless the id was
            // already read.
            p1.b(p1.n.ERROR, "Error getting android notification id for summary notification group: " + groupId, t);
        } finally {
            // Closes the cursor when an exception left it open; the explicit closes above cover
            // the normal paths.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return androidNotifId;
    }

    public static void requireTrue(final boolean value) {
        if (!value)
            throw new IllegalArgumentException("Must be true");
    }

    public static void requireTrueWithMessage(final boolean value, final String message) {
        if (!value)
            throw new IllegalArgumentException(message);
    }

    public static void requireNonNull(final Object reference) {
        if (reference == null)
            throw new IllegalArgumentException("Object must not be null");
    }

    public static void requireNonNullWithMessage(final Object reference, final String message) {
        if (reference == null)
            throw new IllegalArgumentException(message);
    }

    public static void requireNotEmpty(final String s, final String message) {
        // Whitespace-only strings pass; only null and zero length throw.
        if (s == null || s.length() == 0)
            throw new IllegalArgumentException(message);
    }

    public static void requireNonEmptyString(final String s) {
        if (s == null || s.length() == 0)
            throw new IllegalArgumentException("String must not be empty");
    }

    public static boolean hasBroadcastReceiver(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // True when at least one receiver matches; a null list counts as none.
        return list != null && list.size() > 0;
    }

    public static StatusBarNotification[] getActiveNotifications(Context context) {
        StatusBarNotification[] statusBars = new StatusBarNotification[0];
        try {
            // getActiveNotifications exists from API 23 only; any Throwable, such as a missing
            // method on older systems or a null service, falls back to the empty array.
            statusBars = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        } catch (Throwable t) { }
        return statusBars;
    }

    public static boolean isDeviceRooted() {
        String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
        // Returns true at the first of the eight directories holding a file named su; only
        // existence is checked.
        for (String path : paths) {
            if (new File(path + "su").exists()) return true;
        }
        return false;
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // The low byte of a type value is its tag; tag 7 (object) carries a pool index in the upper bits.
    public static String getVerificationTypeName(int i, l.c.a.d_2 pool) {
        // Example: makeObjectType(5) is 5 << 8 | 7 = 1287, whose low byte 7 routes to
        // getObjectTypeName with pool index 5; tags above 8 throw.
        int tag = i & 0xff;
        switch (tag) {
            case 0:
                return "top";
            case 1:
                return "int";
            case 2:
                return "float";
            case 3:
                return "double";
            case 4:
                return "long";
            case 5:
                return "null";
            case 6:
                return "uninitialized_this";
            case 7:
                return getObjectTypeName(i, pool);
            case 8:
                return "uninitialized";
            default:
                throw new IllegalArgumentException("bad type");
        }
    }

    public static final String getObjectTypeName(int i, final l.c.a.d_2 pool) {
        if ((i & 0xff) != 7)
            throw new IllegalArgumentException("expecting object type");
        // The unsigned shift takes the bits above the tag as the pool index, and the value pool.e
        // returns is cast to String, throwing ClassCastException for any other type.
        return (String) pool.e(i >>> 8);
    }

    public static final int makeObjectType(int type) {
        // Only the low 16 bits of the index survive: 0x12345 becomes 0x2345 << 8 | 7 = 0x234507.
        return (type & 0xffff) << 8 | 7;
    }

    public static final int getObjectTypeFromName(String i, final l.c.a.d_2 pool) {
        // Encodes the int that pool.a returns for the name as an object type.
        return makeObjectType(pool.a(i));
    }

    public static boolean isSpecialType(int i) {
        // 3 and 4 are the double and long tags in getVerificationTypeName.
        return i == 3 || i == 4;
    }

    public static final int getDescriptorSlotSize(String str, final l.c.a.d_2 pool) {
        if (str.length() == 1) {
            char descriptorChar = str.charAt(0);
            if (descriptorChar != 'F') {
                if (descriptorChar != 'S' && descriptorChar != 'Z' && descriptorChar != 'I') {
                    if (descriptorChar == 'J') return 4;
                    switch (descriptorChar) {
                        case 'B':
                        case 'C':
                            break;
                        case 'D':
                            return 3;
                        default:
                            throw new IllegalArgumentException("bad type");
                    }
                }
                return 1;
            }
            return 2;
        }
        return makeObjectType(pool.a(str));
    }

    /**
     * Trace for root R with leaf children A and B: head(R,0), head(A,1), tail(A,1), head(B,1),
     * tail(B,1), tail(R,0), then stop; siblings of root are never visited, and a childless root
     * gets only head and tail.
     */
    public static void traverseWithCallbacks(org.jsoup.select.NodeVisitor nodeVisitor, org.jsoup.nodes.Node root) {
        // Walks without recursion; depth goes up by one per step to node.childNode(0) and down by one per
        // step to node.parentNode(), never below 0; the walk stops once nodeVisitor.tail has run for root.
        org.jsoup.nodes.Node node = root;
        int depth = 0;

        while (node != null) {
            nodeVisitor.head(node, depth);
            if (node.childNodeSize() > 0) {
                node = node.childNode(0);
                depth++;
            } else {
                while (node.nextSibling() == null && depth > 0) {
                    nodeVisitor.tail(node, depth);
                    node = node.parentNode();
                    depth--;
                }
                nodeVisitor.tail(node, depth);
                if (node == root)
                    break;
                node = node.nextSibling();
            }
        }
    }

    public static org.jsoup.select.Elements collectElements(org.jsoup.select.Evaluator evaluator, org.jsoup.nodes.Element root) {
        return org.jsoup.select.Collector.collect(evaluator, root);
    }

    public static org.jsoup.parser.Parser getOrCreateDefaultCache(org.jsoup.nodes.Node document) {
        org.jsoup.parser.Parser cache = null;
        // A node with no owner document takes the fallback HTML parser below.
        org.jsoup.nodes.Document ownerDocument = document.ownerDocument();
        if (ownerDocument != null) {
            cache = ownerDocument.parser();
        }
        // A new instance is built when ownerDocument() or its parser() is null, and it is not stored back.
        return cache != null ? cache : new org.jsoup.parser.Parser(new org.jsoup.parser.HtmlTreeBuilder());
    }

    public static final void addExecutorShutdownHook(final String executorName, final ExecutorService executor) {
        // The hook thread receives the executor, its name and a 2-second value; each call adds one
        // more hook, and adding one while the JVM is already shutting down throws
        // IllegalStateException.
        final long timeout = 2L;
        final TimeUnit timeUnit = TimeUnit.SECONDS;

        Runtime.getRuntime().addShutdownHook(
                new Thread(new f.a.a.a.p.b.n(executorName, executor, timeout, timeUnit),
                    "Crashlytics Shutdown Hook for " + executorName));
    }

    public static final SSLSocketFactory createTlsSocketFactory(final c.b.a.d.i0 provider) throws KeyManagementException, NoSuchAlgorithmException {
        // The only trust manager is an e_2 built from the f_2 store and provider; null key
        // managers and a null SecureRandom leave those to the installed provider's defaults.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        f.a.a.a.p.e.f_2 keyStore = new f.a.a.a.p.e.f_2(provider.a.a(), provider.a.c());
        sslContext.init(null, new TrustManager[] {new f.a.a.a.p.e.e_2(keyStore, provider)}, null);
        return sslContext.getSocketFactory();
    }

    public static org.jsoup.Connection connect(final String url) {
        // A null or empty url throws IllegalArgumentException; a malformed one throws
        // IllegalArgumentException carrying the original url.
        return org.jsoup.helper.HttpConnection.connect(url);
    }
}
