// Stand-in for the data behind the app's fixed outside hosts (AliExpress pages and product API,
// the image host ae01.alicdn.com, the currency backend, the affiliate-code host, the alipromo.com
// affiliate redirect): the products, exchange rates, affiliate code and redirects that
// StandInServer serves. Read from a plain line file (stubs/catalogue.txt) or built in code.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Catalogue {

    public static class Product {
        public final String id;
        public String title;
        public String image;
        public double price;
        public String currency;
        /** Seller's positive feedback in percent. */
        public double feedback;
        /** False once the product is removed: the API answers status 4, the item page 404. */
        public boolean sold;

        public Product(String id, String title, String image, double price, String currency,
                       double feedback, boolean sold) {
            this.id = id;
            this.title = title;
            this.image = image;
            this.price = price;
            this.currency = currency;
            this.feedback = feedback;
            this.sold = sold;
        }
    }

    public final Map<String, Product> products = new LinkedHashMap<>();
    /** Units of a currency (upper-case code) worth one USD. */
    public final Map<String, Double> perUsd = new LinkedHashMap<>();
    /** "host/path" (no scheme) -> the Location it answers with 302. */
    public final Map<String, String> redirects = new LinkedHashMap<>();
    public String affiliateCode = "";

    public synchronized Product add(String id, String title, String image, double price,
                                    String currency, double feedback, boolean sold) {
        Product p = new Product(id, title, image, price, currency, feedback, sold);
        products.put(id, p);
        return p;
    }

    public synchronized Product product(String id) {
        return products.get(id);
    }

    public synchronized void setPrice(String id, double price) {
        products.get(id).price = price;
    }

    public synchronized void setSold(String id, boolean sold) {
        products.get(id).sold = sold;
    }

    public synchronized void setRate(String currency, double unitsPerUsd) {
        perUsd.put(currency.toUpperCase(Locale.ROOT), unitsPerUsd);
    }

    public synchronized void addRedirect(String from, String to) {
        redirects.put(from, to);
    }

    public synchronized void setAffiliateCode(String code) {
        affiliateCode = code;
    }

    /**
     * The rate for buy/sell such that an amount in buy divided by it is the amount in sell,
     * or null when either currency is unknown.
     */
    public synchronized Double rate(String buy, String sell) {
        Double b = perUsd.get(buy.toUpperCase(Locale.ROOT));
        Double s = perUsd.get(sell.toUpperCase(Locale.ROOT));
        return b == null || s == null ? null : b / s;
    }

    /**
     * Reads the line format: '#' comments, and lines
     * "affiliate CODE", "rate CUR UNITS_PER_USD", "redirect HOST/PATH TARGET" and
     * "product ID | PRICE | CUR | FEEDBACK% | sold or removed | IMAGE URL | TITLE".
     */
    public static Catalogue read(Path file) throws IOException {
        Catalogue c = new Catalogue();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1].trim() : "";
            String[] f = rest.split("\\s+");
            switch (w[0]) {
                case "affiliate":
                    c.affiliateCode = rest;
                    break;
                case "rate":
                    c.setRate(f[0], Double.parseDouble(f[1]));
                    break;
                case "redirect":
                    c.addRedirect(f[0], f[1]);
                    break;
                case "product":
                    f = rest.split("\\s*\\|\\s*", 7);
                    c.add(f[0], f[6], f[5], Double.parseDouble(f[1]), f[2],
                            Double.parseDouble(f[3]), f[4].equals("sold"));
                    break;
                default:
                    throw new IOException(file + ": unknown line: " + line);
            }
        }
        return c;
    }
}
