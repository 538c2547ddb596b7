package cz.cybenix.alihistory.ui;

import alihistory.price.app.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import app.utils.AppUtils;

import app.base.BaseActivity;
import app.data2.ProductLinks;
import app.data2.Product;
import app.data2.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

import org.jsoup.Connection;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivityAliexpress extends BaseActivity {
    /**
     * Page scripts call these methods as Android.name(...). The WebView runs them on a background
     * thread, which is why pageUrl is volatile, and the network calls below block the calling
     * script until they finish.
     */
    public class AndroidBridge {
        public Context context;

        public AndroidBridge(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void follow(String href) {
            ProductLinks.addProductFromJson(webView, href);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getMobileUrl() {
            return ProductLinks.getBaseUrl(context);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getURL(String filename) {
            // This guard is shared by the reading and fetching methods: unless ProductLinks
            // accepts the current page as an AliExpress URL, the script gets an empty string.
            if (!ProductLinks.isAliexpressUrl(pageUrl)) {
                return "";
            }

            return AppUtils.readAssetFile(context, filename);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getFinalUrl(String url) {
            if (!ProductLinks.isAliexpressUrl(pageUrl)) {
                return "";
            }

            String finalUrl = "";

            try {
                // With redirects followed, the response URL is where the chain ended. A link that
                // redirects twice yields the second target, and any failure leaves the empty
                // string.
                Connection connection = AppUtils.connect(url);
                connection.followRedirects(true);
                Connection.Response response = connection.execute();

                finalUrl = response.url().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return finalUrl;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getMemberId(String mobileUrl) {
            if (!ProductLinks.isAliexpressUrl(pageUrl)) {
                return "";
            }

            String id = "";

            try {
                org.jsoup.nodes.Document doc = AppUtils.connect(mobileUrl).get();

                // Returns the src attribute of the element with id detail-displayer. jsoup gives
                // an empty string when no element matches.
                id = doc.select("#detail-displayer").attr("src");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return id;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String downloadPage(String url) {
            if (!ProductLinks.isAliexpressUrl(pageUrl)) {
                return "";
            }

            String page = "";

            // Only IOException is caught here, while getFinalUrl catches every Exception.
            try {
                Connection connection = AppUtils.connect(url);
                connection.followRedirects(true);
                org.jsoup.nodes.Node doc = connection.get();

                page = doc.outerHtml();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return page;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getCurrency() {
            // Lowercasing with Locale.ROOT keeps the result independent of the device language,
            // for example a Turkish locale.
            return AppSettings.getInstance(WebActivityAliexpress.this)
                    .getPreference(R.string.key_currency, R.string.currency_default).toLowerCase(Locale.ROOT);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getLanguage() {
            return AppSettings.getInstance(WebActivityAliexpress.this).getLanguage();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getLang(String localeTag) {
            // Hyphens become underscores and every character other than ASCII letters and
            // underscore is dropped, so slashes and dots never reach the asset path. For example,
            // "pt-BR" reads locales/pt_BR/messages.json.
            String filename = "locales/"
                    + localeTag.replaceAll("-", "_").replaceAll("[^A-Za-z_]", "")
                    + "/messages.json";

            String messages = AppUtils.readAssetFile(WebActivityAliexpress.this, filename);
            // An empty read is replaced by "{}" so the script always receives JSON it can parse.
            if (messages.equals("")) {
                messages = "{}";
            }

            return messages;
        }
    }

    public WebView webView;
    /**
     * elapsedRealtime in milliseconds at creation or at the last finished page. onResume measures
     * idle time from this value.
     */
    public long lastActivityTime = 0;
    /**
     * Set only while a url extra is being resolved. onPause and the resolve callback both reset it
     * to null, and the callback treats null as a sign to drop its result.
     */
    public ProgressDialog progressDialog = null;
    // The page last started in the web view; the bridge fetches and reads only for AliExpress pages
    public volatile String pageUrl = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lastActivityTime = SystemClock.elapsedRealtime();

        setContentView(R.layout.activity_web_aliexpress);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.getSettings().setDomStorageEnabled(true);

        String userAgent = webView.getSettings().getUserAgentString();
        // Only a user agent without a number followed by " Mobile Safari/" is changed. Its "
        // Safari/" becomes " Mobile Safari/", so "… Safari/…" turns into "… Mobile Safari/…".
        if (!userAgent.matches(".*[0-9]+ Mobile Safari/.*")) {
            Log.d("AliWeb", "Changing browser user agent string: " + userAgent);

            String newUserAgent = userAgent.replace(" Safari/", " Mobile Safari/");
            Log.d("AliWeb", "New user agent string: " + newUserAgent);

            webView.getSettings().setUserAgentString(newUserAgent);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Sends page console output to logcat. Returning true tells the WebView the
                // message is handled.
                Log.d("AliWeb", String.format("%s @ %d: %s",
                        consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId()));

                return true;
            }
        });

        // Added before any loadUrl below, because an interface is visible only to pages loaded
        // after it is registered.
        webView.addJavascriptInterface(new AndroidBridge(this), "Android");

        webView.setWebViewClient(new WebViewClient() {
            // Pages that were started but have not had the scripts injected yet
            public HashSet<String> pendingInjectionUrls = new HashSet<>();

            // Reads each asset in full, Base64-encodes it and runs a javascript: URL that decodes
            // it with atob and appends it to head as a script element. The listed order lets
            // bundle.js use jQuery, moment and Chart loaded before it. An asset that fails to open
            // is logged and skipped, and the others still load.
            public final void injectScripts(WebView webView) {
                for (String script : new String[] {
                        "vendor/jquery/jquery.min.js",
                        "vendor/moment/moment.min.js",
                        "vendor/chart/chart.min.js",
                        "bundle.js",
                }) {
                    Log.d("AliWeb", "Injecting " + script + "...");

                    try {
                        InputStream jsInput = getAssets().open(script);

                        byte[] buffer = new byte[jsInput.available()];
                        jsInput.read(buffer);
                        jsInput.close();

                        webView.loadUrl("javascript:"
                                + "(function() {"
                                + "var parent = document.getElementsByTagName('head').item(0);"
                                + "var script = document.createElement('script');"
                                + "script.type = 'text/javascript';"
                                + "script.innerHTML = window.atob('"
                                + Base64.encodeToString(buffer, Base64.NO_WRAP)
                                + "');parent.appendChild(script);"
                                + "})()");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                Log.d("AliWeb", "onPageCommitVisible: " + url);

                // onPageCommitVisible exists only from API 23. There the scripts are injected as
                // soon as the content is visible, and onPageFinished then finds the URL already
                // removed and does not inject again. Below 23, onPageFinished is the only place
                // injection happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (pendingInjectionUrls.contains(url)) {
                        injectScripts(view);

                        pendingInjectionUrls.remove(url);
                    }
                }

                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("AliWeb", "onPageFinished: " + url);

                // Each finished page counts as activity for the 12-hour check in onResume.
                lastActivityTime = SystemClock.elapsedRealtime();

                if (pendingInjectionUrls.contains(url)) {
                    injectScripts(view);

                    pendingInjectionUrls.remove(url);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("AliWeb", "onPageStarted: " + url);

                // Recorded at start so that bridge calls from the new page's scripts are checked
                // against this URL.
                pageUrl = url;

                // The set holds each URL once, so starting the same URL twice before injection
                // still injects it only once.
                pendingInjectionUrls.add(url);

                super.onPageStarted(view, url, favicon);
            }
        });

        Bundle extras = getIntent().getExtras();

        Product product = null;
        if (extras != null) {
            // A malformed product_json is logged and treated as no product, so the url extra or
            // the base page is used instead.
            try {
                String json = extras.getString("product_json", null);
                if (json != null) {
                    product = new Product(new JSONObject(json));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (product != null) {  // Open product detail page
            String productUrl = ProductLinks.buildItemUrl(this, product.id);
            productUrl = ProductLinks.buildAffiliateLink(productUrl);

            Log.d("AliWeb", "Loading product URL: " + productUrl);

            webView.loadUrl(productUrl);
        }
        else {  // Open base page
            String url = null;
            if (extras != null) {
                url = extras.getString("url");
            }

            if (url != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (url.equals("debug://")) {  // Show debug console
                    String consoleHtml = AppUtils.buildServicesHtmlLog(this);

                    webView.loadData(consoleHtml, "text/html; charset=UTF-8", null);
                }
                else {  // Resolve the given URL and open it
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.opening_url));
                    progressDialog.show();

                    // The resolved link arrives through the callback, and the dialog blocks the
                    // screen until then. If onPause has already dismissed and cleared the dialog,
                    // the result is dropped and nothing loads.
                    ProductLinks.resolveLink(url, (resolvedUrl) -> {
                        if (progressDialog == null) {  // Dialog was dismissed in onPause() in the meantime
                            return;
                        }

                        progressDialog.dismiss();
                        progressDialog = null;

                        Log.d("AliWeb", "Loading URL: " + resolvedUrl);

                        webView.loadUrl((String) resolvedUrl);
                    });
                }
            }
            else {
                url = ProductLinks.getBaseUrl(this);
                url = ProductLinks.buildAffiliateLink(url);

                Log.d("AliWeb", "Loading URL: " + url);

                webView.loadUrl(url);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the field, not only dismissing the dialog, is what the resolveLink callback
        // checks, so a resolution that finishes while the screen is paused is ignored.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Counts whole seconds since creation or the last finished page. Resuming 13 hours later
        // gives 46800, which is over 43200, so the default back behaviour closes the screen and
        // bypasses the WebView history step in onBackPressed.
        long seconds = (SystemClock.elapsedRealtime() - lastActivityTime) / 1000;
        Log.d("AliWeb", "Last activity: " + seconds + " seconds");

        if (seconds > 43200) {  // 12 hours
            super.onBackPressed();
        }
    }
}
