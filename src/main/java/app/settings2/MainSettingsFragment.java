/*
 * Top-level settings screen. Most entries open a dedicated settings activity, and two upgrade
 * entries open the purchase screen. The Last.fm scrobbling switch either opens a credentials
 * dialog or reverts itself and prompts for purchase. The language and toolbar long-press
 * preferences are bound for change handling. A language change stores the new language through
 * Config and recreates the activity so it reloads in that language. onCreatePreferences needs an
 * attached activity; without one it reports an assertion failure and builds nothing.
 */
package app.settings2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceManager;

import app.ContentApplication;
import app.prefs.BasePreferenceFragment;
import app.settings3.LastFmSettingsFragment;
import app.util.Config;
import app.util.PurchaseDialogs;
import app.util.PurchaseManager;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.UpnpCastLookAndFeelSettingsActivity;
import com.evdelin.medialibrary.androidauto.AndroidAutoSettingsActivity;
import com.evdelin.medialibraryui.settings.MediaLibrarySettingsActivity;
import com.evdelin.mediarenderer.ui.settings.ChromecastSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.PlayingNowSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.QueueSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.UpnpSettingsActivity;

/**
 * Main settings fragment
 */
public class MainSettingsFragment extends BasePreferenceFragment {

    /**
     * Returns the superclass result unchanged. The language is applied only when selectionState is
     * false and a value is present.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean selectionState) {
        boolean result = super.onPreferenceChange(preference, newValue, selectionState);

        if (!selectionState && preference.getKey().equals(getString(R.string.pref_bcp47_lang_key))) {
            if (newValue != null) {
                final Activity activity = getActivity();
                if (activity != null) {
                    // The language is stored before recreate, so the rebuilt activity starts with
                    // the setting already changed.
                    Config.setLanguage(activity, newValue.toString());
                    activity.recreate();
                }
            }
        }
        return result;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final Context context = getActivity();
        if (context == null) {
            ContentApplication.assertFail();
            return;
        }

        addPreferencesFromResource(R.xml.upnpcast_preferences);

        // Every key looked up here must exist in upnpcast_preferences, because each result is used
        // without a null check.
        Preference p = findPreference(getString(R.string.pref_key_media_browser_settings));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each navigation entry opens its settings activity from this fragment and returns
                // true to mark the click handled.
                startActivity(new Intent(MainSettingsFragment.this.getActivity(), MediaLibrarySettingsActivity.class));
                return true;
            }
        });

        p = findPreference(getString(R.string.pref_key_playing_now_settings));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MainSettingsFragment.this.getActivity(), PlayingNowSettingsActivity.class));
                return true;
            }
        });

        p = findPreference(getString(R.string.pref_key_queue_settings));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MainSettingsFragment.this.getActivity(), QueueSettingsActivity.class));
                return true;
            }
        });

        p = findPreference(getString(R.string.pref_key_chromecast_settings));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MainSettingsFragment.this.getActivity(), ChromecastSettingsActivity.class));
                return true;
            }
        });

        p = findPreference(getString(R.string.pref_key_upnpcast_app_upnp_settings));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MainSettingsFragment.this.getActivity(), UpnpSettingsActivity.class));
                return true;
            }
        });

        p = findPreference(getString(R.string.pref_key_upnpcast_app_lookandfeel_settings));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MainSettingsFragment.this.getActivity(), UpnpCastLookAndFeelSettingsActivity.class));
                return true;
            }
        });

        p = findPreference(getString(R.string.pref_key_upnpcast_app_androidauto_settings));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MainSettingsFragment.this.getActivity(), AndroidAutoSettingsActivity.class));
                return true;
            }
        });

        // purchasedPremium is the result of isPurchaseFlowEnabled. True hides the top upgrade
        // entry and shows the bottom one, and false does the reverse, so only one of the two is
        // visible.
        boolean purchasedPremium = PurchaseManager.isPurchaseFlowEnabled();
        Preference prefUpgradeTop = findPreference(getString(R.string.pref_key_upgrade_to_premium_top));
        prefUpgradeTop.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Both upgrade entries open the same purchase screen from the current activity.
                PurchaseManager.showPurchaseScreen(getActivity());
                return true;
            }
        });
        prefUpgradeTop.setVisible(!purchasedPremium);

        Preference prefUpgradeBottom = findPreference(getString(R.string.pref_key_upgrade_to_premium_bottom));
        prefUpgradeBottom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PurchaseManager.showPurchaseScreen(getActivity());
                return true;
            }
        });
        prefUpgradeBottom.setVisible(purchasedPremium);

        // With the same check as above, the bottom entry gets the already-upgraded summary when
        // that check shows it, and no summary otherwise.
        if (PurchaseManager.isPurchaseFlowEnabled()) {
            prefUpgradeBottom.setSummary(context.getString(R.string.zmp_you_have_already_upgraded_to_premium));
        } else {
            prefUpgradeBottom.setSummary(null);
        }

        // The listener reads the persisted switch value to decide what the click did. Turning
        // scrobbling off needs no further action here.
        Preference pref = findPreference(getString(R.string.content_app_pref_key_lastfmscrobbling));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
                // An absent value counts as off.
                boolean isEnabled = prefs.getBoolean(getString(R.string.content_app_pref_key_lastfmscrobbling), false);
                if (isEnabled) {
                    // Scrobbling enabled: ask for the Last.fm username/password.
                    Context context = getActivity();
                    if (context != null) {
                        // hasAccess is checked on every click, so once access is granted the next
                        // toggle opens the dialog.
                        if (PurchaseManager.hasAccess()) {
                            LastFmSettingsFragment dialog = new LastFmSettingsFragment();
                            dialog.show(getActivity().getSupportFragmentManager(), "lastfmusernamepassword");
                        } else {
                            // No access: switch the setting back off and prompt for purchase.
                            Preference lastFmPref = findPreference(context.getString(R.string.content_app_pref_key_lastfmscrobbling));
                            // If the preference is not a SwitchPreference, nothing is reverted,
                            // but the purchase prompt still appears.
                            if (lastFmPref instanceof SwitchPreference) {
                                ((SwitchPreference) lastFmPref).setChecked(false);
                            }
                            PurchaseDialogs.showPurchasePrompt(context);
                        }
                    }
                }
                // The click is reported as handled in every branch, including when scrobbling was
                // turned off.
                return true;
            }
        });

        // Binding the language and toolbar long-press preferences routes their changes through
        // onPreferenceChange above.
        p = findPreference(getString(R.string.pref_bcp47_lang_key));
        bindPreference(p);

        p = findPreference(getString(R.string.pref_toolbar_long_press_key));
        bindPreference(p);
    }

}
