package com.evdelin.mediarenderer.ui.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.lifecycle.ThemedActivity;
import app.renderer.ChromecastSettingsFragment;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds;
import app.resources.ids.CommonViewIds;
import app.util.AnalyticsTracker;

public class ChromecastSettingsActivity extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityChromecastSettings);

        Toolbar toolbar = findViewById(CommonViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(StringRes.chromecastSettingsTitle);
        }

        // A new fragment is created only on a fresh start. After recreation, the fragment manager
        // restores the earlier one, so none is duplicated.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
             .beginTransaction()
             .replace(ViewIds.chromecastSettingsContainer,
              new ChromecastSettingsFragment())
             .commit();
        }
    }

    @Override
    protected void onResume()
    {
        // Logged on every resume, so each return to this screen counts again.
        super.onResume();
        AnalyticsTracker.create(this).logScreen("ChromecastSettings");
    }
}
