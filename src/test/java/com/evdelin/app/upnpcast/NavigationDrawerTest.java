/*
 * Drives the main activity's navigation drawer item by item and checks where each tap goes.
 * fromDrawer and next are helpers that other tests share. A tap only records an intent on the
 * activity's shadow; next pops it, loads the component's class and builds it through Robolectric
 * up to resumed. The test maps each item title to the class, action or PlaybackActivity queue flag
 * it must start and compares them in menu order. It then creates the relaunch screen from the last
 * intent and finally removes the share target to check the failure dialog.
 */
package com.evdelin.app.upnpcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.widget.TextView;

import com.evdelin.activity.FeedbackActivity;
import com.evdelin.activity.HelpActivity;
import com.evdelin.mediarenderer.ui.PlaybackActivity;
import com.evdelin.mediarenderer.ui.settings.SelectOutputDeviceActivity;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * From the start, each item of the drawer opens what its title says: media servers, output device, playing now,
 * the queue, settings, share app (a message when no app takes it), send feedback, help, and relaunch, which ends
 * the task and the process.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /** Taps the drawer item of that id and returns the screen it opens. */
    public static Activity fromDrawer(Activity main, int itemId) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(itemId, 0);
        // The tap does not run the target; nothing is created until next builds the activity the
        // intent names.
        return next(main);
    }

    /** The screen the last tap on this one started, built from the intent it started and set up to resumed. */
    public static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so a second call gives a different
        // intent or null; a tap that started nothing makes the next line throw a
        // NullPointerException.
        Intent started = shadowOf(from).getNextStartedActivity();
        // Only explicit intents can be followed this way: an action-only intent has no component
        // class to load.
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, started).setup().get();
        // Idling runs the work posted during create, start and resume, so the returned screen has
        // settled.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void eachDrawerItemOpensWhatItsTitleSays() throws Exception {
        Activity main = StartRunner.launch();
        // Lookup is by title, so the order of the puts does not have to match the order of the
        // menu.
        Map<String, String> opens = new LinkedHashMap<>();
        opens.put(main.getString(R.string.nav_media_servers), UpnpMediaLibrarySettingsActivity.class.getName());
        opens.put(main.getString(R.string.nav_output_device), SelectOutputDeviceActivity.class.getName());
        // Playing now and queue both start PlaybackActivity; the suffix built from the show-queue
        // extra tells them apart, e.g. "…PlaybackActivity queue=true" for the queue item.
        opens.put(main.getString(R.string.nav_playing_now_title), PlaybackActivity.class.getName() + " queue=false");
        opens.put(main.getString(R.string.nav_queue_title), PlaybackActivity.class.getName() + " queue=true");
        opens.put(main.getString(R.string.nav_settings), UpnpCastSettingsActivity.class.getName());
        opens.put(main.getString(R.string.nav_share_app), Intent.ACTION_SEND);
        opens.put(main.getString(R.string.nav_send_feedback), FeedbackActivity.class.getName());
        opens.put(main.getString(R.string.nav_help), HelpActivity.class.getName());
        opens.put(main.getString(R.string.nav_relaunch), ExitActivity.class.getName());

        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        // The size check makes an added or removed drawer item fail, even when every remaining
        // item still matches its entry.
        assertEquals(opens.size(), menu.size());
        // Declared outside the loop so that afterwards it holds the last item's intent, the
        // relaunch one, for the exit check below.
        Intent started = null;
        for (int i = 0; i < menu.size(); i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            started = shadowOf(main).getNextStartedActivity();
            // The share item starts an action-only intent, so the target falls back to its action,
            // here Intent.ACTION_SEND.
            String target = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            if (started.hasExtra("intent-key-show-queue")) {
                target += " queue=" + started.getBooleanExtra("intent-key-show-queue", false);
            }
            assertEquals(opens.get(menu.getItem(i).getTitle().toString()), target);
        }

        // Relaunch, the last item: its screen ends the task and the process.
        Activity exit = Robolectric.buildActivity(ExitActivity.class, started).create().get();
        // Only create is run: the exit screen must already be finishing, and the process must
        // count as killed, after onCreate. ShadowProcess records the kill instead of ending the
        // test JVM.
        assertTrue(exit.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));

        // With no app to take the share, a message says so.
        shadowOf(main.getPackageManager()).clearIntentFilterForActivity(new ComponentName(main, MainActivity.class));
        // With activity checking on, startActivity throws ActivityNotFoundException for an
        // unresolved intent instead of just recording it; the share item is expected to answer
        // with a dialog.
        shadowOf(main.getApplication()).checkActivities(true);
        menu.performIdentifierAction(R.id.navShare, 0);
        // getLatestDialog returns the last dialog shown anywhere in the test, which here is the
        // one the share tap raised.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Could not find app to share with :(", message.getText().toString());
    }
}
