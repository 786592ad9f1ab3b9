package com.evdelin.mediarenderer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.evdelin.app.upnpcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.cast.MediaBrowseRequest;
import app.media2.LocalMediaItem;
import app.mediaqueue.MediaQueue;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import media.library.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class QueueFragmentTest {

    @Test
    public void listsTheQueueReordersAndRemoves() throws Exception {
        List<LocalMediaItem> tracks = new ArrayList<>();
        for (String title : new String[] {"One", "Two", "Three"}) {
            LocalMediaItem track = new LocalMediaItem(MediaStoreProvider.providerId, "ALLMUSIC", "file:///music/" + title + ".mp3");
            track.setTitle(title);
            tracks.add(track);
        }
        MediaBrowseRequest album = MediaQueue.createQueueFromList(tracks, "Album", null);
        List<QueueItem> items = new ArrayList<>();
        for (Object entry : album.getFilter().getList()) items.add((QueueItem) entry);
        PlaybackManager queue = PlaybackManager.getInstance();
        queue.getCurrentPlaylist().appendAll(items);

        // The screens' media browser binds the app's own playback service.
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.evdelin.mediarenderer.service.MusicService service = Robolectric.buildService(com.evdelin.mediarenderer.service.MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.evdelin.mediarenderer.service.MusicService.class),
                service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class).putExtra("intent-key-show-queue", true);
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        QueueFragment fragment = (QueueFragment) activity.getSupportFragmentManager().findFragmentByTag("qf");
        RecyclerView list = activity.findViewById(R.id.queue_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());

        // The handlers the list's drag and swipe call (the swipe has taken the row off the list itself):
        // "Three" to the top, then "One" removed.
        Method move = QueueFragment.class.getDeclaredMethod("moveItemInQueue", QueueItem.class, int.class);
        move.setAccessible(true);
        move.invoke(fragment, items.get(2), 0);
        Method remove = QueueFragment.class.getDeclaredMethod("removeItemFromQueue", QueueItem.class);
        remove.setAccessible(true);
        remove.invoke(fragment, items.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<QueueItem> left = queue.getCurrentPlaylist().getItems();
        assertEquals(2, left.size());
        assertEquals("Three", left.get(0).getPlaybackSource().getTitle());
        assertEquals("Two", left.get(1).getPlaybackSource().getTitle());
    }
}
