/*
 * Plays queue items locally through one SimpleExoPlayer fed by a ConcatenatingMediaSource
 * playlist, and reports state changes, track changes and errors to a Renderer.EventListener.
 * playFrom does its connection work on a background thread, then on the main thread prepareAndPlay
 * clears the playlist, adds the one track, prepares and seeks to the saved pendingSeekMs. Later,
 * reset runs updateDeviceQueue2 on a background thread to put the next queue item after the
 * current window. Every playlist change it makes goes through runOnPlayerThread, which runs it on
 * the main thread only if the player, currentSource, current song, window index and list size
 * still match. Audio focus gates playback: losing it pauses or ducks, and regaining it resumes
 * from pendingSeekMs. Several overrides carry other meanings here, for example getVolume reports a
 * position and setVolume seeks.
 */
package app.upnp7;

import android.content.Context;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import app.ContentApplication;
import app.cast.CastPlayback;
import app.http.UriSpec;
import app.media.Item2;
import app.media.Listing;
import app.media.Session;
import app.media.TrackInfo;
import app.media3.SleepTimer;
import app.model.QueueItem;
import app.mediaqueue.PlaybackManager;
import app.player.RendererRegistry;
import app.settings.OptionalDispatcher;
import app.util.CompletionListener;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.SyncHolders;
import app.util.ThreadUtils;

import com.evdelin.mediarenderer.service.MusicService;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import media.format.AudioFormats;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;

/**
 * Player and playlist changes are made on the main thread; the background queue update reaches
 * them only through runOnPlayerThread.
 */
public class ExoPlayback extends PauseOnNoisyRenderer {
    // ExoPlayer playback states
    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    private AudioManager audioManager;
    /**
     * Set to true when a focus request in isPlaying is granted or AUDIOFOCUS_GAIN arrives. It is
     * cleared on any loss, and by start only when abandoning focus succeeds.
     */
    private boolean hasAudioFocus = false;
    /**
     * Last android PlaybackState value sent through setPlaybackStatus. getVolumeLevel returns it,
     * and setShuffle overwrites it without notifying anyone.
     */
    private int playbackStatus;
    private String sessionId;

    private final String logTag;
    private final DefaultRenderersFactory renderersFactory;
    private final TrackSelector trackSelector;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    /**
     * Volatile because updateDeviceQueue2 reads it from a background thread.
     */
    private volatile SimpleExoPlayer player;
    /**
     * Volatile for the same reason as player; windows in it are tagged with their QueueItem so an
     * index can be mapped back to a queue entry.
     */
    private volatile ConcatenatingMediaSource playlist;
    /**
     * Item last passed to queueTrack. onPositionDiscontinuity and prepare2 compare it by id, and
     * runOnPlayerThread compares it by reference.
     */
    private volatile QueueItem currentSource;
    private volatile AudioFormats.FileFormat currentSourceType = AudioFormats.FileFormat.UNKNOWN;
    /**
     * Position in milliseconds to return to on the next prepareAndPlay or prepare2, where 0 means
     * none. updateTransport, setVolume, setRepeat and playFrom set it, and it is cleared once used
     * and by stopPlayer and disconnect.
     */
    private long pendingSeekMs;
    /**
     * Set by pause2. While it is true, reset does nothing, and the next track change or end of
     * stream calls resetWithDelay instead of notifying the callback.
     */
    private boolean resumePending = false;
    /**
     * True from player.prepare in prepareAndPlay until the first state other than idle arrives, so
     * that the idle state during preparation is reported as buffering.
     */
    private boolean preparing = false;
    private Renderer.EventListener callback;
    /**
     * Static flag, so one updateDeviceQueue2 pass at a time runs across all instances; reset sets
     * it and clears it in finally.
     */
    private static boolean updatingQueue;

