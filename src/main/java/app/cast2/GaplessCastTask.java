/*
 * Re-checks a track before gapless casting and, when asked, the next queued track as well. runTask
 * takes the first TrackInfo. An explicit track is reset through its parent's renderer. A track
 * that is not downloaded and whose current item is partially loaded gets its resource metadata
 * updated, subject to the resample-mode preference. The result code is 6 when either step ran and
 * 0 otherwise. A static running flag makes any call that arrives while it is set return 0 at once.
 */
package app.cast2;

import android.content.Context;

import app.ContentApplication;
import app.ads.CallbackAsyncTask;
import app.media.Item2;
import app.media.TrackInfo;
import app.media3.MediaLibraryProvider;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import app.player.RendererRegistry;
import app.settings.PreferenceCache;
import app.upnp7.ResourceSelector;
import app.util.Logger2;
import app.util.ThreadUtils;

import java.util.Arrays;

public class GaplessCastTask extends CallbackAsyncTask {

    private static final String logTag = Logger2.getTag(GaplessCastTask.class);
    private static volatile boolean running = false;

    private boolean prefetch;

    public GaplessCastTask(boolean prefetch) {
        this.prefetch = prefetch;
    }

    /**
     * Mode 1 never retries, mode 2 skips favorites and mode 3 skips playable items. In every other
     * case the answer is whether the load state is PARTIAL. For example, mode 2 with a
     * non-favorite PARTIAL item returns true.
     */
    private boolean shouldRetryPartial(Item2 mItem) {
        Context appContext = ContentApplication.getAppContext();
        int mode = PreferenceCache.getResampleMode(appContext);
        if (mode == 1) {
            return false;
        } else if (mode == 2) {
            if (mItem.isFavorite()) {
                return false;
            }
        } else if (mode == 3) {
            if (mItem.isPlayable()) {
                return false;
            }
        }
        return mItem.getLoadState() == Item2.LoadState.PARTIAL;
    }

    private int processItem(TrackInfo track) {

        if (track == null) {
            return 0;
        }

        int result = 0;
        if (track.isExplicit()) {
            MediaLibraryProvider provider = RendererRegistry.getRenderer(track.getParent());
            if (provider != null) {
                provider.resetItem(track);
                result = 6;
            }
        }

        // A downloaded track keeps whatever code the explicit step set.
        if (track.isDownloaded()) {
            // Nothing to do
            return result;
        }

        Item2 item = track.getCurrent();
        if (item == null) {
            return result;
        }

        if (shouldRetryPartial(item)) {
            ResourceSelector.updateResourceMetadata2(track, item);
            result = 6;
        }

        return result;

    }

    private void prefetchNextItem() {
        PlaybackManager playbackManager = PlaybackManager.getInstance();
        // Looks one position past the current one. With no next entry there is nothing to check,
        // and the result code is discarded either way.
        QueueItem queueItem = playbackManager.getSongAt(playbackManager.getCurrentPosition() + 1);
        if (queueItem == null) {
            return;
        }
        processItem(queueItem.getPlaybackSource());
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Arrays.copyOf with TrackInfo[].class throws ArrayStoreException if any argument is not a
        // TrackInfo.
        TrackInfo[] tracks = Arrays.copyOf(objects, objects.length, TrackInfo[].class);
        return runTask(tracks);
    }

    protected TaskResult runTask(TrackInfo... infos) {
        if (running) {
            return new TaskResult(0, null);
        }
        running = true;
        int finalResult = 0;
        try {

            if (infos.length > 0) {
                finalResult = processItem(infos[0]);
            } else {
                finalResult = 0;
            }

            // The prefetch is queued, not awaited, so the result returns before it runs.
            if (prefetch) {
                ThreadUtils.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        prefetchNextItem();
                    }
                });
            }

        } catch (Exception e) {
            Logger2.logError(logTag, "GCRMT: 53", e);
        } finally {
            running = false;
        }
        return new TaskResult(finalResult, null);
    }

}
