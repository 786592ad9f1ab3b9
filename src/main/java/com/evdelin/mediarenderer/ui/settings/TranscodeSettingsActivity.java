package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.os.Bundle;

import app.renderer.DeviceActivity;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds;
import app.util.AnalyticsTracker;

public class TranscodeSettingsActivity extends DeviceActivity {

    // == Static methods ==

    public static void start(Context caller, String deviceId) {
        DeviceActivity.startDeviceActivity(caller, deviceId, TranscodeSettingsActivity.class);
    }

    // == Activity ==

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, LayoutRes.settingsActivity,
                ViewIds.toolbar, StringRes.transcodeSettingsTitle, false);
        // Runs only on a fresh start. After recreation the saved fragment is restored, so adding
        // again would stack a second one, and the screen is logged only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.fragmentContainer, new TranscodeSettingsFragment())
                    .commit();
            AnalyticsTracker.create(this).logScreen("ConversionSettings");
        }
    }

}
