/*
 * Reads the language code from AppSettings and turns it into a Locale in two ways. applyLocale
 * changes the given context's Resources in place and also the process-wide default Locale.
 * wrapContext leaves the context alone and returns a new one built from a copied configuration.
 * Both read the setting anew on each call, so a changed language applies from the next call.
 */
package app.data2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Puts the language chosen in {@link AppSettings} into effect.
 */
public class LocaleManager {

    /**
     * Applies the chosen language to the resources of the given context and to the default
     * locale.
     *
     * @return the same context
     */
    public Context applyLocale(Context context) {
        Locale locale = new Locale(AppSettings.getInstance(context).getLanguage());
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // Copying first leaves the Resources' own configuration untouched until
        // updateConfiguration receives the full copy with the new locale.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

    /**
     * @return a context whose configuration carries the chosen language
     */
    public Context wrapContext(Context context) {
        Locale locale = new Locale(AppSettings.getInstance(context).getLanguage());

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);

        // Returns a different context; the one passed in keeps its old locale.
        return context.createConfigurationContext(configuration);
    }
}
