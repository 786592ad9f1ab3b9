package app.settings;

import java.util.List;

import app.media.TrackInfo;
import app.model.Queue2;
import app.model.QueueItem;
import app.mediaqueue.PlaybackManager;
import app.upnp7.Renderer;

public abstract class PlaylistNavigator {



    /**
     * True when a position is set and the queue is non-empty. It does not check that the position
     * is below the count.
     */
    public static boolean hasCurrentTrack() {
        int pos = PlaybackManager.getInstance().getCurrentPosition();
        Queue2 queue = PlaybackManager.getInstance().getCurrentPlaylist();
        return pos >= 0 && queue.getCount() > 0;
    }

    /**
     * Returns the track an automatic advance would pick without moving the index. Null when there
     * is none.
     */
    public static QueueItem getNextTrack() {
        final boolean isExplicitChange = false;
        final boolean isPlayNext = false;
        final int index = computeNextIndex(isExplicitChange, isPlayNext);
        return index >= 0 ? PlaybackManager.getInstance().getSongAt(index) : null;
    }

    /**
     * getRepeatMode gives the mode. Mode 1 repeats the current track unless the change is
     * explicit. Mode 0 stops after the last track unless the second flag is set. Otherwise it
     * wraps: with count 3 and position 2 the result is 0. Position -1 gives 0.
     */
    private static int computeNextIndex(boolean isExplicitChange, boolean isTrackComplete) {
        PlaybackManager pm = PlaybackManager.getInstance();
        final int position = pm.getCurrentPosition();
        final Queue2 queue = pm.getCurrentPlaylist();
        final int count = queue.getCount();
        if (count <= 0) {
            return -1;
        }

        final int mode = pm.getRepeatMode();

        // In mode 1 stay on the current track unless the change is explicit
        if (!isExplicitChange && mode == 1 && position >= 0 && position < queue.getCount()) {
            return position;
        }

        int index = position + 1;

        // Past the end in mode 0 there is no next track, otherwise wrap around
        if (!isTrackComplete && index >= queue.getCount() && mode == 0) {
            return -1;
        }

        return index >= queue.getCount() ? 0 : index;
    }

    public static QueueItem getCurrentTrack() {
        return PlaybackManager.getInstance().getCurrentSong();
    }

    public static TrackInfo getCurrentMedia() {
        return PlaybackManager.getInstance().getCurrentCollection();
    }

    public static boolean isQueueEmpty() {
        return PlaybackManager.getInstance().getCurrentPlaylist().getCount() == 0;
    }

    /** Returns {@code true} if the current song collection index is at or beyond the last song. */
    public static boolean isAtLast() {
        PlaybackManager pm = PlaybackManager.getInstance();
        int position = pm.getCurrentPosition();
        if (position < 0) {
            return true;
        }
        // getSongCount is the size. With size 3, position 2 is last. No position
        // counts as last.
        int size = pm.getSongCount();
        return position >= size - 1;
    }

    public static void onQueueChanged(Renderer optional) {

    }

    public static void selectByKey(String key, Renderer optional) {
        PlaybackManager pm = PlaybackManager.getInstance();
        int index = 0;
        // The first matching key wins. If nothing matches, the index is unchanged but
        // onQueueChanged still runs.
        for (TrackInfo info : (List<TrackInfo>) pm.getCurrentPlaylist().getSnapshot()) {
            if (info.getKey().equals(key)) {
                PlaybackManager.getInstance().setQueueIndex(index);
                break;
            }
            index++;
        }
        onQueueChanged(optional);
    }

    public static QueueItem selectById(long index, Renderer optional) {
        // Looks up the item without changing the queue index.
        QueueItem item = PlaybackManager.getInstance().getSongById(index);
        onQueueChanged(optional);
        return item;
    }

    public static boolean playFirst(Renderer optional) {
        if (isQueueEmpty()) {
            return false;
        }
        PlaybackManager.getInstance().setQueueIndex(0);
        onQueueChanged(optional);
        return true;
    }

    public static boolean playNext(Renderer optional, boolean userActionExplicit, boolean scrobblePerTrack) {
        // onQueueChanged runs whether or not the index moves.
        final int index = computeNextIndex(userActionExplicit, scrobblePerTrack);
        if (index >= 0) {
            PlaybackManager.getInstance().setQueueIndex(index);
            onQueueChanged(optional);
            return true;
        } else {
            onQueueChanged(optional);
            return false;
        }
    }

    public static boolean playPrevious(Renderer optional) {
        final PlaybackManager pm = PlaybackManager.getInstance();
        int size = pm.getSongCount();
        if (size > 0) {
            int current = pm.getCurrentPosition();
            // Wraps from the first track to the last: with size 4, position 0 becomes 3. No
            // position (-1) also becomes 3.
            --current;
            if (current < 0) {
                current = size - 1;
            }
            pm.setQueueIndex(current);
            onQueueChanged(optional);
            return true;
        } else {
            onQueueChanged(optional);
            return false;
        }
    }
}
