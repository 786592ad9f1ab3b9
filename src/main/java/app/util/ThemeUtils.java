/*
 * Maps the theme choice stored in default SharedPreferences to style, drawable and color
 * resources. getCurrentThemeMode turns the stored value into one of three mode styles (light, dark
 * or auto), and every other method branches on that mode. Unknown modes make most methods call
 * ContentApplication.assertFail and return a fallback resource. The preference key and the three
 * accepted values are read from string resources once and cached in static fields.
 */
package app.util;

import com.evdelin.app.upnpcast.R;
import android.content.Context;

import androidx.preference.PreferenceManager;

import app.ContentApplication;

public abstract class ThemeUtils {
    public static int getThemeStyleRes(Context context) {
        int currentTheme = getCurrentThemeMode(context);
        if (currentTheme == R.style.modeLight) {
            return R.style.styleLight;
        } else if (currentTheme == R.style.modeDark) {
            return R.style.styleDark;
        } else if (currentTheme == R.style.modeAuto) {
            return R.style.styleAuto;
        }
        ContentApplication.assertFail();
        return R.style.styleLight;
    }

    /**
     * Auto mode shares the dark text drawable; only an unknown mode returns text_default.
     */
    public static int getThemeTextStyle(Context context) {
        int currentTheme = getCurrentThemeMode(context);
        if (currentTheme == R.style.modeLight) {
            return R.drawable.text_light;
        } else if (currentTheme == R.style.modeDark) {
            return R.drawable.text_dark;
        } else if (currentTheme == R.style.modeAuto) {
            return R.drawable.text_dark;
        }
        ContentApplication.assertFail();
        return R.drawable.text_default;
    }

    public static int getThemeColorRes(Context context) {
        int currentTheme = getCurrentThemeMode(context);
        if (currentTheme == R.style.modeLight) {
            return R.style.colorLight;
        } else if (currentTheme == R.style.modeDark) {
            return R.style.colorDark;
        } else if (currentTheme == R.style.modeAuto) {
            return R.style.colorAuto;
        }
        ContentApplication.assertFail();
        return R.style.colorLight;
    }

    private static String themeKey;
    private static String defaultThemeValue;
    private static String themeValueLight;
    private static String themeValueDark;
    private static String themeValueAuto;

    /**
     * The string cache is filled on the first call and never refreshed, so it holds whatever the
     * first context's resources gave. When nothing is stored under the key, the dark value is used
     * as the default, so a fresh install reads as modeDark.
     */
    public static int getCurrentThemeMode(Context context) {
        if (themeKey == null) {
            themeKey = context.getString(R.string.pref_theme_key);
            themeValueLight = context.getString(R.string.prefThemeLight);
            themeValueDark = context.getString(R.string.pref_theme_entryvalue__dark);
            themeValueAuto = context.getString(R.string.prefThemeAuto);
            defaultThemeValue = themeValueDark;
        }
        String themeName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(themeKey, defaultThemeValue);
        if (themeValueLight.equals(themeName)) {
            return R.style.modeLight;
        } else if (themeValueDark.equals(themeName)) {
            return R.style.modeDark;
        } else if (themeValueAuto.equals(themeName)) {
            return R.style.modeAuto;
        }
        ContentApplication.assertFail();
        return R.style.modeLight;
    }

    /**
     * Only light mode gets variantLight. Dark, auto and any unknown mode all get variantOther, and
     * no assertion is made here.
     */
    public static int getThemeVariant(Context context) {
        int currentTheme = getCurrentThemeMode(context);
        if (currentTheme == R.style.modeLight) {
            return R.style.variantLight;
        } else {
            return R.style.variantOther;
        }
    }
}
