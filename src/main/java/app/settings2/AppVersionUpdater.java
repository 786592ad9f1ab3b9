/*
 * Stores the current version code in default shared preferences when it differs from the stored
 * one, at most once per process. The checked flag starts true and is cleared on the first call, so
 * later calls return at once.
 */
package app.settings2;

import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import app.ContentApplication;

import com.evdelin.app.upnpcast.UpnpCastApplication;

public abstract class AppVersionUpdater {
    private static boolean checked = true;

    public static void checkAppVersion(final FragmentActivity appCompatActivity) {
        if (!checked) {
            return;
        }
        checked = false;

        // A missing entry reads as 0, so a fresh install counts as a change.
        final int previousAppVersion = PreferenceManager.getDefaultSharedPreferences(appCompatActivity)
                .getInt("pref_key_prev_app_version", 0);
        final int currentAppVersion = ContentApplication.getVersionCode();
        if (previousAppVersion == currentAppVersion) {
            return;
        }

        // Update recorded version.
        PreferenceManager.getDefaultSharedPreferences(appCompatActivity).edit()
                .putInt("pref_key_prev_app_version", currentAppVersion).apply();

        boolean setupComplete = UpnpCastApplication.setupComplete;
    }
}
