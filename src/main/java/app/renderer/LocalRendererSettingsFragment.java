/*
 * Builds the local renderer settings screen. User changes to the reconnect and reselect
 * preferences stop playback or reset the media player. Every change is reported to
 * PreferenceCache, including initial ones. The transcode entry opens the transcode screen for
 * "LOCAL:0". Its summary states whether transcoding is enabled for the default route device. A
 * shared-preferences listener, registered in onCreatePreferences and removed in onDestroy, keeps
 * that summary current.
 */
package app.renderer;

import com.evdelin.app.upnpcast.R;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.prefs.BasePreferenceFragment;
import app.settings.RendererSettingsStore;
import app.settings.PreferenceCache;
import app.upnp7.RouteDevice;

import com.evdelin.activity.HelpActivity;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.settings.TranscodeSettingsActivity;

import app.util.AndroidUtils;

public class LocalRendererSettingsFragment extends BasePreferenceFragment {
    /**
     * Holds the transcode settings key. It is null until onCreatePreferences, and TextUtils.equals
     * in the listener accepts that null.
     */
    private String localDeviceKey;

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if (TextUtils.equals(localDeviceKey, s)) {
                findPreference(localDeviceKey).setSummary(getDeviceSummary());
            }
        }
    };

    private String getDeviceSummary() {
        // Looks up transcoding under the default RouteDevice's id.
        return describeDevice(AndroidUtils.getActivityFromFragment(this), RouteDevice.getDefault().getDeviceId());
    }

    /**
     * Shared with the Chromecast settings screen. It returns "???" when there is no activity, and
     * otherwise the enabled or disabled summary for the given id.
     */
    public static String describeDevice(androidx.fragment.app.FragmentActivity activity, String deviceId) {
        return activity != null ? activity.getString(RendererSettingsStore.isTranscodingEnabled(activity, deviceId) ? R.string.transcoding_enabled_summary : R.string.transcoding_disabled_summary) : "???";
    }

    private void updateDeviceSummary() {
        // Skips the update when the fragment has no activity, because getDeviceSummary would then
        // return "???".
        if (AndroidUtils.getActivityFromFragment(this) == null) {
            return;
        }

        Preference preference = findPreference(localDeviceKey);
        preference.setSummary(getDeviceSummary());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean initialValue) {
        // The base result is kept and returned, so this override only adds side effects.
        boolean ok = super.onPreferenceChange(preference, newValue, initialValue);

        // Runs for initial values too, unlike the actions below.
        PreferenceCache.onPreferenceChanged(preference.getKey());
        if (!initialValue) {
            if (preference.getKey().equals(getString(R.string.key_local_renderer_reselect))) {
                // Reselect is skipped when getActivity() yields null. Reconnect has no such check.
                if (getActivity() != null) {
                    MusicService.stopPlayback(true);
                }
            } else if (preference.getKey().equals(getString(R.string.key_local_renderer_reconnect))) {
                // Runs whether or not the fragment has an activity.
                MusicService.resetMediaPlayer();
            }
        }
        return ok;
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.local_renderer_settings);

        Preference preference;

        preference = findPreference(getString(R.string.key_local_renderer_reconnect));
        bindPreference(preference);

        preference = findPreference(getString(R.string.key_local_renderer_reselect));
        bindPreference(preference);

        preference = findPreference(getString(R.string.key_local_renderer_help));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    HelpActivity.launch(activity, "local_renderer_settings.html");
                }
                return false;
            }
        });

        // The transcode entry's key, used both for its click handler and for the listener's
        // summary refresh.
        localDeviceKey = getString(R.string.key_transcode_settings);
        preference = findPreference(localDeviceKey);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    TranscodeSettingsActivity.start(activity, "LOCAL:0");
                }
                // Returns true, so the click counts as handled once the transcode screen is
                // started.
                return true;
            }
        });
        preference.setSummary(getDeviceSummary());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        preferences.registerOnSharedPreferenceChangeListener(prefListener);

        // Sets the same summary as above again, guarded by the activity check.
        updateDeviceSummary();
    }

}
