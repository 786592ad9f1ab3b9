/*
 * Shows the media library settings screen: a toolbar serves as the action bar, with an up arrow
 * and a title, above a container that holds SettingsFragment. The up arrow first unwinds any
 * fragment back stack and finishes the activity only when the stack is empty. Each resume logs the
 * screen to analytics.
 */
package com.evdelin.medialibraryui.settings;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.lifecycle.ThemedActivity;
import app.util.AnalyticsTracker;
import settingsui.SettingsFragment;

/**
 * Settings screen for the media library; it hosts SettingsFragment under a toolbar with a
 * title.
 */
public class MediaLibrarySettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_library_settings);

        Toolbar toolbar = findViewById(R.id.TOOLBAR);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.TITLE_MEDIA_LIBRARY_SETTINGS);
        }

        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing fragment, and replacing it again would discard that
        // restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.SETTINGS_CONTAINER, new SettingsFragment()).commit();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Settings pages pushed onto the back stack are popped one per press; once the
                // count is 0 the activity closes.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onResume() {
        super.onResume();
        AnalyticsTracker.create(this).logScreen("MediaBrowserSettings");
    }
}
