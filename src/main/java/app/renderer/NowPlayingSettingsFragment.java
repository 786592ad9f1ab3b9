/*
 * Builds the now-playing settings screen and handles its changes. The list preference accepts only
 * values that parse to a number of zero or more. Its summary is a fixed line followed by the
 * chosen entry. The cache preference resets the bookmark cache on user changes. All other
 * preferences use the base handling, and user changes other than the cache one are reported to
 * PreferenceCache.
 */
package app.renderer;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.evdelin.activity.HelpActivity;

import app.prefs.BasePreferenceFragment;
import app.settings.PreferenceCache;
import app.player.Bookmarks;
import app.util.LongParser;

public class NowPlayingSettingsFragment extends BasePreferenceFragment {
    /**
     * Starts as "" so the key comparisons never match before onCreatePreferences assigns the real
     * keys.
     */
    String listPrefKey = "";
    String actionPrefKey = "";

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean initialValue) {

        if (listPrefKey.equals(preference.getKey())) {

            String value = newValue.toString();

            // A parse result below zero rejects the change. For example, "-1" returns false and
            // the value is not saved.
            int prefIndex = LongParser.parseInt(value, -1);
            if (prefIndex < 0) {
                return false;
            }

            // The cast assumes the list key always belongs to a ListPreference.
            preference.setSummary(preference.getContext().getString(R.string.now_playing_list_summary)
                  + "\n" + getEntryForValue((ListPreference) preference, newValue));

        } else if (actionPrefKey.equals(preference.getKey())) {

            // The cache key returns here directly, so it never reaches the PreferenceCache notice
            // below.
            if (!initialValue) {
                Bookmarks.resetCache();
            }
            return true;

        } else {
            // The base result is ignored; this method still returns true below.
            super.onPreferenceChange(preference, newValue, initialValue);
        }

        if (!initialValue) {
            PreferenceCache.onPreferenceChanged(preference.getKey());
        }
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.now_playing_settings);

        bindPreference(findPreference(getString(R.string.key_now_playing_setting_1)));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_2)));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_3)));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_4)));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_5)));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_6)));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_7)));

        // Assigned before binding, so onPreferenceChange can recognize the list key.
        listPrefKey = getString(R.string.key_now_playing_list);
        bindPreference(findPreference(listPrefKey));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_8)));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_9)));
        bindPreference(findPreference(getString(R.string.key_now_playing_setting_10)));

        // Assigned before binding, so onPreferenceChange can recognize the cache key.
        actionPrefKey = getString(R.string.key_now_playing_cache);
        bindPreference(findPreference(actionPrefKey));

        findPreference(getString(R.string.key_now_playing_help)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    HelpActivity.launch(activity, "now_playing_settings.html");
                }
                return false;
            }
        });
    }

}
