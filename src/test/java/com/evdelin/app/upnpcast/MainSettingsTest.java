package com.evdelin.app.upnpcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main settings screen, under the manifest's application, and each settings screen it links to. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {

    @Test
    public void everyLinkedScreenOpens() throws Exception {
        UpnpCastSettingsActivity main = Robolectric.buildActivity(UpnpCastSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) main.getSupportFragmentManager()
                .findFragmentById(R.id.upnpcast_activity_settings_fragment);
        int[] links = {R.string.pref_key_media_browser_settings, R.string.pref_key_playing_now_settings,
                R.string.pref_key_queue_settings, R.string.pref_key_chromecast_settings,
                R.string.pref_key_upnpcast_app_upnp_settings, R.string.pref_key_upnpcast_app_lookandfeel_settings,
                R.string.pref_key_upnpcast_app_androidauto_settings};
        for (int key : links) {
            Preference link = fragment.findPreference(main.getString(key));
            link.performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull(main.getString(key), intent);
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type.getName(), Lifecycle.State.RESUMED, ((LifecycleOwner) screen).getLifecycle().getCurrentState());
        }
    }
}
