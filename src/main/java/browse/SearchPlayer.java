/*
 * Plays the result of a search against the current renderer's library. An empty query goes
 * straight to the browser's shuffle-all; any other query is searched on a background thread, the
 * track hits become a queue, and playback starts on the main thread. With no current renderer, or
 * with no track hits, nothing plays.
 */
package browse;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import app.ContentApplication;
import app.cast.MediaBrowseRequest;
import app.cast3.AutoMediaBrowser;
import app.media.TrackInfo;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider;
import app.media4.EntityCursor;
import app.mediaqueue.MediaQueue;
import app.mediaqueue.PlaybackManager;
import app.player.RendererRegistry;
import app.util.Logger2;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a spoken or typed search (MediaSession playFromSearch) from the current media library: an
 * empty query shuffles the whole library, any other query queues the tracks the library finds.
 */
public class SearchPlayer {
    private static final String TAG = "SearchPlayer";
    private static final int MAX_RESULTS = 100;

    public static void playFromSearch(final String query, Bundle extras, final AutoMediaBrowser browser,
                                      final MediaSessionCompat session) {
        final MediaLibraryProvider catalog = RendererRegistry.getCurrentRenderer();
        if (catalog == null) {
            return;
        }
        if (TextUtils.isEmpty(query)) {
            browser.playShuffleAll(session, catalog, true);
            return;
        }
        // Searching and reading the cursor stay off the main thread; only starting playback is
        // posted back to it.
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                ContainerItem root = new ContainerItem(catalog.getSource(), catalog.getLibraryId(), 1, catalog.getOwnerName());
                // Asks for at most MAX_RESULTS hits, starting from offset 0.
                EntityCursor res = catalog.searchTracks(root, query, 0, MAX_RESULTS, false, null);
                final List<TrackInfo> tracks = new ArrayList<>();
                // The cursor can hold other kinds of entity; only TrackInfo instances are queued.
                for (Object o : res.getAllLoadedEntities2()) {
                    if (o instanceof TrackInfo) {
                        tracks.add((TrackInfo) o);
                    }
                }
                // The cursor is closed once its tracks are copied, before the list is used.
                res.close();
                if (tracks.isEmpty()) {
                    Logger2.warn(TAG, "no tracks found for " + query);
                    return;
                }
                // The query names the queue, and the first hit becomes the selected track, where
                // PLAYSELECTED begins playback.
                final MediaBrowseRequest queue = MediaQueue.createQueueFromList(tracks, query, tracks.get(0));
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackManager.getInstance().startPlayback(ContentApplication.getAppContext(), queue,
                                PlaybackManager.PlayStartMode.PLAYSELECTED, false, null);
                    }
                });
            }
        });
    }
}
