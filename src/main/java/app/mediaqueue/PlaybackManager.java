/*
 * Defines the contract for a single app-wide playback queue: playback, shuffle and repeat state
 * queries, queue editing and lookup, saving and restoring the queue, and binding to a
 * MediaControllerCompat. getInstance builds the one shared object on first use as a MediaQueue and
 * restores its preferences before returning it. Results flow back through two callback types.
 * PlayerListener reports playlist, queue and index changes after edits. QueueListener reports the
 * outcome of loading, starting or saving a queue. PlayStartMode travels with playlist changes so
 * listeners know how playback should begin.
 */
package app.mediaqueue;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;

import java.util.List;

import app.media.TrackInfo;
import app.model.Container2;
import app.model.Queue2;
import app.model.QueueItem;
import app.util.CompletionListener;

public abstract class PlaybackManager {
    /**
     * Stays null until the first getInstance call and is never reset by code here, so every later
     * call returns the same object.
     */
    private static PlaybackManager instance = null;

    /**
     * @return Singleton instance
     */
    public static PlaybackManager getInstance() {
        // The new MediaQueue is stored in instance before restorePreferences runs, so a
        // getInstance call made during the restore gets this same object instead of building a
        // second one.
        if (instance == null) {
            MediaQueue mediaQueue = new MediaQueue();
            instance = mediaQueue;
            mediaQueue.restorePreferences();
        }
        return instance;
    }

    /**
     * Receives change notices; the editing methods below each take one as an argument, and
     * addListener and removeListener register or drop one.
     */
    public interface PlayerListener {
        void onPlaylistChanged(Queue2 playlist, PlayStartMode playStartMode);

        void onQueueChanged(List queue);

        void onIndexChanged(int index);
    }

    /**
     * Sent with onPlaylistChanged and passed to startPlayback and restorePlayback; per the
     * playStream description, PLAYSELECTED asks listeners to play the chosen item.
     */
    public enum PlayStartMode {
        NONE,
        PLAYFIRST,
        PLAYSELECTED,
        STOP,
    }

    public enum QueueMode {
        APPEND,
        REPLACE,
        NEXT
    }

    /**
     * Listener for completion during enqueue operations.
     */
    public interface QueueListener {
        /**
         * Gets the items that were queued and those that could not be; the toast callback in
         * QueueFeedback treats both lists being empty as no songs available.
         */
        void onQueued(List successful, List failed);
        void onQueueFull();
        void onError(String errorMessage);
        void onSaved();
        void onComplete();
    }
    // Playback state queries
    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    public abstract boolean isLoading();

    public abstract boolean isShuffling();

    /**
     * Get the current playlist
     */
    public abstract Queue2 getCurrentPlaylist();

    public abstract int getCurrentPosition();

    public abstract void initialize(Context context,
                                    Container2 container, final QueueListener listener);

    public abstract void saveQueue(Context context);

    public abstract void setOutput(CompletionListener completionListener);

    public abstract void loadQueue(Context context,
                                   Container2 container, final QueueListener listener);

    /** Replaces the queue with the one last saved to storage. */
    public abstract void restoreQueues();

    /** Saves the queue to storage. */
    public abstract void saveQueues();

    public abstract void stop();



    // Preference management
    public abstract void setRepeat(boolean preference);

    public abstract void setShuffle(boolean preference);

    public abstract void setFlags(boolean shuffle, boolean repeat);


    public abstract void startPlayback(Context context, Container2 container, PlayStartMode mode,
                                       boolean shuffleOn, final QueueListener listener);

    public abstract boolean restorePlayback(Context context, PlayStartMode playStartMode,
                                            final QueueListener listener);

    // Navigation controls
    public abstract boolean hasNext();

    public abstract boolean hasPrevious();

    // Queue management
    public abstract void clearQueue();

    public abstract void addSongToQueue(QueueItem song, int position, final PlayerListener listener);

    public abstract void addPlaylistToQueue(Container2 context, int position, final PlayerListener listener);

    public abstract void removeSong(QueueItem song, final PlayerListener listener);

    /**
     * Selects the stream item and asks the listeners to play it (PLAYSELECTED).
     */
    public abstract void playStream(QueueItem item, final PlayerListener listener);

    public abstract void removeContainer(Container2 context, final PlayerListener listener);

    public abstract void addListener(PlayerListener listener);

    /**
     * Connect to the MediaControllerCompat.
     */
    public abstract void connectController(Context context,
                                           MediaControllerCompat mediaController);

    public abstract QueueItem getSongAt(int index);

    public abstract void removeListener(PlayerListener listener);

    /**
     * Return whether the queue is empty
     *
     * @return boolean
     */
    public abstract boolean isEmpty();

    public abstract List getPlayHistory();

    public abstract boolean isRepeating();

    public abstract List getQueue();

    public abstract TrackInfo getCurrentCollection();


    public abstract QueueItem getCurrentSong();

    public abstract void setQueueIndex(int songIndex);


    public abstract int cycleRepeatMode();


    public abstract int getQueueSize();


    public abstract QueueItem getSongByMediaId(long mediaId);

    public abstract QueueItem getSongById(long songId);

    public abstract QueueItem findSongByPath(String mediaInfoKey);

    public abstract QueueItem findSongByTitle(String target);

    public abstract QueueItem findSongByTitleAndArtist(String title, String artist);

    public abstract int getRepeatMode();


    public abstract int getSongCount();

    public abstract boolean bindController(Context context, MediaControllerCompat mediaController);
}
