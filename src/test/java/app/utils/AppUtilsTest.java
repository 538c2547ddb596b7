/*
 * Checks groups of AppUtils helpers: verification-type codes and slot sizes, HTTP and URL helpers,
 * and jsoup traversal. It also covers splitting a player record and sending it to a local server,
 * and the summary-notification query. Further tests cover the executor shutdown hook, TLS trust
 * limited to one key store, and timing records. Static state a test changes is restored in finally
 * blocks.
 */
package app.utils;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.HtmlTreeBuilder;
import org.jsoup.parser.Parser;
import org.jsoup.select.Evaluator;
import org.jsoup.select.NodeVisitor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Catalogue;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void byteCodeTypes() {
        l.c.a.d_2 pool = new l.c.a.d_2();
        String[] names = {"top", "int", "float", "double", "long", "null", "uninitialized_this", "", "uninitialized"};
        // The low bits pick the name from the table whatever the high bits, here 0x4200. Tag 7 is
        // left out of the loop; object codes end in 7, as 0x107 and 0x234507 below show.
        for (int tag = 0; tag < 9; tag++)
            if (tag != 7) assertEquals(names[tag], AppUtils.getVerificationTypeName(0x4200 | tag, pool));
        int string = AppUtils.getObjectTypeFromName("java/lang/String", pool);
        // The first class name added to a fresh pool gets 0x107, and asking again returns the same
        // code rather than a new entry.
        assertEquals(0x107, string);
        assertEquals(string, AppUtils.getObjectTypeFromName("java/lang/String", pool));
        assertEquals(string, AppUtils.getDescriptorSlotSize("java/lang/String", pool));
        assertEquals("java/lang/String", AppUtils.getVerificationTypeName(string, pool));
        // 0x12345 keeps only its low 16 bits, 0x2345, shifted up one byte with 7 in the low byte:
        // 0x234507.
        assertEquals(0x234507, AppUtils.makeObjectType(0x12345));
        String letters = "IFDJSZBC";
        // I, F, D and J give codes 1 to 4, named int, float, double and long in the table above.
        // S, Z, B and C all share int's 1, and only D and J, codes 3 and 4, count as special.
        int[] types = {1, 2, 3, 4, 1, 1, 1, 1};
        for (int k = 0; k < letters.length(); k++) {
            assertEquals(types[k], AppUtils.getDescriptorSlotSize(letters.substring(k, k + 1), pool));
            assertEquals(k == 2 || k == 3, AppUtils.isSpecialType(types[k]));
        }
        // Out-of-range input throws: tag 9, the code 0x101 that does not end in 7, and the
        // descriptor V, which has no slot.
        assertThrows(IllegalArgumentException.class, () -> AppUtils.getVerificationTypeName(9, pool));
        assertThrows(IllegalArgumentException.class, () -> AppUtils.getObjectTypeName(0x101, pool));
        assertThrows(IllegalArgumentException.class, () -> AppUtils.getDescriptorSlotSize("V", pool));
    }

    @Test
    public void httpHelpers() {
        int[] statuses = {200, 0, 302, 1, 404, 0, 500, 1};
        for (int k = 0; k < statuses.length; k += 2)
            assertEquals(statuses[k + 1], AppUtils.classifyHttpStatus(statuses[k]));
        assertTrue(AppUtils.isWriteMethod("MOVE"));
        assertFalse(AppUtils.isWriteMethod("post"));
        assertFalse(AppUtils.hasRequestBody("HEAD"));
        assertTrue(AppUtils.hasRequestBody("OPTIONS"));
        // Only the encoded path and query are kept, with scheme and host dropped; with no query
        // there is no "?".
        assertEquals("/a%20b/c?q=1&r", AppUtils.buildUrlWithQuery(HttpUrl.parse("https://x.example/a b/c?q=1&r")));
        assertEquals("/a", AppUtils.buildUrlWithQuery(HttpUrl.parse("https://x.example/a")));
        // connect encodes the space in the path as %20. It throws IllegalArgumentException for an
        // empty URL or one without a scheme.
        assertEquals("https://m.aliexpress.com/w/a%20b.html",
                AppUtils.connect("https://m.aliexpress.com/w/a b.html").request().url().toString());
        assertThrows(IllegalArgumentException.class, () -> AppUtils.connect(""));
        assertThrows(IllegalArgumentException.class, () -> AppUtils.connect("aliexpress"));
    }

    @Test
    public void jsoupWalks() {
        Document doc = Jsoup.parse("<div><p>a</p><br></div><i></i>");
        Element div = doc.selectFirst("div");
        StringBuilder walk = new StringBuilder();
        AppUtils.traverseWithCallbacks(new NodeVisitor() {
            public void head(Node node, int depth) { walk.append('+').append(node.nodeName()).append(depth); }
            public void tail(Node node, int depth) { walk.append('-').append(node.nodeName()).append(depth); }
        }, div);
        // Depth counts from the given div as 0. Each node's head comes before its children and its
        // tail after them, and the <i> outside the div is not visited.
        assertEquals("+div0+p1+#text2-#text2-p1+br1-br1-div0", walk.toString());
        assertEquals(doc.select("p"), AppUtils.collectElements(new Evaluator.Tag("p"), doc));
        Document xml = Jsoup.parse("<a/>", "", Parser.xmlParser());
        // A node in a parsed document yields that document's own parser; a detached element yields
        // an HTML one.
        assertSame(xml.parser(), AppUtils.getOrCreateDefaultCache(xml.childNode(0)));
        assertTrue(AppUtils.getOrCreateDefaultCache(new Element("x")).getTreeBuilder() instanceof HtmlTreeBuilder);
    }

    @Test
    public void pushPlayerState() throws Exception {
        AppUtils.dataManager = null;
        AppUtils.updatePlayerRecord(new JSONObject("{identifier:'tok',device_type:1,androidPermission:true,x:2}"));
        // identifier and device_type go to one object and androidPermission to another; the
        // unknown key x reaches neither.
        assertEquals("{\"identifier\":\"tok\",\"device_type\":1}", AppUtils.getDataManager().m().c_4.toString());
        assertEquals("{\"androidPermission\":true}", AppUtils.getDataManager().m().b_4.toString());
        // With false no request is made, and the tags stay null. The first GET recorded below
        // comes from getTags(true).
        assertNull(AppUtils.getTags(false).tags);

        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records method, URI and body of each request and answers with the same tags JSON, with
        // status 400 for /bad and 200 otherwise.
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes()));
            byte[] answer = "{tags:{a:'1',b:''}}".getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/bad") ? 400 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        String base = g2.baseUrl;
        g2.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        j2 handler = new j2() {
            public void onSuccess(String response) { answers.add(response); }
            public void onFailure(int status, String response, Throwable t) { answers.add(status + response); }
        };
        JSONObject body = new JSONObject("{k:'v'}");
        try {
            e3.c_2 tags = AppUtils.getTags(true);
            assertTrue(tags.serverSuccess);
            // The empty value b is dropped, so only a reaches the tags.
            assertEquals("{\"a\":\"1\"}", tags.tags.toString());
            AppUtils.postHttpRequest("players", body, handler);
            // poll() without a wait succeeds, so postHttpRequest has called the handler before it
            // returns.
            assertEquals("{tags:{a:'1',b:''}}", answers.poll());
            AppUtils.executeAsync("bad", body, handler);
            // The failure handler gets the status and the body, 400 joined to the JSON.
            // executeAsync sent a PUT, as the recorded list shows.
            assertEquals("400{tags:{a:'1',b:''}}", answers.poll(20, TimeUnit.SECONDS));
            p1.requiresPrivacyConsent = true;
            AppUtils.postHttpRequest("players", body, handler);
            AppUtils.executeAsync("players", body, handler);
            AppUtils.getTags(true);
            // With privacy consent required, no POST or PUT is sent and no handler is called
            // within a second. The tag GET still goes out, as the fourth recorded entry shows.
            assertNull(answers.poll(1, TimeUnit.SECONDS));
            // No player id or app id is set, so both appear as the text null in the GET.
            assertEquals(List.of("GET /players/null?app_id=null ", "POST /players {\"k\":\"v\"}",
                    "PUT /bad {\"k\":\"v\"}", "GET /players/null?app_id=null "), seen);
        } finally {
            p1.requiresPrivacyConsent = false;
            g2.baseUrl = base;
            server.stop(0);
        }
    }

    @Test
    public void summaryNotificationId() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        assertNull(AppUtils.findSummaryNotificationId(db, "g", false));
        db.execSQL("CREATE TABLE notification (android_notification_id INTEGER, group_id TEXT, dismissed INTEGER,"
                + " opened INTEGER, is_summary INTEGER, created_time INTEGER)");
        Object[][] rows = {{1, "g", 0, 0, 0, 10}, {2, "g", 0, 0, 0, 20}, {3, "g", 1, 0, 0, 30}, {4, "g", 0, 1, 0, 40},
                {5, "g", 0, 0, 1, 50}, {6, null, 0, 0, 0, 5}, {7, "o'g", 0, 0, 0, 1}};
        for (Object[] row : rows) db.execSQL("INSERT INTO notification VALUES (?, ?, ?, ?, ?, ?)", row);
        // In group g, rows 3, 4 and 5 are dismissed, opened or a summary, which leaves 1 and 2.
        // The newer one, 2 at time 20, wins.
        assertEquals(Integer.valueOf(2), AppUtils.findSummaryNotificationId(db, "g", false));
        assertEquals(Integer.valueOf(7), AppUtils.findSummaryNotificationId(db, "o'g", false));
        // With true the lookup goes to rows without a group, and 6 is the only one.
        assertEquals(Integer.valueOf(6), AppUtils.findSummaryNotificationId(db, "g", true));
        assertNull(AppUtils.findSummaryNotificationId(db, "h", false));
        db.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shutdownHookAndPinnedTls() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> { Thread.sleep(60000); return null; });
        AppUtils.addExecutorShutdownHook("test", executor);
        Field hooks = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        // The hook is found by its name in the runtime's private hook map, read through Unsafe. It
        // is then removed from the runtime so it does not run again at exit.
        Thread hook = ((Map<Thread, Thread>) unsafe.getObject(unsafe.staticFieldBase(hooks), unsafe.staticFieldOffset(hooks)))
                .keySet().stream().filter(t -> t.getName().equals("Crashlytics Shutdown Hook for test")).findFirst().get();
        Runtime.getRuntime().removeShutdownHook(hook);
        long start = System.nanoTime();
        hook.run();
        assertTrue(executor.awaitTermination(1, TimeUnit.SECONDS));
        long ms = (System.nanoTime() - start) / 1000000;
        // The run lasts at least 1.9 s before the executor, whose task would sleep 60 s, is
        // terminated.
        assertTrue(ms + " ms", ms >= 1900 && ms < 5000);

        Path other = Paths.get("target/other.p12");
        Files.deleteIfExists(other);
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "other",
                "-dname", "CN=other", "-keyalg", "EC", "-storetype", "PKCS12", "-keystore", other.toString(),
                "-storepass", "standin").inheritIO().start().waitFor();
        StandInServer server = StandInServer.start(Catalogue.read(Paths.get("stubs/catalogue.txt")));
        try {
            // The factory trusts only what the given key store holds. The StandIn server's own
            // store completes the handshake, and the freshly generated unrelated one ends in
            // SSLException.
            handshake(Paths.get(System.getProperty("standin.keyStore")));
            assertThrows(SSLException.class, () -> handshake(other));
        } finally {
            server.stop();
        }
    }

    private static void handshake(Path keyStore) throws Exception {
        byte[] bytes = Files.readAllBytes(keyStore);
        c.b.a.d.i0 provider = new c.b.a.d.i0();
        provider.a = new c.b.a.d.i0.PinningInfo() {
            public InputStream a() { return new ByteArrayInputStream(bytes); }
            public String c() { return "standin"; }
        };
        try (SSLSocket socket = (SSLSocket) AppUtils.createTlsSocketFactory(provider).createSocket("www.aliexpress.com", 443)) {
            socket.startHandshake();
        }
    }

    @Test
    public void kitInitializationTiming() {
        f.a.a.a.k_2<Void> task = new f.a.a.a.k_2<>(new f.a.a.a.l_2<Void>() {
            public String f() { return "kit"; }
        });
        assertEquals(f.a.a.a.p.c.e_2.HIGH, task.d());
        assertEquals(0, task.k("off").d);
        ShadowLog.setLoggable("KitInitialization", Log.VERBOSE);
        // Timing is recorded only once the KitInitialization tag is loggable at VERBOSE; before
        // that, "off" records 0. After that, the record takes the kit name and the call name
        // joined by a dot, plus the current SystemClock.elapsedRealtime().
        f.a.a.a.p.b.u metric = task.k("onRun");
        assertEquals("kit.onRun", metric.a);
        assertFalse(metric.c);
        assertEquals(SystemClock.elapsedRealtime(), metric.d);
        assertTrue(metric.d > 0);
    }
}
