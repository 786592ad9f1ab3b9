/*
 * Plays queue items on this device through Android's MediaPlayer, acting as a local renderer for
 * the music service. playFrom does connection work on a background thread, then prepare3 checks
 * the track, requests audio focus and passes its URI to prepareSource, which prepares the player
 * asynchronously. configMediaPlayerState turns the focus state into pause, ducking or resume, and
 * onSeekComplete finishes a resume by starting the player. For gapless playback, reset runs
 * queueNextPlayer off the main thread to prepare a second player, chains it with
 * setNextMediaPlayer, and onCompletion promotes it. The shared fields mediaPlayer,
 * nextMediaPlayer, nextItem and state are changed on the main thread, so main-thread work is
 * dispatched and waited on.
 */
package app.upnp7;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.evdelin.mediarenderer.service.MusicService;

import app.ContentApplication;
import app.cast.CastPlayback;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media.Playable;
import app.media.TrackInfo;
import app.media3.SleepTimer;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import app.player.Bookmarks;
import app.player.PlaybackStates;
import app.player.RendererRegistry;
import app.settings.OptionalDispatcher;
import app.settings.PlaylistNavigator;
import app.util.CompletionListener;
import app.util.Logger2;
import app.util.SyncHolders;
import app.util.ThreadUtils;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself on every player it creates as the completion, error and seek listener. While a
 * source is being prepared, prepareSource swaps in a temporary error listener and then restores
 * this one.
 */
