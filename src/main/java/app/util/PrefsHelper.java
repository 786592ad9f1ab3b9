/*
 * Reads and writes SharedPreferences values under composite keys formed by joining a group and a
 * name with a hyphen. The Context overloads open the default shared preferences and delegate to
 * the variants that take a SharedPreferences, so both paths use the same keys. Writes go through
 * apply(), which updates the in-memory values at once and saves them to disk in the background.
 * getPrefs opens a separate private preferences file named after the package plus a tab suffix.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PrefsHelper {

    /**
     * Every read, write, removal and key check builds its key here, so group "a" and name "b" give
     * "a-b". The hyphen is not escaped, so ("a-b", "c") and ("a", "b-c") both map to "a-b-c".
     */
    public static String buildKey(String group, String name) {
        return group + "-" + name;
    }

    /**
     * Reads from the default preferences and returns the passed value when the key is absent, so
     * it gives the same result as readStringOrDefault.
     */
    public static String readStringFromContext(Context context, String group, String name, String value) {
        String key = buildKey(group, name);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        value = prefs.getString(key, value);
        return value;
    }

    /**
     * Returns null when the key is absent.
     */
    public static String readString(Context context, String group, String name) {
        return readStringOrDefault(context, group, name, null);
    }

    public static String readStringOrDefault(Context context, String group, String name, String defaultValue) {
        return readStringFromPrefs(PreferenceManager.getDefaultSharedPreferences(context), group, name, defaultValue);
    }

    /**
     * If the key holds a value of another type, SharedPreferences.getString throws
     * ClassCastException instead of returning the default.
     */
    public static String readStringFromPrefs(SharedPreferences prefs, String group, String name, String defaultValue) {
        String key = buildKey(group, name);
        return prefs.getString(key, defaultValue);
    }

    public static boolean readBoolean(Context context, String group, String name, boolean defaultValue) {
        return readBooleanFrom(PreferenceManager.getDefaultSharedPreferences(context), group, name, defaultValue);
    }

    /**
     * The default is returned only when the key is missing. A key holding a non-boolean value
     * throws ClassCastException.
     */
    public static boolean readBooleanFrom(SharedPreferences prefs, String group, String name, boolean defaultValue) {
        String key = buildKey(group, name);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void saveString(Context context, String group, String name, String value) {
        saveStringTo(PreferenceManager.getDefaultSharedPreferences(context), group, name, value);
    }

    /**
     * Passing a null value to Editor.putString has the same effect as removing the key.
     */
    public static void saveStringTo(SharedPreferences prefs, String group, String name, String value) {
        String key = buildKey(group, name);
        prefs.edit().putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String group, String name, boolean value) {
        saveBooleanTo(PreferenceManager.getDefaultSharedPreferences(context), group, name, value);
    }

    public static void saveBooleanTo(SharedPreferences prefs, String group, String name, boolean value) {
        String key = buildKey(group, name);
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void saveIntTo(SharedPreferences preferences, String group, String name, int v) {
        String key = buildKey(group, name);
        preferences.edit().putInt(key, v).apply();
    }

    /**
     * Returns the given value when the key is absent.
     */
    public static int readIntFrom(SharedPreferences prefs, String group, String name, int value) {
        String key = buildKey(group, name);
        return prefs.getInt(key, value);
    }

    public static void saveLongTo(SharedPreferences preferences, String group, String name, long l) {
        String key = buildKey(group, name);
        preferences.edit().putLong(key, l).apply();
    }

    /**
     * Returns the given value when the key is absent.
     */
    public static long readLongFrom(SharedPreferences prefs, String group, String name, long value) {
        String key = buildKey(group, name);
        return prefs.getLong(key, value);
    }

    public static void removeFromPrefs(SharedPreferences prefs, String group, String name) {
        String key = buildKey(group, name);
        prefs.edit().remove(key).apply();
    }

    /**
     * True whenever the composite key exists, whatever type is stored under it.
     */
    public static boolean hasKey(SharedPreferences prefs, String group, String name) {
        String key = buildKey(group, name);
        return prefs.contains(key);
    }

    /**
     * Only stages the removal on the caller's editor. Nothing is saved until the caller calls
     * apply() or commit(), which lets several removals be batched into one write.
     */
    public static void removeFromEditor(SharedPreferences.Editor editor, String group, String name) {
        editor.remove(buildKey(group, name));
    }

    /**
     * The file name is the package name, an underscore and the tab, so tab "main" in package p
     * gives "p_main". Values here are kept apart from the default preferences used by the Context
     * overloads.
     */
    public static SharedPreferences getPrefs(Context context, String tab) {
        return context.getSharedPreferences(context.getPackageName() + "_" + tab, Context.MODE_PRIVATE);
    }
}
