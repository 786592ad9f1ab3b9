package app.mediaqueue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.cast.MediaBrowseRequest;
import app.media2.LocalMediaItem;
import media.library.MediaStoreProvider;

/** The play queue is written to the app's files and read back by the next queue, as a service restart does, with a song's error mark. */
@RunWith(RobolectricTestRunner.class)
public class QueuePersistenceTest {

    @Test
    public void savedQueueComesBackWithItsSelection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalMediaItem one = new LocalMediaItem(MediaStoreProvider.providerId, "file:///music/one.wav", "One");
        LocalMediaItem two = new LocalMediaItem(MediaStoreProvider.providerId, "file:///music/two.wav", "Two");
        MediaBrowseRequest shared = MediaQueue.createQueueFromList(Arrays.asList(one, two), "Shared", two);

        MediaQueue first = new MediaQueue();
        first.startPlayback(context, shared, PlaybackManager.PlayStartMode.PLAYSELECTED, false, null);
        for (int i = 0; i < 100 && first.getSongCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, first.getSongCount());
        // The song failed on the renderer: its error mark (the queue's red icon) is saved with it.
        first.getCurrentSong().setReferer("Cast device could not play song");
        first.saveQueues();

        MediaQueue next = new MediaQueue();
        next.restoreQueues();
        assertEquals(2, next.getSongCount());
        assertEquals("Two", next.getCurrentSong().getPlaybackSource().getTitle());
        assertEquals("Cast device could not play song", next.getCurrentSong().getStreamKey());
    }
}
