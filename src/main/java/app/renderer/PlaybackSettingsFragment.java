/*
 * Builds the playback settings screen and sends user changes to repeat and shuffle straight to the
 * shared PlaybackManager. Each user change is also reported to PreferenceCache, and the method
 * always accepts the value.
 */
package app.renderer;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;

import androidx.preference.Preference;

import app.prefs.BasePreferenceFragment;
import app.mediaqueue.PlaybackManager;
import app.settings.PreferenceCache;

public class PlaybackSettingsFragment extends BasePreferenceFragment {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean initialValue) {

        // The base result is ignored; the change is always accepted.
        super.onPreferenceChange(preference, newValue, initialValue);

        if (!initialValue) {
            PreferenceCache.onPreferenceChanged(preference.getKey());

            if (preference.getKey().equals(getString(R.string.key_playback_repeat))) {
                // Boolean.valueOf gives true only for "true" in any letter case; any other string
                // turns repeat off.
                PlaybackManager.getInstance()
                        .setRepeat(Boolean.valueOf(newValue.toString()));

            } else if (preference.getKey().equals(getString(R.string.key_playback_shuffle))) {
                PlaybackManager.getInstance()
                        .setShuffle(Boolean.valueOf(newValue.toString()));
            }
        }

        return true;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.playback_settings);

        bindPreference(findPreference(getString(R.string.key_playback_repeat)));
        bindPreference(findPreference(getString(R.string.key_playback_shuffle)));
        bindPreference(findPreference(getString(R.string.key_playback_option)));
    }

}
