/*
 * Launches the app, opens the settings screen from the drawer, then taps each linked preference in
 * turn and checks that the screen it starts reaches resumed. linked finds the preference fragment
 * by its container id and clicks the preference whose key is the given string resource. It then
 * hands off to NavigationDrawerTest.next, which turns the intent that click started into a live
 * activity.
 */
package com.evdelin.app.upnpcast;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start, the drawer's settings screen and each settings screen it links to. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {

    /** Taps the settings screen's link of that key and returns the screen it opens. */
    public static Activity linked(Activity settings, int key) throws Exception {
        // The casts require the settings activity to be a FragmentActivity that hosts a
        // PreferenceFragmentCompat in that container; any other host fails here with a
        // ClassCastException or a null fragment.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.upnpcast_activity_settings_fragment);
        fragment.findPreference(settings.getString(key)).performClick();
        // next takes the newest intent this activity started, so it must run right after the
        // click, before anything else starts from the same activity.
        return NavigationDrawerTest.next(settings);
    }

    @Test
    public void everyLinkedScreenOpens() throws Exception {
        Activity settings = NavigationDrawerTest.fromDrawer(StartRunner.launch(), R.id.navActivityPaused);
        int[] links = {R.string.pref_key_media_browser_settings, R.string.pref_key_playing_now_settings,
                R.string.pref_key_queue_settings, R.string.pref_key_chromecast_settings,
                R.string.pref_key_upnpcast_app_upnp_settings, R.string.pref_key_upnpcast_app_lookandfeel_settings,
                R.string.pref_key_upnpcast_app_androidauto_settings};
        for (int key : links) {
            // All seven links are tapped on the same settings instance; each click adds one
            // started intent, and linked consumes it.
            Activity screen = linked(settings, key);
            // The key's string is the assertion message, so a failure names the link whose screen
            // did not resume.
            assertEquals(settings.getString(key), Lifecycle.State.RESUMED, ((LifecycleOwner) screen).getLifecycle().getCurrentState());
        }
    }
}
