/*
 * Static accessors for per-device renderer preferences, plus a few global flags. Per-device values
 * go through PrefsHelper, using a suffix such as "_max_volume" with the device id, in the store
 * returned by getPrefs. The is...Key methods rebuild the same key and compare it with a given
 * name. The global MCP-mode and UPnP-option flags live in the default shared preferences instead.
 * applyDeviceDefaults writes manufacturer-specific values only where none is stored, and
 * resetSettings removes per-device keys after the parent store's reset.
 */
package app.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.RemoteDevice;

import app.ContentApplication;
import app.upnp4.DescriptorSettings;
import app.upnp5.RemoteDeviceInfo;
import app.util.LongParser;
import app.util.PrefsHelper;
import com.evdelin.mediarenderer.ui.settings.TranscodeRules;

public abstract class RendererSettings extends RendererSettingsStore {
    /**
     * Because this is null, getToPi returns null when no value is stored.
     */
    public static final String NO_VALUE = null;

    /**
     * The CacheConnection field shows DescriptorSettings.isUpnpEnabled, and RenderingEnabled
     * always prints true.
     */
    public static String describeUpnp(Context context) {
        return "UPnP Settings\n" +
                "CacheConnection=" + DescriptorSettings.isUpnpEnabled(context) +
                ", RenderingEnabled=" + isRenderingEnabled(context) +
                ", MCPMode=" + isMcpMode(context) + '\n';
    }

    /**
     * Returns -1 when nothing is stored; initMaxVolume treats any negative value as unset.
     */
    public static int getMaxVolume(Context context, String deviceId) {
        SharedPreferences stored = getPrefs(context);
        final int def = -1;
        return PrefsHelper.readIntFrom(stored, "_max_volume", deviceId, def);
    }

    public static String getMcpModeKey(final Context context) {
        return context.getString(R.string.pref_key_mcp_mode);
    }

    /**
     * Requires currentMaxVolume >= 0, maxVolume > 0 and minVolume == 0; any other input calls
     * assertFail and yields -1. A stored maximum always wins over a derived one.
     */
    public static int initMaxVolume(Context context, String deviceId, int currentMaxVolume, int minVolume, int maxVolume) {
        if (currentMaxVolume >= 0 && maxVolume > 0 && minVolume == 0) {
            int setMaxVolume = getMaxVolume(context, deviceId);
            if (setMaxVolume >= 0) {
                return setMaxVolume;
            }
            // Pick a stored maximum from the current volume as a percentage of the device range
            int normalisedCurrentVol = 100 * currentMaxVolume / maxVolume;

            int result;

            if (normalisedCurrentVol < 10) {
                result = 20;
            } else if (normalisedCurrentVol < 15) {
                result = 30;
            } else if (normalisedCurrentVol < 25) {
                result = 50;
            } else if (normalisedCurrentVol < 38) {
                result = 75;
            } else {
                result = 100;
            }

            // Storing the derived value means later calls return it directly and skip the
            // derivation.
            setMaxVolume(context, deviceId, result);

            return result;
        }

        ContentApplication.assertFail();
        return -1;
    }

    public static void disableMcpMode(Context context) {
        setMcpMode(context, false);
    }