    /**
     * Registered by the focus request in isPlaying and released by abandonAudioFocus in start.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        /**
         * Called when audio focus requested through requestAudioFocus is gained or lost.
         *
         * @param focusChange The focus state gained or loss to be handled
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    hasAudioFocus = true;

                    // Full volume undoes any earlier duck.
                    player.setVolume(1.0f);

                    // A pause made on an earlier focus loss is lifted. prepare2 receives
                    // currentSource, so the ids match and it seeks back to pendingSeekMs when that
                    // is more than a second from the current position, then resumes.
                    if (isPaused()) {
                        setPaused(false);
                        prepare2(currentSource);
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        // We don't have to stop playback, we can just duck its volume
                        hasAudioFocus = false;
                        // Volume drops to 0.2 only while the player is READY with playWhenReady
                        // set; otherwise the volume is left unchanged.
                        if (isSeekable()) {
                            player.setVolume(0.2f);
                        }
                    } else {
                        // Pauses only when isSeekable() holds. updateTransport then copies
                        // player.getCurrentPosition() into pendingSeekMs so a later prepare2 can return to it.
                        hasAudioFocus = false;
                        if (isSeekable()) {
                            setPaused(true);
                            updateTransport(false, false);
                        }
                        // Resetting to full volume stops an earlier duck from carrying over once
                        // playback resumes.
                        player.setVolume(1.0f);
                    }
                    break;
                default:
                    Logger2.warn(logTag, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);

                    // Unknown focus codes count as losing focus but do not pause.
                    hasAudioFocus = false;
                    player.setVolume(1.0f);
                    break;
            }
        }
    };


    /**
     * Stores the status and forwards it at once to the event listener through onProgress, with a
     * null first argument.
     */
    private void setPlaybackStatus(int status) {
        playbackStatus = status;
        if (callback != null) {
            callback.onProgress(null, status);
        }
    }

    /**
     * Errors go through OptionalDispatcher with the session id and 1500 instead of straight to the
     * callback.
     */
    private void notifyError(String msg) {
        if (callback != null) {
            OptionalDispatcher.dispatch(callback, sessionId, msg, 1500);
        }
    }

    /**
     * Creates a media source for the track's current Item2, using the URI from item.getArtwork(),
     * tags it with queueItem and passes it with playlist to RangeLoader.encodeItem. The tag is
     * what later maps window indices back to queue items. It returns false, after telling listener
     * if one is given, when the service is detached, the Item2 is missing or the URL is empty. HLS
     * items get an HlsMediaSource; every other codec uses ProgressiveMediaSource with the custom
     * extractor list.
     */
    private boolean addTrackToSourceList(QueueItem queueItem, TrackInfo trackInfo, Renderer.StatusListener listener) {
        ThreadUtils.assertMainThread();

        if (service == null) {
            if (listener != null) {
                listener.onStatus("Player disconnected");
            }

            return false;
        }

        Item2 item = trackInfo.getCurrent();

        if (item == null) {
            if (listener != null) {
                listener.onStatus("Error: Missing playable resource");
            }

            return false;
        }

        UriSpec src = item.getArtwork();
        String url = src.getUri().toString();

        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onStatus("Missing media source");
            }

