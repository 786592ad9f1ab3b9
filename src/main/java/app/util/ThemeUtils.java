package app.util;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.ContentApplication;
import app.resources.ids.StringIds;
import app.resources.ids.ThemeIds;
import app.resources.ids.ThemeStyleIds;

public abstract class ThemeUtils {
    public static int getThemeStyleRes(Context context) {
        int currentTheme = getCurrentThemeMode(context);
        if (currentTheme == ThemeIds.modeLight) {
            return ThemeIds.styleLight;
        } else if (currentTheme == ThemeIds.modeDark) {
            return ThemeIds.styleDark;
        } else if (currentTheme == ThemeIds.modeAuto) {
            return ThemeIds.styleAuto;
        }
        // An unknown mode falls back to the light style.
        ContentApplication.assertFail();
        return ThemeIds.styleLight;
    }

    public static int getThemeTextStyle(Context context) {
        int currentTheme = getCurrentThemeMode(context);
        if (currentTheme == ThemeIds.modeLight) {
            return ThemeStyleIds.textLight;
        } else if (currentTheme == ThemeIds.modeDark) {
            return ThemeStyleIds.textDark;
        } else if (currentTheme == ThemeIds.modeAuto) {
            // Auto uses the dark text style, the same as dark.
            return ThemeStyleIds.textDark;
        }
        ContentApplication.assertFail();
        return ThemeStyleIds.textDefault;
    }

    public static int getThemeColorRes(Context context) {
        int currentTheme = getCurrentThemeMode(context);
        if (currentTheme == ThemeIds.modeLight) {
            return ThemeIds.colorLight;
        } else if (currentTheme == ThemeIds.modeDark) {
            return ThemeIds.colorDark;
        } else if (currentTheme == ThemeIds.modeAuto) {
            return ThemeIds.colorAuto;
        }
        ContentApplication.assertFail();
        return ThemeIds.colorLight;
    }

    /**
     * Loaded from resources on the first getCurrentThemeMode call. themeKey is the marker for the
     * whole group, so all five must be set together.
     */
    private static String themeKey;
    private static String defaultThemeValue;
    private static String themeValueLight;
    private static String themeValueDark;
    private static String themeValueAuto;

    public static int getCurrentThemeMode(Context context) {
        if (themeKey == null) {
            themeKey = context.getString(StringIds.prefThemeKey);
            themeValueLight = context.getString(StringIds.prefThemeLight);
            themeValueDark = context.getString(StringIds.prefThemeDark);
            themeValueAuto = context.getString(StringIds.prefThemeAuto);
            // With no stored preference the theme is dark.
            defaultThemeValue = themeValueDark;
        }
        String themeName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(themeKey, defaultThemeValue);
        if (themeValueLight.equals(themeName)) {
            return ThemeIds.modeLight;
        } else if (themeValueDark.equals(themeName)) {
            return ThemeIds.modeDark;
        } else if (themeValueAuto.equals(themeName)) {
            return ThemeIds.modeAuto;
        }
        // A stored value that matches none of the three falls back to light, not to the dark
        // default.
        ContentApplication.assertFail();
        return ThemeIds.modeLight;
    }

    public static int getThemeVariant(Context context) {
        int currentTheme = getCurrentThemeMode(context);
        if (currentTheme == ThemeIds.modeLight) {
            return ThemeIds.variantLight;
        } else {
            return ThemeIds.variantOther;
        }
    }
}
