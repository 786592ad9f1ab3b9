/*
 * Defines the hooks a CallbackActivity forwards to its registered callbacks. Each hook takes the
 * activity as its first argument, so one callback object can serve any activity. The boolean hooks
 * let a callback consume back presses and menu selections, or veto menu preparation.
 * CallbackDispatcher implements the same interface to pass each call on to a list of callbacks.
 */
package app.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public interface ActivityCallback {
    
    public void onAttachFragment2(AppCompatActivity activity, Fragment fragment);

    public void onConfigurationChanged(AppCompatActivity activity, Configuration newConfig);

    public void saveState(AppCompatActivity activity, Bundle outState);

    public void attach(AppCompatActivity activity, Bundle savedInstanceState);
    
    public boolean onOptionsItemSelected(AppCompatActivity activity, MenuItem item);
    
    public void detach(AppCompatActivity activity);
    
    public boolean handleBackPressed(AppCompatActivity activity);

    public void onNewIntent(AppCompatActivity activity, Intent intent);
    
    public void onPause(AppCompatActivity activity);
    
    public void onPostCreate(AppCompatActivity activity, Bundle savedInstanceState);

    public void onResume2(AppCompatActivity activity);
    
    public boolean onPrepareOptionsMenu2(AppCompatActivity activity, Menu menu);

}