    /**
     * Matches on lowercased substrings of the manufacturer and model names, and only the first
     * matching manufacturer branch applies. Each value is written only when its key is absent, so
     * stored values are never overwritten and repeat calls change nothing.
     */
    public static void applyDeviceDefaults(Context context, final RemoteDevice device, String deviceId) {
        String sMan = RemoteDeviceInfo.manufacturerName(device).toLowerCase();
        String sMod = RemoteDeviceInfo.modelName(device).toLowerCase();

        Integer initMaxVolume = null;
        Boolean initForceDuration = null;
        Boolean initEventsEnabled = null;

        // For example, a Bose SoundTouch gets forced duration on and a maximum volume of 50.
        if (sMan.contains("bose")
                && (sMod.contains("soundtouch") || sMod.contains("home"))) {
            initForceDuration = Boolean.TRUE;
            initMaxVolume = 50;
        } else if (sMan.contains("yamaha")) {
            if (sMod.contains("rx-a3010")) {
                initEventsEnabled = false;
            }
        } else if (sMan.contains("denon") && sMod.contains("avr-x")) {
            initEventsEnabled = false;
        }

        SharedPreferences prefs = getPrefs(context);

        if (initForceDuration != null) {
            if (!PrefsHelper.hasKey(prefs, "_duration_ta", deviceId)) {
                setDurationTa(context, deviceId, initForceDuration);
            }
        }
        if (initMaxVolume != null) {
            if (!PrefsHelper.hasKey(prefs, "_max_volume", deviceId)) {
                setMaxVolume(context, deviceId, initMaxVolume);
            }
        }
        if (initEventsEnabled != null) {
            if (!PrefsHelper.hasKey(prefs, "_eventing", deviceId)) {
                setEventing(context, deviceId, initEventsEnabled);
            }
        }

        // The default file size is set for every device that lacks it, whatever its manufacturer.
        // If the resource string does not parse, the key stays unset.
        if (!PrefsHelper.hasKey(prefs, "_def_file_sz", deviceId)) {
            Long l1 = LongParser.parse(context.getString(R.string.default_file_size));
            if (l1 != null) {
                setDefaultFileSize(context, deviceId, l1);
            }
        }
    }

    public static boolean isToPiKey(String deviceId, String name) {
        String expected = PrefsHelper.buildKey("_to_pi", deviceId);
        // TextUtils.equals returns true when both values are null and false when only one is, so a
        // null name never matches a built key.
        return TextUtils.equals(name, expected);
    }

    public static boolean isEventingEnabled(Context context, String deviceId) {
        // Eventing defaults to true when nothing is stored, while gapless, skip-inc and forced
        // duration default to false.
        return PrefsHelper.readBooleanFrom(getPrefs(context), "_eventing", deviceId, true);
    }

    public static boolean isEventingKey(String deviceId, String name) {
        String expected = PrefsHelper.buildKey("_eventing", deviceId);
        return TextUtils.equals(name, expected);
    }

    public static boolean isGapless(Context context, String deviceId) {
        return PrefsHelper.readBooleanFrom(getPrefs(context), "_gapless", deviceId, false);
    }

    public static boolean isGaplessKey(String deviceId, String name) {
        String expected = PrefsHelper.buildKey("_gapless", deviceId);
        return TextUtils.equals(name, expected);
    }

    public static boolean isMaxVolumeKey(String deviceId, String name) {
        String expected = PrefsHelper.buildKey("_max_volume", deviceId);
        return TextUtils.equals(name, expected);
    }

    public static boolean isUpnpOptionEnabled(Context context) {
        // Reads the default shared preferences rather than getPrefs, so this flag is global and
        // not tied to any device.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_upnp_option), true);
    }

    public static boolean isSkipIncEnabled(Context context, String deviceId) {
        return PrefsHelper.readBooleanFrom(getPrefs(context), "_skip_inc", deviceId, false);
    }

    public static boolean isDurationTaEnabled(Context context, String deviceId) {
        return PrefsHelper.readBooleanFrom(getPrefs(context), "_duration_ta", deviceId, false);
    }

    public static boolean isDurationTaKey(String deviceId, String name) {
        String expected = PrefsHelper.buildKey("_duration_ta", deviceId);
        return TextUtils.equals(name, expected);
    }

