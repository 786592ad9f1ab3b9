package standin.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.internal.zzas;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Chromecast device's media player, as the app's code reaches it: through the
 * Cast framework's RemoteMediaClient of a connected session. No device or Play services host is
 * here, so this player keeps the media it was sent, its queue, player state, position and repeat
 * mode itself, answers the status calls from them and tells the registered callbacks of each
 * change on the main thread, as the framework does after a device's status message.
 */
public class StandInChromecast extends RemoteMediaClient {
    private List<MediaQueueItem> queue = new ArrayList<>();
    /** Filled from the framework's own constructor too (its MediaQueue registers), so made on first use. */
    private CopyOnWriteArrayList<Callback> callbacks;
    private Handler main;
    private int currentIndex = -1;
    private int nextItemId = 1;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private int repeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF;
    private long position;
    private long positionSetAt;

    public StandInChromecast() {
        super(new zzas(null));
        main = new Handler(Looper.getMainLooper());
    }

    /**
     * customData is dropped here, in this and every other request; the real client sends it to the
     * receiver along with the command.
     */
    @Override public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeat,
                                                                long playPosition, JSONObject customData) {
        queue.clear();
        for (MediaQueueItem item : items) {
            queue.add(withId(item));
        }
        currentIndex = startIndex;
        repeatMode = repeat;
        setPosition(Math.max(0L, playPosition));
        // An empty array or a startIndex out of range fails here with
        // ArrayIndexOutOfBoundsException, after the queue has already been replaced; the real
        // client rejects such arguments with IllegalArgumentException before sending anything.
        playerState = items[startIndex].getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        return done(true);
    }

    @Override public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeat,
                                                                JSONObject customData) {
        return queueLoad(items, startIndex, repeat, 0L, customData);
    }

    @Override public PendingResult<MediaChannelResult> load(MediaInfo media, boolean autoplay, long playPosition,
                                                           JSONObject customData) {
        return queueLoad(new MediaQueueItem[]{new MediaQueueItem.Builder(media).setAutoplay(autoplay).build()},
                0, repeatMode, playPosition, customData);
    }

    @Override public PendingResult<MediaChannelResult> queueInsertItems(MediaQueueItem[] items, int insertBeforeItemId,
                                                                       JSONObject customData) {
        int at = insertBeforeItemId == MediaQueueItem.INVALID_ITEM_ID ? queue.size() : indexOf(insertBeforeItemId);
        for (MediaQueueItem item : items) {
            queue.add(at++, withId(item));
        }
        return done(true);
    }

    @Override public PendingResult<MediaChannelResult> queueRemoveItems(int[] itemIdsToRemove, JSONObject customData) {
        MediaQueueItem current = getCurrentItem();
        for (int id : itemIdsToRemove) {
            int i = indexOf(id);
            if (i >= 0) queue.remove(i);
        }
        currentIndex = current == null ? -1 : queue.indexOf(current);
        return done(true);
    }

    @Override public PendingResult<MediaChannelResult> queueSetRepeatMode(int mode, JSONObject customData) {
        repeatMode = mode;
        return done(true);
    }

    @Override public PendingResult<MediaChannelResult> pause() {
        return pause(null);
    }

    @Override public PendingResult<MediaChannelResult> pause(JSONObject customData) {
        if (getCurrentItem() == null) return done(false);
        setPosition(getApproximateStreamPosition());
        playerState = MediaStatus.PLAYER_STATE_PAUSED;
        return done(true);
    }

    @Override public PendingResult<MediaChannelResult> play() {
        return play(null);
    }

    @Override public PendingResult<MediaChannelResult> play(JSONObject customData) {
        if (getCurrentItem() == null) return done(false);
        setPosition(getApproximateStreamPosition());
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        return done(true);
    }

    @Override public PendingResult<MediaChannelResult> stop() {
        return stop(null);
    }

    @Override public PendingResult<MediaChannelResult> stop(JSONObject customData) {
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = MediaStatus.IDLE_REASON_CANCELED;
        setPosition(0L);
        return done(true);
    }

    @Override public PendingResult<MediaChannelResult> seek(long playPosition) {
        return seek(new MediaSeekOptions.Builder().setPosition(playPosition).build());
    }

    @Override public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        if (getCurrentItem() == null) return done(false);
        setPosition(options.getPosition());
        return done(true);
    }

    /**
     * This only fires the callbacks from the state kept here; a real client asks the device for a
     * fresh status.
     */
    @Override public PendingResult<MediaChannelResult> requestStatus() {
        return done(true);
    }

    @Override public void registerCallback(Callback callback) {
        if (callbacks == null) callbacks = new CopyOnWriteArrayList<>();
        callbacks.addIfAbsent(callback);
    }

    @Override public void unregisterCallback(Callback callback) {
        if (callbacks != null) callbacks.remove(callback);
    }

    @Override public MediaStatus getMediaStatus() {
        MediaQueueItem current = getCurrentItem();
        if (current == null) return null;
        return new MediaStatus.Builder().setMediaInfo(current.getMedia()).setPlayerState(playerState)
                .setIdleReason(idleReason).setQueueRepeatMode(repeatMode).setCurrentItemId(current.getItemId())
                .setStreamPosition(getApproximateStreamPosition()).setQueueItems(new ArrayList<>(queue)).build();
    }

    @Override public MediaInfo getMediaInfo() {
        MediaQueueItem current = getCurrentItem();
        return current == null ? null : current.getMedia();
    }

    @Override public int getPlayerState() {
        return playerState;
    }

    @Override public int getIdleReason() {
        return idleReason;
    }

    @Override public long getApproximateStreamPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return position;
        // Nothing here ends playback. While playing, the position grows past the stream duration,
        // the state never turns idle with a finished reason, and the repeat mode never moves to
        // another item; a device does all of these at the end of the media.
        return position + (android.os.SystemClock.uptimeMillis() - positionSetAt);
    }

    @Override public long getStreamDuration() {
        MediaInfo media = getMediaInfo();
        return media == null ? 0L : media.getStreamDuration();
    }

    @Override public boolean hasMediaSession() {
        return getCurrentItem() != null;
    }

    @Override public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    @Override public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    @Override public boolean isBuffering() {
        return playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /** The queue the device holds now, current item included. */
    public List<MediaQueueItem> getQueueItems() {
        return new ArrayList<>(queue);
    }

    @Override public MediaQueueItem getCurrentItem() {
        // null while the framework's constructor (its MediaQueue) already asks for the status
        return queue != null && currentIndex >= 0 && currentIndex < queue.size() ? queue.get(currentIndex) : null;
    }

    private int indexOf(int itemId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getItemId() == itemId) return i;
        }
        return -1;
    }

    private MediaQueueItem withId(MediaQueueItem item) {
        try {
            JSONObject json = item.toJson();
            // Item ids are numbered here; with a device, the receiver gives them.
            json.put("itemId", nextItemId++);
            return new MediaQueueItem.Builder(json).build();
        } catch (org.json.JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private void setPosition(long millis) {
        position = millis;
        positionSetAt = android.os.SystemClock.uptimeMillis();
    }

    /** The request's result, then the status callbacks, as a device's answer arrives. */
    private PendingResult<MediaChannelResult> done(final boolean ok) {
        // The state has already changed and the result is complete when the call returns; with a
        // device, both the result and the callbacks wait for its answer.
        main.post(new Runnable() {
            @Override public void run() {
                for (Callback callback : callbacks) {
                    callback.onStatusUpdated();
                    callback.onMetadataUpdated();
                }
            }
        });
        final Status status = ok ? Status.RESULT_SUCCESS : new Status(2100);
        final JSONObject data = new JSONObject();
        return PendingResults.immediatePendingResult((MediaChannelResult) new MediaChannelResult() {
            @Override public Status getStatus() { return status; }
            @Override public JSONObject getCustomData() { return data; }
            @Override public MediaError getMediaError() { return null; }
        });
    }
}
