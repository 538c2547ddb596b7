/*
 * Runs one precompiled, case-insensitive pattern over a text and collects each match in order.
 * Each call of extractLinks makes its own Matcher, so calls share only the immutable Pattern.
 */
package app.data2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the http and https links in a text, such as the text shared into the app.
 */
public class LinkExtractor {
    // A link runs from its scheme up to the first character that a URL cannot hold, e.g. a space;
    // a full stop or comma right after it ends the sentence, not the link.
    private static final Pattern LINK = Pattern.compile(
            "https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]*[\\w\\-~/#\\[\\]@$&()*+=%]",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns the links in the order in which they appear in the text; none gives an empty list.
     */
    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<>();
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }
}
