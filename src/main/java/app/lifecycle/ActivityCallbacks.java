/*
 * Gives ActivityCallback a base with neutral defaults, so a subclass overrides only the hooks it
 * needs. It keeps the activity passed to attach until detach. It also keeps a resumed flag that is
 * set by onResume2 and cleared by onPause.
 */
package app.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public abstract class ActivityCallbacks implements ActivityCallback {
    /**
     * Null before attach and after detach, so getActivity returns null outside that span.
     */
    private AppCompatActivity activity;
    private boolean resumed;
    
    public void attach(AppCompatActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }
    
    public void detach(AppCompatActivity activity) {
        this.activity = null;
    }
    
    public AppCompatActivity getActivity() {
        return activity;
    }
    

    @Override
    public boolean handleBackPressed(AppCompatActivity activity) {
        // False lets the dispatcher ask the next callback; if no callback consumes the press, the
        // activity runs its default back handling.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(AppCompatActivity activity, MenuItem item) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu2(AppCompatActivity activity, Menu menu) {
        // True by default because the dispatcher stops at the first callback that returns false.
        return true;
    }
    
    @Override
    public void onNewIntent(AppCompatActivity activity, Intent intent) {
        // Do nothing
    }

    @Override
    public void onPause(AppCompatActivity activity) {
        resumed = false;
    }
    
    @Override
    public void onPostCreate(AppCompatActivity activity, Bundle savedInstanceState) {
        // Do nothing by default
    }
    
    @Override
    public void onAttachFragment2(AppCompatActivity activity, Fragment fragment) {
        // Default does nothing
    }
    
    @Override
    public void onResume2(AppCompatActivity activity) {
        resumed = true;
    }
    
    @Override
    public void onConfigurationChanged(AppCompatActivity activity, Configuration newConfig) {
        // Default does nothing
    }

    @Override
    public void saveState(AppCompatActivity activity, Bundle outState) {
        // Default does nothing
    }

}
