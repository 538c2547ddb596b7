/*
 * Caches the WebView default user-agent string in a lazily created process-wide singleton, read
 * once using the first caller's context; later contexts are ignored.
 */
package app.data2;

import android.content.Context;
import android.webkit.WebSettings;

public class UserAgentProvider {
    public static UserAgentProvider instance;

    public String userAgent;

    public static UserAgentProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UserAgentProvider(context);
        }
        return instance;
    }

    public UserAgentProvider(Context context) {
        userAgent = WebSettings.getDefaultUserAgent(context);
    }
}
