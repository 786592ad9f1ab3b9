package com.evdelin.mediarenderer.ui;

import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.await;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.find;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.settle;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.media.TrackInfo;
import app.mediaqueue.PlaybackManager;
import app.player.RendererRegistry;

/**
 * From the start, a track of "all music" is played and the queue screen opened: a tap on a queue row plays
 * that row, a row dragged by its handle to the top moves there in the queue, a row swiped right leaves it; with the
 * show-hidden setting on, the rows show their track numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = {BrowseToNowPlayingTest.SessionMetadata.class, BrowseToNowPlayingTest.ControllerMetadata.class,
        BrowseToNowPlayingTest.SessionCommands.class})
public class QueueFragmentTest {

    @After
    public void dropProviders() {
        RendererRegistry.disposeAll();
    }

    private static TrackViewHolder row(RecyclerView list, int position) {
        return (TrackViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static List<String> queued() {
        List<String> titles = new ArrayList<>();
        for (TrackInfo track : PlaybackManager.getInstance().getCurrentPlaylist().getSnapshot()) titles.add(track.getTitle());
        return titles;
    }

    /** A finger put down on the view, moved by (dx, dy) in steps, and lifted; the list lays out between moves. */
    private static void gesture(RecyclerView list, View at, float dx, float dy, int steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));  // the rows' change animations end
        int[] listAt = new int[2], viewAt = new int[2];
        list.getLocationInWindow(listAt);
        at.getLocationInWindow(viewAt);
        float x = viewAt[0] - listAt[0] + at.getWidth() / 2f, y = viewAt[1] - listAt[1] + at.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / steps, y + dy * i / steps, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));  // the row settles and the list applies the gesture
    }

    @Test
    public void tappedRowPlays_draggedRowMoves_swipedRowLeaves() throws Exception {
        BrowseToNowPlayingTest.library("Amber", "Blue", "Cold");
        Activity main = StartRunner.launch();
        View decor = main.getWindow().getDecorView();
        settle();
        ((View) find(decor, main.getString(R.string.allMusic)).getParent()).performClick();  // its tab
        assertTrue(texts(decor), await(() -> find(decor, "Amber") != null, 150));
        ((View) find(decor, "Amber").getParent().getParent()).performClick();  // its row: the list is queued, Amber plays
        View mini = main.findViewById(R.id.upnp_cast_activity_main_playback_fragment_holder);
        assertTrue(texts(mini), await(() -> find(mini, "Amber") != null, 60));

        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_menu_show_queue);
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity queue = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();
        RecyclerView list = queue.findViewById(R.id.queue_recycler_view);
        assertTrue(texts(list), await(() -> find(list, "Cold") != null, 60));
        assertEquals("[Amber, Blue, Cold]", queued().toString());

        row(list, 2).rowView.performClick();
        assertTrue(texts(mini), await(() -> find(mini, "Cold") != null, 60));
        assertEquals("Cold", PlaybackManager.getInstance().getCurrentSong().getPlaybackSource().getTitle());

        int height = row(list, 0).itemView.getHeight();
        gesture(list, row(list, 2).dragHandle, 0, -2.5f * height, 5);  // Cold by its handle above Amber
        assertEquals("[Cold, Amber, Blue]", queued().toString());

        gesture(list, row(list, 1).titleView, list.getWidth() * 0.8f, 0, 4);  // Amber swiped right
        assertEquals("[Cold, Blue]", queued().toString());
        assertTrue(texts(list), await(() -> find(list, "Amber") == null && list.getAdapter().getItemCount() == 2, 30));

        // With the show-hidden setting on, the queue screen opened again numbers each row by its track in the album.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(main.getString(R.string.pref_key_show_hidden), true).commit();
        RecyclerView numbered = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get().findViewById(R.id.queue_recycler_view);
        assertTrue(texts(numbered), await(() -> find(numbered, "3. Cold") != null, 60));
    }
}