public class LocalMediaPlayer extends PauseOnNoisyRenderer implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    private static final String LOG_TAG = Logger2.tag(LocalMediaPlayer.class);
    /**
     * Gates the verbose logging and the diagnostic device-id and remote-uri checks spread through
     * the class.
     */
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

    // Latest notified state: 1 = stopped, 2 = paused, 3 = playing, 6 = transitioning
    private int state = 1;
    /**
     * Static, so one flag is shared by every instance; reset sets it around queueNextPlayer so
     * that overlapping calls return instead of preparing two next players.
     */
    private static boolean isPreparing = false;

    /**
     * Volatile because queueNextPlayer reads it on a background thread while main-thread code such
     * as onCompletion and queueTrack replaces it.
     */
    private volatile QueueItem currentItem;
    private MediaPlayer mediaPlayer;
    /**
     * Holds a fully prepared player chained to mediaPlayer with setNextMediaPlayer. It is set
     * together with nextItem inside a main-thread task and cleared by cancelNextPlayer2 or by
     * onCompletion when it is promoted.
     */
    private MediaPlayer nextMediaPlayer;

    private Renderer.EventListener listener;
    private volatile QueueItem nextItem;

    /**
     * Written by updateTransport, and by setVolume while the player is not playing;
     * configMediaPlayerState resumes from it when state is 2.
     */
    private volatile int pausePosition = 0; // Position in millis when playback got paused.

    /**
     * Set by prepare3 from the requested start and zeroed at the end of configMediaPlayerState;
     * getVolume reports it while a transition is under way.
     */
    private volatile int startPosition = 0; // Position in millis to start playback at.

    /**
     * Holds the application instance id, passed to notifyError after a failed prepareAsync and to
     * onStateChanged when a track ends with nothing queued.
     */
    String userAgent;

    /** Audio effect session id. */
    private volatile Integer audioSessionId = null;

    /** Control when the audio effect session broadcasts that it starts and stops. */
    private boolean effectControlEnabled = true;

    // we have an audio focus
    private static final int AUDIO_FOCUSED = 2;
    // we don't have audio focus, but can play quietly,
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    // we do not have focus and can't duck
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;

    /** Whether we hold audio focus and what kind it is. */
    private int audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;

    /**
     * Set by pause2 so that reset does nothing and onCompletion tears down through
     * advanceToNextTrackDelayed instead of notifying; cleared by connect2, prepare2, onCompletion
     * and the delayed teardown task.
     */
    private volatile boolean isStopping = false;

    /**
     * Nulled by detachService, which is why both focus methods check it before use.
     */
    private AudioManager audioManager;

    /**
     * Caches the system audio manager from the service and reads the instance id used as
     * userAgent.
     */
    public LocalMediaPlayer(MusicService service) {
        super(service);
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        userAgent = ContentApplication.getInstanceId();
    }

    /**
     * Sends a broadcast about starting audio session.
     */
    private void openAudioEffectSession() {
        // Reads the volatile session id once, so the null check and the intent use the same value.
        Integer releasedSessionId = audioSessionId;
        if (effectControlEnabled && releasedSessionId != null) {
            Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, ContentApplication.getAppPackage());
            i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, releasedSessionId.intValue());
            i.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            ContentApplication.getAppContext().sendBroadcast(i);
        }
    }


    /**
     * Configures the single reusable player for the URI and starts asynchronous preparation; the
     * result reaches statusListener through onComplete2 when prepared or onStatus on failure.
     * Listeners see state 6 while preparing, or 1 if prepareAsync throws.
     */
    private void prepareSource(@NonNull final Uri uri, final Renderer.StatusListener statusListener) throws IOException {

        if (debugEnabled) {
            Logger2.debug(LOG_TAG, "prepareSource: " + uri);
        }
        // Without a service no player can be created, so the caller gets a status message instead.
        if (service == null) {
            statusListener.onStatus("Music service has gone away");
            return;
        }
        // Either builds a new player or resets the existing one to idle, which setDataSource
        // requires.
        createMediaPlayerIfNeeded();

        //update state
        MediaPlayer mp = mediaPlayer;
        if (mp == null) {
            statusListener.onStatus("Internal error: mediaPlayer==null");
            return;
        }

        // Marked as transitioning before preparing so the progress event at the end of this method
        // reports 6.
        state = 6;

        setPlayerDataSource(mp, uri);

        // Playback is not started here; once prepare3 has set the paused flag,
        // configMediaPlayerState starts or seeks the prepared player. The class error listener is
        // put back only after preparation succeeds.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                statusListener.onComplete2();

                //only enable error listener once preparing is done
                mediaPlayer.setOnErrorListener(LocalMediaPlayer.this);
            }
        });

        // Temporary listener for the preparation phase only. Returning true marks the error as
        // handled, so MediaPlayer does not go on to call onCompletion for the failed track.
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                statusListener.onStatus("Error preparing track for playback");
                mp.setOnErrorListener(LocalMediaPlayer.this);

                //roll back state information since preparing failed
                state = 1;

                if (listener != null) {
                    // Only the combination of MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO clears the
                    // URI through onUriChanged(null) before the stopped state is published.
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
                        listener.onUriChanged(null);
                    }

                    //reset state
                    listener.onProgress(null, state);

                    notifyError(null, buildErrorMessage(what, extra));
                }

                return true;
            }
        });

        // starts preparing the stream in the background
        try {
            // prepareAsync throws IllegalStateException when the player is not in the initialized
            // state, for example after a data-source call that returned early.
            mp.prepareAsync();
        } catch (IllegalStateException e) {
            if (listener != null) {
                Logger2.warn(LOG_TAG, "prepareAsync() failed: " + e.toString());
                notifyError(userAgent, "Internal error: try again");
            }

            //cleanup
            releasePlayer(mp);
            // Dropping the reference makes the next createMediaPlayerIfNeeded build a fresh player
            // instead of resetting the released one.
            this.mediaPlayer = null;
            this.state = 1;
        }

        // Publishes 6 when preparation started, or 1 after the failure path above.
        if (listener != null) {
            listener.onProgress(null, state);
        }
    }


    /**
     * Passes the object id, message and the constant 1500 to OptionalDispatcher together with the
     * current event listener.
     */
    private void notifyError(String avObjectId, String buildErrorMessage) {
        OptionalDispatcher.dispatch(listener, avObjectId, buildErrorMessage, 1500);
    }

    /**
     * Releases only the current player and clears its item and both positions; a chained
     * nextMediaPlayer is left alone and is handled by cancelNextPlayer2.
     */
    private void relaxResources2() {
        if (debugEnabled) Logger2.debug(LOG_TAG, "relaxResources()");

        if (mediaPlayer != null) {
            releasePlayer(mediaPlayer);
            mediaPlayer = null;
        }

        currentItem = null;
        pausePosition = 0;
        startPosition = 0;
    }

    /**
     * Resets before releasing. Any exception is routed to assertFailWithCause and not rethrown, so
     * callers always continue their own cleanup.
     */
    private static void releasePlayer(MediaPlayer mediaPlayer1) {
        if (mediaPlayer1 == null) {
            return;
        }
        try {
            mediaPlayer1.reset();
            mediaPlayer1.release();
        } catch (Exception e) {
            ContentApplication.assertFailWithCause(e);
        }
    }

    /**
     * Does nothing when either argument is null. The "http" prefix also matches "https", and those
     * URIs go in as plain strings; every other scheme, such as file or content, is resolved
     * through the application context.
     */
    private static void setPlayerDataSource(MediaPlayer mediaPlayer1, Uri uri) throws IOException {
        if (mediaPlayer1 == null || uri == null) {
            return;
        }
        if (uri.toString().startsWith("http")) {
            mediaPlayer1.setDataSource(uri.toString());
        } else {
            mediaPlayer1.setDataSource(ContentApplication.getAppContext(), uri);
        }
    }

    /**
     * Stops immediately, then posts a second stop one second later on the main handler. This
     * catches player callbacks that arrive in that window before isStopping is cleared and the
     * sleep timer is told that the song ended.
     */
    private void advanceToNextTrackDelayed() {
        disconnect();

        // Wait for a while to ensure no more callbacks coming up
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect();
                isStopping = false;

                SleepTimer.getInstance().onSongEnded();
            }
        }, 1000L);
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        if (debugEnabled) Logger2.debug(LOG_TAG, "tryToGetAudioFocus");
        // Returns early when focus is already held, so repeated calls from isPlaying do not issue
        // repeated requests.
        if (audioFocusState == AUDIO_FOCUSED) {
            return;
        }

        if (audioManager != null) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // A refused request leaves the cached state unchanged, so the caller sees that focus
            // was not gained.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = AUDIO_FOCUSED;
            } else {
                Logger2.warn(LOG_TAG, "Failed to get audio focus");
            }
        }
    }


    /**
     * Includes the raw what and extra codes only when assertions are enabled; otherwise users get
     * the generic text.
     */
    private String buildErrorMessage(int what, int extra) {
        return ContentApplication.assertionsEnabled() ? ("Error playing song: what=" + what + ", extra=" + extra) : "Error playing song";
    }

    /**
     * Cancels any pending transition to a new next media player.
     * MUST BE CALLED ON MAIN THREAD.
     */
    private void cancelNextPlayer2() {
        // Runs on the main thread because it changes the player chain that queueNextPlayer sets up
        // inside its own main-thread task.
        ThreadUtils.assertMainThread();
        if (debugEnabled) {
            Logger2.verbose(LOG_TAG, "cancelNextPlayer(): mNextMediaPlayer=" + nextMediaPlayer);
        }

        if (nextMediaPlayer != null) {

            // Unchains the next player from the current one before releasing it, so the current
            // player will not hand off to a released player when it completes.
            if (mediaPlayer != null) {
                try {
                    //reset next media player
                    mediaPlayer.setNextMediaPlayer(null);
                } catch (Exception e) {
                    Logger2.warn(LOG_TAG, "LP[991]: " + e.toString());
                    ContentApplication.assertFailWithCause(e);
                }
            }

            releasePlayer(nextMediaPlayer);
            nextMediaPlayer = null;
            nextItem = null;

        }
    }

    /**
     * Send a broadcast about audio effect control session closing.
     */
    private void closeAudioEffectSession() {
        // Mirrors openAudioEffectSession with the same volatile read and the same preference gate,
        // but sends the close action without a content type.
        Integer completedSessionId = audioSessionId;
        if (effectControlEnabled && completedSessionId != null) {
            Intent i = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, ContentApplication.getAppPackage());
            i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, completedSessionId.intValue());
            ContentApplication.getAppContext().sendBroadcast(i);
        }
    }

    /**
     * Applies the cached focus state to the player. With no focus it pauses if playing; when
     * ducking it lowers the volume to 0.2; with full focus it restores 1.0. If a resume is
     * pending, it starts or seeks the player. Example: paused in state 2 at 42000 ms, the player
     * is at 41800, so it seeks to 42000 and sets state 6, and onSeekComplete then starts playback
     * and sets state 3.
     */
    private void configMediaPlayerState() {
        if (debugEnabled) {
            Logger2.debug(LOG_TAG, "configMediaPlayerState. mAudioFocus=", audioFocusState);
        }
        int focus = audioFocusState;
        if (focus == AUDIO_NO_FOCUS_NO_DUCK) {
            // Only a playing player (state 3) is paused, through updateTransport, which saves the
            // position and publishes state 2.
            if (state == 3) {
                // If we don't have audio focus and can't duck, we pause...
                Logger2.warn(LOG_TAG, "Pausing: no audio focus");
                updateTransport(true, false);
            }
        } else {
            if (focus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (mediaPlayer != null) {
                    //focus lost, but can duck: lower volume
                    Logger2.warn(LOG_TAG, "Lowering volume: no audio focus");
                    mediaPlayer.setVolume(0.2F, 0.2F);
                }
            } else {
                if (mediaPlayer != null) {
                    //focus state must be AUDIO_FOCUSED
                    if (debugEnabled) {
                        Logger2.verbose(LOG_TAG, "Restoring volume: in case of previous focus change");
                    }
                    mediaPlayer.setVolume(1.0F, 1.0F);
                }
            }
            // If we were playing when we lost focus, we need to resume playing.
            if (isPaused()) {
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        // don't restart at the very beginning: use pause position
                        int startAt = startPosition;
                        if (state == 2) {
                            startAt = pausePosition;
                        }

                        // A negative resume point is treated as a broken invariant and clamped to
                        // 0.
                        if (startAt < 0) {
                            ContentApplication.assertFail();
                            startAt = 0;
                        }
                        // fallthrough, so no need to reconfigure volume
                        if (debugEnabled) {
                            Logger2.debug(LOG_TAG, "configMediaPlayerState startMediaPlayer. seeking to "+ startAt);
                        }
                        // If the player is already at the resume point, for example a freshly
                        // prepared player at 0 with startPosition 0, it starts directly and skips
                        // the seek callback.
                        if (startAt == mediaPlayer.getCurrentPosition()) {
                            mediaPlayer.start();
                            state = 3;
                        } else {
                            mediaPlayer.seekTo(startAt);
                            state = 6;
                        }
                    }
                }
                // The pending resume is cleared even when there is no player, so a later focus
                // change will not resume unexpectedly.
                setPaused(false);
            }
        }

        //reset transient state
        startPosition = 0;

        //publish event to listeners
        if (listener != null) {
            // Always reports the resulting state, even when nothing changed.
            listener.onProgress(null, state);
        }
    }

    /**
     * Builds a configured player, or returns null once the service is gone. The first player fixes
     * the shared audio session id and the effect-control preference, and every later player,
     * including the gapless next player, joins that same session so the effects carry over between
     * tracks.
     */
    @Nullable
    private MediaPlayer createMediaPlayer() {
        if (service == null) return null;
        MediaPlayer mp = new MediaPlayer();
        if (audioSessionId == null) {
            android.content.SharedPreferences preferences
                    = PreferenceManager.getDefaultSharedPreferences(service);
            // The preference is read only when the session is first created; changing it later has
            // no effect until the session id is cleared.
            effectControlEnabled = preferences.getBoolean(service.getString(R.string.pref_key_audio_effect_control), true);
            // Create our Media Player to access the effects
            audioSessionId = mp.getAudioSessionId();
            openAudioEffectSession();
        } else {
            mp.setAudioSessionId(audioSessionId);
        }

        // Make sure the media player will acquire a wake-lock while playing.
        // If we don't do that, the CPU might go to sleep while the song is
        // playing, causing playback to stop.
        mp.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);

        // Android S and newer get usage and content-type attributes; older versions use the legacy
        // music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        return mp;
    }

    /**
     * Reuses an existing player by resetting it to the idle state, so a new data source can be set
     * without allocating another player.
     */
    private void createMediaPlayerIfNeeded() {
        if (debugEnabled) {
            Logger2.debug(LOG_TAG, "createMediaPlayerIfNeeded. needed? ", mediaPlayer == null);
        }
        if (mediaPlayer == null) {
            mediaPlayer = createMediaPlayer();
        } else {
            mediaPlayer.reset();
        }
    }
    /**
     * Checks the track, gains audio focus, records the item and start position, and then prepares
     * the source. Every early return reports its reason through statusListener.onStatus. The media
     * URI comes from the playable's artwork spec.
     */
    private void prepare3(QueueItem queueItem, TrackInfo track, long startAtMsec, Renderer.StatusListener statusListener) {
        if (debugEnabled) {
            Logger2.verbose(LOG_TAG, "prepare(): track=" + track.getTitle());
        }

        if (service == null) {
            statusListener.onStatus("Player disconnected");
            return;
        }
        Playable playable = track.getCurrent();
        if (playable == null) {
            statusListener.onStatus("Error: Missing playable resource");
            return;
        }
        // Debug-only check that the track's resource device matches this renderer's label; a
        // mismatch is recorded through ContentApplication.setUserId.
        if (debugEnabled && !TextUtils.equals(track.getResourceDeviceId(), getDeviceCaps().getLabel())) {
            String str = "2. WRONG RES DEVICE ID=" + track.getResourceDeviceId() + ", EXPECTED=" + getDeviceCaps().getLabel();
            ContentApplication.setUserId(str);
        }

        final Uri uri = playable.getArtwork().getUri();
        // A file URI whose target is missing, unreadable or zero bytes long is rejected before the
        // player is touched, so a bad file never reaches setDataSource.
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path != null) {
                File targetFile = new File(path);
                if (!targetFile.exists() || !targetFile.canRead() || targetFile.length() == 0) {
                    Logger2.warn(LOG_TAG, "File missing, unreadable or empty: " + uri.toString());
                    statusListener.onStatus("File missing, unreadable or empty");
                    return;
                }
            }
        }
        // Debug-only assertion: a track whose parent is remote is not expected to carry a
        // non-local URI here.
        if (debugEnabled) {
            if (track.getParent().isRemote()) {
                if (UriUtils.isNonLocal(uri)) {
                    // This doesn't appear to be a local file!
                    Logger2.warn(LOG_TAG, "Unexpected remote uri: " + uri.toString());
                    ContentApplication.assertFail();
                }
            }
        }

        // isPlaying requests audio focus and returns whether it is held, so playback goes no
        // further without focus.
        if (!isPlaying()) {
            // could not get audio focus.
            statusListener.onStatus("Cannot get audio focus. Are you on a call?");
            return;
        }

        // Marks a resume as pending; configMediaPlayerState acts on it after preparation.
        setPaused(true);

        // A new item replaces currentItem. The same id in state 2 with a live player reports
        // completion without preparing again, so the later resume continues from pausePosition.
        if (this.currentItem == null || this.currentItem.getId() != queueItem.getId()) {
            this.currentItem = queueItem;
        } else {
            if (state == 2) {
                if (this.mediaPlayer != null) {
                    statusListener.onComplete2();
                    return;
                }
            }
        }
        // The cast truncates the long; a start beyond Integer.MAX_VALUE milliseconds would wrap.
        this.startPosition = (int) startAtMsec;

        // Reset to stopped before prepareSource raises it to transitioning.
        state = 1;

        //prepare media player
        try {
            prepareSource(uri, statusListener);
        } catch (IOException ex) {
            Logger2.error(LOG_TAG, ex, "Exception playing song");
            statusListener.onStatus(ex.getMessage());
        }
    }

    /**
     * Prepares the next queue item on a second player and chains it behind the current one for
     * gapless playback. It blocks on main-thread tasks and calls the synchronous prepare, so it
     * must run off the main thread.
     */
    private void queueNextPlayer() {
        ThreadUtils.assertNotMainThread();
        // With repeat mode 1 the same track plays again, so no different next player is chained.
        if (PlaybackManager.getInstance().getRepeatMode() == 1) {
            if (debugEnabled) {
                Logger2.verbose(LOG_TAG,
                        "doUpdateDeviceQueueFromLocalQueue(): REPEAT_MODE_TRACK so don't configure mNextMediaPlayer");
            }
            return;
        }
        QueueItem next = PlaylistNavigator.getNextTrack();
        // Items are compared by identity: an equal but different QueueItem object counts as a
        // change and cancels the chained player.
        if ((nextItem != null) || (nextMediaPlayer != null)) {
            if (next != null && (nextItem == next)) {
                // Do nothing. Next item hasn't changed.
                if (debugEnabled) {
                    Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): next track already queued - do nothing");
                }
                return;
            } else {
                if (debugEnabled) {
                    Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): clearing next player because next item has been removed from the local queue");
                }
                // Cancelling touches main-thread-only fields, so it runs there while this thread
                // waits.
                ThreadUtils.runOnMainAndWait(5, new ThreadUtils.BlockingTask() {
                    @Override
                    public void doWork() {
                        cancelNextPlayer2();
                    }
                });
            }
        }

        if (next == null) {
            // Nothing to do. It's already been cleared
            if (debugEnabled) Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): next item does not exist in local queue");
            return;
        }

        final TrackInfo track = next.getPlaybackSource();
        // Downloaded next tracks are never chained.
        if (track.isDownloaded()) {
            if (debugEnabled) Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): next track is audioBroadcast: do nothing");
            return;
        }
        // Tracks that Bookmarks can resume are skipped; the guards below apply the same rule to
        // the current track.
        if (Bookmarks.canResume(ContentApplication.getAppContext(), track)) {
            if (debugEnabled) Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): next track is bookmarkable: do nothing");
            return;
        }
        final QueueItem current = this.currentItem;
        if (current != null) {
            if (current.getPlaybackSource().isDownloaded()) {
                if (debugEnabled) {
                    Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): current track is audioBroadcast: do nothing");
                }
                return;
            }
            // Tracks are only chained when the current and next track share the same parent,
            // compared by its string form.
            if (!TextUtils.equals(current.getPlaybackSource().getParent().toString(), track.getParent().toString())) {
                if (debugEnabled) {
                    Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): next track is from a different device: do nothing");
                }
                return;
            }
            if (Bookmarks.canResume(ContentApplication.getAppContext(), current.getPlaybackSource())) {
                if (debugEnabled) {
                    Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): next track is bookmarkable: do nothing");
                }
                return;
            }
        }

        // Ensure all remote servers are connected
        RendererRegistry.connectAll(track);

        final Playable playable = track.getCurrent();
        if (playable == null) {
            if (debugEnabled) {
                Logger2.info(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): next item does not have a playable resource selected");
            }
            return;
        }
        if (debugEnabled && !TextUtils.equals(track.getResourceDeviceId(), getDeviceCaps().getLabel())) {
            String str = "1. WRONG RES DEVICE ID=" + track.getResourceDeviceId() + ", EXPECTED=" + getDeviceCaps().getLabel();
            ContentApplication.setUserId(str);
        }

        final UriSpec spec = playable.getArtwork();
        // An empty URI string means there is no source to set, so nothing is prepared.
        if (TextUtils.isEmpty(spec.getUri().toString())) {
            if (debugEnabled) {
                Logger2.warn(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): next item missing media source");
            }
            return;
        }

        final SyncHolders.ObjectHolder holder = new SyncHolders.ObjectHolder();
        // The player is created on the main thread and passed back through the holder; a null
        // result means the service has gone away.
        ThreadUtils.runOnMainAndWait(10, new ThreadUtils.BlockingTask() {
            @Override
            public void doWork() {
                if (debugEnabled) Logger2.verbose(LOG_TAG, "updateDeviceQueueOnUiThread(): creating media player");
                holder.value = createMediaPlayer();
            }
        });
        final MediaPlayer nextPlayer = (MediaPlayer) holder.value;
        if (nextPlayer == null) {
            return;
        }

        try {
            setPlayerDataSource(nextPlayer, spec.getUri());
            if (debugEnabled) Logger2.verbose(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): preparing");
            // Blocking prepare, so the chained player is ready before the current one finishes; on
            // failure it is released and nothing is chained.
            nextPlayer.prepare();
        } catch (Exception e) {
            Logger2.warn(LOG_TAG, "doUpdateDeviceQueueFromLocalQueue(): Failed to prepare data source: " + e);
            releasePlayer(nextPlayer);
            return;
        }

        // Next, queue the next MediaPlayer
        ThreadUtils.runOnMainAndWait(5, new ThreadUtils.BlockingTask() {
            @Override
            public void doWork() {
                if (debugEnabled) Logger2.verbose(LOG_TAG, "updateDeviceQueueOnUiThread(): next item: " + track.getTitle()
                                + ", mp=" + nextPlayer);
                // Rechecks on the main thread that a current player still exists and that the next
                // track is the same object, because the queue may have changed during preparation;
                // otherwise the new player is discarded.
                if (mediaPlayer != null && next == PlaylistNavigator.getNextTrack()) {
                    if (debugEnabled) Logger2.verbose(LOG_TAG, "   updateDeviceQueueOnUiThread(): queuing next item: " + track.getTitle()
                                    + ", mNextMedia=" + nextItem);
                    // Any earlier next player was cancelled above, so none should be chained at
                    // this point.
                    ContentApplication.checkAssertion(nextMediaPlayer == null);
                    try {
                        //set next media player
                        mediaPlayer.setNextMediaPlayer(nextPlayer);

                        //finally mark next player as active client
                        nextMediaPlayer = nextPlayer;
                        nextItem = next;
                    } catch (Exception e) {
                        Logger2.error(LOG_TAG, e);
                    }
                } else {
                    if (debugEnabled) Logger2.verbose(LOG_TAG, "    updateDeviceQueueOnUiThread(): mMediaPlayer == null || queueItem changed");
                    // Releasing here keeps an unchained player from leaking.
                    releasePlayer(nextPlayer);
                }
            }
        });
        if (debugEnabled) Logger2.verbose(LOG_TAG, "    doUpdateDeviceQueueFromLocalQueue(): done");
    }

    /**
     * Try to give up the audio focus and update the cached audio focus state.
     */
    private void giveUpAudioFocus() {
        if (debugEnabled) Logger2.debug(LOG_TAG, "giveUpAudioFocus");
        // Only abandons focus that the cached state says is held.
        if (audioFocusState != AUDIO_FOCUSED) {
            return;
        }
        if (audioManager != null) {
            // If abandoning is refused, the cached state stays AUDIO_FOCUSED and a later
            // tryToGetAudioFocus returns early.
            int result = audioManager.abandonAudioFocus(this);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
            } else {
                Logger2.warn(LOG_TAG, "Failed to abandon audio focus");
            }
        }
    }

    /**
     * Adopts the item only if none is set, re-enables completion handling and applies the focus
     * state; with a pending resume this starts playback of the prepared player.
     */
    @Override
    public void prepare2(@NonNull QueueItem item) {
        if (this.currentItem == null) {
            this.currentItem = item;
        }
        this.isStopping = false;
        this.configMediaPlayerState();
    }

    @Override
    public boolean isReady() {
        // Always false.
        return false;
    }

    /**
     * Completes the listener immediately instead of storing it.
     */
    @Override
    public void addStatusListener(Renderer.StatusListener statusListener) {
        statusListener.onComplete2();
    }

    /**
     * Cancels any chained next player, then runs playQueueItem and connectAll on the thread pool.
     * prepare3 then runs on the main thread whether the task finishes or is cancelled.
     */
    @Override
    public void playFrom(QueueItem queueItem, final long startAtMsec, final Renderer.StatusListener statusListener) {
        // cancelNextPlayer2 asserts the main thread, so playFrom must be called there.
        cancelNextPlayer2();

        final TrackInfo track = queueItem.getPlaybackSource();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                playQueueItem(track);
                RendererRegistry.connectAll(track);
                return null;
            }

            private void runTrack() {
                prepare3(queueItem, track, startAtMsec, statusListener);
            }

            // A cancelled task still prepares the track, so a play request is not lost.
            @Override
            protected void onCancelled(Void aVoid) {
                runTrack();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                runTrack();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers the noisy-audio receiver set up by the base class.
     */
    @Override
    public void play2() {
        registerNoisyReceiver();
    }

    /**
     * Requests audio focus if it is not held, then reports whether this player holds full focus;
     * ducked or lost focus returns false.
     */
    @Override
    public boolean isPlaying() {
        tryToGetAudioFocus();
        return audioFocusState == AUDIO_FOCUSED;
    }

    @Override
    public boolean isSupported(int deviceCaps) {
        return false;
    }

    /**
     * Seeks the current player to the given milliseconds. While it is playing, the state becomes 6
     * so onSeekComplete restarts it and sets 3; while paused, the target becomes pausePosition so
     * a later resume starts there. Example: paused, then called with 90000, so a resume seeks to
     * 90000.
     */
    @Override
    public void setVolume(int milliseconds) {
        if (debugEnabled) Logger2.debug(LOG_TAG, "seekTo called with ", milliseconds);
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                state = 6;
            } else {
                pausePosition = milliseconds;
            }
            this.mediaPlayer.seekTo(milliseconds);
        }
        if (listener != null) {
            listener.onProgress(null, state);
        }
    }

    @Override
    public void addEventListener(Renderer.EventListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the current item without touching the player.
     */
    @Override
    public void queueTrack(QueueItem queueItem) {
        this.currentItem = queueItem;
    }

    @Override
    public void setRepeat(int repeatMode) {
        //nothing to do
    }

    /**
     * Stores the argument directly as the player state reported to listeners and by
     * getVolumeLevel.
     */
    @Override
    public void setShuffle(int shuffleMode) {
        this.state = shuffleMode;
    }

    /**
     * Hands playback back to the service's local route, if the service is still attached.
     */
    @Override
    public void stop2() {
        MusicService service = this.service;
        if (service != null) {
            service.selectLocalRoute();
        }
    }

    @Override
    public void setUri(String mediaId) {
        //nothing to do for now
    }

    /**
     * Releases the current player and sets state 1. Listeners hear about it only when
     * resetListener is true.
     */
    @Override
    public void stopPlayer(boolean resetListener) {
        this.relaxResources2();
        this.state = 1;

        if (resetListener && listener != null) {
            listener.onProgress(null, this.state);
        }
    }

    /**
     * Cancels gapless chaining and sets isStopping; the current player is not paused here.
     */
    @Override
    public void pause2() {
        cancelNextPlayer2();
        this.isStopping = true; //signal pending callbacks to be ignored
    }

    @Override
    public void resume() {
        // Unregisters the noisy-audio receiver registered by play2.
        unregisterNoisyReceiver();
    }

    /**
     * Entry point for gapless preparation from a background thread. It does nothing while
     * stopping, without a current player, or while another preparation holds isPreparing.
     */
    @Override
    public synchronized void reset() {
        ThreadUtils.assertNotMainThread();
        if (isStopping) {
            return;
        }
        if (mediaPlayer == null) {
            if (debugEnabled) Logger2.verbose(LOG_TAG, "updateDeviceQueueFromLocalQueue(): mMediaPlayer == null: do nothing");
            return;
        }

        if (isPreparing) {
            if (debugEnabled) Logger2.verbose(LOG_TAG, "updateDeviceQueueFromLocalQueue(): isPreparing == true: do nothing");
            return;
        }

        // The finally block clears the flag even when queueNextPlayer throws, so a failure cannot
        // block all later preparations.
        isPreparing = true;
        try {
            queueNextPlayer();
        } catch (Exception e) {
            ContentApplication.assertFailWithCause(e);
        } finally {
            isPreparing = false;
        }
    }

    @Override
    public void sendCommand(CastPlayback requestCode, Object args) {
        //not supported or relevant
    }

    /**
     * Gives up audio focus if it is held.
     */
    @Override
    public void start() {
        giveUpAudioFocus();
    }

    @Override
    public void stopPlayback() {
    }

    /**
     * Re-enables normal completion handling after pause2.
     */
    @Override
    public void connect2() {
        isStopping = false;
    }

    /**
     * Stops and releases the current player and always notifies listeners.
     */
    @Override
    public void disconnect() {
        stopPlayer(true);
    }


    /**
     * Completes the callback at once with 0.
     */
    @Override
    public void setCallback(CompletionListener listener) {
        listener.onComplete(0);
    }

    @Override
    public void setDeviceName(String mWifiName) {
        //not needed
    }


    @Override
    public QueueItem getCurrentTrack() {
        return this.currentItem;
    }

    /**
     * Update and return current position to caller.
     */
    @Override
    public int getVolume() {
        boolean debug = debugEnabled;
        if (debug) Logger2.verbose(LOG_TAG, "getCurrentTrackPosition(): mState=" + PlaybackStates.stateName(state));

        // Returns -1 without a player or item, 0 in state 1, and otherwise the player's position.
        // In state 6 a reported 0 is replaced by startPosition: a start at 30000 ms that has not
        // completed its seek reports 30000, not 0.
        int position;
        if (mediaPlayer == null || currentItem == null) {
            position = -1;

            if (debug) Logger2.verbose(LOG_TAG, "  getCurrentTrackPosition(): mMediaPlayer==null || mCurrentMedia == null");
        } else {
            if (this.state == 1) {
                // Hasn't been started yet
                position = 0;
            } else if (this.state == 6) {
                position = mediaPlayer.getCurrentPosition();
                if (position == 0) {
                    // If we're transitioning, we don't know our new position
                    // Therefore, we return the known position
                    position = startPosition;
                }
            } else {
                position = mediaPlayer.getCurrentPosition();
                if (debug) Logger2.verbose(LOG_TAG, "  getCurrentTrackPosition(): mMediaPlayer.getCurrentPosition()=" + position);
            }
        }

        if (debug) {
            Logger2.verbose(LOG_TAG, "    getCurrentTrackPosition(): returning " + position);
        }

        return position;


    }

    @Override
    public long getDuration() {
        // Without a current item the duration is unknown and -1 is returned.
        if (this.currentItem == null) {
            return -1;
        }

        // Converts the track timestamp from seconds to milliseconds, widening to long first so
        // large values do not overflow int; 245 becomes 245000.
        return (long)this.currentItem.getPlaybackSource().getTimestamp() * 1000L;
    }

    @Override
    public int getState() {
        // Always reports 2, whatever the player state.
        return 2;
    }

    /**
     * Updates the cached focus state and then reapplies it through configMediaPlayerState. A gain
     * restores full volume and finishes any pending resume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (debugEnabled) Logger2.debug(LOG_TAG, "onAudioFocusChange. focusChange=", focusChange);

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusState = AUDIO_FOCUSED;
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only a duckable transient loss keeps playback going at low volume; permanent and
                // plain transient losses both map to no focus.
                audioFocusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

                // If we are playing, we need to reset media player by calling configMediaPlayerState
                // with mAudioFocus properly set.
                if (state == 3 && audioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
                    // Sets the paused flag so that regaining focus resumes playback;
                    // configMediaPlayerState below does the actual pause.
                    setPaused(true);
                }
                break;
            default:
                // unsupported
                Logger2.warn(LOG_TAG, "onAudioFocusChange: Ignoring unsupported focusChange: ",
                        focusChange);


        }

        // Runs for every callback, including unsupported values, so volume and playback always
        // match the cached focus.
        configMediaPlayerState();

    }

    /**
     * With a chained next player, releases the finished one and promotes the next player and item;
     * MediaPlayer has already started the chained player. Without a chain it reports the end
     * through onStateChanged. When stopping, the delayed teardown runs in place of either
     * notification.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (debugEnabled) Logger2.debug(LOG_TAG, "onCompletion from MediaPlayer");

        // The media player finished playing the current song, so we go ahead and start the next.
        if (this.nextMediaPlayer != null && nextItem != null) {
            if (mediaPlayer != null) {

                // release the last item
                releasePlayer(mediaPlayer);
                // The promoted player keeps the listeners and audio session it was created with in
                // createMediaPlayer.
                mediaPlayer = nextMediaPlayer;
                nextMediaPlayer = null;
                currentItem = nextItem;
                nextItem = null;

                if (isStopping) {
                    advanceToNextTrackDelayed();
                } else if (listener != null) {
                    // Inform listener of the track change
                    listener.onTrackChanged(null, currentItem.getId(), null, null);
                }
            }

        } else if (isStopping) {
            advanceToNextTrackDelayed();
        } else if (listener != null) {
            listener.onStateChanged(userAgent);
        }

        // One completion uses up the stop request, so the next track end is reported normally.
        isStopping = false;

    }

    /**
     * Reports the error through notifyError when a listener exists. Returning true stops
     * MediaPlayer from also calling onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger2.warn(LOG_TAG, "Media player error: what=" + what + ", extra=" + extra);
        if (listener != null) {
            notifyError(null, buildErrorMessage(what, extra));
        }

        // just dismiss
        return true;
    }

    /**
     * Finishes a resume or seek: only in state 6 does it start the player and move to state 3.
     * Progress is published after every seek.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (debugEnabled) Logger2.debug(LOG_TAG, "onSeekComplete from MediaPlayer:", mp.getCurrentPosition());

        if (state == 6) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            state = 3;
        }

        if (listener != null) {
            listener.onProgress(null, this.state);
        }
    }

    @Override
    public int getVolumeLevel() {
        // Returns the cached state code, not a volume.
        return state;
    }

    @Override
    public boolean isConnected2() {
        // Always true; no connection is needed for the local player.
        return true;
    }

    @Override
    public boolean isPrepared() {
        // The same constant false as isReady, isIdle, isBuffering and isLoaded.
        return false;
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        // Seekable while a resume is pending or while the player is actually playing.
        return isPaused() || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public void detachService() {
        // The focus manager is dropped before the base class detaches, so later focus requests and
        // abandons are skipped, and the effect session is closed while the session id is still
        // known.
        this.audioManager = null;
        this.closeAudioEffectSession();
        super.detachService();
    }

    @Override
    public void seekTo2(final int seekMode) {
        // Mode 1 cancels the chained next player on the calling thread, which must be the main
        // thread. Any other mode schedules gapless preparation through reset on a background
        // thread.
        if (seekMode == 1) {
            cancelNextPlayer2();
        } else {
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    reset();
                }
            });
        }
    }

    @Override
    public boolean updateTransport(boolean force, boolean ignore) {
        // Pauses only when state 3 and the player is actually playing, saving the position first
        // so configMediaPlayerState can resume there.
        if (state == 3) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pausePosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
            }
        }
        // Sets and publishes state 2 unconditionally, even when no player exists, and always
        // returns true.
        state = 2;
        if (listener != null) {
            listener.onProgress(null, 2);
        }
        return true;
    }

    @Override
    public boolean isLoaded() {
        // Always false.
        return false;
    }
}
