/*
 * Resolves the renderer type preference with lazy, synchronized caching and seeds default
 * transcode rules for the local renderer. getRendererType reads its key and default from string
 * resources once and caches the result until resetCachedType clears it. ensureRulesAsync checks on
 * a background thread whether the default route device already has custom rules. If it has none,
 * buildRules stores one rule per format that the CodecSupport flags mark as unsupported and
 * switches transcoding on for that device.
 */
package app.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.concurrent.CopyOnWriteArrayList;

import app.upnp7.RouteDevice;
import app.util.ThreadUtils;
import com.evdelin.mediarenderer.ui.settings.TranscodeRules;

/**
 * A helper class for accessing and modifying media renderer settings
 */
public abstract class SettingsHelper {

    public static String typeKey;
    public static String typeDefault;
    public static String cachedType;
    public static String cachedFallbackName;

    /**
     * Only the presence of the key is checked, so an existing rules entry, even an empty list,
     * stops the rules being rebuilt.
     */
    private static void ensureRules(final Context context) {
        if (!RendererSettingsStore.hasCustomRules(context, RouteDevice.getDefault().getDeviceId())) {
            buildRules(context);
        }
    }

    /**
     * Synchronized together with resetCachedType, so a reset cannot interleave with a read that is
     * filling the cache.
     */
    public static synchronized String getRendererType(final Context context) {
        if (cachedType == null) {
            if (typeKey == null) {
                typeKey = context.getString(R.string.renderer_type_key);
            }

            if (typeDefault == null) {
                typeDefault = context.getString(R.string.renderer_type_default);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            cachedType = prefs.getString(typeKey, typeDefault);
        }
        return cachedType;
    }

    public static synchronized String getFallbackName(final Context context) {
        if (cachedFallbackName != null) {
            return cachedFallbackName;
        }
        cachedFallbackName = context.getString(R.string.renderer_type_fallback);
        return cachedFallbackName;
    }

    public static String describeSettings(final Context context) {
        final String deviceId = RouteDevice.getDefault().getDeviceId();
        final StringBuilder sb = new StringBuilder();
        sb.append("Local Renderer Settings (").append(deviceId).append("): ");
        String settings = RendererSettingsStore.describe(context, deviceId);
        sb.append(settings);
        sb.append("\n");
        return sb.toString();
    }

    /** Asynchronously ensure that a default set of rules exists. */
    public static void ensureRulesAsync(final Context context) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                ensureRules(context);
            }
        });
    }

    /**
     * Compares against the fallback name resource, not against typeDefault.
     */
    public static boolean isTypeDefault(final Context context) {
        String rendererType = getRendererType(context);
        String rendererDefault = getFallbackName(context);
        return TextUtils.equals(rendererType, rendererDefault);
    }

    /**
     * Only the second constructor argument varies between rules; the other values are the same for
     * every rule built here.
     */
    private static TranscodeRules.TranscodeRule createMenuItem(int oldFormat) {
        return new TranscodeRules.TranscodeRule(
                0,
                oldFormat,
                0,
                0,
                0,
                3,
                4,
                1,
                3
        );
    }

    public static synchronized void resetCachedType() {
        cachedType = null;
    }

    /**
     * Example: with AIF and DSD unsupported and the rest supported, three rules are stored, for
     * formats 3, 6 and 7. An empty list is still stored when every codec is supported. Each of the
     * two writes triggers RendererSettingsStore.notifyListeners.
     */
    public static void buildRules(final Context context) {
        final String deviceId = RouteDevice.getDefault().getDeviceId();

        CopyOnWriteArrayList<TranscodeRules.TranscodeRule> menuItems = new CopyOnWriteArrayList<>();
        CodecSupport.CodecFlags codecFlags = CodecSupport.getCodecSupport();

        if (!codecFlags.aifSupported) {
            menuItems.add(createMenuItem(3));
        }
        if (!codecFlags.apeSupported) {
            menuItems.add(createMenuItem(73));
        }
        if (!codecFlags.dsdSupported) {
            menuItems.add(createMenuItem(6));
            menuItems.add(createMenuItem(7));
        }
        if (!codecFlags.wmaSupported) {
            menuItems.add(createMenuItem(71));
        }
        TranscodeRules.TranscodeRuleList ruleList = new TranscodeRules.TranscodeRuleList(menuItems);
        RendererSettingsStore.setCustomRules(context, deviceId, ruleList.toJson());
        // "_tr_enbl2" is the same string RendererSettingsStore uses as its transcoding-enabled
        // key, so this turns transcoding on for the device.
        RendererSettingsStore.setBoolean(context, deviceId, "_tr_enbl2", true);
    }
}
