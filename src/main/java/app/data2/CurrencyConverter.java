package app.data2;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds cached exchange rates and fetches them from {@link CurrencyRateClient}.
 */
public class CurrencyConverter {

    /**
     * Keys are lower-cased (from, to) pairs; values are rates from CurrencyRateClient.
     */
    public HashMap<Pair<String, String>, Double> rates
            = new HashMap<Pair<String, String>, Double>();
    /**
     * Fetch times in whole seconds of elapsedRealtime, which system clock changes do not affect.
     */
    public HashMap<Pair<String, String>, Long> rateTimestamps
            = new HashMap<Pair<String, String>, Long>();

    public static CurrencyConverter instance;

    /**
     * This retrieves a conversion rate if not cached, using {@link CurrencyRateClient} and
     * uses it to convert {@code value} from {@code from} to {@code to}.
     *
     * <p>Warning! {@link RateUnavailableException} is thrown if the currency conversion API
     * is temporarily unavailable!
     *
     * @param value the value to convert
     * @param from the source currency ISO code
     * @param to the destination currency ISO code
     * @return the converted value
     * @throws RateUnavailableException if rate is unavailable or API doesn't respond
     */
    public double convert(double value, String from, String to)
            throws RateUnavailableException {
        // Lower-casing makes "USD" and "usd" share one cache entry.
        from = from.toLowerCase(Locale.ROOT);
        to = to.toLowerCase(Locale.ROOT);
        Pair<String, String> ratePair = new Pair<String, String>(from, to);
        // Same currency returns the value untouched without any network call.
        if (from.equals(to)) {
            // same currency, nothing to convert
            return value;
        }
        // A rate is refetched when missing or older than 14400 seconds; a missing timestamp counts
        // as 0.
        if (!rates.containsKey(ratePair)
                || SystemClock.elapsedRealtime() / 1000
                - (rateTimestamps.get(ratePair) == null ? 0 : rateTimestamps.get(ratePair))
                > 60 * 60 * 4 /* 4 hours */) {
            // cache read miss or old entry, fetch a fresh rate
            double rate = CurrencyRateClient.fetchRate(ratePair.first, ratePair.second);
            // On failure the old cache entry stays unchanged, so the next call tries again.
            if (rate == 0) {
                // something went wrong!
                throw new RateUnavailableException();
            }
            // cache this rate
            rates.put(ratePair, rate);
            rateTimestamps.put(ratePair, SystemClock.elapsedRealtime() / 1000);
            Log.d("CurrencyConverter", "New rate " + rate + " for currency pair "
                    + ratePair.first + "/" + ratePair.second);
            // and use it directly
            return value / rate;
        } else {
            // use the cached rate
            double rate = rates.get(ratePair);
            return value / rate;
        }
    }

    /**
     * Getter for an optional global instance of the converter.
     *
     * @return a {@link CurrencyConverter} instance
     */
    public static CurrencyConverter getInstance() {
        // Created lazily on first call; later calls return the same converter and its cache.
        if (instance == null) {
            instance = new CurrencyConverter();
        }
        return instance;
    }

}
