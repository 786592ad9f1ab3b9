/*
 * Look-and-feel settings screen. It loads its preference XML, binds the theme preference so
 * changes reach onPreferenceChange, and wires a help entry to a help page. A theme change clears
 * the icon and image caches, recreates the activity, and records the chosen theme as a tracking
 * parameter.
 */
package app.settings2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;

import app.ContentApplication;
import app.image.GlideHelper;
import app.prefs.BasePreferenceFragment;
import app.util.AnalyticsTracker;

import com.evdelin.activity.HelpActivity;
import com.evdelin.app.upnpcast.R;

import mediaicons.MediaIcons;

/**
 * Look and feel settings fragment
 */
public class LookAndFeelSettingsFragment extends BasePreferenceFragment {

    public static void showHelp(Context context) {
        HelpActivity.launch(context, "look_and_feel_settings.html");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean selectionState) {
        super.onPreferenceChange(preference, newValue, selectionState);

        // Acts only on the theme key when selectionState is false. The caches are cleared before
        // recreate, so the rebuilt activity cannot reuse entries cached before the change.
        if (!selectionState && preference.getKey().equals(getString(R.string.pref_theme_key))) {
            MediaIcons.clearCache();
            GlideHelper.clearCache(ContentApplication.getAppContext());
            android.app.Activity activity = getActivity();
            if (activity != null) {
                activity.recreate();

                // A value "x" is recorded as "theme_x"; null is recorded as "theme_null".
                String theme = newValue == null ? "null" : newValue.toString();
                AnalyticsTracker.create(activity).setTrackingParam("experiment3", "theme_" + theme);
            }
        }
        // Always accepts the change, whatever the superclass returned.
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.upnpcast_lookandfeel_preferences);

        bindPreference(findPreference(getString(R.string.pref_theme_key)));

        Preference p = findPreference(getString(R.string.pref_upnpcast_app_lookandfeel_help));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    showHelp(activity);
                }
                // Returning false reports the click as unhandled.
                return false;
            }
        });
    }

}
