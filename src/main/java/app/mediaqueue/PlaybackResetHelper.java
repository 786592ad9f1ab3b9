/*
 * Resets per-item stream data on every item of the playback manager's current playlist.
 * clearStreamInfoOnUiThread picks the thread for the work, and clearStreamInfo does the reset.
 */
package app.mediaqueue;

import java.util.List;

import app.model.QueueItem;
import app.util.Logger2;
import app.util.ThreadUtils;

public abstract class PlaybackResetHelper {
    public static void clearStreamInfoOnUiThread(final QueueItem ignore) {
        // On the main thread the reset is queued as a background task and this returns before any
        // item changes. On any other thread it runs in place and finishes before returning.
        if (ThreadUtils.isMainThread()) {
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    clearStreamInfo(ignore);
                }
            });

        } else {
            clearStreamInfo(ignore);
        }
    }

    /**
     * Clears the stream info of every item in the current playlist.
     * @param ignore optional QueueItem whose url is left unchanged.
     */
    public static void clearStreamInfo(QueueItem ignore) {
        if (Logger2.isDebugEnabled()) Logger2.d("MQU", "clearStreamInfoAndResourceStatusAndReplayGainParams(): ignore=" + (ignore == null ? "null" : ignore.getPlaybackSource().getTitle()));
        List<QueueItem> changedUrisTemp = (List<QueueItem>) PlaybackManager.getInstance().getCurrentPlaylist().getItems();

        for (QueueItem queueItem : changedUrisTemp) {
            // The test compares object identity. A null ignore rewrites every url, and an item
            // that is a different object from ignore is rewritten even if it is equal to it.
            if (ignore == null || ignore != queueItem) {
                queueItem.setUrl("csiarsargp");
            }
            // Referer and data source are cleared on every item, including the ignored one. Only
            // the url is spared.
            queueItem.setReferer(null);
            queueItem.setDataSource(null);
        }
    }
}