    public static boolean isMcpMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(getMcpModeKey(context), false);
    }

    public static boolean isRenderingEnabled(Context context) {
        // Always returns true, whatever the context.
        return true;
    }

    public static boolean isVolumeEnabled(Context context, String deviceId) {
        return PrefsHelper.readBooleanFrom(getPrefs(context), "_volume", deviceId, true);
    }

    public static boolean isVolumeKey(String deviceId, String name) {
        String expected = PrefsHelper.buildKey("_volume", deviceId);
        return TextUtils.equals(name, expected);
    }

    public static void setDefaultFileSize(Context context, String deviceId, long value) {
        PrefsHelper.saveLongTo(getPrefs(context), "_def_file_sz", deviceId, value);
        // Of the setters in this class, only this one calls notifyListeners.
        notifyListeners(deviceId);
    }

    public static void setEventing(Context context, String deviceId, boolean enabled) {
        PrefsHelper.saveBooleanTo(getPrefs(context), "_eventing", deviceId, enabled);
    }

    public static void setMaxVolume(Context context, String deviceId, int max) {
        PrefsHelper.saveIntTo(getPrefs(context), "_max_volume", deviceId, max);
    }

    public static void setDurationTa(Context context, String deviceId, boolean enabled) {
        PrefsHelper.saveBooleanTo(getPrefs(context), "_duration_ta", deviceId, enabled);
    }

    public static void setDefaultTranscodeRules(Context context, String deviceId) {
        // Replaces any stored custom rules with this two-rule list serialised to JSON, and then
        // turns the per-device "_tr_enbl2" flag off.
        CopyOnWriteArrayList<TranscodeRules.TranscodeRule> rules = new CopyOnWriteArrayList<TranscodeRules.TranscodeRule>();
        rules.add(new TranscodeRules.TranscodeRule(1, 1, 0, 0, 0, 5, 0, 0, 0));
        rules.add(new TranscodeRules.TranscodeRule(2, 1, 0, 0, 0, 5, 0, 0, 0));
        TranscodeRules.TranscodeRuleList list = new TranscodeRules.TranscodeRuleList(rules);
        setCustomRules(context, deviceId, list.toJson());
        setBoolean(context, deviceId, "_tr_enbl2", false);
    }

    public static void setMcpMode(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(getMcpModeKey(context), enabled)
                .apply();
    }

    public static String describe(Context context, String deviceId) {
        // A null device id gets a fixed line instead of any preference lookups.
        if (deviceId == null) {
            return "UPnP Renderer Settings: deviceId=null\n";
        }

        return "UPnP Renderer Settings (" + deviceId + "): "
                + "Gapless=" + isGapless(context, deviceId)
                + ", Eventing=" + isEventingEnabled(context, deviceId)
                + ", Force=" + isDurationTaEnabled(context, deviceId)
                + ", Volume=" + isVolumeEnabled(context, deviceId)
                + ", VolumeMax=" + getMaxVolume(context, deviceId)
                + ", " + RendererSettingsStore.describe(context, deviceId)
                + '\n';
    }

    /**
     * Runs the parent reset first and then removes seven keys in one edit. "_max_volume" is not
     * among them, so a stored maximum volume survives a reset.
     */
    public static void resetSettings(Context context, String deviceId) {
        RendererSettingsStore.resetSettings(context, deviceId);

        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        PrefsHelper.removeFromEditor(editor, "_gapless", deviceId);
        PrefsHelper.removeFromEditor(editor, "_eventing", deviceId);
        PrefsHelper.removeFromEditor(editor, "_volume", deviceId);
        PrefsHelper.removeFromEditor(editor, "_duration_ta", deviceId);
        PrefsHelper.removeFromEditor(editor, "_to_pi", deviceId);
        PrefsHelper.removeFromEditor(editor, "_skip_inc", deviceId);
        PrefsHelper.removeFromEditor(editor, "_def_file_sz", deviceId);
        editor.apply();
    }

    public static String getToPi(Context context, String deviceId) {
        final String defVal = NO_VALUE;
        return PrefsHelper.readStringFromPrefs(getPrefs(context), "_to_pi", deviceId, defVal);
    }

    public static long getDefaultFileSize(Context context, String deviceId) {
        // Returns 0 when no size is stored.
        return PrefsHelper.readLongFrom(getPrefs(context), "_def_file_sz", deviceId, 0);
    }
}
