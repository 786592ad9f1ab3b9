package com.evdelin.mediarenderer.ui.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.app.upnpcast.UpnpCastSettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mediaqueue.PlaybackManager;

/** The queue settings screen's switches are the settings the queue starts with. */
@RunWith(RobolectricTestRunner.class)
public class QueueSettingsTest {

    @Test
    public void queueStartsWithTheScreensSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stored by the screen's shuffle switch in an earlier run; repeat was never touched.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_playback_shuffle), true).commit();
        Activity main = StartRunner.launch();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navActivityPaused, 0);
        FragmentActivity settings = (FragmentActivity) Robolectric.buildActivity(UpnpCastSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.upnpcast_activity_settings_fragment))
                .findPreference(settings.getString(R.string.pref_key_queue_settings)).performClick();
        FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(QueueSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.queueSettingsContainer);
        TwoStatePreference repeat = fragment.findPreference(screen.getString(R.string.key_playback_repeat));
        TwoStatePreference shuffle = fragment.findPreference(screen.getString(R.string.key_playback_shuffle));
        PlaybackManager queue = PlaybackManager.getInstance();
        // The repeat switch is the queue's saving (isShuffling), on unless turned off; shuffle its auto-advance (isPlaying).
        assertTrue(repeat.isChecked() && queue.isShuffling());
        assertTrue(shuffle.isChecked() && queue.isPlaying());
    }
}
