// Stand-in for the app's fixed outside hosts: m.aliexpress.com and its regional m.XX hosts,
// www.aliexpress.com, s.click.aliexpress.com, star.aliexpress.com, ae01.alicdn.com,
// www.price-tracker.example, affiliate.example and alipromo.com. It serves on 127.0.0.1, HTTPS on
// 443 and the same over HTTP on 80, answers computed from a Catalogue (products, rates,
// affiliate code, redirects). Runs reach it through -Djdk.net.hosts.file (stubs/hosts) and trust
// its self-signed certificate through -Djavax.net.ssl.trustStore.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.Provider;
import java.security.Security;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers HTTPS and HTTP requests on the loopback address from one Catalogue, choosing each reply
 * by the Host header (port removed, lower-cased) and the raw path, with the decoded query passed
 * along and routing done while holding the catalogue's lock. A catalogue redirect entry wins over
 * every other route; after that come the affiliate code, currency rates, generated one-colour PNG
 * images and the aliexpress.com pages and JSON, in that order. Only one server is kept as current:
 * start stops the previous one before binding the ports again.
 */
public class StandInServer {
    private static final Pattern API = Pattern.compile("/api/products/([^/]+)/fetch");
    private static final Pattern ITEM = Pattern.compile("/item/([^/]+)\\.html");
    private static final Pattern DESCRIPTION = Pattern.compile("/item/([^/]+)/description\\.html");
    private static StandInServer current;

    public final Catalogue catalogue;
    private final AtomicInteger visits = new AtomicInteger();
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    private StandInServer(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /** Starts serving the catalogue on 443 and 80 (a server started before is stopped first). */
    public static synchronized StandInServer start(Catalogue catalogue) throws IOException {
        return start(catalogue, 443, 80);
    }

    public static synchronized StandInServer start(Catalogue catalogue, int httpsPort, int httpPort)
            throws IOException {
        if (current != null) {
            current.stop();
        }
        StandInServer s = new StandInServer(catalogue);
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        s.https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        for (HttpServer server : new HttpServer[] {s.https, s.http}) {
            server.createContext("/", s::handle);
            server.setExecutor(s.executor);
            server.start();
        }
        current = s;
        return s;
    }

    public synchronized void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
        if (current == this) {
            current = null;
        }
    }

