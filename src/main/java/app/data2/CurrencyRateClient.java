package app.data2;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.utils.AppUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple uncached client for a backend API which will return the exchange rate
 * for a pair of currencies.
 */
public class CurrencyRateClient {

    /**
     * Returns the exchange rate for the given currency pair.
     *
     * @param from currency sent as "buy"
     * @param to currency sent as "sell"
     * @return exchange rate, or 0. if API call fails
     */
    public static double fetchRate(String from, String to) {
        // A new request is made on every call; CurrencyConverter does the caching.
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("buy", from));
        params.add(new Pair<String, String>("sell", to));
        // The token changes once per whole second, e.g. second 1000 gives 104651000.
        long timeInt = (long) (Math.floor(System.currentTimeMillis() / 1000L) * 104651.0);
        params.add(new Pair<String, String>("token", String.valueOf(timeInt)));
        JSONObject json = null;
        try {
            ArrayList<String> encodedParams = new ArrayList<String>();
            for (Pair<String, String> arg : params) {
                // Each name and value is URL-encoded as UTF-8 before joining with "&".
                encodedParams.add(URLEncoder.encode(arg.first, "UTF-8") + "="
                        + URLEncoder.encode(arg.second, "UTF-8"));
            }
            org.jsoup.Connection apiConn = AppUtils.connect(
                    "https://www.price-tracker.example/api/public/currencies.php?"
                            + TextUtils.join("&", encodedParams));
            apiConn.followRedirects(true);
            apiConn.ignoreContentType(true);
            org.jsoup.Connection.Response apiRes = apiConn.execute();
            String body = apiRes.body();
            json = new JSONObject(body);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("CurrencyRateClient", "API call failed (endpoint currencies)!");
        }
        if (json == null) {
            // 0 is the failure value; callers treat a zero rate as unavailable.
            return 0.;
        }
        try {
            return json.getDouble("rate");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0.;
        }
    }

}
