/*
 * Settings screen for queue playback. onCreate installs the toolbar with an up arrow and title and
 * shows PlaybackSettingsFragment in its container on first creation. onResume logs the screen, and
 * the up arrow walks back through fragment back stack entries before closing the activity.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.lifecycle.ThemedActivity;
import app.renderer.PlaybackSettingsFragment;
import app.util.AnalyticsTracker;

public class QueueSettingsActivity extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.queueSettingsTitle);
        }

        // Skipped on recreation because the fragment manager restores the fragment, and adding it
        // again would duplicate it.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
             .beginTransaction()
             .replace(R.id.queueSettingsContainer,
              new PlaybackSettingsFragment())
             .commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AnalyticsTracker.create(this).logScreen("QueueSettings");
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
