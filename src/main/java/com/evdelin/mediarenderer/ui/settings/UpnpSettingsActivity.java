/*
 * Hosts UpnpSettingsFragment under a toolbar with an Up button. The fragment is added only on
 * first creation, because a recreated activity gets it back from the fragment manager.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.lifecycle.ThemedActivity;
import app.renderer.UpnpSettingsFragment;
import app.util.AnalyticsTracker;

public class UpnpSettingsActivity extends ThemedActivity  {

    /*  A simple activity for the display of UPnP-specific settings.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is a fixed string resource, and no device is involved.
            actionBar.setTitle(R.string.settingsTitle);
        }

        // If this is the first time we've created the activity then create and display fragment
        if (savedInstanceState == null) {
            Fragment fragment = new UpnpSettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                    fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentManager fm = getSupportFragmentManager();
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up pops the fragment back stack while it has entries and finishes only once it
                // is empty.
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
        // The screen is logged on every resume, so coming back from another screen logs it again.
        AnalyticsTracker.create(this).logScreen("UpnpSettings");
    }
}
