/*
 * Turns an amount and a currency code into display text, using a table of per-currency format
 * strings keyed by lowercase ISO code. Lookup ignores case; codes absent from the table fall back
 * to the amount followed by the code as given. Numbers are rendered with the device's default
 * locale, so the decimal separator follows the user's language.
 */
package app.data2;

import java.util.HashMap;
import java.util.Locale;

public class PriceFormatter {
    /**
     * Set by the constructor; the static formatting methods do not read these instance fields.
     */
    public double amount;
    public String currency;

    /**
     * Uses the current price, not lastPrice or originalPrice, in the product's stored currency;
     * e.g. the demo backpack at 52.00 USD gives "$ 52.00".
     */
    public static String formatProduct(Product product) {
        return PriceFormatter.format(product.price, product.currency);
    }

    public PriceFormatter(double amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }
    
    /**
     * Double-brace initialization: an anonymous HashMap subclass filled once at class load. Each
     * value holds exactly one float placeholder that receives the amount, and most put the symbol
     * before it with a space.
     */
    public static final HashMap<String, String> CURRENCY_FORMATS = new HashMap<String, String>() {{
        // usd, aud, cad, sgd and other dollar currencies share "$", so the formatted text alone
        // does not tell them apart.
        put("usd", "$ %.2f");
        // The only entry with no decimals and the symbol after the amount: 123.6 becomes "124 Kč".
        put("czk", "%.0f Kč");
        put("eur", "€ %.2f");
        put("gbp", "£ %.2f");
        put("brl", "R$ %.2f");
        put("rub", "₽ %.2f");
        put("dkk", "kr %.2f");
        put("bgn", "лв %.2f");
        put("try", "₺ %.2f");
        put("aud", "$ %.2f");
        put("huf", "Ft %.2f");
        put("sgd", "$ %.2f");
        put("sek", "kr %.2f");
        put("cny", "元 %.2f");
        put("bam", "KM %.2f");
        put("nok", "kr %.2f");
        put("nzd", "$ %.2f");
        put("pln", "zł %.2f");
        put("ron", "lei %.2f");
        put("chf", "Fr %.2f");
        put("myr", "RM %.2f");
        put("tnd", "د.ت %.2f");
        put("aed", "د.إ %.2f");
        put("hrk", "kn %.2f");
        put("afn", "؋ %.2f");
        put("all", "L %.2f");
        put("ggp", "£ %.2f");
        put("dzd", "د.ج %.2f");
        put("aoa", "Kz %.2f");
        put("xcd", "$ %.2f");
        put("ars", "$ %.2f");
        put("amd", "AMD %.2f");
        put("awg", "ƒ %.2f");
        put("shp", "£ %.2f");
        put("azn", "₼ %.2f");
        put("bsd", "$ %.2f");
        put("bhd", ".د.ب %.2f");
        put("bdt", "৳ %.2f");
        put("bbd", "$ %.2f");
        put("byn", "Br %.2f");
        put("bzd", "$ %.2f");
        put("xof", "Fr %.2f");
        put("bmd", "$ %.2f");
        put("btn", "Nu. %.2f");
        put("inr", "₹ %.2f");
        put("bob", "Bs. %.2f");
        put("bwp", "P %.2f");
        put("bif", "Fr %.2f");
        put("khr", "៛ %.2f");
        put("cad", "$ %.2f");
        put("cve", "Esc %.2f");
        put("kyd", "$ %.2f");
        put("xaf", "Fr %.2f");
        put("clp", "$ %.2f");
        put("cop", "$ %.2f");
        put("kmf", "Fr %.2f");
        put("cdf", "Fr %.2f");
        put("crc", "₡ %.2f");
        put("cuc", "$ %.2f");
        put("cup", "$ %.2f");
        put("ang", "ƒ %.2f");
        put("djf", "Fr %.2f");
        put("dop", "$ %.2f");
        put("egp", "ج.م %.2f");
        put("ern", "Nfk %.2f");
        put("etb", "Br %.2f");
        put("fkp", "£ %.2f");
        put("fjd", "$ %.2f");
        put("gmd", "D %.2f");
        put("gel", "₾ %.2f");
        put("ghs", "₵ %.2f");
        put("gip", "£ %.2f");
        put("gtq", "Q %.2f");
        put("gnf", "Fr %.2f");
        put("gyd", "$ %.2f");
        put("htg", "G %.2f");
        put("hnl", "L %.2f");
        put("hkd", "$ %.2f");
        put("isk", "kr %.2f");
        put("idr", "Rp %.2f");
        put("irr", "IRR %.2f");
        put("iqd", "ع.د %.2f");
        put("imp", "£ %.2f");
        put("ils", "₪ %.2f");
        put("jmd", "$ %.2f");
        put("jpy", "¥ %.2f");
        put("jep", "£ %.2f");
        put("jod", "د.ا %.2f");
        put("kzt", "₸ %.2f");
        put("kes", "Sh %.2f");
        put("kpw", "₩ %.2f");
        put("krw", "₩ %.2f");
        put("kwd", "د.ك %.2f");
        put("kgs", "с %.2f");
        put("lak", "₭ %.2f");
        put("lbp", "ل.ل %.2f");
        put("lsl", "L %.2f");
        put("zar", "R %.2f");
        put("lrd", "$ %.2f");
        put("lyd", "ل.د %.2f");
        put("mop", "P %.2f");
        put("mkd", "ден %.2f");
        put("mga", "Ar %.2f");
        put("mwk", "MK %.2f");
        put("mvr", ".ރ %.2f");
        put("mru", "UM %.2f");
        put("mur", "₨ %.2f");
        put("mxn", "$ %.2f");
        put("mdl", "L %.2f");
        put("mnt", "₮ %.2f");
        put("mad", "د.م. %.2f");
        put("mzn", "MT %.2f");
        put("mmk", "Ks %.2f");
        put("nad", "$ %.2f");
        put("npr", "₨ %.2f");
        put("xpf", "Fr %.2f");
        put("nio", "C$ %.2f");
        put("ngn", "₦ %.2f");
        put("omr", "ر.ع. %.2f");
        put("pkr", "₨ %.2f");
        put("pab", "B/. %.2f");
        put("pgk", "K %.2f");
        put("pyg", "₲ %.2f");
        put("pen", "S/. %.2f");
        put("php", "₱ %.2f");
        put("qar", "ر.ق %.2f");
        put("rwf", "Fr %.2f");
        put("wst", "T %.2f");
        put("stn", "Db %.2f");
        put("sar", "ر.س %.2f");
        put("rsd", "дин. %.2f");
        put("scr", "₨ %.2f");
        put("sll", "Le %.2f");
        put("bnd", "$ %.2f");
        put("sbd", "$ %.2f");
        put("sos", "Sh %.2f");
        put("ssp", "£ %.2f");
        put("lkr", "Rs %.2f");
        put("sdg", "ج.س. %.2f");
        put("srd", "$ %.2f");
        put("szl", "L %.2f");
        put("syp", " ل.س %.2f");
        put("twd", "$ %.2f");
        put("tjs", "\u0405\u041c %.2f");
        put("tzs", "Sh %.2f");
        put("thb", "฿ %.2f");
        put("top", "T$ %.2f");
        put("ttd", "$ %.2f");
        put("tmt", "m %.2f");
        put("tvd", "$ %.2f");
        put("ugx", "Sh %.2f");
        put("uah", "₴ %.2f");
        put("uyu", "$ %.2f");
        put("uzs", "сўм %.2f");
        put("vuv", "Vt %.2f");
        put("ves", "Bs. %.2f");
        put("vnd", "₫ %.2f");
        put("yer", "YER %.2f");
        put("zmw", "ZK %.2f");
    }};

    /**
     * currency must be non-null because it is lowercased before lookup; an empty or unknown code
     * takes the fallback branch.
     */
    public static String format(double amount, String currency) {
        // Locale.ROOT keeps lowercasing independent of the device language; under a Turkish
        // default locale "TRY" would lowercase with a dotless i and miss the "try" key.
        if (!CURRENCY_FORMATS.containsKey(currency.toLowerCase(Locale.ROOT))) {
            // Fallback example: 5 with "XYZ" gives "5.00 XYZ", or "5,00 XYZ" where the default
            // locale uses a decimal comma; the code keeps its original case.
            return String.format(Locale.getDefault(), "%.2f %s", amount, currency);
        }
        // Repeats the same lowercasing, so "USD" and "usd" both give "$ 7.60" for 7.6.
        return String.format(Locale.getDefault(), CURRENCY_FORMATS.get(currency.toLowerCase(Locale.ROOT)), amount);
    }
}
