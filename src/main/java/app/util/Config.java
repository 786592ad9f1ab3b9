/*
 * Reads the saved language tag at startup and applies it both to a context's resources and to the
 * JVM default locale. It also reads the saved theme key from the default shared preferences.
 * setLanguage updates the application and the activity together so that both show the new locale.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * App-wide settings applied outside the preference screens: the chosen language and the theme
 * key that activities compare to notice a theme change.
 */
public final class Config {
    /** Country of the locale the app started with, as reports show it. */
    public static final String COUNTRY = Locale.getDefault().getCountry();

    private static final String THEME_KEY = "pref_theme_key";
    private static final String LANGUAGE_KEY = "pref_bcp47_lang_key";

    private Config() {
    }

    /** Applies the saved language, if one was chosen, to the application's resources. */
    public static void init(Application application) {
        String language = PreferenceManager.getDefaultSharedPreferences(application).getString(LANGUAGE_KEY, null);
        // Null or empty means no language was chosen, and the system locale is left untouched.
        if (!TextUtils.isEmpty(language)) {
            applyLanguage(application, language);
        }
    }

    /** Applies a BCP 47 language tag; an empty tag returns to the system language. */
    public static void setLanguage(Activity activity, String language) {
        // The application context and the activity each hold their own Resources, so both receive
        // the locale.
        applyLanguage(activity.getApplicationContext(), language);
        applyLanguage(activity, language);
    }

    /** The saved theme setting, or the given key while none is saved. */
    public static String resolveThemeKey(Activity activity, String currentKey) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(THEME_KEY, currentKey);
    }

    private static void applyLanguage(Context context, String language) {
        // The system locale is read from Resources.getSystem because the app's own configuration
        // may already hold the previously chosen locale.
        Locale locale = TextUtils.isEmpty(language)
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : Locale.forLanguageTag(language);
        // Also changes the JVM default locale, which every later Locale.getDefault call returns.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Copied so that the configuration held by resources is not changed in place before
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
