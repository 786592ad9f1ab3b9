/*
 * Passes each ActivityCallback call to a list of callbacks in the order they were added. Void
 * hooks reach every callback. The back and options-item hooks stop at the first callback that
 * returns true, and menu preparation stops at the first that returns false. The list lasts until
 * clear or detach; detach notifies every callback and then empties it.
 */
package app.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class CallbackDispatcher implements ActivityCallback {

    /**
     * An ArrayList, so adding or clearing from inside a callback while a loop runs over it throws
     * ConcurrentModificationException; a callback added twice is called twice.
     */
    List<ActivityCallback> callbacks = new ArrayList<ActivityCallback>();

    @Override
    public void saveState(AppCompatActivity activity, Bundle outState) {
        for (ActivityCallback callback: callbacks)
            callback.saveState(activity, outState);        
    }
    
    public void addCallback(ActivityCallback callback) {
        callbacks.add(callback);
    }

    public void clear() {
        callbacks.clear();
    }

    @Override
    public void attach(AppCompatActivity activity, Bundle savedInstanceState) {
        for (ActivityCallback callback: callbacks)
            callback.attach(activity, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(AppCompatActivity activity, MenuItem item) {
        // Short-circuits: with callbacks A then B, if A returns true, B never sees the item; an
        // empty list returns false.
        for (ActivityCallback callback: callbacks)
            if (callback.onOptionsItemSelected(activity, item))
                return true;
        
        return false;
    }

    @Override
    public void detach(AppCompatActivity activity) {
        for (ActivityCallback callback: callbacks)
            callback.detach(activity);
        // Cleared only after the loop so every callback still gets detach; afterwards nothing is
        // dispatched until new callbacks are added.
        callbacks.clear();
    }

    @Override
    public boolean handleBackPressed(AppCompatActivity activity) {
        for (ActivityCallback callback: callbacks)
            if (callback.handleBackPressed(activity))
                return true;
        
        return false;
    }

    @Override
    public void onNewIntent(AppCompatActivity activity, Intent intent) {
        for (ActivityCallback callback: callbacks)
            callback.onNewIntent(activity, intent);
    }

    @Override
    public void onPause(AppCompatActivity activity) {
        for (ActivityCallback callback: callbacks)
            callback.onPause(activity);
    }

    @Override
    public void onPostCreate(AppCompatActivity activity, Bundle savedInstanceState) {
        for (ActivityCallback callback: callbacks)
            callback.onPostCreate(activity, savedInstanceState);
    }

    @Override
    public void onResume2(AppCompatActivity activity) {
        for (ActivityCallback callback: callbacks)
            callback.onResume2(activity);
    }

    @Override
    public void onAttachFragment2(AppCompatActivity activity, Fragment fragment) {
        for (ActivityCallback callback: callbacks)
            callback.onAttachFragment2(activity, fragment);
    }

    @Override
    public boolean onPrepareOptionsMenu2(AppCompatActivity activity, Menu menu) {
        // One false ends the loop and returns false; an empty list returns true.
        for (ActivityCallback callback: callbacks)
            if (!callback.onPrepareOptionsMenu2(activity, menu))
                return false;
        
        return true;
    }
    
    @Override
    public void onConfigurationChanged(AppCompatActivity activity, Configuration newConfig) {
        for (ActivityCallback callback: callbacks)
            callback.onConfigurationChanged(activity, newConfig);
    }
}