    /** Key store with the certificate naming the hosts: -Dstandin.keyStore, -Dstandin.keyStorePassword. */
    private static SSLContext sslContext() throws IOException {
        char[] pass = System.getProperty("standin.keyStorePassword", "standin").toCharArray();
        try (InputStream in = new FileInputStream(
                System.getProperty("standin.keyStore", "target/standin/server.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS reads its EC groups once per JVM from the first provider that has
            // them; under Robolectric that is Conscrypt, which lacks some, so it is set aside.
            Provider first = Security.getProviders()[0];
            boolean setAside = !first.getName().equals("SUN");
            if (setAside) Security.removeProvider(first.getName());
            try {
                ctx.createSSLEngine();
            } finally {
                if (setAside) Security.insertProviderAt(first, 1);
            }
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            synchronized (catalogue) {
                route(ex, host, path, query);
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String host, String path, Map<String, String> q)
            throws IOException {
        String target = catalogue.redirects.get(host + path);
        if (target == null && host.equals("alipromo.com") && path.startsWith("/redirect/cpa/o/")) {
            target = q.get("to");
        } else if (target == null && host.equals("star.aliexpress.com")) {
            target = q.get("rdtUrl");
        }
        if (target != null) {
            ex.getResponseHeaders().set("Location", target);
            send(ex, 302, null, new byte[0]);
        } else if (host.equals("affiliate.example") && path.equals("/id/idapp.txt")) {
            send(ex, 200, "text/plain; charset=utf-8", catalogue.affiliateCode);
        } else if (host.equals("www.price-tracker.example")
                && path.equals("/api/public/currencies.php")) {
            Double rate = q.get("buy") == null || q.get("sell") == null || q.get("token") == null
                    ? null : catalogue.rate(q.get("buy"), q.get("sell"));
            send(ex, rate == null ? 400 : 200, "application/json",
                    rate == null ? "{\"error\":\"unknown currency\"}" : "{\"rate\":" + rate + "}");
        } else if (host.equals("ae01.alicdn.com") && isImage(path)) {
            send(ex, 200, "image/png", png(path.hashCode()));
        } else if (host.endsWith("aliexpress.com")) {
            aliexpress(ex, host, path);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private boolean isImage(String path) {
        for (Catalogue.Product p : catalogue.products.values()) {
            if (p.image.matches("https?://ae01\\.alicdn\\.com" + Pattern.quote(path))) {
                return true;
            }
        }
        return false;
    }

    private void aliexpress(HttpExchange ex, String host, String path) throws IOException {
        Matcher api = API.matcher(path);
        Matcher item = ITEM.matcher(path);
        Matcher description = DESCRIPTION.matcher(path);
        Catalogue.Product p = api.matches() ? catalogue.product(api.group(1))
                : item.matches() ? catalogue.product(item.group(1))
                : description.matches() ? catalogue.product(description.group(1)) : null;
        if (api.matches() && p != null) {
            ex.getResponseHeaders().add("Set-Cookie",
                    "ali_apache_id=standin-" + visits.incrementAndGet() + "; Path=/");
            String info = "{\"status\":" + (p.sold ? 0 : 4)
                    + ",\"imageList\":[" + json(p.image) + "]}";
            String price = ",\"priceInfo\":{\"tradeMaxPrice\":{\"currency\":" + json(p.currency)
                    + ",\"value\":" + p.price + "}}";
            send(ex, 200, "application/json",
                    "{\"data\":{\"productInfo\":" + info + (p.sold ? price : "") + "}}");
        } else if (item.matches() && p != null && p.sold) {
            String url = "https://" + host + "/item/" + p.id + ".html";
            String data = "{\"id\":" + json(p.id) + ",\"url\":" + json(url)
                    + ",\"name\":" + json(p.title) + ",\"image\":" + json(p.image)
                    + ",\"price\":" + json(price(p)) + ",\"currency\":" + json(p.currency)
                    + ",\"rating\":{\"positiveFeedback\":" + p.feedback + "}}";
            send(ex, 200, "text/html; charset=utf-8", page(p.title,
                    "<h1 class=\"product-title\">" + html(p.title) + "</h1>\n"
                    + "<img class=\"product-image\" src=\"" + html(p.image) + "\">\n"
                    + "<p class=\"product-price\">" + price(p) + " " + html(p.currency) + "</p>\n"
                    + "<p class=\"seller-feedback\">" + p.feedback + "% positive feedback</p>\n"
                    + "<iframe id=\"detail-displayer\" src=\"https://" + host + "/item/" + p.id
                    + "/description.html\"></iframe>\n"
                    + "<script type=\"application/json\" id=\"product-data\">" + data
                    + "</script>"));
        } else if (description.matches() && p != null && p.sold) {
            send(ex, 200, "text/html; charset=utf-8", page(p.title, "<p>" + html(p.title) + "</p>"));
        } else if (path.equals("/") && !host.equals("s.click.aliexpress.com")) {
            StringBuilder list = new StringBuilder("<h1>AliExpress</h1>\n<ul>\n");
            for (Catalogue.Product each : catalogue.products.values()) {
                if (each.sold) {
                    list.append("<li><a href=\"https://").append(host).append("/item/")
                            .append(each.id).append(".html\">").append(html(each.title))
                            .append("</a></li>\n");
                }
            }
            send(ex, 200, "text/html; charset=utf-8", page("AliExpress", list + "</ul>"));
        } else {
            send(ex, 404, api.matches() ? "application/json" : "text/html; charset=utf-8",
                    api.matches() ? "{\"error\":\"not found\"}" : page("404", "<h1>Not found</h1>"));
        }
    }

    private static String price(Catalogue.Product p) {
        return String.format(Locale.ROOT, "%.2f", p.price);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '<') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body)
            throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body)
            throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** A 32x32 PNG in one colour taken from the seed. */
    static byte[] png(int seed) throws IOException {
        int size = 32;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0); // no filter
                for (int x = 0; x < size; x++) {
                    z.write(seed >> 16);
                    z.write(seed >> 8);
                    z.write(seed);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size,
                8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
            throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Serves the data file (default stubs/catalogue.txt) until the process ends. */
    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/catalogue.txt");
        start(Catalogue.read(file));
        System.out.println("Stand-in server on 127.0.0.1:443 (https) and :80 (http) serving " + file);
    }
}
