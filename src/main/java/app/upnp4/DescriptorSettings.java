/*
 * Reads and writes the UPnP preferences. Most flags live in the default SharedPreferences, while
 * descriptor URLs get a file of their own keyed by device UDN.
 */
package app.upnp4;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.ContentApplication;
import app.settings.RendererSettings;

/**
 * UPnP settings read by the stack and the device pickers: whether the app runs its own UPnP
 * control point (else saved devices are only pinged), legacy Wi-Fi lock mode, scanning of tun/tap
 * interfaces, and each device's descriptor URL stored by UDN for unicast rediscovery.
 */
public class DescriptorSettings {
    /**
     * A separate file, so each key in it is a UDN and its value that device's descriptor URL.
     */
    private static final String PREFS_DESCRIPTORS = "upnp_descriptors";
    private static final String KEY_LEGACY_MODE = "upnp_legacy_mode";
    private static final String KEY_AUTO_SCAN = "upnp_scan_tun_tap";

    public static boolean isUpnpEnabled(Context context) {
        return RendererSettings.isUpnpOptionEnabled(context);
    }

    public static boolean isUpnpEnabledForApp() {
        // The same check as isUpnpEnabled, made with the application context for callers that have
        // no context.
        return isUpnpEnabled(ContentApplication.getAppContext());
    }

    public static boolean isLegacyMode() {
        // Defaults to false when the user has never set it.
        return PreferenceManager.getDefaultSharedPreferences(ContentApplication.getAppContext())
                .getBoolean(KEY_LEGACY_MODE, false);
    }

    public static boolean isAutoScanEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_SCAN, false);
    }

    public static String getDescriptorUrl(Context context, String udn) {
        // Null for a UDN never stored.
        return context.getSharedPreferences(PREFS_DESCRIPTORS, Context.MODE_PRIVATE).getString(udn, null);
    }

    public static void setDescriptorUrl(Context context, String udn, String url) {
        // Overwrites any earlier URL for the same UDN; apply saves asynchronously.
        context.getSharedPreferences(PREFS_DESCRIPTORS, Context.MODE_PRIVATE).edit().putString(udn, url).apply();
    }
}
