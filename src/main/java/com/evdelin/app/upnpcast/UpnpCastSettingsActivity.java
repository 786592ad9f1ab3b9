/*
 * Main settings screen: a toolbar with Up navigation over MainSettingsFragment, plus a hidden
 * billing entry. Tapping a hidden layout enough times reveals a view that opens the purchase
 * screen in debug mode. The tap count restarts on every onStart. On resume, a theme that no longer
 * matches the current mode makes the activity recreate itself after a short delay.
 */
package com.evdelin.app.upnpcast;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;

import app.lifecycle.ThemedActivity;
import app.settings2.MainSettingsFragment;
import app.util.AnalyticsTracker;
import app.util.ThreadUtils;

import com.evdelin.activity.InAppPurchaseActivity;

public class UpnpCastSettingsActivity extends ThemedActivity {
    private View billingView;
    private GestureDetectorCompat gestureDetector;
    /**
     * Reset to 0 in onStart, so the hidden taps must all happen within one visible session.
     */
    private int tapCount = 0;


    private void setupHiddenBilling() {
        billingView = findViewById(R.id.upnpcast_activity_hidden_billing);

        final View hiddenBillingView = findViewById(R.id.upnpcast_activity_hidden_layout);
        hiddenBillingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Post-increment compares the old count: taps 1 to 16 see 0 to 15, so the billing
                // view first appears on the 17th tap.
                if (UpnpCastSettingsActivity.this.tapCount++ > 15) {
                    UpnpCastSettingsActivity.this.billingView.setVisibility(View.VISIBLE);
                }
            }
        });

        billingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpnpCastSettingsActivity.this, InAppPurchaseActivity.class);
                // The purchase screen receives a "debug" extra set to true.
                intent.putExtra("debug", true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings_tc);
        }

        // Only on first creation; after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.upnpcast_activity_settings_fragment, new MainSettingsFragment())
                    .commit();
        }

        setupHiddenBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gestureDetector = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pop off fragments from stack, if any. Otherwise, call finish().
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up pops one settings sub-screen when any is stacked, and only closes the
                // activity from the top level.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    finish();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.create(this).logScreen("Settings");

        final int currentTheme = getThemeForMode();
        // themeRes is compared with the theme the current mode calls for; a mismatch means the
        // theme changed while this screen was away.
        if (themeRes != currentTheme) {
            // if there is a theme change, let activity finish opening before recreating
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 100 ms delay lets the activity finish opening, and the check skips
                    // recreate if it was destroyed or finishing in the meantime.
                    if (!isDestroyed() && !isFinishing()) {
                        recreate();
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        tapCount = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
