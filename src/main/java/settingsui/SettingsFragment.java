/*
 * Builds the settings screen from an XML resource, binds its preferences by key, and opens a help
 * page when the help entry is clicked. Each preference change goes to the base class first. When
 * the change is not flagged as edited by the user, the cached values in SettingsCache are cleared
 * so its getters reread the stored strings. A change to the browser tabs key is also passed to an
 * analytics tracker.
 */
package settingsui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import app.util.AnalyticsTracker;
import app.util.AndroidUtils;

import com.evdelin.activity.HelpActivity;

import app.prefs.BasePreferenceFragment;


/**
 * Preference screen for the music library settings.
 */
public class SettingsFragment extends BasePreferenceFragment {

    /**
     * Passes the selected browser tabs setting to the tracker.
     *
     * @param tracker tracker receiving the value
     * @param layoutMode the selected browser tabs value
     */
    public static void saveBrowserTabs(AnalyticsTracker tracker, String layoutMode) {
        // The value is recorded under the parameter name "browser_tabs".
        tracker.setTrackingParam("browser_tabs", layoutMode);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean editedByUser) {

        super.onPreferenceChange(preference, newValue, editedByUser);

        // resetCaches also increments the cache generation, so code comparing getGeneration() can
        // tell that values it read earlier may be stale.
        if (!editedByUser) {
            SettingsCache.resetCaches(preference.getKey());
        }

        // getContext() returns null while the fragment is detached, and then the tracker update is
        // skipped.
        Context appContext = getContext();
        if (appContext != null) {
            if (preference.getKey().equals(
                    appContext.getString(R.string.browser_tabs_key))) {
                // The new value comes from newValue.toString() rather than the stored preference,
                // so the tracker receives the selection carried by this change.
                saveBrowserTabs(
                        AnalyticsTracker.create(appContext),
                        newValue.toString());
            }
        }

        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_screen);

        // These keys include those that SettingsCache and getLayoutType read from the default
        // shared preferences.
        bindPreference(findPreference(getString(R.string.browser_tabs_key)));

        bindPreference(findPreference(getString(R.string.grid_layout_album_key)));
        bindPreference(findPreference(getString(R.string.grid_layout_folder_key)));
        bindPreference(findPreference(getString(R.string.grid_layout_default_key)));

        bindPreference(findPreference(getString(R.string.folder_grid_style_key)));
        bindPreference(findPreference(getString(R.string.album_grid_style_key)));
        bindPreference(findPreference(getString(R.string.folder_grid_size_key)));
        bindPreference(findPreference(getString(R.string.album_grid_size_key)));

        bindPreference(findPreference(getString(R.string.prefix_ttl_key)));
        bindPreference(findPreference(getString(R.string.list_hdr_btn_style_key)));
        bindPreference(findPreference(getString(R.string.list_hdr_img_vis_key)));
        bindPreference(findPreference(getString(R.string.list_hdr_def_img_src_key)));
        bindPreference(findPreference(getString(R.string.album_hdr_btn_style_key)));
        bindPreference(findPreference(getString(R.string.album_hdr_img_vis_key)));
        bindPreference(findPreference(getString(R.string.album_hdr_extra_key)));
        bindPreference(findPreference(getString(R.string.track_mode_key)));
        bindPreference(findPreference(getString(R.string.show_trk_thumbs_key)));
        bindPreference(findPreference(getString(R.string.tl_bar_back_to_root_key)));
        bindPreference(findPreference(getString(R.string.track_flag_key)));

        // The preference list loaded from settings_screen must contain help_key, or the listener
        // cannot be attached.
        Preference prefTracks = findPreference(getString(R.string.help_key));
        prefTracks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The help page is only opened when an active activity is found. Returning false
                // reports the click as not handled.
                FragmentActivity activity = AndroidUtils.getActiveActivity(getActivity());
                if (activity != null) {
                    HelpActivity.launch(activity, "music_library_settings.html");
                }
                return false;
            }
        });
    }
}
