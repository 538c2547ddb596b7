/*
 * Installs every content provider the manifest declares before the app's own startup code runs,
 * and does nothing else. The package manager lists the providers, each class is loaded by name and
 * created with its ProviderInfo, and only then does App.onCreate run, so it can already use them.
 */
package cz.cybenix.alihistory;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The host's step that Robolectric leaves out (its issue 8461): Android installs the content
 * providers that the manifest declares, in manifest order, before Application.onCreate. Nothing
 * else of the app's start is done here.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // providers is null when the manifest declares none, and then the loop is skipped.
            if (providers != null) for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // onCreate cannot throw checked exceptions, so a missing package or class stops the
            // start as an unchecked one.
            throw new IllegalStateException(e);
        }
        // Called last, so App.onCreate sees the providers installed.
        super.onCreate();
    }
}
