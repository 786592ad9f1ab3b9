/*
 * Shows playback settings for one UPnP device. start passes the device id in the intent. onCreate
 * titles the toolbar from the stored device and adds UpnpPlaybackSettingsFragment. The Up button
 * walks back through fragment back-stack entries before finishing.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Map;

import app.lifecycle.ThemedActivity;
import app.renderer.UpnpPlaybackSettingsFragment;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.util.AnalyticsTracker;

public class UpnpPlaybackDeviceSettingsActivity extends ThemedActivity  {

    /*  A simple activity for the display of UPnP device playback options.
     */

    public static void start(Context context, String deviceId) {

        // The device id travels as "KEY_DEVICE_ID", which getUdn reads back.
        Intent intent = new Intent(context, UpnpPlaybackDeviceSettingsActivity.class);
        intent.putExtra("KEY_DEVICE_ID", deviceId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            RouteDevice device = getDevice();
            if (device != null) {
                // The title falls back to fixed text when there is no id or the id is not in the
                // stored device map.
                actionBar.setTitle(device.getDisplayName() + " Settings");
            } else {
                actionBar.setTitle("UPnP Renderer Settings");
            }
        }

        // If this is the first time we've created the activity then create and display fragment
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing fragment, so a new one is
            // added only when the bundle is null.
            Fragment fragment = new UpnpPlaybackSettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                    fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentManager fm = getSupportFragmentManager();
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up pops one back-stack entry at a time and finishes only when none remain; other
                // items go to the superclass.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only on creation, so returning to the screen counts again.
        AnalyticsTracker.create(this).logScreen("PlaybackDeviceSettings");
    }

    // == Helper Methods ==

    RouteDevice getDevice() {
        // Each call reads the full device map from RouteStore and looks the id up; a null id or an
        // absent entry gives null.
        String deviceId = getUdn();
        if (deviceId == null) {
            return null;
        }
        Map routeDeviceMap = RouteStore.loadDeviceMap(this);
        return (RouteDevice) routeDeviceMap.get(deviceId);
    }

    public String getUdn() {
        Intent intent = getIntent();
        return intent.getStringExtra("KEY_DEVICE_ID");
    }

}
