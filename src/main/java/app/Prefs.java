/*
 * Reads two settings from the default shared preferences, taking keys and the expected premium
 * value from string resources; ContentApplication uses isAdsEnabled in its tracking and ad checks.
 */
package app;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;


public abstract class Prefs {

    public static String getDefaultString(Context c) {
        return c.getString(R.string.ads_enabled_key);
    }

    /**
     * Checks whether the stored preference equals the expected resource value.
     */
    public static boolean isPremiumEnabled(Context c) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        String value = prefs.getString(c.getString(R.string.premium_key), null);
        // A missing preference yields null and so false.
        return value != null && TextUtils.equals(value,
                                c.getString(R.string.premium_value));
    }

    public static boolean isAdsEnabled(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Returns true when the key has never been stored.
        return prefs.getBoolean(getDefaultString(c), true);
    }
}
