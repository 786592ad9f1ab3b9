/*
 * Launches the app and opens the queue settings screen from the drawer via the settings screen,
 * then reads its switches. queueScreen builds each activity from the intent the previous one
 * started, clicking the queue entry in between. One test stores a value for the shuffle key before
 * launch and expects both switches and the queue manager to start with it. The other turns the
 * keep-on switch on while charging, opens now playing, and toggles the battery broadcasts while
 * checking the window's FLAG_KEEP_SCREEN_ON; turning the switch off while now playing is stopped
 * must clear the flag on return.
 */
package com.evdelin.mediarenderer.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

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
import org.robolectric.android.controller.ActivityController;

import app.mediaqueue.PlaybackManager;
import com.evdelin.mediarenderer.ui.PlaybackActivity;

/** The queue settings screen's switches are the settings the queue starts with, and keep now playing on while charging. */
@RunWith(RobolectricTestRunner.class)
public class QueueSettingsTest {

    @Test
    public void queueStartsWithTheScreensSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stored by the screen's shuffle switch in an earlier run; repeat was never touched.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_playback_shuffle), true).commit();
        // The value stored before launch is what the screen and the queue manager both read on
        // start.
        PreferenceFragmentCompat fragment = queueScreen(StartRunner.launch());
        TwoStatePreference repeat = fragment.findPreference(context.getString(R.string.key_playback_repeat));
        TwoStatePreference shuffle = fragment.findPreference(context.getString(R.string.key_playback_shuffle));
        PlaybackManager queue = PlaybackManager.getInstance();
        // The repeat switch is the queue's saving (isShuffling), on unless turned off; shuffle its auto-advance (isPlaying).
        assertTrue(repeat.isChecked() && queue.isShuffling());
        // The shuffle switch is checked only because of the value stored above, and the manager's
        // state matches it.
        assertTrue(shuffle.isChecked() && queue.isPlaying());
    }

    /** The third switch keeps the now playing window on while the device charges, and only then. */
    @Test
    public void keepsNowPlayingOnWhileCharging() throws Exception {
        Activity main = StartRunner.launch();
        TwoStatePreference keepOn = queueScreen(main).findPreference(main.getString(R.string.key_playback_option));
        // The charging broadcast comes before the switch is turned on, so the plug state is
        // already known when now playing starts.
        charging(main, BatteryManager.BATTERY_PLUGGED_AC);
        // The switch starts off, so this click turns it on.
        keepOn.performClick();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navViewAttached, 0);
        ActivityController<PlaybackActivity> nowPlaying =
                Robolectric.buildActivity(PlaybackActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keptOn(nowPlaying.get()));
        // A plug value of 0 means not charging and sends the disconnect broadcast, which must
        // clear the flag while the activity is showing.
        charging(main, 0);
        assertFalse(keptOn(nowPlaying.get()));
        charging(main, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(keptOn(nowPlaying.get()));
        // Away to the switch, off, and back to now playing.
        nowPlaying.pause().stop();
        keepOn.performClick();
        nowPlaying.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keptOn(nowPlaying.get()));
    }

    private static boolean keptOn(Activity activity) {
        // The window's flags are a bit set, so only the keep-screen-on bit is tested.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** The battery's sticky state, and the plug's broadcast. */
    private static void charging(Context context, int plugged) {
        // The sticky battery broadcast holds the plug state for later readers, and the power
        // broadcast tells registered receivers of the change now.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        context.sendBroadcast(new Intent(plugged != 0 ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        // Runs the receivers the broadcasts queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer → Settings → Queue screen: its switches. */
    private static PreferenceFragmentCompat queueScreen(Activity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navActivityPaused, 0);
        // Each screen is built from the intent the one before it started, so the drawer and
        // preference clicks must come first.
        FragmentActivity settings = (FragmentActivity) Robolectric.buildActivity(UpnpCastSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.upnpcast_activity_settings_fragment))
                .findPreference(settings.getString(R.string.pref_key_queue_settings)).performClick();
        FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(QueueSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Runs the main looper so the queue screen's preference fragment is attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.queueSettingsContainer);
    }
}
