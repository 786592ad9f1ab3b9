/*
 * Opens the conversion settings screen for one device, passing deviceId through
 * DeviceActivity.startDeviceActivity. The fragment is added and the screen logged only on first
 * creation, because a recreated activity gets its fragment back from the fragment manager.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.os.Bundle;

import app.renderer.DeviceActivity;
import app.util.AnalyticsTracker;

public class TranscodeSettingsActivity extends DeviceActivity {

    // == Static methods ==

    public static void start(Context caller, String deviceId) {
        DeviceActivity.startDeviceActivity(caller, deviceId, TranscodeSettingsActivity.class);
    }

    // == Activity ==

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.settings_activity,
                R.id.toolbar, R.string.transcodeSettingsTitle, false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new TranscodeSettingsFragment())
                    .commit();
            AnalyticsTracker.create(this).logScreen("ConversionSettings");
        }
    }

}
