/*
 * Settings screen for playing now options. onCreate installs the toolbar with an up arrow and
 * shows NowPlayingSettingsFragment in its container on first creation. onResume logs the screen,
 * and the up arrow walks back through fragment back stack entries before closing the activity.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.lifecycle.ThemedActivity;
import app.renderer.NowPlayingSettingsFragment;
import app.util.AnalyticsTracker;

public class PlayingNowSettingsActivity extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_now_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Skipped on recreation because the fragment manager restores the fragment, and adding it
        // again would duplicate it.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
             .beginTransaction()
             .replace(R.id.playingNowSettingsContainer,
              new NowPlayingSettingsFragment())
             .commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AnalyticsTracker.create(this).logScreen("PlayingNowSettings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Each up press pops one back stack entry; only when none are left does it finish
                // the activity.
                if (fragmentManager.getBackStackEntryCount() > 0)
                {
                    fragmentManager.popBackStack();
                }
                else
                {
                    finish();
                }
                return true;

            default:
                // Other menu items go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
