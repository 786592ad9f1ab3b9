/*
 * Drives the launched main screen through two dialogs under Robolectric. First it starts the app
 * bar's sleep timer at 30 minutes and stops it again from the timer's indicator. Then the queue
 * screen's add-URL dialog refuses an empty entry and sends a typed stream URL as a started-service
 * intent. The test hands that intent to the running playback service and checks that the queue
 * gains exactly one item. The sleep timer and renderer registry are reached statically, so the
 * teardown resets both after the test.
 */
package com.evdelin.mediarenderer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.service.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.media3.SleepTimer;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import app.player.RendererRegistry;

/** The dialogs the menus open, from the start: the sleep timer and a typed URL. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DialogsTest {
    /**
     * Set only in the URL part, so the teardown destroys the service only when the test got that
     * far.
     */
    private MusicService service;

    @After
    public void stop() {
        // The timer is reached through getInstance and the registry through a static call, so both
        // are reset here; otherwise a later test could start with a running timer or leftover
        // renderers.
        SleepTimer.getInstance().cancel2();
        if (service != null) service.onDestroy();
        RendererRegistry.disposeAll();
    }

    @Test
    public void sleepTimerStartsAndTypedUrlIsQueued() throws Exception {
        Activity main = StartRunner.launch();
        BrowseToNowPlayingTest.settle();

        // The app bar's sleep timer: 30 minutes chosen, start; the timer runs and its indicator shows.
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_sleep_timer);
        // Idling the main looper runs the posted work, so the dialog is showing before
        // getLatestDialog reads it; the same step follows each menu click below.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog timer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) timer.findViewById(R.id.sleep_duration_group)).check(R.id.sleep_option_30_min);
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SleepTimer.getInstance().isActive());
        assertEquals("30:00", SleepTimer.getInstance().getRemainingText());  // the looper clock stands still
        BrowseToNowPlayingTest.settle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.upnp_cast_main_app_bar_timer_indicator).isVisible());
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_timer_indicator);  // the indicator reopens it: its button now stops
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(SleepTimer.getInstance().isActive());

        // The queue's "add URL": a typed stream URL goes to the playback service, which appends it to the queue.
        String url = "http://127.0.0.1/song.wav";
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_menu_show_queue);
        // The menu click only records the queue activity's intent, and Robolectric does not launch
        // it, so the test builds PlaybackActivity itself from that intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity queue = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(queue).clickMenuItem(R.id.menu_add_url);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so the check after the empty click sees only services started by the dialog
        // itself.
        shadowOf(app).clearStartedServices();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // nothing typed: refused, the dialog stays
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        // A refused entry must neither close the dialog nor start the playback service.
        assertTrue(add.isShowing() && shadowOf(app).getNextStartedService() == null);
        ((EditText) add.findViewById(R.id.url_input)).setText(url);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(add.isShowing());
        // Robolectric starts no service: the started intent goes to the running playback service, as Android hands it.
        service = MusicService.getPlayback().getService();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The service adds the item on its own schedule, so the test waits on the shared await
        // helper rather than reading the queue at once.
        assertTrue(BrowseToNowPlayingTest.await(() -> !PlaybackManager.getInstance().getCurrentPlaylist().getItems().isEmpty(), 150));
        List<QueueItem> queued = PlaybackManager.getInstance().getCurrentPlaylist().getItems();
        assertEquals(1, queued.size());
        assertEquals("song.wav", queued.get(0).getPlaybackSource().getTitle());
    }
}
