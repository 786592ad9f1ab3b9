/*
 * Reads audio and playback settings from the default SharedPreferences and keeps each one in a
 * static field the first time a getter asks for it. List-type settings are stored as strings and
 * mapped to small integer codes by comparing them with string resources. Boolean settings are held
 * either as a Boolean, where null means not yet read, or as an int holding UNSET, 0 or 1.
 * onPreferenceChanged clears every cache at once and bumps a counter, so the next getter call
 * reads the stored value again. Until it is called, getters keep returning the first value read,
 * even if the preference has changed since.
 */
package app.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.ContentApplication;
import app.util.LongParser;
import app.util.Logger2;

public abstract class PreferenceCache {
    /**
     * Marks an int cache that has not been read yet; every int cache starts at this value, and
     * onPreferenceChanged sets it back.
     */
    public static int UNSET = -1;

    /**
     * Counts calls to onPreferenceChanged; a caller can compare two readings of getChangeCount to
     * tell whether settings may have changed in between.
     */
    private static int changeCount = 0;
    /**
     * Boolean caches use null for not yet read, so false and true are both valid cached values.
     */
    private static Boolean cachedAutoPlay = null;
    private static int cachedBitDepthMode = UNSET;
    private static int cachedCrossfade = UNSET;
    /**
     * Loudness, crossfade and normalize are booleans kept as an int: UNSET until read, then 1 for
     * on and 0 for off.
     */
    private static int cachedLoudness = UNSET;
    private static int cachedMaxSampleRate = UNSET;
    private static Boolean cachedNotification = null;
    private static int cachedNormalize = UNSET;
    private static int cachedOutputMode = UNSET;
    private static int cachedResampleMode = UNSET;
    private static int cachedOverrideMode = UNSET;
    private static int cachedTranscodeMode = UNSET;

    /**
     * Maps the stored output mode string to 1, 2 or 3 by comparing it with string resources. A
     * missing key reads as the empty string, and any value matching none of the three options
     * yields 2.
     */
    private static int readOutputMode(Context context) {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String outputModeKey = context.getString(R.string.output_mode_key);
        String outputModeString = prefs.getString(outputModeKey, "");
        if (outputModeString.equals(context.getString(R.string.output_mode_option_two))) {
            return 2;
        }

        if (outputModeString.equals(context.getString(R.string.option_common))) {
            return 3;
        }

        if (outputModeString.equals(context.getString(R.string.output_mode_option_one))) {
            return 1;
        }

        return 2;
    }

    /**
     * Uses the same matching for resample mode: option_common gives 1, and any value that matches
     * no option gives 3, the same code as option three.
     */
    private static int readResampleMode(Context context) {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        final String resampleModeKey = context.getString(R.string.resample_mode_key);
        final String resampleModeString = prefs.getString(resampleModeKey, "");
        if (resampleModeString.equals(context.getString(R.string.option_common))) {
            return 1;
        }

        if (resampleModeString.equals(context.getString(R.string.resample_mode_option_two))) {
            return 2;
        }

        if (resampleModeString.equals(context.getString(R.string.resample_mode_option_three))) {
            return 3;
        }

        return 3;
    }

    /**
     * The caller supplies the preference key as a resource id, and getTranscodeMode passes
     * transcode_mode_key. Values that match no option fall back to 1, the same code as
     * option_default.
     */
    private static int readTranscodeMode(Context context, int prefKeyId) {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        final String transcodeModeKey = context.getString(prefKeyId);
        final String transcodeModeString = prefs.getString(transcodeModeKey, "");
        if (transcodeModeString.equals(context.getString(R.string.option_default))) {
            return 1;
        }

        if (transcodeModeString.equals(context.getString(R.string.option_common))) {
            return 2;
        }

        if (transcodeModeString.equals(context.getString(R.string.transcode_mode_option_three))) {
            return 3;
        }

        if (transcodeModeString.equals(context.getString(R.string.transcode_mode_option_four))) {
            return 4;
        }

        if (transcodeModeString.equals(context.getString(R.string.transcode_mode_option_five))) {
            return 5;
        }

        return 1;
    }

    /**
     * Bit depth strings that match no option give 1, the same code as option one.
     */
    private static int readBitDepthMode(Context context) {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        final String bitDepthModeKey = context.getString(R.string.bit_depth_mode_key);
        final String bitDepthModeString = prefs.getString(bitDepthModeKey, "");
        if (bitDepthModeString.equals(context.getString(R.string.bit_depth_mode_option_one))) {
            return 1;
        }

        if (bitDepthModeString.equals(context.getString(R.string.bit_depth_mode_option_two))) {
            return 2;
        }

        if (bitDepthModeString.equals(context.getString(R.string.bit_depth_mode_option_three))) {
            return 3;
        }

        return 1;
    }

    private static boolean readAutoPlayFlag(Context context) {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        final String autoPlayKey = context.getString(R.string.auto_play_key);
        return prefs.getBoolean(autoPlayKey, true /* default-on */);
    }

    private static boolean readNotificationFlag(Context context) {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        final String notificationKey = context.getString(R.string.notification_key);
        return prefs.getBoolean(notificationKey, false /* default-off */);
    }

