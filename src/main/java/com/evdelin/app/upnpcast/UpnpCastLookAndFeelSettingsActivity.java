/*
 * Settings screen that hosts LookAndFeelSettingsFragment under a titled toolbar and logs a screen
 * view each time it resumes.
 */
package com.evdelin.app.upnpcast;

import android.os.Bundle;

import app.lifecycle.ThemedActivity;
import app.settings2.LookAndFeelSettingsFragment;
import app.util.AnalyticsTracker;

public class UpnpCastLookAndFeelSettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.activity_lookand_feel_settings, R.id.toolbar,
                R.string.activity_title_upnpcast_app_lookandfeel_settings, false);

        // After recreation the fragment manager restores the existing fragment, and replacing it
        // would discard that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.upnpcast_activity_lookandfeel_settings_fragment, new LookAndFeelSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen logs the view again.
        AnalyticsTracker.create(this).logScreen("LookAndFeelSettings");
    }

}
