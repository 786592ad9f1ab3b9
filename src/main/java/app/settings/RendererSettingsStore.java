/*
 * Stores per-device renderer settings in the "renderersettings" preferences file: streaming mode,
 * the transcoding switch, relay type and custom transcode rules. Each value is addressed by a key
 * together with a device id through PrefsHelper. Every setter writes the value and then calls
 * notifyListeners. That informs all registered SettingsListeners and, when the device id belongs
 * to the renderer MusicService currently reports, refreshes its label and stops playback. Getters
 * read straight from preferences with no caching and supply defaults for missing values.
 */
package app.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.settings.TranscodeRules;

import chromecast.profiles.ChromecastProfile;
import app.ContentApplication;
import app.upnp7.DeviceCaps;
import app.util.Logger2;
import app.util.PrefsHelper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class RendererSettingsStore {
    private static final String TAG = Logger2.tagFor(RendererSettingsStore.class);
    private static final String STREAMING_MODE_KEY = "_str_md";

    /** Custom transcode rules */
    private static final String CUSTOM_RULES_KEY = "_tr_custrls";

    private static final String TRANSCODING_ENABLED_KEY = "_tr_enbl2";
    private static final String RELAY_TYPE_KEY = "_tr_rltyp";

    /**
     * CopyOnWriteArraySet lets notifyListeners iterate while listeners are added or removed, and
     * it ignores a listener added twice.
     */
    private static Set<SettingsListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Listeners are told first, for any device. The Cast category id matches only when the current
     * caps are a ChromecastProfile, and any other id must equal the current device's id. For
     * example, changing a setting for a device that is not the active renderer notifies listeners
     * but leaves playback running.
     */
    protected static void notifyListeners(final String deviceId) {
        for (SettingsListener listener : listeners) {
            listener.onSettingsChanged();
        }

        DeviceCaps deviceCaps = MusicService.getDeviceCaps();

        if (CastPreferences.category.equals(deviceId)) {
            if (!(deviceCaps instanceof ChromecastProfile)) {
                return;
            }
        } else if (deviceCaps == null || !TextUtils.equals(deviceId, deviceCaps.getDevice().getDeviceId())) {
            return;
        }
        deviceCaps.refreshLabel();
        MusicService.stopPlayback(true);
    }

    public static boolean hasCustomRules(Context context, String deviceId) {
        return hasSetting(context, deviceId, CUSTOM_RULES_KEY);
    }

    /**
     * Builds a one-line debug summary; the rules are appended only when the relay type is the
     * literal "custom".
     */
    public static String describe(Context context, String deviceId) {
        if (deviceId == null) {
            return "Settings: deviceId=null\n";
        }
        final String relayType = getRelayType(context, deviceId);
        StringBuilder sb = new StringBuilder();
        sb.append("StrmngMode=").append(getStreamingMode(context, deviceId));
        sb.append(", Trnscd.Enbld=").append(isTranscodingEnabled(context, deviceId));
        sb.append(", .Type=").append(relayType);
        sb.append(", ");

        if ("custom".equals(relayType)) {
            sb.append(", .Rules=").append(getCustomRules(context, deviceId));
        }
        return sb.toString();
    }

    public static boolean getBoolean2(Context context, String deviceId, String key, boolean defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        return PrefsHelper.readBooleanFrom(prefs, key, deviceId, defaultValue);
    }

    public static String getString2(Context context, String deviceId, String key, String defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        return PrefsHelper.readStringFromPrefs(prefs, key, deviceId, defaultValue);
    }

    public static SharedPreferences getPrefs(Context context) {
        return PrefsHelper.getPrefs(context, "renderersettings");
    }

    /**
     * Returns 2 only when the stored streaming mode equals the streaming_mode_second resource
     * string; the "direct" default and every other value give 1.
     */
    public static int getPlaybackChannels(final Context context, final String deviceId) {
        String streamingMode = getStreamingMode(context, deviceId);
        if (streamingMode.equals(context.getString(R.string.streaming_mode_second))) {
            return 2;
        }
        return 1;
    }

    public static String getStreamingMode(Context context, String deviceId) {
        // The null check also covers a null coming back from PrefsHelper, so callers always get a
        // non-null mode.
        String mode = getString2(context, deviceId, STREAMING_MODE_KEY, "direct");
        return mode != null ? mode : "direct";
    }

    public static String getCustomRules(Context context, String deviceId) {
        return getString2(context, deviceId, CUSTOM_RULES_KEY, null);
    }

    /** Returns the custom transcode rules parsed from their stored form. */
    public static TranscodeRules.TranscodeRuleList parseCustomRules(Context context, String deviceId) {
        // When no rules are stored for the device, fromJson receives null.
        final String customRulesString = getCustomRules(context, deviceId);
        return TranscodeRules.TranscodeRuleList.fromJson(customRulesString);
    }

    public static boolean isTranscodingEnabled(Context context, String deviceId) {
        return getBoolean2(context, deviceId, TRANSCODING_ENABLED_KEY, false);
    }

    /**
     * A missing relay type becomes the option_default resource string rather than null.
     */
    public static String getRelayType(Context context, String deviceId) {
        String relayType = getString2(context, deviceId, RELAY_TYPE_KEY, null);
        if (relayType == null) {
            final String defaultRelayType = context.getString(R.string.option_default);
            relayType = defaultRelayType;
        }
        return relayType;
    }

    public static boolean hasSetting(Context context, String deviceId, String key) {
        return PrefsHelper.hasKey(getPrefs(context), key, deviceId);
    }

    public static boolean hasTranscodingFlag(Context context, String deviceId) {
        return hasSetting(context, deviceId, TRANSCODING_ENABLED_KEY);
    }

    public static void removeListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Removes six keys through one editor and writes them asynchronously with apply. The relay
     * type is left in place, and notifyListeners is not called, so playback is not stopped here.
     */
    public static void resetSettings(Context context, String deviceId) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        PrefsHelper.removeFromEditor(editor, STREAMING_MODE_KEY, deviceId);
        PrefsHelper.removeFromEditor(editor, CUSTOM_RULES_KEY, deviceId);
        PrefsHelper.removeFromEditor(editor, TRANSCODING_ENABLED_KEY, deviceId);
        PrefsHelper.removeFromEditor(editor, "_max_pcm_sr", deviceId);
        PrefsHelper.removeFromEditor(editor, "_max_pcm_bd", deviceId);
        PrefsHelper.removeFromEditor(editor, "_dwnmix_to_2", deviceId);
        editor.apply();
    }

    public static void removeSetting(Context context, String deviceId, String key) {
        SharedPreferences prefs = getPrefs(context);
        PrefsHelper.removeFromPrefs(prefs, key, deviceId);
    }

    /**
     * Boolean.valueOf(String) is true only for "true" in any letter case, so "yes" or "1" store
     * false. A null value throws on toString, and that exception goes to assertFailWithCause
     * instead of anything being stored.
     */
    public static void setBooleanFromObject(Context context, String deviceId, String key, Object value) {
        boolean flag = false;
        try {
            flag = Boolean.valueOf(value.toString());
            setBoolean(context, deviceId, key, flag);
        } catch (Exception e) {
            ContentApplication.assertFailWithCause(e);
        }
    }

    public static void setBoolean(Context context, String deviceId, String key, boolean flag) {
        SharedPreferences prefs = getPrefs(context);
        PrefsHelper.saveBooleanTo(prefs, key, deviceId, flag);
        notifyListeners(deviceId);
    }

    public static void setString(Context context, String deviceId, String key, String value) {
        final SharedPreferences prefs = getPrefs(context);
        PrefsHelper.saveStringTo(prefs, key, deviceId, value);
        notifyListeners(deviceId);
    }
    /**
     * Calls assertFail when more than three listeners are already registered, for example when
     * adding a fifth.
     */
    public static void addListener(SettingsListener listener) {
        if (listeners.size() > 3) {
            ContentApplication.assertFail();
        }
        listeners.add(listener);
    }

    public static void setStreamingMode(Context context, String deviceId, String mode) {
        setString(context, deviceId, STREAMING_MODE_KEY, mode);
    }

    public static void setCustomRules(Context context, String deviceId, String rules) {
        setString(context, deviceId, CUSTOM_RULES_KEY, rules);
    }

    public static void setRelayType(Context context, String deviceId, String relayType) {
        setString(context, deviceId, RELAY_TYPE_KEY, relayType);
    }

    public interface SettingsListener {
        void onSettingsChanged();
    }
}