    /**
     * option_common gives 1, and so does any unmatched value.
     */
    private static int readOverrideMode(Context context) {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        final String overrideModeKey = context.getString(R.string.override_mode_key);
        final String overrideModeString = prefs.getString(overrideModeKey, "");
        if (overrideModeString.equals(context.getString(R.string.option_common))) {
            return 1;
        }

        if (overrideModeString.equals(context.getString(R.string.override_mode_option_two))) {
            return 2;
        }

        if (overrideModeString.equals(context.getString(R.string.override_mode_option_three))) {
            return 3;
        }

        return 1;
    }

    /**
     * This is the lazy pattern shared by the int caches: the value is read once while the cache
     * holds UNSET, then the stored code is returned until onPreferenceChanged resets it.
     */
    public static int getOutputMode(Context context) {
        if (cachedOutputMode == UNSET) {
            cachedOutputMode = readOutputMode(context);
        }
        return cachedOutputMode;
    }

    public static int getTranscodeMode(Context context) {
        if (cachedTranscodeMode == UNSET) {
            cachedTranscodeMode = readTranscodeMode(context, R.string.transcode_mode_key);
        }
        return cachedTranscodeMode;
    }

    public static int getResampleMode(Context context) {
        if (cachedResampleMode == UNSET) {
            cachedResampleMode = readResampleMode(context);
        }
        return cachedResampleMode;
    }

    /**
     * The stored value is a string, read with null as the default, and converted by
     * LongParser.parseIntOrDefault with 5 as the default argument; the result is cached like the
     * other int settings.
     */
    public static int getMaxSampleRate(Context context) {
        if (cachedMaxSampleRate == UNSET) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String maxRateKey = context.getString(R.string.max_sample_rate_key);
            String maxSampleRateString = prefs.getString(maxRateKey, null);
            int modeIndex = 5;
            cachedMaxSampleRate = LongParser.parseIntOrDefault(maxSampleRateString, modeIndex);
        }
        return cachedMaxSampleRate;
    }

    /**
     * Resolves only the key name; isPrefEnabled uses it to look up the flag.
     */
    public static String getSharedPrefKey(Context context) {
        final int resId = R.string.pref_enabled_key;
        return context.getString(resId);
    }

    public static int getBitDepthMode(Context context) {
        if (cachedBitDepthMode == UNSET) {
            cachedBitDepthMode = readBitDepthMode(context);
        }
        return cachedBitDepthMode;
    }

    public static int getChangeCount() {
        return changeCount;
    }

    public static int getOverrideMode(Context context) {
        if (cachedOverrideMode == UNSET) {
            cachedOverrideMode = readOverrideMode(context);
        }
        return cachedOverrideMode;
    }

    /**
     * Unlike the other getters this one is not cached, so it reads the default preferences on
     * every call and sees a change without onPreferenceChanged; a missing key reads as false.
     */
    public static boolean isPrefEnabled(Context context) {
        String sharedPrefKey = getSharedPrefKey(context);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(sharedPrefKey, false);
    }

    public static boolean isLoudnessEnabled(Context context) {
        if (cachedLoudness == UNSET) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String loudnessKey = context.getString(R.string.loudness_key);
            cachedLoudness = prefs.getBoolean(loudnessKey, false) ? 1 : 0;  //note: default-off
        }
        return (cachedLoudness != 0);
    }

    /**
     * The unboxing here cannot meet null, because the branch above fills the cache before it is
     * returned.
     */
    public static boolean isAutoPlayEnabled(Context context) {
        if (cachedAutoPlay == null) {
            cachedAutoPlay = readAutoPlayFlag(context);
        }
        return cachedAutoPlay;
    }

    public static boolean isNotificationEnabled(Context context) {
        if (cachedNotification == null) {
            cachedNotification = readNotificationFlag(context);
        }
        return cachedNotification;
    }

    public static boolean isCrossfadeEnabled(Context context) {
        if (cachedCrossfade == UNSET) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String crossfadeKey = context.getString(R.string.crossfade_key);
             cachedCrossfade = prefs.getBoolean(crossfadeKey, true) ? 1 : 0;  // note: default-on
        }
        return cachedCrossfade != 0;
    }

    public static boolean isNormalizeEnabled(Context context) {
        if (cachedNormalize == UNSET) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String normalizeKey = context.getString(R.string.normalize_key);
            cachedNormalize = prefs.getBoolean(normalizeKey, false) ? 1 : 0;  // note: default-off
        }
        return (cachedNormalize != 0);
    }

    /**
     * The key is logged only when assertions are enabled. Every cache is cleared whichever key
     * changed, so one change forces all cached settings to be read again on next access.
     * isPrefEnabled holds no cache and is not affected.
     */
    public static void onPreferenceChanged(final String key) {
        if (ContentApplication.assertionsEnabled()) {
            Logger2.log("XXX", "onPreferenceChange: " + key);
        }
        cachedBitDepthMode = UNSET;
        cachedAutoPlay = null;
        cachedOutputMode = UNSET;
        cachedResampleMode = UNSET;
        cachedOverrideMode = UNSET;
        cachedTranscodeMode = UNSET;
        cachedMaxSampleRate = UNSET;
        cachedCrossfade = UNSET;
        cachedLoudness = UNSET;
        cachedNormalize = UNSET;
        cachedNotification = null;
        // Incremented after the caches are cleared; the counter is an int and is never reset.
        changeCount++;
    }
}