            return false;
        }

        MediaSource mediaSource;

        if (item.getCodec() == AudioFormats.FileFormat.M3U8_HLS) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .setTag(queueItem)
                .createMediaSource(src.getUri());
        }
        else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .setTag(queueItem)
                .createMediaSource(src.getUri());
        }

        RangeLoader.encodeItem(playlist, mediaSource);

        return true;
    }

    /**
     * Must be called on the main thread. Keeps sources up to and including index player.getCurrentWindowIndex(). For
     * example, with e() = 2 and 5 sources, indices 3 and 4 go and 3 remain.
     */
    private void trimSourceQueue() {
        ThreadUtils.assertMainThread();

        SimpleExoPlayer player = this.player;
        ConcatenatingMediaSource sourceList = this.playlist;

        // idx is the first index after the current window. The loop removes at that same index
        // while the list is longer than idx, so windows 0 through the current one remain.
        int idx = player.getCurrentWindowIndex() + 1;

        while (sourceList.getSize() > idx) {
            RangeLoader.writeIndex(sourceList, idx);
        }
    }

    /**
     * Runs on the main thread from playFrom's task. isPlaying requests audio focus here, and
     * without focus the method reports the reason and stops. If the track cannot be added,
     * onComplete2 is not called.
     */
    private void prepareAndPlay(QueueItem item, TrackInfo trackInfo, Renderer.StatusListener listener) {
        if (!isPlaying()) {
            if (listener != null) {
                listener.onStatus("Cannot get audio focus. Are you on a call?");
            }
            return;
        }

        // Stopping and clearing first leaves the new track as the only window, at index 0.
        player.stop();
        playlist.clear();

        if (!addTrackToSourceList(item, trackInfo, listener)) {
            return;
        }

        queueTrack(item);

        // The saved position is read and zeroed before prepare, so a later prepare2 does not seek
        // a second time. For example, pendingSeekMs 42000 becomes startMs 42000, and the player
        // seeks to 42 s after prepare.
        long startMs = pendingSeekMs;
        pendingSeekMs = 0;
        preparing = true;
        player.prepare(playlist);
        if (startMs > 0) {
            player.seekTo(startMs);
        }
        listener.onComplete2();
    }


    /*
        Replaces the track queued after the current one with the next track of the play queue
     */
    private void updateDeviceQueue2() {
        // Must run off the main thread; reset is its caller. It first sleeps, then snapshots
        // playlist, currentSource and player, and returns early on any sign that the player and
        // PlaybackManager disagree. It removes a wrongly queued next window if there is one,
        // appends the queue's next item when it is compatible, and finally drops window 0 once
        // playback has moved past it. Each change runs through runOnPlayerThread against the
        // snapshot, with one-second waits so the change shows in the list before it is checked
        // again.
        ThreadUtils.assertNotMainThread();

        PlaybackManager queueManager = PlaybackManager.getInstance();

        // Repeat mode 1 skips the update entirely.
        if (queueManager.getRepeatMode() == 1) {
            return;
        }

        ThreadUtils.sleepOnBackground(1000);

        final ConcatenatingMediaSource sourceList = playlist;
        final QueueItem currentQueueItem = currentSource;
        final SimpleExoPlayer player = this.player;

        if (currentQueueItem == null) {
            return;
        }

        TrackInfo session = currentQueueItem.getPlaybackSource();

        // Nothing is queued behind a downloaded current track.
        if (session.isDownloaded()) {
            return;
        }

        // range.getMinimum() is compared with the player state constants, and range.getCurrent()
        // is used as the current window index.
        RangeLoader.Range range = RangeLoader.buildRange(player);

        if (range == null) {
            Logger2.error(logTag, "updateDeviceQueue(): failed to get exoplayer info on main thread");
            return;
        }

        if (range.getMinimum() == STATE_IDLE || range.getMinimum() == STATE_ENDED) {
            // player is idle or has ended: nothing to update
            return;
        }

        int sourceListSize = sourceList.getSize();

        if (sourceListSize == 0) {
            return;
        }

        // make sure this is exactly where we want it to be
        int windowIdx = range.getCurrent();

        if (windowIdx >= sourceListSize) {
            return;
        }

        // is the now_playing id the same as PlaybackManager's?
        QueueItem sessionQueueItem = queueManager.getCurrentSong();

        if (sessionQueueItem == null) {
            return;
        }

        // The id of currentSource, and below it the tag of the window at windowIdx, must both
        // match PlaybackManager's current song; otherwise nothing changes.
        if (currentQueueItem.getId() != sessionQueueItem.getId()) {
            return;
        }

        MediaSource mediaSource = sourceList.getMediaSource(windowIdx);

        if (mediaSource == null) {
            return;
        }

        Object media = mediaSource.getTag();

        if (media == null) {
            return;
        }

        if (!(media instanceof QueueItem)) {
            return;
        }

        QueueItem sourceQueueItem = (QueueItem) media;

        if (sourceQueueItem.getId() != sessionQueueItem.getId()) {
            return;
        }

        // the track that should follow the current one
        QueueItem nextQueueItem = queueManager.getSongAt(queueManager.getCurrentPosition() + 1);

        // A window already follows the current one. If its tag is the queue's next item, the
        // method stops. Otherwise that window is removed and, after a second, the list must be
        // exactly windowIdx + 1 long. For example, windowIdx 2 with size 4 removes index 3 and
        // leaves size 3. If the tag is not a QueueItem, nothing is removed and the size check
        // below ends the method.
        if (sourceListSize > (windowIdx + 1)) {
            mediaSource = sourceList.getMediaSource(windowIdx + 1);

            if (mediaSource == null) {
                Logger2.warn(logTag, "updateDeviceQueue(): nextMediaSource == null : WTF?");
                return;
            }

            Object nextSourceItem = mediaSource.getTag();

            if (nextSourceItem instanceof QueueItem) {
                QueueItem nextSourceQueueItem = (QueueItem) nextSourceItem;

                if (nextQueueItem != null && nextQueueItem.getId() == nextSourceQueueItem.getId()) {
                    // the player already has the right next track queued
                    return;
                }

                int finalWindowIdx = windowIdx;
                Callable findNextTask = new Callable() {
                    @Override
                    public Boolean call() {
                        RangeLoader.writeIndex(sourceList, finalWindowIdx + 1);

                        return true;
                    }
                };

                // remove next track on the player's thread
                runOnPlayerThread(player, currentQueueItem, sessionQueueItem, windowIdx, sourceListSize, findNextTask);

                ThreadUtils.sleepOnBackground(1000);

                // make sure it happened
                sourceListSize = sourceList.getSize();

                if (sourceListSize != (windowIdx + 1)) {
                    Logger2.warn(logTag, "updateDeviceQueue(): sourceListSize != (windowIdx + 1) : WTF?");
                    return;
                }
            }
        }

        // From here on the current window must be the last one, so the appended track lands
        // directly after it.
        if (sourceListSize != (windowIdx + 1)) {
            Logger2.warn(logTag, "updateDeviceQueue(): sourceListSize != (windowIdx + 1) : WTF2?");
            return;
        }

        final QueueItem targetQueueItem = nextQueueItem;

        if (targetQueueItem == null) {
            // no next track in the play queue
            return;
        }

        final TrackInfo targetTrack = targetQueueItem.getPlaybackSource();

        if (targetTrack.isDownloaded()) {
            return;
        }

        // The next track is only appended when its title matches the current track's title, both
        // compared as strings.
        if (!TextUtils.equals(currentQueueItem.getPlaybackSource().getTitle().toString(), targetTrack.getTitle().toString())) {
            return;
        }

        // the next track must have the same format as the current one
        Item2 target = targetQueueItem.getPlaybackSource().getCurrent();
        Item2 source = sessionQueueItem.getPlaybackSource().getCurrent();

        if (source != null && target != null) {
            // Codec, encoding, state, quality and height must all match. If either Item2 is null,
            // this check is skipped.
            if ((source.getCodec() != target.getCodec()) ||
                    (source.getEncoding() != target.getEncoding()) ||
                    (source.getState() != target.getState()) ||
                    (source.getQuality() != target.getQuality()) ||
                    (source.getHeight() != target.getHeight())) {
                return;
            }
        }

        RendererRegistry.connectAll(targetTrack);

        final int finalWindowIdx2 = windowIdx;

        // The append runs on the main thread with the snapshot taken above; a failure to add is
        // only logged through the status listener.
        if (targetQueueItem.getPlaybackSource().getCurrent() != null) {
            Callable determineTask = new Callable() {
                @Override
                public Boolean call() {
                    addTrackToSourceList(targetQueueItem, targetTrack, new Renderer.StatusListener() {
                        @Override
                        public void onStatus(String status) {
                            Logger2.warn(logTag, "    updateDeviceQueueOnUiThread(): addTrackToSourceList.onError: " + status);
                        }
                        @Override
                        public void onComplete2() {
                        }
                    });

                    return true;
                }
            };

            runOnPlayerThread(player, currentQueueItem, sessionQueueItem, finalWindowIdx2, sourceListSize, determineTask);
        }

        ThreadUtils.sleepOnBackground(1000);

        final int newSourceListSize = sourceList.getSize();

        RangeLoader.Range range2 = RangeLoader.buildRange(player);

        if (range2 == null) {
            Logger2.error(logTag, "updateDeviceQueue(): failed to get exoplayer info on main thread (2)");
            return;
        }

        // Window 0 is removed once the player is past it and at least two windows exist.
        // runOnPlayerThread still requires the original windowIdx and newSourceListSize, so, for
        // example, playing window 1 of [A, B, C] leaves [B, C].
        if (range2.getCurrent() > 0 &&
                sourceList.getSize() > 1) {
            // drop the already played first source
            Callable jumpTask = new Callable() {
                @Override
                public Boolean call() {
                    RangeLoader.writeIndex(sourceList, 0);

                    return true;
                }
            };

            runOnPlayerThread(player, currentQueueItem, sessionQueueItem, finalWindowIdx2, newSourceListSize, jumpTask);

            ThreadUtils.sleepQuietly(1000);
        }
    }


    /**
     * Readable state name used only by getDebugInfo.
     */
    private String stateName(int state) {
        switch (state) {
            case STATE_BUFFERING:
                return "STATE_BUFFERING";
            case STATE_READY:
                return "STATE_READY";
            case STATE_ENDED:
                return "STATE_ENDED";
            case STATE_IDLE:
                return "STATE_IDLE";
            default:
                return "STATE_UNKNOWN";
        }
    }

    /**
     * STATE_ENDED maps to buffering, not stopped, and STATE_IDLE reads as buffering while
     * preparing is set. For example, READY with playWhenReady false gives STATE_PAUSED.
     */
    private int toPlaybackState(boolean playWhenReady, int state) {
        switch (state) {
            case STATE_BUFFERING:
                return PlaybackState.STATE_BUFFERING;
            case STATE_READY:
                return playWhenReady ? PlaybackState.STATE_PLAYING
                        : PlaybackState.STATE_PAUSED;
            case STATE_ENDED:
                return PlaybackState.STATE_BUFFERING;
            case STATE_IDLE:
                return preparing ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_STOPPED;
            default:
                return PlaybackState.STATE_NONE;
        }
    }

    /**
     * Only state changes, position discontinuities and errors are acted on; the other callbacks
     * are empty.
     */
    private Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            handlePlayerState(playWhenReady, state);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Compares the queue item of the source at player.getCurrentWindowIndex() with currentSource. Only a
            // change of id is acted on.
            int windowIndex = player.getCurrentWindowIndex();
            int sourceListSize = playlist.getSize();

            if (sourceListSize > windowIndex) {
                try {
                    MediaSource mediaSource = playlist.getMediaSource(windowIndex);

                    if (mediaSource != null) {
                        Object item = mediaSource.getTag();

                        if (item instanceof QueueItem) {
                            QueueItem playingQueueItem = (QueueItem) item;
                            QueueItem dequeuedQueueItem = currentSource;

                            // if our current track changed
                            if ((dequeuedQueueItem != null) && (dequeuedQueueItem.getId() != playingQueueItem.getId())) {
                                // With a pause pending, moving to a new window resets the player
                                // instead of announcing the new track.
                                if (resumePending) {
                                    resetWithDelay();
                                }
                                else {
                                    if (callback != null) {
                                        callback.onTrackChanged(sessionId, playingQueueItem.getId(), null, null);
                                    }
                                }

                                resumePending = false;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Errors from reading the playlist go to ContentApplication.assertFail and are
                    // not passed back into ExoPlayer.
                    ContentApplication.assertFail();
                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {

        }

        /**
         * Reports a playback error to the user.
         *
         * @param error The error.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String message = null;
            String pass2message = null;
            Throwable cause = null;

            // Any other type value leaves cause null, so the message comes from the error itself.
            switch (error.type) {
                case 2: // unexpected
                    cause = error.getUnexpectedException();
                    break;
                case 1: // renderer
                    cause = error.getRendererException();
                    break;
                case 0: // source
                    cause = error.getSourceException();
                    break;
            }

            // Message priority: "Unrecognized format" for a UnrecognizedInputFormatException cause, then the cause's message,
            // then the error's message, then "Unknown playback error: type=" plus the type. For
            // example, type 1 with no messages gives "...type=1".
            if (cause instanceof UnrecognizedInputFormatException) {
                pass2message = "Unrecognized format";
            }
            else if (cause != null) {
                pass2message = cause.getMessage();
            }

            if (StringUtils.isNullOrEmpty(pass2message)) {
                message = error.getMessage();

                if (StringUtils.isNullOrEmpty(message)) {
                    message = "Unknown playback error: type=" + error.type;
                }
            }
            else {
                message = pass2message;
            }

            String logMessage = new StringBuilder()
                    .append(error.toString())
                    .append(", cause=")
                    .append(cause == null ? "null" : cause.toString())
                    .toString();
            Logger2.warn(logTag, logMessage);

            if (callback != null) {
                notifyError(message);
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }
    };

    /**
     * The player is built before dataSourceFactory and extractorsFactory are assigned;
     * createPlayer only needs renderersFactory and trackSelector, which are already set. The user
     * agent joins the Android release and the app version name.
     */
    public ExoPlayback(MusicService service) {
        super(service);

        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        sessionId = ContentApplication.getInstanceId();
        playbackStatus = PlaybackState.STATE_STOPPED;
        renderersFactory = new DefaultRenderersFactory(service);
        // extension renderer mode: prefer
        renderersFactory.setExtensionRendererMode(2);
        trackSelector = new DefaultTrackSelector();
        player = createPlayer();
        String userAgent = "Android/" + Build.VERSION.RELEASE +
                " Hi-Fi-Cast/" + ContentApplication.getVersionName();
        dataSourceFactory = new DefaultDataSourceFactory(service, userAgent);
        extractorsFactory = new DefaultExtractorsFactory();
        playlist = new ConcatenatingMediaSource();
        logTag = Logger2.tagFor(ExoPlayback.class);
    }

    /**
     * IcyInfo entries are logged and forwarded as title and url to the service's
     * updateStreamMetadata. service is copied into a local before the null check, and IcyHeaders
     * entries are ignored.
     */
    private SimpleExoPlayer createPlayer() {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(ContentApplication.getAppContext(), renderersFactory).setTrackSelector(trackSelector).build();

        player.addListener(playerEventListener);
        player.addMetadataOutput(new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {
                if (metadata != null) {
                    int numEntries = metadata.length();

                    if (numEntries > 0) {
                        for (int j = 0; j < numEntries; j++) {
                            Metadata.Entry metadataEntry = metadata.get(j);

                            if (metadataEntry instanceof IcyInfo) {
                                IcyInfo icyInfo = (IcyInfo) metadataEntry;

                                Logger2.info("IcyInfo.title", icyInfo.title);
                                Logger2.info("IcyInfo.url", icyInfo.url);
                                MusicService transport = service;

                                if (transport != null) {
                                    transport.updateStreamMetadata(icyInfo.title, icyInfo.url);
                                }
                            }
                            else if (metadataEntry instanceof IcyHeaders) {
                                // Icy headers are ignored
                            }
                        }
                    }
                }
            }
        });

        return player;
    }

    @Override
    public void connect2() {
        resumePending = false;
    }

    /**
     * Stops and rewinds the player, trims the playlist to the current window, and forgets the
     * saved position and current item. resetWithDelay calls this twice.
     */
    @Override
    public void disconnect() {
        stopPlayer(true);
        trimSourceQueue();
        pendingSeekMs = 0;
        currentSource = null;
    }

    @Override
    public void detachService() {
        // The listener is removed before player.release() and before the superclass detaches the
        // service.
        player.removeListener(playerEventListener);
        player.release();
        super.detachService();
    }

    @Override
    public boolean isConnected2() {
        return true;
    }

    @Override
    public void addEventListener(Renderer.EventListener listener) {
        this.callback = listener;
    }

    /**
     * Completes at once with 0, and the listener is not kept.
     */
    @Override
    public void setCallback(CompletionListener callback) {
        callback.onComplete(0);
    }

    @Override
    public void addStatusListener(Renderer.StatusListener callback) {
        // Completes at once, and the listener is not kept.
        callback.onComplete2();
    }

    @Override
    public boolean isLoaded() {
        // These three queries only record a message through ContentApplication.setUserId and
        // always return false.
        ContentApplication.setUserId("Unexpected call to ExoPlayback.pauseLoadedMedia");
        return false;
    }


    @Override
    public boolean isReady() {
        ContentApplication.setUserId("Unexpected call to ExoPlayback.playLoadedMedia");
        return false;
    }

    @Override
    public boolean isSupported(int actionsBitMask) {
        ContentApplication.setUserId("Unexpected call to ExoPlayback.seekLoadedMedia");
        return false;
    }

    @Override
    public boolean isSeekable() {
        // True only when the player state is STATE_READY and player.getPlayWhenReady() is true.
        return ((player.getPlaybackState() == STATE_READY) && player.getPlayWhenReady());
    }


    @Override
    public void seekTo2(int stateBeforeUpdate) {
        // A value of 1 trims the playlist to the current window on the calling thread. Any other
        // value runs reset on a background thread, which reset requires, and failures there are
        // only logged.
        if (stateBeforeUpdate == 1) {
            trimSourceQueue();
        }
        else {
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        reset();
                    }
                    catch (Exception e) {
                        Logger2.error(logTag, e.toString());
                    }
                }
            });
        }
    }


    @Override
    public void setUri(String uri) {
    }

    /**
     * currentSourceType falls back to UNKNOWN when the item, its playback source or its Item2 is
     * null; getDuration uses the type to give HLS no duration.
     */
    @Override
    public void queueTrack(QueueItem queueItem) {
        this.currentSource = queueItem;

        Session session = queueItem == null ? null : queueItem.getPlaybackSource();
        Item2 item = session == null ? null : session.getCurrent();

        currentSourceType = item == null ? AudioFormats.FileFormat.UNKNOWN : item.getCodec();
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    /**
     * Pauses by clearing playWhenReady and saves the position for a later resume; both arguments
     * are ignored.
     */
    @Override
    public boolean updateTransport(boolean stop, boolean clear) {
        player.setPlayWhenReady(false);
        player.getCurrentPosition();
        pendingSeekMs = player.getCurrentPosition();

        return true;
    }

    /**
     * cancelQueue is ignored. After stop, the position is rewound to 0 and any saved position is
     * dropped.
     */
    @Override
    public void stopPlayer(boolean cancelQueue) {
        pendingSeekMs = 0;
        player.stop();
        player.seekTo(0);
    }

    /**
     * Does not pause the player. It removes the windows queued after the current one and marks
     * resumePending, so the end of the track leads to resetWithDelay.
     */
    @Override
    public void pause2() {
        trimSourceQueue();
        resumePending = true;
    }

    @Override
    public void stopPlayback() {

    }

    @Override
    public void stop2() {
        if (service != null) {
            service.selectLocalRoute();
        }
    }

    /**
     * Seeks only when queueItem has the same id as currentSource and the player is more than a
     * second from the saved position. For example, with a saved 30000 and the player at 29500
     * there is no seek, but at 10000 it seeks to 30000. The saved position is cleared in every
     * case and playback starts.
     */
    @Override
    public void prepare2(QueueItem queueItem) {
        resumePending = false;

        if (currentSource != null && queueItem != null && currentSource.getId() == queueItem.getId()) {
            if (pendingSeekMs > 0) {
                long playerOffset = player.getCurrentPosition();

                // only seek when the player is more than a second away from the pending position
                if (Math.abs(playerOffset - pendingSeekMs) > 1000) {
                    player.seekTo(pendingSeekMs);
                }
            }
        }

        player.setPlayWhenReady(true);
        pendingSeekMs = 0;
    }

    @Override
    public void play2() {
        registerNoisyReceiver();
    }

    @Override
    public void playFrom(QueueItem queueItem, long pendingSeekMs, Renderer.StatusListener statusListener) {
        // When the same item is already READY, this completes at once without restarting.
        if (currentSource != null && currentSource.getId() == queueItem.getId()) {
            if (player.getPlaybackState() == STATE_READY) {
                statusListener.onComplete2();
                return;
            }
        }

        final TrackInfo trackInfo = queueItem.getPlaybackSource();

        // playQueueItem and RendererRegistry.connectAll run on the pool thread. The main-thread
        // part runs whether the task finishes or is cancelled, but only while the service is
        // attached.
        AsyncTask<Void, Void, Void> connectTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                playQueueItem(trackInfo);
                RendererRegistry.connectAll(trackInfo);

                return null;
            }

            private void prepareAndPlayOnMain() {
                if (service != null) {
                    // The parameter pendingSeekMs hides the field, so the field is set through
                    // ExoPlayback.this.
                    ExoPlayback.this.pendingSeekMs = pendingSeekMs;
                    prepareAndPlay(queueItem, trackInfo, statusListener);
                }
            }

            @Override
            protected void onCancelled(Void result) {
                prepareAndPlayOnMain();
            }

            @Override
            protected void onPostExecute(Void result) {
                prepareAndPlayOnMain();
            }
        };

        connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void resume() {
        unregisterNoisyReceiver();
    }

    /**
     * Reentrant and concurrent calls return at once because of updatingQueue. The flag is cleared
     * in finally even if updateDeviceQueue2 throws, and nothing happens while a pause is pending.
     */
    @Override
    public synchronized void reset() {
        ThreadUtils.assertNotMainThread();

        if (resumePending) {
            return;
        }

        if (updatingQueue) {
            return;
        }

        updatingQueue = true;

        try {
            updateDeviceQueue2();
        }
        finally {
            updatingQueue = false;
        }
    }


    @Override
    public boolean isPlaying() {
        // Focus is requested only when not already held, so repeated calls make no new request.
        // The return value is what prepareAndPlay uses to decide whether to play.
        if (!hasAudioFocus && audioManager != null) {
            // request audio focus for playback
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                hasAudioFocus = true;
            else {
                Logger2.warn(logTag, "Failed to get AudioFocus");
            }
        }

        return hasAudioFocus;
    }

    @Override
    public void start() {
        // hasAudioFocus is cleared only when abandoning focus is granted.
        if (hasAudioFocus && audioManager != null) {
            int result = audioManager.abandonAudioFocus(audioFocusListener);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                hasAudioFocus = false;
            else {
                Logger2.warn(logTag, "Failed to abandon AudioFocus");
            }
        }
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public int getState() {
        return 2;
    }


    @Override
    public void sendCommand(CastPlayback cb, Object data) {
        ContentApplication.setUserId("Unexpected call to ExoPlayback.updateQueueTrackItemFromPlaybackDevice");
    }

    @Override
    public int getVolumeLevel() {
        // Returns the last PlaybackState value, not a volume.
        return playbackStatus;
    }

    @Override
    public void setVolume(int levelOrPos) {
        // levelOrPos is used as a position in milliseconds. When idle or ended, it is only saved
        // for the next prepare. Otherwise the player seeks now, and when it is READY but paused
        // the value is also saved so prepare2 resumes there. The listener then gets the unchanged
        // status.
        int playerState = player.getPlaybackState();

        if (playerState == STATE_IDLE || playerState == STATE_ENDED) {
            pendingSeekMs = levelOrPos;
        }
        else {
            player.seekTo(levelOrPos);

            if (playerState == STATE_READY && !player.getPlayWhenReady()) {
                pendingSeekMs = levelOrPos;
            }
        }

        if (callback != null) {
            callback.onProgress(null, playbackStatus);
        }
    }

    @Override
    public void setRepeat(int repeat) {
        // Saved as a pending position only while idle or ended; in other states it has no effect.
        int playerState = player.getPlaybackState();

        if (playerState == STATE_IDLE || playerState == STATE_ENDED) {
            pendingSeekMs = repeat;
        }
    }

    @Override
    public void setShuffle(int shuffle) {
        // Overwrites the reported status directly, with no callback.
        this.playbackStatus = shuffle;
    }

    @Override
    public void setDeviceName(String friendlyName) {

    }

    @Override
    public QueueItem getCurrentTrack() {
        return currentSource;
    }

    @Override
    public int getVolume() {
        // A positive pending value takes precedence. Otherwise player.getCurrentPosition() is capped at
        // Integer.MAX_VALUE before the cast, so it cannot wrap to a negative int.
        return pendingSeekMs > 0 ? (int) pendingSeekMs : (int) Math.min(player.getCurrentPosition(), Integer.MAX_VALUE);
    }

    @Override
    public long getDuration() {
        // HLS always reports -1. Otherwise a positive player duration wins, then the track's
        // getTimestamp times 1000, so 215 gives 215000, and -1 when there is no current item.
        if (currentSourceType == AudioFormats.FileFormat.M3U8_HLS) {
            return -1;
        }

        long duration = player.getDuration();

        if (duration > 0) {
            return duration;
        }

        QueueItem queueItem = currentSource;

        if (queueItem == null) {
            return -1;
        }

        TrackInfo session = queueItem.getPlaybackSource();

        return session.getTimestamp() * 1000L;
    }

    @Override
    public String getDebugInfo() {
        return new StringBuilder()
                .append("playWhenReady=")
                .append(player.getPlayWhenReady())
                .append(", state=")
                .append(stateName(player.getPlaybackState()))
                .toString();
    }

    public void handlePlayerState(boolean playWhenReady, int state) {
        // Any state other than idle ends the preparing phase.
        if (state != STATE_IDLE) {
            preparing = false;
        }

        int playbackState = toPlaybackState(playWhenReady, state);

        // Buffering reports for station sources are dropped before the status update. Because
        // STATE_ENDED maps to buffering, the end of a station stream is dropped here too and never
        // reaches the branch below.
        if (playbackState == PlaybackState.STATE_BUFFERING) {
            QueueItem queueItem = getCurrentTrack();
            Listing playbackSource = queueItem == null ? null : queueItem.getPlaybackSource();

            if (playbackSource != null && playbackSource.getParent().isStation()) {
                return;
            }
        }

        if (state == STATE_ENDED) {
            if (resumePending) {
                resetWithDelay();
            }
            else {
                if (callback != null) {
                    callback.onStateChanged(sessionId);
                }
            }

            resumePending = false;
        }

        setPlaybackStatus(playbackState);
    }

    /**
     * disconnect runs now and again one second later on the main handler. The delayed run also
     * clears resumePending and, if the service is still attached, tells SleepTimer the song ended.
     */
    private void resetWithDelay() {
        disconnect();

        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect();
                resumePending = false;

                if (service != null) {
                    SleepTimer.getInstance().onSongEnded();
                }
            }
        }, 1000);
    }

    // runs the callable on the main thread, only if the player state still matches the expected one
    @SneakyThrows
    private void runOnPlayerThread(final SimpleExoPlayer expectedPlayer, final QueueItem expectedSrc,
                                   final QueueItem expectedMedia, final int expectedIdx,
                                   final int expectedSize, final Callable callable) {

        // Must be called off the main thread; the task goes to ThreadUtils.runOnMainAndWait with
        // 10. The task compares the player, currentSource and PlaybackManager's current song by
        // reference, plus the window index and playlist size, with the caller's snapshot. On any
        // mismatch it does nothing.
        ThreadUtils.assertNotMainThread();

        final SyncHolders.ObjectHolder<Exception> error = new SyncHolders.ObjectHolder<>();

        error.value = null;

        final ThreadUtils.BlockingTask task = new ThreadUtils.BlockingTask() {
            @Override
            public void doWork() {
                SimpleExoPlayer player = ExoPlayback.this.player;
                ConcatenatingMediaSource sourceList = ExoPlayback.this.playlist;

                if (expectedPlayer != player) {
                    return;
                }

                QueueItem dequeuedQueueItem = ExoPlayback.this.currentSource;

                if (expectedSrc != dequeuedQueueItem) {
                    return;
                }

                // make sure the current song hasn't changed in the meantime
                QueueItem sessionQueueItem = PlaybackManager.getInstance().getCurrentSong();

                if (sessionQueueItem != expectedMedia) {
                    return;
                }

                // make sure this is exactly where we want it to be
                int windowIdx = player.getCurrentWindowIndex();

                if (expectedIdx != windowIdx) {
                    return;
                }

                int sourceListSize = sourceList.getSize();

                if (expectedSize != sourceListSize) {
                    return;
                }

                try {
                    callable.call();
                }
                catch (Exception e) {
                    error.value = e;
                }
            }
        };

        ThreadUtils.runOnMainAndWait(10, task);

        // Only an exception from the callable is rethrown, through @SneakyThrows. A task skipped
        // over a mismatch gives no signal, so updateDeviceQueue2 re-reads the list size
        // afterwards.
        if (error.value != null) {
            throw error.value;
        }
    }
}
