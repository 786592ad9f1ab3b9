/*
 * Settings screen for Chromecast: onCreate sets the toolbar as the action bar with an up arrow and
 * title and places ChromecastSettingsFragment in its container, and onResume logs the screen to
 * analytics.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.lifecycle.ThemedActivity;
import app.renderer.ChromecastSettingsFragment;
import app.util.AnalyticsTracker;

public class ChromecastSettingsActivity extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chromecast_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.chromecastSettingsTitle);
        }

        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment itself and adding it again would stack a duplicate.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
             .beginTransaction()
             .replace(R.id.chromecastSettingsContainer,
              new ChromecastSettingsFragment())
             .commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so coming back to this screen logs it again.
        AnalyticsTracker.create(this).logScreen("ChromecastSettings");
    }
}
