/*
 * Runs music playback as a media browser service. One MediaSessionCompat fronts a single static
 * Renderer (local MediaPlayer, ExoPlayer, Cast or UPnP), chosen from the wanted route. Commands
 * arrive through session callbacks, command intents, local broadcasts and static helpers, and
 * become MediaServiceStateMachine transitions. Renderer events come back through
 * mPlaybackCallbacks and refresh PlaybackManager, session metadata and playback state. A play
 * request runs startPlayRequest, an optional server bind, refreshServerThenPrepare,
 * prePrepareResources, preparePlayback, connectAndPlay and doHandlePlayRequest, in that order.
 * Foreground mode follows four flags, and one delayed PendingAction slot handles skips, deferred
 * play and idle stops.
 */
package com.evdelin.mediarenderer.service;

import com.evdelin.app.upnpcast.R;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.preference.PreferenceManager;

import app.media3.BaseApplication;
import app.media3.MediaItemTask;
import app.media3.MediaLibraryHelper;
import app.PlayHistory;
import app.media3.SleepTimer;
import app.media3.WidgetProviderBase;
import app.cast3.AutoMediaBrowser;
import browse.MediaStoreServer;
import browse.SearchPlayer;
import com.evdelin.mediarenderer.ui.PlaybackFragmentBase;
import app.ContentApplication;
import feedback.FeedbackBroadcastReceiver;
import media.format.AudioFormats;
import app.http.NetworkUtils2;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media2.DeviceLookup;
import media.StreamTrack;
import app.media.Item2;
import app.media.TrackInfo;
import app.player.Bookmarks;
import app.player.LastFm;
import app.player.PlaybackStates;
import app.player.PrefKeys;
import app.player.RendererRegistry;
import app.upnp7.CastPlayback;
import app.upnp7.DeviceCaps;
import app.upnp7.ExoPlayback;
import app.upnp7.LocalMediaPlayer;
import app.upnp7.PauseOnNoisyRenderer;
import app.upnp7.Renderer;
import app.upnp7.ResourceSelector;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.upnp7.RouteUtil;
import app.upnp7.UpnpPlayback;
import app.mediaqueue.PlaybackResetHelper;
import app.mediaqueue.PlaybackManager;
import app.model.Container2;
import app.model.Queue2;
import app.model.QueueItem;
import media.library.MediaStoreProvider;
import app.settings.AlbumArtCache;
import app.settings.CastPreferences;
import settings.ExoPlayerPrefs;
import app.settings.PlaylistNavigator;
import app.settings.RendererSettings;
import app.settings.RendererSettingsStore;
import app.settings.ShareIntentHandler;
import app.util.AnalyticsTracker;
import app.util.AndroidUtils;
import app.util.CompletionListener;
import app.util.IntStringCallback;
import app.util.Logger2;
import app.util.ObjectCallback;
import app.util.ServiceGate;
import app.util.StatusListener;
import app.util.StringUtils;
import app.util.ThreadUtils;
import app.util.TimeUtils;
import app.ads.VolumeBroadcaster;
import app.item.ItemWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.android.AndroidUpnpService;

public class MusicService extends MediaBrowserServiceCompat {
    static final String TAG = "MusicService";
    /**
     * Renderer shared by every instance and by the static helpers. setPlayback and getPlayback are
     * synchronized, but instance code reads the field directly. Several methods first copy it to a
     * local, so their checks and calls use the same renderer.
     */
    private static Renderer sPlayback;
    /**
     * Assigned only in debug builds (in onCreate) and read only by getDebugInfo, so it stays null
     * otherwise.
     */
    private static MusicService sInstance;
    /**
     * Debug logging, the foreground checks and the counter in showCannotPlayNotification all
     * depend on this flag.
     */
    static final boolean DEBUG = ContentApplication.assertionsEnabled();
    /**
     * Appended to cannot-play messages in debug builds, so repeated notifications with the same
     * text show as "... (1)", "... (2)" and so on.
     */
    private static int sLogCounter = 1;

    /**
     * Created in createMediaSession and nulled in releaseMediaSession; onRouteSelected installs it
     * on the session again.
     */
    private MediaSessionCallback mMediaSessionCallback;
    /**
     * Registered with PlaybackManager once in onCreate and removed in onDestroy.
     */
    private QueueListener mQueueListener;
    /**
     * Replaced by connectAndPlay and resetPlayback and nulled in onDestroy, so callbacks copy it
     * or check it for null before use.
     */
    private MediaServiceStateMachine mStateManager;
    /**
     * Scrobbling, prepare-item scheduling and idle checks go through this handler. It is quit and
     * nulled in onDestroy, hence the null checks around it.
     */
    private MusicServiceJobHandler mNotifier;
    /**
     * Non-null once a bind has been requested. bindToMediaStoreServer replaces it, other paths
     * create one only when none exists, and a failed bind resets it to null.
     */
    private LocalServletsConnection mServiceConnection;
    /**
     * Volatile because runWithUpnpService polls isUpnpServiceReady from a background thread, while
     * ServiceConnection callbacks write it on the main thread.
     */
    private volatile IBinder mUpnpBinder;
    /**
     * Started in onCreate and stopped in onDestroy. It is refreshed before station-record playback
     * and for localhost artwork.
     */
    private MediaStoreServer mMediaStoreServer;
    /**
     * Serves browse, search and item requests. The onGetRoot and onLoad overrides fall back to
     * empty or default results once it is cleared.
     */
    private AutoMediaBrowser mMediaLibrary;
    /**
     * A null session doubles as the destroyed marker tested by isDestroyed, so every callback that
     * checks it stops once releaseMediaSession has run.
     */
    private MediaSessionCompat mSession;
    private MediaRouter mMediaRouter;
    private AnalyticsTracker mAnalytics;
    /**
     * Created together with the session and stopped in releaseMediaSession;
     * updateForegroundModeAndLocks only acts while it exists.
     */
    private MediaNotificationManager mForegroundManager;

    /**
     * Set by onStartCommand and cleared in onDestroy; startServiceIfRequired and
     * isStopServiceRequired both read it.
     */
    private boolean mServiceStarted = false;
    /**
     * Together with the two flags below and mStartCount, this decides
     * serviceNeedsToBeInForeground. The first two flags are changed through setters that recompute
     * the foreground state when they change.
     */
    private boolean mPreparingForPlayback = false;
    private boolean mHandlingStartForeground = false;
    /**
     * Volatile because the task run by runWithUpnpService sets it and may run on a background
     * thread; only clearForegroundFlags resets it.
     */
    private volatile boolean mForceForeground = false;

    /**
     * A single slot. Scheduling a new action overwrites it, and every timer posted by
     * schedulePendingAction runs whatever the slot holds when the timer fires.
     */
    private PendingAction mPendingAction = PendingAction.ACTION_NONE;

    // Route of the current playback
    private String mRouteId = null;

    /**
     * Reloaded from CastPreferences whenever the incompatible-format preference changes.
     * canSkipOnError, doHandlePlayRequest and selectResource compare it with actionStop,
     * actionAlternate and actionDefault.
     */
    private int mPreferredSource = CastPreferences.actionDefault;
    /**
     * Cached lazily by getControllerDeviceId. Renderer events that carry a different id are
     * treated as coming from another controller.
     */
    private String mDeviceId = null;

    /**
     * Posting defers handleIntent to a later turn of the main loop instead of running it inside
     * onReceive.
     */
    private BroadcastReceiver mPlayRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ThreadUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleIntent(intent);
                }
            });
        }
    };

    /**
     * Local broadcasts are deferred the same way; a null intent is dropped before posting.
     */
    private BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            ThreadUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleLocalBroadcast(intent);
                }
            });
        }
    };

    /**
     * Forwards feedback messages to the widget, where updateWidgetMessage animates them; a cancel
     * clears the message.
     */
    private FeedbackBroadcastReceiver mSettingsListener = new FeedbackBroadcastReceiver() {
        @Override
        public void onCancel(String category) {
            updateWidgetMessage(null);
        }

        @Override
        public void onNotify(String category, String message, boolean isError) {
            updateWidgetMessage(message);
        }
    };

    /**
     * Counts foreground starts from onStartCommand that are still inside their 20-second window.
     * Each start adds one, and a delayed runnable subtracts one without going below zero.
     */
    private int mStartCount = 0;
    /**
     * Milliseconds between the cannot-play warning and the scheduled ACTION_SKIP_TO_NEXT in
     * doHandlePlayRequest.
     */
    long mStopDelayMs = 5000L;

    /**
     * Tells LocalServletsConnection.onServiceConnected whether a finished bind should continue a
     * play request through refreshServerThenPrepare or only clear the preparing flag.
     * bindToMediaStoreServer sets it; runWithUpnpService and attachPlayback clear it.
     */
    private boolean mPrepareOnBind = true;

    /**
     * The last state given to the session. updatePlaybackStateCompat compares each new state with
     * it through PlaybackStates.matchState and skips duplicates.
     */
    private PlaybackStateCompat mLastPlaybackState = null;

    /**
     * Receives events from whichever renderer is attached. Every handler asserts and returns once
     * the service is destroyed. Most ignore events whose controller id differs from
     * getControllerDeviceId.
     */
    private final Renderer.EventListener mPlaybackCallbacks = new Renderer.EventListener() {
        // Maps a renderer track change back to a queue item and makes the renderer queue agree
        // with it. It then republishes metadata and state, reschedules item preparation, starts
        // scrobbling and saves the queue. Events from another controller never select an item by
        // id; they take the title-based placeholder path instead.
        @Override
        public void onTrackChanged(String controllerDeviceId, long queueItemId, String itemTitle, Object userData) {
            if (DEBUG) Logger2.debug(TAG, "mPlaybackCallbacks.onMetadataChanged(): queueItemId=", queueItemId);
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            ThreadUtils.isMainThread();
            // A null controller id counts as this device. Only a non-null id that differs from
            // ours marks the event as external.
            boolean isExternal = (controllerDeviceId != null) && !TextUtils.equals(controllerDeviceId, getControllerDeviceId());

            // Captured before any selection below, so the re-queue check can tell whether the
            // current song actually changed.
            final QueueItem currentSongOld = PlaybackManager.getInstance().getCurrentSong();

            QueueItem current;
            if (isExternal) {
                if (DEBUG) Logger2.info(TAG, "  current metadata is from a different device: " + controllerDeviceId);
                current = null;
            } else {
                current = PlaylistNavigator.selectById(queueItemId, sPlayback);
            }
            // The placeholder path runs only when no preparation is in progress and the match is
            // missing or is a streaming item. Every other case stops PlaybackManager in the else
            // branch.
            if (!mPreparingForPlayback && ((current == null) || current.isStreaming())) {
                if (DEBUG) Logger2.info(TAG, "  could not find item in queue that matches this track: " + controllerDeviceId);
                // Falls back to the id as text; for example, queueItemId 42 gives the title "42".
                if (itemTitle == null) itemTitle = "" + queueItemId;

                // The placeholder lives under id -1. If its filter already equals this title, only
                // its source label is refreshed, and the handler returns without touching state or
                // the saved queue.
                QueueItem cp = PlaybackManager.getInstance().getCurrentPlaylist().getItemById(-1L);
                String source = (isExternal) ? "Your Other Device/App" : "Chromecast Queue";
                if (!isExternal && (sPlayback instanceof UpnpPlayback)) source = "UPnP/DLNA Renderer";

                if ((cp != null) && TextUtils.equals(cp.getPlaybackSource().getFilter(), itemTitle)) {
                    cp.setName(source);
                    return;
                }
                // A returned app.cast.CastPlayback item is handed to the renderer with the event's
                // userData. It is then selected by id -1, which makes it current for the block
                // below.
                QueueItem added = PlaybackManager.getInstance().findSongByTitleAndArtist(itemTitle, source);
                if ((added instanceof app.cast.CastPlayback) && (sPlayback != null)) {
                    sPlayback.sendCommand((app.cast.CastPlayback) added, userData);
                    current = PlaylistNavigator.selectById(-1L, sPlayback);
                }
            } else {
                PlaybackManager.getInstance().stop();
            }

            if (current != null) {
                // updateMplayer stays false when there is no renderer, or when the renderer
                // already holds this item and it was already current. An item without stream info
                // is queued on the renderer before the flag is set to true.
                boolean updateMplayer;
                if (sPlayback != null) {
                    if (current.getStreamInfo() == null) {
                        if ((sPlayback.getCurrentTrack() == current) && (current == currentSongOld)) {
                            updateMplayer = false;
                        } else {
                            sPlayback.queueTrack(current);
                            updateMplayer = true;
                        }
                    } else {
                        updateMplayer = true;
                    }
                } else {
                    updateMplayer = false;
                }
                updateMetadata();
                updatePlaybackState();
                reschedulePrepareItems();
                // When ServiceGate refuses, a non-streaming item just handed to the renderer is
                // halted. With stream info, the renderer queue is emptied and the service stops;
                // otherwise the renderer disconnects.
                if (!current.isStreaming() && updateMplayer && !ServiceGate.onServiceStart(MusicService.this, 1)) {
                    if (DEBUG) Logger2.info(TAG, "Stopping due to Billing prompt [2561]");
                    if ((current.getStreamInfo() != null) && (sPlayback != null)) {
                        sPlayback.queueTrack(null);
                        handleStopRequest();
                    } else if (sPlayback != null) {
                        sPlayback.disconnect();
                    }
                }
                // Scrobbling is limited to non-streaming items from this device; the renderer's
                // getVolume() value is passed along with the item.
                if (!isExternal && !current.isStreaming() && isScrobblingEnabled()) {
                    mNotifier.updatePlayingNow(current.getId());
                    mNotifier.scheduleScrobble(current, sPlayback.getVolume());
                }
            }

            // Runs for every event that reaches the end, whether or not an item was matched; the
            // save happens 5 seconds later.
            scheduleSaveQueue();
        }

        // Syncs the state machine from the renderer's getVolumeLevel() value, then publishes the
        // message as an error state. Because the message is non-null, updatePlaybackStateCompat
        // also logs it through logPlaybackError.
        @Override
        public void onError(String controllerDeviceId, String errorMsg, int errorCode) {
            if (DEBUG) Logger2.debug(TAG, "mPlaybackCallbacks.onError(): controllerDeviceId=" + controllerDeviceId);
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            ThreadUtils.isMainThread();
            if ((controllerDeviceId != null) && !TextUtils.equals(controllerDeviceId, getControllerDeviceId())) {
                if (DEBUG) Logger2.info(TAG, "  ignoring...playback was initiated by a different device: " + controllerDeviceId);
                return;
            }
            if (sPlayback != null) {
                updateStateFromPlayback(sPlayback.getVolumeLevel());
            }
            updatePlaybackStateCompat(errorMsg, errorCode);
        }

        // Marks the service as preparing, which keeps it in the foreground, makes sure it is
        // started, and reloads the current media on a background task. On completion or
        // cancellation the flag is force-cleared, so the foreground state is recomputed even when
        // the flag was already false, and an idle stop may be scheduled.
        @Override
        public void onUriChanged(String controllerDeviceId) {
            if (DEBUG) Logger2.info(TAG, "mPlaybackCallbacks.onPossibleMediaServerAccessError()");
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            if ((controllerDeviceId != null) && !TextUtils.equals(controllerDeviceId, getControllerDeviceId())) {
                if (DEBUG) Logger2.info(TAG, "  ignoring...playback was initiated by a different device: " + controllerDeviceId);
                return;
            }

            setPreparingForPlayback(true, false);
            startServiceIfRequired();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The task can outlive the service. It then skips the reload, but
                    // onPostExecute still clears the flag.
                    if (isDestroyed()) {
                        return null;
                    }
                    PlaylistNavigator.getCurrentMedia();
                    return null;
                }

                @Override
                protected void onCancelled(Void v) {
                    setPreparingForPlayback(false, true);
                    scheduleStopServiceIfRequired();
                }

                @Override
                protected void onPostExecute(Void v) {
                    setPreparingForPlayback(false, true);
                    scheduleStopServiceIfRequired();
                }
            }.execute();
        }

        // Unlike the other handlers, this one does not filter by controller id. It syncs the state
        // machine with the reported state and then republishes the session state from the
        // renderer.
        @Override
        public void onProgress(String controllerDeviceId, int playbackState) {
            if (DEBUG) Logger2.debug(TAG, "mPlaybackCallbacks.onPlaybackStatusChanged(): controllerDeviceId=" + controllerDeviceId);
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            ThreadUtils.isMainThread();
            updateStateFromPlayback(playbackState);
            updatePlaybackState();
        }

        // Handles the end of a track. The finished track's bookmark is reset to 0 so it will
        // restart from the beginning; playback then moves on or stops.
        @Override
        public void onStateChanged(String controllerDeviceId) {
            if (DEBUG) Logger2.info(TAG, "mPlaybackCallbacks.onCompletion(): controllerDeviceId=" + controllerDeviceId);
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            ThreadUtils.isMainThread();

            // Stricter than the other handlers: TextUtils.equals(null, id) is false, so a null
            // controller id is ignored here as well, unless getControllerDeviceId also returned
            // null.
            if (!TextUtils.equals(controllerDeviceId, getControllerDeviceId())) {
                if (DEBUG) Logger2.info(TAG, "  ignoring...playback was initiated by a different device: " + controllerDeviceId);
                return;
            }

            final QueueItem currTrack = (sPlayback == null) ? null : sPlayback.getCurrentTrack();
            if (currTrack != null) {
                Bookmarks.savePosition(getApplicationContext(), currTrack.getPlaybackSource(), 0L);
            }

            // Tracks whose parent is remote are not advanced here. They fall through to a stop
            // that saves no resume position.
            boolean proxied = (currTrack != null) && currTrack.getPlaybackSource().getParent().isRemote();
            if (!proxied && PlaylistNavigator.playNext(sPlayback, false, false)) {
                if (ServiceGate.onServiceStart(MusicService.this, 1)) {
                    // Passing false skips saveResumePosition for this automatic advance, so
                    // nothing is read from the renderer at the end of a track.
                    startPlayRequest(false);
                } else {
                    if (DEBUG) Logger2.info(TAG, "Stopping due to Billing prompt [2407]");
                    if (sPlayback != null) {
                        sPlayback.disconnect();
                    }
                }
            } else {
                // Stops without an error and without saving a resume position, which keeps the 0
                // bookmark written above.
                handleStopRequest(null, false);
            }

            updateMetadata();
            scheduleSaveQueue();
        }
    };

    /**
     * Reacts to app-wide preference changes. Each recognised key triggers one action, and other
     * keys are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mDefaultPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if (DEBUG) Logger2.info(TAG, "mDefaultPrefsChangeListener.onSharedPreferenceChanged: key=" + key);
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            if (key.equals("-wanted-route-id-")) {
                // Route changes go through onWantedRouteIdChanged, which only resets the player
                // when one is attached and the id really differs.
                final String newRouteId = RouteStore.getWantedRouteId(MusicService.this);
                onWantedRouteIdChanged(newRouteId);
            } else if (TextUtils.equals(key, CastPreferences.getIncompatibleFormatKey(MusicService.this))) {
                loadIncompatibleFormatAction();
            } else if (TextUtils.equals(key, CastPreferences.getGaplessKey(MusicService.this))
                    || TextUtils.equals(key, CastPreferences.getVolumeNormKey(MusicService.this))) {
                // Gapless and volume-normalisation changes disconnect the renderer and clear
                // cached stream info, so the next play rebuilds its stream with the new settings.
                // With no renderer attached, nothing is cleared.
                if (sPlayback != null) {
                    sPlayback.disconnect();
                    PlaybackResetHelper.clearStreamInfo(null);
                }
            } else if (TextUtils.equals(key, RendererSettings.getMcpModeKey(MusicService.this))) {
                // Only UPnP renderers react to the MCP mode key: their device queue is reloaded.
                if (sPlayback instanceof UpnpPlayback) {
                    ((UpnpPlayback) sPlayback).reloadDeviceQueue();
                }
            } else if (TextUtils.equals(key, MusicService.this.getString(R.string.prefKeyRendererType))) {
                // Only republishes the playback state; the renderer itself is kept.
                updatePlaybackState();
            }
        }
    };

    /**
     * Watches per-route renderer settings. Keys are matched against the wanted route id, so
     * changes for other routes, and any change while no route is wanted, are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mRendererPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if (DEBUG) Logger2.info(TAG, "mRendererPrefsChangeListener.onSharedPreferenceChanged: key=" + key);
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            final String routeId = RouteStore.getWantedRouteId(getApplicationContext());
            if (routeId == null) {
                return;
            }
            // Unlike the app-wide listener, this one clears stream info even when no renderer is
            // attached.
            if (RendererSettings.isGaplessKey(routeId, key)) {
                if (sPlayback != null) {
                    sPlayback.disconnect();
                }
                PlaybackResetHelper.clearStreamInfo(null);
            } else if ((RendererSettings.isVolumeKey(routeId, key)
                    || RendererSettings.isMaxVolumeKey(routeId, key)
                    || RendererSettings.isEventingKey(routeId, key)
                    || RendererSettings.isDurationTaKey(routeId, key)
                    || RendererSettings.isToPiKey(routeId, key))
                    && (sPlayback instanceof UpnpPlayback)) {
                ((UpnpPlayback) sPlayback).reloadDeviceQueue();
            }
        }
    };

    /**
     * Index into TICKER_FRAMES, advanced on every non-null widget message.
     */
    private int mTickerIndex = 0;
    /**
     * Three frames cycled by index % 3. A message "Loading" shows as "Loading...  ", then "Loading
     * ... ", then "Loading  ...", then starts over.
     */
    private String[] TICKER_FRAMES = {"...  ", " ... ", "  ..."};

    /**
     * Maps sleep-timer completion codes. Codes 1 and 4 are ignored, 2 stops at once, 3 waits for
     * the current song, 5 calls onSleepTimerCancelled, and any other code asserts. Nothing happens
     * while no renderer is attached.
     */
    private CompletionListener mSleepTimerListener = new CompletionListener() {
        @Override
        public void onComplete(int code) {
            ThreadUtils.assertMainThread();
            if (sPlayback == null) {
                return;
            }
            switch (code) {
                case 1:
                case 4:
                    break;
                case 2:
                    if (DEBUG) Logger2.info(TAG, "PlaybackSleepTimer: EXPIRY_STOP_NOW");
                    onSleepTimerExpired(false);
                    break;
                case 3:
                    if (DEBUG) Logger2.info(TAG, "PlaybackSleepTimer: EXPIRY_WAIT_FOR_SONG_COMPLETION");
                    onSleepTimerExpired(true);
                    break;
                case 5:
                    if (DEBUG) Logger2.info(TAG, "PlaybackSleepTimer: EXPIRY_CANCELLED");
                    onSleepTimerCancelled();
                    break;
                default:
                    ContentApplication.assertFail();
                    break;
            }
        }
    };

    /**
     * Stores the current track's resume point in Bookmarks, using the renderer's getVolume()
     * value. With no renderer, no track, or a value of 0 or less, nothing is written, so an
     * existing bookmark survives.
     */
    private void saveResumePosition() {
        Renderer p = sPlayback;
        if (p == null) {
            return;
        }
        final QueueItem t = p.getCurrentTrack();
        if (t == null) {
            return;
        }
        int pos = sPlayback.getVolume();
        if (pos <= 0) {
            return;
        }
        Bookmarks.savePosition(getApplicationContext(), t.getPlaybackSource(), pos);
    }

    /**
     * Static entry for other components. It sends an ACTION_CMD intent asking the service to bind
     * to the UPnP service, and onStartCommand skips startForeground for this command. startService
     * can throw, for example when background starts are not allowed; the exception is only logged.
     */
    public static void bindToUpnp(Context context) {
        Intent i = new Intent(context, MusicService.class);
        i.setAction("com.evdelin.musicservice.ACTION_CMD");
        i.putExtra("com.evdelin.musicservice.CMD_NAME", "com.evdelin.musicservice.CMD_BIND_TO_UPNP");
        try {
            context.startService(i);
        } catch (Exception e) {
            Logger2.logException(TAG, e);
        }
    }

    /**
     * Ready means the binder is set and MediaStoreProvider's proxy URL does not end in ":0".
     * runWithUpnpService polls this check.
     */
    private boolean isUpnpServiceReady() {
        return (mUpnpBinder != null) && !MediaStoreProvider.getProxyUrl().endsWith(":0");
    }

    /**
     * Publishes the renderer's current state with no error message.
     */
    protected void updatePlaybackState() {
        updatePlaybackStateCompat(null, 0);
    }

    private boolean isCastPlayback() {
        return sPlayback instanceof CastPlayback;
    }

    /**
     * The checks run in order and the first match decides. A local selected device gives true;
     * disallowed ads give false; a wanted local route gives false. Otherwise the result is true
     * only for a MediaStoreProvider renderer or when isInternetRadioWanted holds.
     */
    public static boolean isAdsDisabled() {
        if (MediaLibraryHelper.getSelectedDevice(ContentApplication.getAppContext()).isLocal()) {
            return true;
        }
        if (!ContentApplication.isAdsAllowed(ContentApplication.getAppContext())) {
            return false;
        }
        if (RouteStore.isLocalWanted(ContentApplication.getAppContext())) {
            return false;
        }
        return (RendererRegistry.getCurrentRenderer() instanceof MediaStoreProvider) || isInternetRadioWanted();
    }

    /**
     * A null message passes through unchanged and clears the widget text; a non-null message gets
     * the next ticker frame.
     */
    private void updateWidgetMessage(String message) {
        WidgetProviderBase p = BaseApplication.getWidgetProvider(getApplication());
        if (p != null) p.updateWidget(this, (message != null) ? message + TICKER_FRAMES[mTickerIndex++ % 3] : message);
    }

    /**
     * True only for a wanted Cast route with local or remote gapless enabled;
     * isProxyProcessingEnabled returns this same value.
     */
    public static boolean isInternetRadioWanted() {
        return RouteStore.isCastWanted(ContentApplication.getAppContext())
                && (CastPreferences.isLocalGaplessEnabled() || CastPreferences.isRemoteGaplessEnabled());
    }

    /**
     * updateMetadata passes true when the track has no cover; updateMetadataArt passes true after
     * art arrives.
     */
    private void updateWidgetArt(boolean isDefaultAlbumArt) {
        WidgetProviderBase p = BaseApplication.getWidgetProvider(getApplication());
        if (p != null) p.setWidgetActive(this, isDefaultAlbumArt);
    }

    /**
     * Resets all four inputs of serviceNeedsToBeInForeground. setPreparingForPlayback recomputes
     * the foreground state itself if that flag was set, and callers follow with their own
     * updateForegroundModeAndLocks call.
     */
    private void clearForegroundFlags() {
        mForceForeground = false;
        mHandlingStartForeground = false;
        mStartCount = 0;
        setPreparingForPlayback(false, false);
    }

    private boolean isUpnpPlayback() {
        return sPlayback instanceof UpnpPlayback;
    }

    /**
     * Called by updatePlaybackStateCompat for each published change that is not position-only; it
     * reaches the widget through onWidgetDisabled.
     */
    private void notifyWidgetPlaybackChanged() {
        WidgetProviderBase p = BaseApplication.getWidgetProvider(getApplication());
        if (p != null) p.onWidgetDisabled(this);
    }

    /**
     * Decides whether the renderer must be reset before playing. An explicit FALSE from
     * checkPlayerRecreateRequired connects at once. TRUE or null runs a forced reCreateMediaPlayer
     * and connects when it completes, whatever its result code. With no renderer, the preparing
     * flag is force-cleared and nothing plays.
     */
    private void preparePlayback() {
        if (DEBUG) checkForeground();
        if ((sPlayback != null) && (getMediaPlayer() != null)) {
            checkPlayerRecreateRequired(new ObjectCallback<Boolean>() {
                @Override
                public void handle(Boolean recreate) {
                    if ((recreate != null) && !recreate) {
                        connectAndPlay();
                    } else {
                        reCreateMediaPlayer(new CompletionListener() {
                            @Override
                            public void onComplete(int resultCode) {
                                connectAndPlay();
                            }
                        }, true);
                    }
                }
            });
            return;
        }
        if (DEBUG) Logger2.debug(TAG, "    aborting...mPlayback==null OR getMediaPlayer()==null");
        setPreparingForPlayback(false, true);
    }

    /**
     * Reads the session controller's state rather than the renderer's, so the answer reflects what
     * was last published. It is false when the session or controller is missing.
     */
    private boolean isPlaying() {
        MediaSessionCompat mediaSession = mSession;
        if (mediaSession == null) return false;
        MediaControllerCompat controller = mediaSession.getController();
        if (controller == null) return false;
        return PlaybackStates.isActive(controller.getPlaybackState());
    }

    // Reports whether the current local player type no longer matches the required one
    private void checkPlayerRecreateRequired(final ObjectCallback<Boolean> callback) {
        // Cast and UPnP renderers never need recreation. For local players, a null or TRUE from
        // isExoPlayerRequired means ExoPlayer is needed, so a LocalMediaPlayer gives TRUE. FALSE
        // means MediaPlayer, so an ExoPlayback gives TRUE. For example, an ALAC track on a
        // LocalMediaPlayer reports TRUE.
        Renderer p = sPlayback;
        if (!(p instanceof LocalMediaPlayer) && !(p instanceof ExoPlayback)) {
            callback.handle(Boolean.FALSE);
        } else {
            isExoPlayerRequired(new ObjectCallback<Boolean>() {
                @Override
                public void handle(Boolean useExoPlayer) {
                    if ((useExoPlayer != null) && !useExoPlayer) {
                        callback.handle(sPlayback instanceof ExoPlayback);
                    } else {
                        callback.handle(sPlayback instanceof LocalMediaPlayer);
                    }
                }
            });
        }
    }

    /**
     * Brings the renderer to a connected state and then plays. A renderer that already reports
     * isPrepared is replaced: it is detached, a new one is created for the wanted route, and a
     * fresh state machine is built. A connected renderer plays at once. Otherwise the play is
     * parked as ACTION_PLAY_PREPARED and resumed from the renderer's completion callback.
     */
    private void connectAndPlay() {
        if (DEBUG) checkForeground();

        Renderer p = sPlayback;
        if ((p != null) && p.isPrepared()) {
            detachPlayback();
            createMediaPlayer();
            MediaServiceStateMachine manager = mStateManager;
            if (manager != null) {
                manager.destroy();
            }
            mStateManager = new MediaServiceStateMachine();
            mStateManager.init(this);
        }

        Renderer mp = getMediaPlayer();
        if ((mp != null) && mp.isConnected2()) {
            doHandlePlayRequest();
            return;
        }
        if (DEBUG) Logger2.info(TAG, "Media player is not connected. Calling connect and waiting for onConnect().");
        // Set before the callback is registered, so runPendingAction finds it; any action
        // scheduled in between would replace it.
        mPendingAction = PendingAction.ACTION_PLAY_PREPARED;
        startServiceIfRequired();
        setPreparingForPlayback(true, false);
        // Result 0 runs the parked action; any other result force-clears the preparing flag. In
        // both cases an idle stop is considered afterwards.
        sPlayback.setCallback(new CompletionListener() {
            @Override
            public void onComplete(int resultCode) {
                if (isDestroyed()) {
                    return;
                }
                if (resultCode == 0) {
                    runPendingAction();
                } else {
                    setPreparingForPlayback(false, true);
                }
                scheduleStopServiceIfRequired();
            }
        });
    }

    /**
     * Destroyed means releaseMediaSession has run, which onDestroy does near its end.
     */
    private boolean isDestroyed() {
        return mSession == null;
    }

    /**
     * Sends one analytics error line: v<version>:<error>:<mime>:<stream key>:<route
     * info>:iid=<controller id>:<last logged error>. A null error becomes ERROR-UNK. Route info
     * holds the name, device type and gapless flag for UPnP, and the name, gapless and proxy flags
     * for Cast. It is local-playback for a local id or when no device is wanted, and ??? for any
     * other id.
     */
    private void logPlaybackError(String error) {
        mAnalytics.logEvent("Playback_Error");
        mAnalytics.logMessage("play_error_count");
        if (error == null) {
            error = "ERROR-UNK";
        }
        QueueItem item = PlaylistNavigator.getCurrentTrack();
        Item2 resource;
        String trackInfo;
        if ((item != null) && ((resource = item.getPlaybackSource().getCurrent()) != null)) {
            trackInfo = resource.getMime() + ":" + item.getStreamKey();
        } else {
            trackInfo = "METADATA-UNK";
        }
        RouteDevice device = RouteStore.getWantedDevice(this);
        String routeInfo = "local-playback";
        if (device != null) {
            String name = device.getDisplayName();
            if (RouteStore.isUpnpId(device.getDeviceId())) {
                routeInfo = name + ":n=" + device.getDeviceType()
                        + ":gp=" + RendererSettings.isGapless(this, device.getDeviceId());
            } else if (RouteStore.isCastId(device.getDeviceId())) {
                routeInfo = name + ":gp=" + CastPreferences.isLocalGaplessEnabled() + ":proxy=" + isProxyUsed();
            } else if (!RouteStore.isLocalId(device.getDeviceId())) {
                routeInfo = "???";
            }
        }
        String lastError = (String) ContentApplication.getErrorLog().peekLast();
        String loggedError = (lastError == null) ? "LOGGED-ERROR-NONE" : lastError;
        String msg = "v" + ContentApplication.getVersionName() + ":" + error + ":" + trackInfo + ":" + routeInfo
                + ":iid=" + getControllerDeviceId() + ":" + loggedError;
        if (DEBUG) {
            Logger2.error(TAG, msg);
        }
        ContentApplication.trackErrorEvent(getApplication(), "PlaybackError", msg);
    }

    /**
     * Runs on a background thread. It records the play in analytics and PlayHistory, warns when a
     * station plays on a UPnP renderer, and asks mNotifier for an idle check. Nothing is recorded
     * when there is no current media.
     */
    private void logPlayStarted() {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                TrackInfo media = PlaylistNavigator.getCurrentMedia();
                if (media == null) {
                    return;
                }
                if (media.getParent().isStation()) {
                    if (isUpnpPlayback()) {
                        FeedbackBroadcastReceiver.sendWithId(MusicService.this,
                                "MusicService.ShoutcastUpnpRendererWarning", "", R.string.shoutcastUpnpWarning);
                    }
                    mAnalytics.logEvent("Play_Shoutcast");
                } else {
                    mAnalytics.logEvent("Play_Track");
                }
                mAnalytics.logMessage("play_count");
                PlayHistory.record(media);
                if (mNotifier != null) {
                    mNotifier.scheduleIdleCheck();
                }
            }
        });
    }

    /**
     * Final step of a play request: binds the server service when needed, then asks the state
     * machine for MSS_PLAYING and reacts to the result code. Code 0 clears the pending-action
     * feedback and starts scrobbling. Code 100 means the device cannot play the song, 300 that
     * audio focus failed, and 5 a timeout.
     */
    private void doHandlePlayRequest() {
        if (DEBUG) Logger2.info(TAG, "Entered doHandlePlayRequest()");
        if (DEBUG) checkForeground();

        // A bind is only needed when the renderer is not local and either the track needs the
        // local server or the renderer is UPnP. Bind failures are logged and asserted, not
        // rethrown.
        if (!isLocalPlayback() && (isLocalServerRequired(PlaylistNavigator.getCurrentTrack()) || isUpnpPlayback())) {
            try {
                BaseApplication.bindService(getApplication(), mUpnpBinder);
            } catch (Exception e) {
                Logger2.error(TAG, "checkServlets: " + e.toString());
                ContentApplication.assertFailWithCause(e);
            }
        }

        MediaServiceStateMachine manager = mStateManager;
        if (manager == null) {
            return;
        }
        // The callback may arrive after the service is destroyed; it then does nothing and leaves
        // the preparing flag as it is.
        manager.transitionTo(MediaServiceStateMachine.LifecycleState.MSS_PLAYING, new MediaServiceStateMachine.StateChangeCallback() {
            @Override
            public void onStateChanged(int resultCode, MediaServiceStateMachine.LifecycleState state) {
                if (isDestroyed()) {
                    return;
                }
                if (resultCode == 0) {
                    FeedbackBroadcastReceiver.sendCancel(MusicService.this, "MS.FEEDBACK_RECEIVER_CATEGORY_PENDING_ACTION");
                    reschedulePrepareItems();
                    if ((mNotifier != null) && isScrobblingEnabled()) {
                        final QueueItem current = PlaybackManager.getInstance().getCurrentSong();
                        if (current != null) {
                            mNotifier.updatePlayingNow(current.getId());
                            if (sPlayback != null) {
                                mNotifier.scheduleScrobble(current, sPlayback.getVolume());
                            }
                        }
                    }
                } else if (resultCode == 100) {
                    String deviceName = RouteStore.getWantedDeviceName(MusicService.this);
                    // When skipping is allowed, the renderer is unpaused, a skip is scheduled
                    // mStopDelayMs later and a warning is shown. The skip checks canSkipOnError
                    // again when it fires.
                    if (canSkipOnError()) {
                        String msg = deviceName + " cannot play this song - skipping to next ...";
                        if (sPlayback != null) {
                            sPlayback.setPaused(false);
                        }
                        schedulePendingAction(PendingAction.ACTION_SKIP_TO_NEXT, mStopDelayMs);
                        FeedbackBroadcastReceiver.sendWarning(MusicService.this, "MS.FEEDBACK_RECEIVER_CATEGORY_PENDING_ACTION", msg);
                        scheduleSaveQueue();
                    } else {
                        String msg = deviceName + " cannot play this song - incompatible format";
                        // A missing or empty child list for the current collection means there was
                        // no audio URL at all; that text replaces the incompatible-format message.
                        final TrackInfo coll = PlaybackManager.getInstance().getCurrentCollection();
                        if (coll != null) {
                            final CopyOnWriteArrayList items = coll.getChildren();
                            if ((items == null) || (items.size() == 0)) {
                                msg = "Cannot play this song - missing audio URL";
                            }
                        }
                        // Only a Cast renderer with the alternate preferred source stops here. In
                        // other cases the message is built but not sent, and playback is left as
                        // it is.
                        if (isCastPlayback() && (mPreferredSource == CastPreferences.actionAlternate)) {
                            stopWithError(msg);
                            FeedbackBroadcastReceiver.sendDefault(MusicService.this, "MS.FEEDBACK_RECEIVER_CATEGORY_PENDING_ACTION", msg);
                            scheduleStopServiceIfRequired();
                        }
                    }
                } else if (resultCode == 300) {
                    FeedbackBroadcastReceiver.sendDefault(MusicService.this, "MS.FEEDBACK_RECEIVER_CATEGORY_ERROR", "Failed to get audio focus");
                } else if (resultCode == 5) {
                    FeedbackBroadcastReceiver.sendWithExtras(MusicService.this, PlaybackFragmentBase.FEEDBACK_ERROR_ACTION, "Timeout error", 1500, null);
                } else if (DEBUG) {
                    Logger2.error(TAG, "Error in doHandlePlayRequest(): code=" + resultCode + ", newState=" + state);
                }
                // Failures force the update, so foreground mode is recomputed even when the flag
                // was already clear.
                setPreparingForPlayback(false, resultCode != 0);
            }
        });
    }

    /**
     * Answers TRUE when ExoPlayer must be used: for loaded tracks, OPUS below API 29, ALAC,
     * ID3_FLAC, MKA, or when ExoPlayerPrefs forces it. Otherwise it answers FALSE. The resource
     * checked is the selected one, or the first child when none is selected. For example, an
     * OPUS-encoded first child gives TRUE on API 28, while on API 29 the same track falls through
     * to the preference check.
     */
    private void checkExoPlayerRequired(TrackInfo t, ObjectCallback<Boolean> callback) {
        if (t.isLoaded()) {
            callback.handle(Boolean.TRUE);
            return;
        }

        Item2 s = t.getCurrent();
        if (s == null) {
            final CopyOnWriteArrayList items = t.getChildren();
            if ((items != null) && (items.size() > 0)) {
                s = (Item2) items.get(0);
            }
        }
        if (s != null) {
            if ((Build.VERSION.SDK_INT < 29)
                    && ((s.getCodec() == AudioFormats.FileFormat.OPUS) || (s.getEncoding() == AudioFormats.Codec.OPUS))) {
                callback.handle(Boolean.TRUE);
                return;
            }
            if (s.getEncoding() == AudioFormats.Codec.ALAC) {
                callback.handle(Boolean.TRUE);
                return;
            }
            if (s.getEncoding() == AudioFormats.Codec.ID3_FLAC) {
                callback.handle(Boolean.TRUE);
                return;
            }
            if (s.getCodec() == AudioFormats.FileFormat.MKA) {
                callback.handle(Boolean.TRUE);
                return;
            }
        } else if (DEBUG) {
            Logger2.error(TAG, "Playback resource not set when checking if ExoPlayer is required");
        }
        if (ExoPlayerPrefs.isForced(this)) {
            callback.handle(Boolean.TRUE);
            return;
        }
        callback.handle(Boolean.FALSE);
    }

    /**
     * Fetches the cover, or the image when there is no cover, through AlbumArtCache; items with
     * neither keep their current metadata. The result goes to updateMetadataArt, which publishes
     * it only if the item is still current.
     */
    private void loadAlbumArt(final QueueItem item) {
        final TrackInfo t = item.getPlaybackSource();
        UriSpec albumArtUri = t.getCover();
        if (albumArtUri == null) {
            albumArtUri = t.getImage();
        }
        if (albumArtUri == null) {
            return;
        }
        AlbumArtCache.getInstance().fetch2(getApplicationContext(), albumArtUri.getUri(), new AlbumArtCache.AlbumArtFetchListener() {
            @Override
            public void onLoaded(Uri path, Bitmap artImage, Bitmap iconImage) {
                updateMetadataArt(item, t, artImage, iconImage);
            }
        });
    }

    // Supported PlaybackStateCompat actions
    private long getAvailableActions() {
        return 12087L;
    }

    /**
     * Acts only when a renderer is attached with a known route and the new id differs. The
     * non-forced reCreateMediaPlayer checks the route again after waiting for transitions, and its
     * result is ignored.
     */
    private void onWantedRouteIdChanged(String newRouteId) {
        if (DEBUG) Logger2.info(TAG, "onWantedRouteIdChanged: newRouteId=" + newRouteId);
        String routeId = mRouteId;
        if ((routeId != null) && (sPlayback != null)) {
            if (TextUtils.equals(routeId, newRouteId)) {
                return;
            }
            reCreateMediaPlayer(new CompletionListener() {
                @Override
                public void onComplete(int code) {
                }
            }, false);
        }
    }

    /**
     * Cancels any queued prepare request before asking for a new one.
     */
    private void reschedulePrepareItems() {
        MusicServiceJobHandler notifier = mNotifier;
        if (notifier == null) return;
        notifier.cancelPrepareItems();
        mNotifier.requestPrepareItems();
    }

    /**
     * Static access to the attached renderer's capabilities; null when no renderer is attached.
     */
    public static DeviceCaps getDeviceCaps() {
        Renderer p = getPlayback();
        if (p != null) {
            return p.getDeviceCaps();
        }
        return null;
    }

    /**
     * Takes the player back through MSS_UNITIALISED to MSS_STOPPED when the route changed or when
     * forced. A background task first waits up to 5 seconds for running transitions. Back on the
     * main thread, it saves the resume point, makes both transitions, reselects the current song's
     * resource and reports 0. It reports 1 when destroyed or cancelled, when unforced with an
     * unchanged route, when the route, renderer or state machine is missing, or when the first
     * transition fails, which also resets playback.
     */
    private void reCreateMediaPlayer(final CompletionListener listener, final boolean force) {
        if (isDestroyed()) {
            ContentApplication.assertFail();
            listener.onComplete(1);
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (DEBUG) {
                    Logger2.info(TAG, "reCreateMediaPlayer...sleeping while waiting for pending state transitions to complete");
                }
                // The loop sleeps 100 ms at most 50 times: retries counts down from 50 to 1 while
                // sleeping and breaks at 0, about 5 seconds in all.
                int retries = 50;
                while ((mStateManager != null) && mStateManager.isTransitioning()) {
                    if (retries-- <= 0) {
                        break;
                    }
                    ThreadUtils.sleepQuietly(100L);
                }
                if ((mStateManager != null) && mStateManager.isTransitioning()) {
                    if (DEBUG) {
                        Logger2.info(TAG, "reCreateMediaPlayer...timed out waiting for pending state transitions to completed");
                    }
                } else if (DEBUG) {
                    Logger2.info(TAG, "reCreateMediaPlayer...no pending state transitions");
                }
                return null;
            }

            @Override
            protected void onCancelled(Void v) {
                listener.onComplete(1);
            }

            @Override
            protected void onPostExecute(Void v) {
                if (DEBUG) Logger2.info(TAG, "reCreateMediaPlayer...onPostExecute");
                // A null mRouteId means detachPlayback ran without a new attachment, which counts
                // as the player having gone away.
                if ((mRouteId != null) && (sPlayback != null) && (mStateManager != null)) {
                    if (!force) {
                        String routeId = getWantedRouteId();
                        // getWantedRouteId returns "" when there is no route, matching the "" that
                        // attachPlayback stores, so two empty routes compare equal.
                        if (TextUtils.equals(mRouteId, routeId)) {
                            if (DEBUG) Logger2.info(TAG, "reCreateMediaPlayer...route has not changed");
                            listener.onComplete(1);
                            return;
                        }
                    }
                    // A transition still running after the wait is reset before the new transition
                    // starts.
                    if (mStateManager.isTransitioning()) {
                        if (DEBUG) {
                            Logger2.warn(TAG, "reCreateMediaPlayer...state is changing...rats...resetting state manager");
                        }
                        mStateManager.reset();
                    }
                    saveResumePosition();
                    if (DEBUG) Logger2.info(TAG, "reCreateMediaPlayer...moving back to uninitialised state");
                    mStateManager.transitionTo(MediaServiceStateMachine.LifecycleState.MSS_UNITIALISED,
                            new MediaServiceStateMachine.StateChangeCallback() {
                        @Override
                        public void onStateChanged(int resultCode, MediaServiceStateMachine.LifecycleState state) {
                            updatePlaybackState();
                            PlaybackResetHelper.clearStreamInfo(null);
                            if (resultCode == 0) {
                                if (mStateManager != null) {
                                    if (DEBUG) Logger2.info(TAG, "reCreateMediaPlayer...clearing preferred audio resource info");
                                    if (DEBUG) Logger2.info(TAG, "reCreateMediaPlayer...moving to stopped state");
                                    mStateManager.transitionTo(MediaServiceStateMachine.LifecycleState.MSS_STOPPED,
                                            new MediaServiceStateMachine.StateChangeCallback() {
                                        @Override
                                        public void onStateChanged(int stoppedCode, MediaServiceStateMachine.LifecycleState stoppedState) {
                                            QueueItem current = PlaybackManager.getInstance().getCurrentSong();
                                            if (current != null) {
                                                selectResource(current, new IntStringCallback() {
                                                    @Override
                                                    public void onResult(int code, String msg) {
                                                        updateMetadata();
                                                    }
                                                });
                                            }
                                            // Reported at once. The resource selection started
                                            // above finishes later and only refreshes metadata.
                                            listener.onComplete(0);
                                        }
                                    });
                                } else {
                                    listener.onComplete(0);
                                }
                            } else {
                                Logger2.error(TAG, "reCreateMediaPlayer...error moving to unitialised state");
                                try {
                                    resetPlayback();
                                } catch (Exception e) {
                                    ContentApplication.assertFail();
                                }
                                listener.onComplete(1);
                            }
                        }
                    });
                    return;
                }
                if (DEBUG) Logger2.info(TAG, "reCreateMediaPlayer...media player has gone away");
                listener.onComplete(1);
            }
        }.execute();
    }

    /**
     * Static entry that forces a reset on the main thread for the service that owns the attached
     * renderer. Nothing happens when there is no renderer or its service is gone.
     */
    public static void resetMediaPlayer() {
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                final Renderer p = getPlayback();
                if (p != null) {
                    final MusicService service = p.getService();
                    if ((service != null) && !service.isDestroyed()) {
                        service.reCreateMediaPlayer(new CompletionListener() {
                            @Override
                            public void onComplete(int code) {
                            }
                        }, true);
                    }
                }
            }
        });
    }

    public static synchronized Renderer getPlayback() {
        return sPlayback;
    }

    /**
     * The instanceof checks run in order, so a class matching several types gets the first name;
     * unknown renderers give ???.
     */
    public static String getPlaybackTypeName() {
        Renderer p = sPlayback;
        if (p == null) {
            return "NONE";
        }
        if (p instanceof LocalMediaPlayer) {
            return "LocalPlayback";
        }
        if (p instanceof ExoPlayback) {
            return "ExoPlayback";
        }
        if (p instanceof CastPlayback) {
            return "CastPlayback";
        }
        if (p instanceof UpnpPlayback) {
            return "UpnpPlayback";
        }
        return "???";
    }

    /**
     * Sixty minutes between an idle check and the stop check it schedules.
     */
    private long getStopServiceDelay() {
        return TimeUtils.minutesToMillis(60L);
    }

    /**
     * Runs the parked action. The slot is read and reset to ACTION_NONE before the switch, so an
     * action that schedules another one keeps it. A destroyed service drops the action and leaves
     * the slot untouched.
     */
    private void runPendingAction() {
        if (DEBUG) {
            Logger2.info(TAG, "runPendingAction: action=" + mPendingAction);
        }
        FeedbackBroadcastReceiver.sendCancel(this, "MS.FEEDBACK_RECEIVER_CATEGORY_PENDING_ACTION");
        if (mSession == null) return;

        final PendingAction action = mPendingAction;
        mPendingAction = PendingAction.ACTION_NONE;
        switch (action) {
            case ACTION_SKIP_TO_NEXT:
                // Checked again when the action fires, since the queue position and the preference
                // can change during the delay.
                if (canSkipOnError()) {
                    PlaylistNavigator.playNext(sPlayback, true, false);
                    updateMetadata();
                    handlePlayRequest();
                } else {
                    setPreparingForPlayback(false, true);
                }
                break;
            case ACTION_PLAY_PREPARED:
                // If the queue has lost its current track by the time the connection completes,
                // only the preparing flag is cleared.
                if (PlaylistNavigator.hasCurrentTrack()) {
                    if (DEBUG) checkForeground();
                    doHandlePlayRequest();
                } else {
                    setPreparingForPlayback(false, true);
                }
                break;
            case ACTION_SCHEDULE_SERVICE_STOP_IF_REQUIRED:
                stopServiceIfRequired();
                break;
            case ACTION_STOP_IF_PAUSED: {
                Renderer p = sPlayback;
                // Stops only when the renderer still reports paused. Without a renderer the
                // fallback 1 never equals STATE_PAUSED.
                if (((p != null) ? p.getVolumeLevel() : 1) == PlaybackStateCompat.STATE_PAUSED) {
                    handleStopRequest();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Schedule a PendingAction to be executed after a delay.
     * @param pa
     * @param delay In milliseconds
     */
    private void schedulePendingAction(final PendingAction pa, final long delay) {
        if (DEBUG) {
            Logger2.info(TAG, "schedulePendingAction: action=" + pa + ", delay=" + delay);
        }
        ThreadUtils.isMainThread();
        startServiceIfRequired();
        mPendingAction = pa;
        // new Handler() uses the calling thread's looper, so this method expects the main thread.
        // The runnable reads the slot when it fires: a newer action replaces this one, and after
        // clearPendingAction the timer does nothing except cancel the pending-action feedback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runPendingAction();
            }
        }, delay);
    }

    /**
     * Empty in release builds and when no instance has been recorded.
     */
    public static String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        if (DEBUG) {
            MusicService s = sInstance;
            if (s == null) {
                return "";
            }
            sb.append("MusicService.mForceForegound=").append(s.mForceForeground).append("\n");
            MediaNotificationManager mnm = s.mForegroundManager;
            if (mnm != null) {
                sb.append(mnm.getDebugInfo());
            }
        }
        return sb.toString();
    }

    /**
     * Live items and station records need their stream format resolved before they play, and the
     * preparing flag keeps the service in the foreground during the lookup. Progress and messages
     * are shown as feedback; a message ends preparation, and onDone continues with preparePlayback
     * on the main thread. Other items go straight to preparePlayback.
     */
    private void prePrepareResources() {
        if (DEBUG) checkForeground();
        final QueueItem item = PlaylistNavigator.getCurrentTrack();
        if ((item != null) && (item.getPlaybackSource().isLive() || item.getPlaybackSource().getParent().isStationRecord())) {
            setPreparingForPlayback(true, false);
            new ResourceSelector().resolveStreamFormatAsync(item.getPlaybackSource(), new StatusListener<String>() {

                private void restartOnMain() {
                    ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            preparePlayback();
                        }
                    });
                }

                @Override
                public void onMessage(String msg) {
                    // The prePrepareError text is sent as a playback error with code 1501; any
                    // other message is sent as a plain notice.
                    if (TextUtils.equals(msg, getString(R.string.prePrepareError))) {
                        FeedbackBroadcastReceiver.sendWithExtras(MusicService.this, PlaybackFragmentBase.FEEDBACK_ERROR_ACTION, msg, 1501, null);
                    } else {
                        FeedbackBroadcastReceiver.sendDefault(MusicService.this, "PrePrepareResources", msg);
                    }
                    ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            setPreparingForPlayback(false, true);
                        }
                    });
                }

                @Override
                public void onDone() {
                    FeedbackBroadcastReceiver.sendCancel(MusicService.this, "PrePrepareResources");
                    restartOnMain();
                }

                @Override
                public void onProgress(int cur, int total, String progress) {
                    FeedbackBroadcastReceiver.sendInfo(MusicService.this, "PrePrepareResources", progress);
                }
            });
        } else {
            preparePlayback();
        }
    }

    /**
     * Reports 0 without doing any work when isResourceSelectionRequired is false. Otherwise the
     * ResourceSelector result is mapped: 100 passes through with no message, and any other
     * non-zero code carries the track's error text or "Cannot play song". A 0 becomes 1 with "No
     * playable resource found" when no resource ended up selected. The callback may be null.
     */
    private void selectPreferredResourceAsync(final QueueItem item, DeviceCaps deviceCaps, boolean checkHd, final IntStringCallback callback) {
        if (!isResourceSelectionRequired(item.getPlaybackSource(), checkHd, deviceCaps)) {
            if (callback != null) {
                callback.onResult(0, null);
            }
            return;
        }
        if (DEBUG) {
            Logger2.info(TAG, "calling selectPreferredResourceAsync(): track=" + item.getPlaybackSource().getTitle());
        }
        new ResourceSelector().selectPreferredResourceAsync(item.getPlaybackSource(), deviceCaps, checkHd, new CompletionListener() {
            @Override
            public void onComplete(int code) {
                if (DEBUG) {
                    Logger2.info(TAG, "selectPreferredResourceAsync.onComplete: code=" + code);
                }
                // Metadata is refreshed only when the item is still current after the asynchronous
                // selection.
                if (item == PlaylistNavigator.getCurrentTrack()) {
                    updateMetadata();
                }
                String msg = null;
                if (code != 0) {
                    if (code != 100) {
                        msg = item.getPlaybackSource().getErrorMessage();
                        if (TextUtils.isEmpty(msg)) {
                            msg = "Cannot play song";
                        }
                    }
                    if (callback != null) {
                        callback.onResult(code, msg);
                    }
                    return;
                }
                if (item.getPlaybackSource().getCurrent() == null) {
                    if (callback != null) {
                        callback.onResult(1, "No playable resource found");
                    }
                } else if (callback != null) {
                    callback.onResult(0, null);
                }
            }
        });
    }

    /**
     * Dispatches one command per intent. With ACTION_CMD the command comes from the CMD_NAME
     * extra; otherwise the intent action itself is matched, so most branches accept either form.
     * Intents that match no branch are ignored.
     */
    final void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        String cmd;
        if ("com.evdelin.musicservice.ACTION_CMD".equals(action)) {
            cmd = intent.getStringExtra("com.evdelin.musicservice.CMD_NAME");
        } else {
            cmd = null;
        }
        if (DEBUG) {
            Logger2.debug(TAG, "handleIntent(): cmd=" + cmd);
        }
        if ("com.evdelin.musicservice.CMD_NEXT".equals(cmd) || "com.evdelin.musicservice.ACTION_NEXT".equals(action)) {
            handleSkipToNext();
        } else if ("com.evdelin.musicservice.CMD_PREVIOUS".equals(cmd) || "com.evdelin.musicservice.ACTION_PREVIOUS".equals(action)) {
            handleSkipToPrevious();
        } else if ("com.evdelin.musicservice.CMD_TOGGLEPAUSE".equals(cmd) || "com.evdelin.musicservice.ACTION_TOGGLE_PAUSE".equals(action)) {
            if (DEBUG) {
                Logger2.debug(TAG, "handleIntent(): toggle pause");
            }
            // Toggling uses the last published session state, not a fresh query to the renderer.
            if (isPlaying()) {
                handlePauseRequest();
            } else {
                handlePlayRequest();
            }
        } else if ("com.evdelin.musicservice.CMD_PAUSE".equals(cmd) || "com.evdelin.musicservice.ACTION_PAUSE".equals(action)) {
            // Calls handlePauseRequest and then setPaused(false) on the renderer; nothing happens
            // when no renderer is attached.
            if (sPlayback != null) {
                handlePauseRequest();
                sPlayback.setPaused(false);
            }
        } else if ("com.evdelin.musicservice.ACTION_CLEAR_QUEUE".equals(action)) {
            PlaybackManager.getInstance().clearQueue();
        } else if ("com.evdelin.musicservice.CMD_PLAY".equals(cmd)) {
            handlePlayRequest();
        } else if ("com.evdelin.musicservice.CMD_STOP".equals(cmd) || "com.evdelin.musicservice.ACTION_STOP".equals(action)) {
            handleStopRequest();
        } else if ("com.evdelin.musicservice.CMD_UPDATE_WIDGET".equals(cmd)) {
            // Updates only the listed widget ids; a missing id array or widget provider is
            // ignored.
            final int[] ids = intent.getIntArrayExtra("appWidgetIds");
            final WidgetProviderBase p = BaseApplication.getWidgetProvider(getApplication());
            if ((p != null) && (ids != null)) {
                p.updateWidgets(this, ids);
            }
        } else if ("com.evdelin.musicservice.CMD_BIND_TO_UPNP".equals(cmd)) {
            // Binds only once; later requests while the binder is set do nothing. mPrepareOnBind
            // keeps its current value, so the connection may continue a pending play.
            if (mUpnpBinder == null) {
                if (mServiceConnection == null) {
                    mServiceConnection = new LocalServletsConnection();
                }
                if (DEBUG) Logger2.info(TAG, "    binding to UpnpService");
                if (!bindService(new Intent(getBaseContext(), BaseApplication.getActivityClassFor(getApplication())),
                        mServiceConnection, Context.BIND_AUTO_CREATE)) {
                    Logger2.error(TAG, "    binding to UpnpService failed");
                }
            } else if (DEBUG) {
                Logger2.info(TAG, "    already bound");
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // The flag keeps the service in the foreground while shared items are imported on a
            // background thread; it is dropped 2 seconds after the import returns.
            setHandlingCallToStartForegroundService(true, false);
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    addSharedItems(intent);
                    ThreadUtils.sleepQuietly(2000L);
                    ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            setHandlingCallToStartForegroundService(false, false);
                        }
                    });
                }
            });
        } else if ("com.evdelin.musicservice.CMD_SIFSC".equals(cmd)) {
            // Opens a server resource in another app. The kimt extra gives a MIME type, kidi a
            // server device id and kiu the resource URI, which the server's renderer resolves. A
            // missing server or URI is only logged. This task can run on a background thread,
            // because runWithUpnpService may run it there.
            runWithUpnpService(new Runnable() {
                @Override
                public void run() {
                    final String mimeType = intent.getStringExtra("kimt");
                    final DeviceLookup server = DeviceLookup.parse(intent.getStringExtra("kidi"));
                    if (server == null) {
                        Logger2.error(TAG, "ms", "Error: cannot get server device id");
                        return;
                    }
                    Uri resourceUri = UriUtils.parseUri(intent.getStringExtra("kiu"));
                    if (resourceUri == null) {
                        Logger2.error(TAG, "MS[3515]");
                        return;
                    }
                    final Uri url = RendererRegistry.getRenderer(server).resolveUri(resourceUri);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // An empty MIME type builds an untyped view intent. When a typed intent finds
                    // no activity, one retry is made without the type.
                    if (StringUtils.isNullOrEmpty(mimeType)) {
                        viewIntent.setDataAndNormalize(url);
                    } else {
                        viewIntent.setDataAndTypeAndNormalize(url, mimeType);
                    }

                    if (!isDestroyed()) {
                        Exception e = null;
                        try {
                            MusicService.this.startActivity(viewIntent);
                        } catch (ActivityNotFoundException e1) {
                            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
                            fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            fallbackIntent.setDataAndNormalize(url);
                            try {
                                MusicService.this.startActivity(fallbackIntent);
                            } catch (Exception e2) {
                                e = e2;
                            }
                        } catch (Exception e2) {
                            e = e2;
                        }
                        // A launched viewer forces foreground mode until clearForegroundFlags
                        // runs. The recomputation is posted to the main thread because this task
                        // may be running off it.
                        if (e == null) {
                            mForceForeground = true;
                            ThreadUtils.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    updateForegroundModeAndLocks(false, "ext app");
                                }
                            });
                        } else if (e instanceof ActivityNotFoundException) {
                            Logger2.warn(TAG, "MS[3671]: " + e.toString());
                            FeedbackBroadcastReceiver.sendError(MusicService.this, "ms", "Cannot find app to view media");
                        } else {
                            Logger2.warn(TAG, "MS[3675]: " + e.toString());
                            FeedbackBroadcastReceiver.sendError(MusicService.this, "ms", "Error: " + e.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Passes no callback, so selectResource neither shows nor clears a cannot-play notification
     * for this item.
     */
    private void selectResourceForItem(QueueItem item) {
        if (item == null) {
            return;
        }
        selectResource(item, null);
    }

    /**
     * Handles stream title updates, cancel-playback requests and stop requests that arrive as
     * local broadcasts.
     */
    private void handleLocalBroadcast(Intent intent) {
        String action = intent.getAction();
        if (PrefKeys.streamPrefix.equals(action)) {
            updateStreamMetadata(intent.getStringExtra(PrefKeys.streamType), intent.getStringExtra(PrefKeys.urlExtra));
        } else if (PrefKeys.cpbExtra.equals(action)) {
            // Cancelling also clears any parked action, so a deferred play or skip cannot restart
            // playback.
            cancelPlayback();
            clearPendingAction();
        } else if ("com.evdelin.musicservice.ACTION_STOP".equals(action)) {
            handleStopRequest();
        }
    }

    /**
     * True while any of the four foreground reasons holds, for example one onStartCommand still
     * inside its 20-second window.
     */
    private boolean serviceNeedsToBeInForeground() {
        return mForceForeground || mPreparingForPlayback || mHandlingStartForeground || (mStartCount > 0);
    }

    /**
     * Pauses through the state machine after cancelling scrobbles and saving the resume point.
     * Live items on a UPnP renderer are stopped rather than paused. After a successful transition
     * with a live or missing track, ACTION_STOP_IF_PAUSED is scheduled for 10 seconds on Cast and
     * 300 seconds otherwise.
     */
    private void handlePauseRequest() {
        if (DEBUG) Logger2.debug(TAG, "handlePauseRequest");
        if (isDestroyed()) {
            ContentApplication.assertFail();
            return;
        }
        if (mStateManager == null) {
            return;
        }

        // An explicit pause overrides any parked skip or deferred play.
        mPendingAction = PendingAction.ACTION_NONE;
        if ((mNotifier != null) && isScrobblingEnabled()) {
            mNotifier.cancelScrobble2();
        }

        saveResumePosition();

        final QueueItem current = (sPlayback == null) ? null : sPlayback.getCurrentTrack();
        MediaServiceStateMachine.LifecycleState newState = MediaServiceStateMachine.LifecycleState.MSS_PAUSED;
        if ((current != null) && current.getPlaybackSource().isLive() && isUpnpPlayback()) {
            newState = MediaServiceStateMachine.LifecycleState.MSS_STOPPED;
        }
        mStateManager.transitionTo(newState, new MediaServiceStateMachine.StateChangeCallback() {
            @Override
            public void onStateChanged(int resultCode, MediaServiceStateMachine.LifecycleState state) {
                if (resultCode == 0) {
                    final QueueItem t = (sPlayback == null) ? null : sPlayback.getCurrentTrack();
                    if ((t == null) || t.getPlaybackSource().isLive()) {
                        final long delay = (isCastPlayback()) ? 10L : 300L;
                        schedulePendingAction(PendingAction.ACTION_STOP_IF_PAUSED, delay * 1000L);
                    }
                }
            }
        });
    }

    /**
     * Foreground mode is recomputed only on a change or with force; repeated calls with the same
     * value do nothing.
     */
    private void setHandlingCallToStartForegroundService(boolean handling, boolean force) {
        if (force || (mHandlingStartForeground != handling)) {
            mHandlingStartForeground = handling;
            if (DEBUG) {
                Logger2.info(TAG, "mHandlingStartForegound=" + mHandlingStartForeground);
            }
            updateForegroundModeAndLocks(force, "setHandlingCallToStartForegroundService=" + mHandlingStartForeground);
        }
    }

    /**
     * User-initiated plays save the current resume point first; automatic advances call
     * startPlayRequest(false) instead.
     */
    private void handlePlayRequest() {
        startPlayRequest(true);
    }

    /**
     * Synchronized like getPlayback. In debug builds the renderer is also registered through
     * Renderer.setCurrent.
     */
    public static synchronized void setPlayback(Renderer p) {
        sPlayback = p;
        if (DEBUG) {
            Renderer.setCurrent(p);
        }
    }

    /**
     * Starts the play pipeline. It returns when the service is destroyed or no renderer is
     * attached. It then drops any parked action, optionally saves the resume point and resets the
     * foreground flags. Streaming items end here. Other items stop PlaybackManager, set the
     * preparing flag, and continue with a server bind or with refreshServerThenPrepare.
     */
    private void startPlayRequest(boolean saveResume) {
        if (DEBUG) Logger2.debug(TAG, "handlePlayRequest");
        if (isDestroyed()) {
            if (DEBUG) Logger2.debug(TAG, "    aborting...service destroyed");
            ContentApplication.assertFail();
            return;
        }

        if (sPlayback == null) {
            return;
        }

        mPendingAction = PendingAction.ACTION_NONE;

        if (saveResume) {
            saveResumePosition();
        }

        // Earlier forced-foreground reasons are cleared; the preparing flag set below brings
        // foreground mode back for the new preparation.
        if (serviceNeedsToBeInForeground()) {
            clearForegroundFlags();
            updateForegroundModeAndLocks(false, "Turning off forceFg from play");
        }

        final QueueItem currentSong = PlaylistNavigator.getCurrentTrack();
        // Streaming items do not go through preparation; PlaybackManager.stop() is called only
        // when the renderer is not playing.
        if ((currentSong != null) && currentSong.isStreaming()) {
            if (!sPlayback.isPlaying()) {
                PlaybackManager.getInstance().stop();
            }
            return;
        }
        if (currentSong == null) {
            return;
        }

        PlaybackManager.getInstance().stop();
        setPreparingForPlayback(true, false);

        // On the first bind, onServiceConnected continues the request, because
        // bindToMediaStoreServer sets mPrepareOnBind. With an existing connection, preparation
        // continues at once.
        if ((mServiceConnection == null)
                && (isLocalServerRequired(currentSong) || isUpnpPlayback() || currentSong.getPlaybackSource().getParent().matchesType("UPNP"))) {
            bindToMediaStoreServer();
        } else {
            refreshServerThenPrepare();
        }
    }

    /**
     * Same change-or-force rule as setHandlingCallToStartForegroundService.
     */
    private void setPreparingForPlayback(boolean preparing, boolean force) {
        if (force || (mPreparingForPlayback != preparing)) {
            mPreparingForPlayback = preparing;
            if (DEBUG) {
                Logger2.info(TAG, "mPreparingForPlayback=" + mPreparingForPlayback);
            }
            updateForegroundModeAndLocks(force, "setPreparingForPlayback=" + mPreparingForPlayback);
        }
    }

    /**
     * On a background thread, and only when the UPnP option is enabled, shows the track's error as
     * a user notification with id 1003. A track without an error message only asserts.
     */
    private void showCannotPlayNotification(final TrackInfo track) {
        if (DEBUG) ThreadUtils.assertMainThread();
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                if (!RendererSettings.isUpnpOptionEnabled(MusicService.this)) {
                    return;
                }
                String error = track.getErrorMessage();
                if (error != null) {
                    String msg = error + ": " + track.getTitle();
                    ContentApplication.setUserLevel(DEBUG ? msg + " (" + sLogCounter++ + ")" : msg, 1003);
                } else {
                    ContentApplication.assertFail();
                }
            }
        });
    }

    /**
     * Runs the task at once when the UPnP service is ready. Otherwise it binds without continuing
     * any play (mPrepareOnBind is false). It then polls once a second, up to 10 times, and runs
     * the task on a background thread whether or not the service became ready. Without a
     * non-mobile network connection, the task is dropped and an error is shown.
     */
    private void runWithUpnpService(final Runnable task) {
        if (!NetworkUtils2.isNonMobileConnected(this)) {
            FeedbackBroadcastReceiver.sendError(this, "ms", "Not connected to local network");
            return;
        }
        if (isUpnpServiceReady()) {
            task.run();
            return;
        }
        mPrepareOnBind = false;
        if (mServiceConnection == null) {
            mServiceConnection = new LocalServletsConnection();
        }
        if (bindService(new Intent(getBaseContext(), BaseApplication.getActivityClassFor(getApplication())),
                mServiceConnection, Context.BIND_AUTO_CREATE)) {
            if (DEBUG) Logger2.info(TAG, "Bind to MediaStoreProviderServer succeeded");
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    // Wait up to 10 seconds for the UPnP service to become ready
                    for (int i = 0; (i < 10) && !isUpnpServiceReady(); i++) {
                        ThreadUtils.sleepOnBackground(1000L);
                    }
                    task.run();
                }
            });
        } else {
            Logger2.error(TAG, "Bind to MediaStoreProviderServer failed");
            // A failed bind resets the connection and the binder and clears the preparing flag;
            // the task never runs.
            mServiceConnection = null;
            mUpnpBinder = null;
            setPreparingForPlayback(false, true);
        }
    }

    /**
     * Always makes a fresh connection and lets onServiceConnected continue the play request; a
     * failed bind ends preparation.
     */
    private void bindToMediaStoreServer() {
        if (DEBUG) checkForeground();
        mPrepareOnBind = true;
        mServiceConnection = new LocalServletsConnection();
        if (bindService(new Intent(getBaseContext(), BaseApplication.getActivityClassFor(getApplication())),
                mServiceConnection, Context.BIND_AUTO_CREATE)) {
            if (DEBUG) Logger2.info(TAG, "Bind to MediaStoreProviderServer succeeded");
        } else {
            Logger2.error(TAG, "Bind to MediaStoreProviderServer failed");
            mServiceConnection = null;
            mUpnpBinder = null;
            setPreparingForPlayback(false, true);
        }
    }

    /**
     * Removes notification 1003 on a background thread, again only when the UPnP option is
     * enabled.
     */
    private void clearCannotPlayNotification() {
        if (DEBUG) ThreadUtils.assertMainThread();
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                if (!RendererSettings.isUpnpOptionEnabled(MusicService.this)) {
                    return;
                }
                ContentApplication.clearNotification(1003);
            }
        });
    }

    /**
     * Station records need the media store server refreshed on a background thread before
     * preparation continues on the main thread. When the server is gone, the chain ends there.
     * Other items continue at once.
     */
    private void refreshServerThenPrepare() {
        final QueueItem item = PlaylistNavigator.getCurrentTrack();
        if ((item != null) && item.getPlaybackSource().getParent().isStationRecord()) {
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    if (mMediaStoreServer != null) {
                        mMediaStoreServer.refresh(getApplicationContext());
                        ThreadUtils.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                prePrepareResources();
                            }
                        });
                    }
                }
            });
        } else {
            prePrepareResources();
        }
    }

    private void loadIncompatibleFormatAction() {
        mPreferredSource = CastPreferences.getIncompatibleFormatAction(this);
    }

    /**
     * Static entry that stops playback on the main thread. When asked, it also restarts resource
     * selection for the current collection with the attached renderer's capabilities; the
     * selection result is ignored.
     */
    public static void stopPlayback(final boolean reselectResource) {
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                final Renderer p = getPlayback();
                if (p != null) {
                    final MusicService service = p.getService();
                    if ((service != null) && !service.isDestroyed()) {
                        service.handleStopRequest();
                        if (reselectResource) {
                            DeviceCaps caps = getDeviceCaps();
                            TrackInfo t = PlaybackManager.getInstance().getCurrentCollection();
                            if ((t != null) && (caps != null)) {
                                new ResourceSelector().selectPreferredResourceAsync(t, caps, false, new CompletionListener() {
                                    @Override
                                    public void onComplete(int code) {
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps renderer states to lifecycle states: STOPPED and ERROR to MSS_STOPPED, PAUSED to
     * MSS_PAUSED, PLAYING to MSS_PLAYING. Other states, such as buffering, are ignored. Nothing
     * happens during a transition or when the machine is already in the target state.
     */
    private void updateStateFromPlayback(int playbackState) {
        MediaServiceStateMachine manager = mStateManager;
        if (manager == null) {
            ContentApplication.assertFail();
            return;
        }
        if (manager.isTransitioning()) {
            return;
        }

        MediaServiceStateMachine.LifecycleState newState = null;
        if (playbackState == PlaybackStateCompat.STATE_STOPPED) {
            newState = MediaServiceStateMachine.LifecycleState.MSS_STOPPED;
        } else if (playbackState == PlaybackStateCompat.STATE_PAUSED) {
            newState = MediaServiceStateMachine.LifecycleState.MSS_PAUSED;
        } else if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            newState = MediaServiceStateMachine.LifecycleState.MSS_PLAYING;
        } else if (playbackState == PlaybackStateCompat.STATE_ERROR) {
            newState = MediaServiceStateMachine.LifecycleState.MSS_STOPPED;
        }

        if ((newState != null) && (newState != mStateManager.getState())) {
            mStateManager.requestTransition(newState, new MediaServiceStateMachine.StateChangeCallback() {
                @Override
                public void onStateChanged(int resultCode, MediaServiceStateMachine.LifecycleState state) {
                }
            });
        }
    }

    /**
     * No current song means FALSE, and stations and live tracks always mean TRUE. Other tracks
     * without a selected resource get one first, using the renderer's capabilities when it is a
     * PauseOnNoisyRenderer and allow-all capabilities otherwise. checkExoPlayerRequired then sees
     * the chosen resource.
     */
    private void isExoPlayerRequired(final ObjectCallback<Boolean> callback) {
        QueueItem item = PlaybackManager.getInstance().getCurrentSong();
        if (item == null) {
            callback.handle(Boolean.FALSE);
            return;
        }
        final TrackInfo track = item.getPlaybackSource();
        if (!track.getParent().isStation() && !track.isLive()) {
            if (track.getCurrent() == null) {
                Renderer p = sPlayback;
                DeviceCaps caps;
                if (p instanceof PauseOnNoisyRenderer) {
                    caps = p.getDeviceCaps();
                } else {
                    caps = null;
                }
                selectPreferredResourceAsync(item, (caps == null) ? DeviceCaps.createAllowAll(RouteDevice.getDefault()) : caps,
                        false, new IntStringCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        checkExoPlayerRequired(track, callback);
                    }
                });
            } else {
                checkExoPlayerRequired(track, callback);
            }
            return;
        }
        callback.handle(Boolean.TRUE);
    }

    /**
     * Each call posts its own save 5 seconds later; calls are not merged, and the save is skipped
     * once the service is destroyed.
     */
    private void scheduleSaveQueue() {
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    PlaybackManager.getInstance().saveQueue(MusicService.this);
                }
            }
        }, 5000L);
    }

    private boolean isScrobblingEnabled() {
        return LastFm.isEnabled(this);
    }

    /**
     * Local means MediaPlayer or ExoPlayer. Cast, UPnP and no renderer at all are not local.
     */
    private boolean isLocalPlayback() {
        Renderer p = sPlayback;
        return (p instanceof LocalMediaPlayer) || (p instanceof ExoPlayback);
    }

    /**
     * Parses the shared items on a background thread and applies them on the main thread. The
     * extra_op_type extra names a QueueMode; a missing or unknown name means REPLACE. When
     * ServiceGate allows, REPLACE disconnects and starts the selected item, and other modes load
     * the queue. When it refuses, the renderer disconnects and REPLACE loads the items without
     * starting them.
     */
    private void addSharedItems(final Intent intent) {
        if (DEBUG) {
            ThreadUtils.assertNotMainThread();
        }
        final Container2 items = ShareIntentHandler.getSharedMedia(this, intent);
        if (items == null) {
            ContentApplication.assertFail();
            return;
        }
        // The shared items are dropped when the media store server is gone.
        if (mMediaStoreServer == null) {
            return;
        }
        final PlaybackManager manager = PlaybackManager.getInstance();
        final boolean shuffle = manager.isRepeating();
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                PlaybackManager.QueueMode opType = PlaybackManager.QueueMode.REPLACE;
                String opName = intent.getStringExtra("extra_op_type");
                if (opName != null) {
                    try {
                        opType = PlaybackManager.QueueMode.valueOf(opName);
                    } catch (Exception e) {
                    }
                }
                if (ServiceGate.onServiceStart(MusicService.this, 1)) {
                    if (opType == PlaybackManager.QueueMode.REPLACE) {
                        if (sPlayback != null) {
                            sPlayback.disconnect();
                        }
                        manager.startPlayback(getApplicationContext(), items, PlaybackManager.PlayStartMode.PLAYSELECTED, shuffle, null);
                    } else {
                        manager.loadQueue(getApplicationContext(), items, null);
                    }
                } else {
                    if (DEBUG) Logger2.info(TAG, "Stopping due to Billing prompt [3416]");
                    if (sPlayback != null) {
                        sPlayback.disconnect();
                    }
                    if (opType == PlaybackManager.QueueMode.REPLACE) {
                        manager.startPlayback(getApplicationContext(), items, PlaybackManager.PlayStartMode.NONE, shuffle, null);
                    } else {
                        manager.loadQueue(getApplicationContext(), items, null);
                    }
                }
            }
        });
    }

    /**
     * A gapless proxy URI is a local play-queue URI without the gd flag. For example,
     * ".../7.wav?ct=FLAC&ss=16&sr=44100&ch=2&gd=1" is a proxy URI but not gapless, because
     * getProxyUri adds gd=1 only when gapless is off.
     */
    public static boolean isGaplessProxyUri(String uri) {
        if (uri == null) {
            return false;
        }
        if (!isLocalProxyUri(uri)) {
            return false;
        }
        return !uri.contains("&gd=1");
    }

    /**
     * The local server is needed unless a local player plays a local item. For example, a local
     * item on a Cast renderer gives true, and so does a remote item on ExoPlayer.
     */
    private boolean isLocalServerRequired(QueueItem item) {
        if (item == null) {
            ContentApplication.assertFail();
            return false;
        }
        boolean isLocal = item.getPlaybackSource().getParent().isLocal();
        return !isLocalPlayback() || !isLocal;
    }

    /**
     * Only when library.isPremiumRequired() holds, publishes a three-item window around the
     * current position: previous, current and next. Positions without an item are left out, and an
     * empty current position clears the queue.
     */
    private void updateQueue() {
        if (mSession == null) return;
        AutoMediaBrowser library = mMediaLibrary;
        if ((library != null) && library.isPremiumRequired()) {
            final int position = PlaybackManager.getInstance().getCurrentPosition();
            final QueueItem entry = PlaybackManager.getInstance().getSongAt(position);
            if (entry == null) {
                mSession.setQueueTitle("Empty play queue");
                mSession.setQueue(Collections.emptyList());
                return;
            }
            mSession.setQueueTitle(entry.getName());

            final List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
            for (int offset = -1; offset <= 1; offset++) {
                final QueueItem item = PlaybackManager.getInstance().getSongAt(position + offset);
                if (item != null) {
                    final MediaDescriptionCompat mdc = new MediaDescriptionCompat.Builder()
                            .setMediaId(item.getPlaybackSource().getFilter())
                            .setTitle(item.getPlaybackSource().getTitle())
                            .setSubtitle(item.getPlaybackSource().getSubtitle())
                            .setMediaUri(AutoMediaBrowser.getArtUri(item.getPlaybackSource()))
                            .build();
                    queue.add(new MediaSessionCompat.QueueItem(mdc, item.getId()));
                }
            }
            mSession.setQueue(queue);
        }
    }

    /**
     * Debug diagnostics: records and logs when a play step runs while the notification manager is
     * missing or not in the foreground.
     */
    private void checkForeground() {
        MediaNotificationManager manager = mForegroundManager;
        if ((manager == null) || !manager.isInForeground()) {
            ContentApplication.setUserId("Not in Foreground");
            Logger2.error(TAG, "NOT IN FOREGROUND: mPreparingForPlayback=" + mPreparingForPlayback);
        }
    }

    /**
     * Matches by substring: any URI containing the encoded path of the play-queue URI counts as a
     * local proxy URI. With no base URI or path, the answer is false.
     */
    public static boolean isLocalProxyUri(String uri) {
        if (uri == null) {
            return false;
        }
        Uri baseUri = MediaStoreProvider.buildPlayQueueUri();
        if (baseUri == null) {
            return false;
        }
        String encodedPath = baseUri.getEncodedPath();
        if (encodedPath == null) {
            return false;
        }
        return uri.contains(encodedPath);
    }

    /**
     * Adds fetched art to the session metadata. The published metadata is reused when its media id
     * matches the track's filter; otherwise the metadata is rebuilt. Bitmaps without a config or
     * with a width or height of zero are skipped. The result is published only if the item is
     * still current, but the widget art is updated either way.
     */
    private void updateMetadataArt(QueueItem item, TrackInfo t, Bitmap artImage, Bitmap iconImage) {
        if ((artImage != null) || (iconImage != null)) {
            MediaSessionCompat session = mSession;
            if (session != null) {
                MediaControllerCompat mediaController = session.getController();
                MediaMetadataCompat currentMmc = (mediaController == null) ? null : mediaController.getMetadata();

                MediaMetadataCompat.Builder metadataBuilder;
                if ((currentMmc != null) && TextUtils.equals(currentMmc.getDescription().getMediaId(), t.getFilter())) {
                    metadataBuilder = new MediaMetadataCompat.Builder(currentMmc);
                } else {
                    final MediaMetadataCompat builtMmc = MediaLibraryHelper.buildMetadata(t, item.getName(), isLiveStream(), item.getUrl());
                    metadataBuilder = new MediaMetadataCompat.Builder(builtMmc);
                }

                if (artImage != null) {
                    if ((artImage.getConfig() != null) && (artImage.getHeight() > 0) && (artImage.getWidth() > 0)) {
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artImage);
                    } else {
                        Logger2.error(TAG, "Not setting mmc artBitmap cos getConfig() is null OR width/height==0");
                    }
                }

                if (iconImage != null) {
                    if ((iconImage.getConfig() != null) && (iconImage.getHeight() > 0) && (iconImage.getWidth() > 0)) {
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconImage);
                    } else {
                        Logger2.error(TAG, "Not setting mmc iconBitmap cos getConfig() is null OR width/height==0");
                    }
                }

                final MediaMetadataCompat mmc = metadataBuilder.build();
                final QueueItem nowPlaying = PlaylistNavigator.getCurrentTrack();
                if ((nowPlaying != null) && (nowPlaying.getId() == item.getId())) {
                    mSession.setMetadata(mmc);
                }
                updateWidgetArt(true);
            }
        }
    }

    /**
     * Returns the renderer's isBuffering value; asserts and returns false when no renderer is
     * attached.
     */
    public boolean isProxyUsed() {
        Renderer p = sPlayback;
        if (p == null) {
            ContentApplication.assertFail();
            return false;
        }
        return p.isBuffering();
    }

    /**
     * Publishes metadata for the current track. With no track, the session metadata is cleared,
     * and an internal-error state is published if the queue is not empty. Metadata is replaced,
     * and art, widget and queue refreshed, only when MediaLibraryHelper.isSameTrack says the track
     * differs from the published one.
     */
    protected void updateMetadata() {
        if (mSession == null) {
            if (DEBUG) ContentApplication.setUserId("MS[2505]:mSession==null");
            return;
        }
        if (DEBUG) ThreadUtils.assertMainThread();

        final QueueItem item = PlaylistNavigator.getCurrentTrack();
        if (DEBUG) Logger2.debug(TAG, "updateMetadata(): selected track = " + ((item == null) ? "[NONE]" : item.getPlaybackSource().getTitle()));
        if (item == null) {
            if (!PlaylistNavigator.isQueueEmpty()) {
                Logger2.error(TAG, "Internal error: a queue item should be selected");
                updatePlaybackStateCompat("Internal error: a queue item should be selected", 0);
            }
            mSession.setMetadata(null);
            updateWidgetArt(true);
            return;
        }
        final TrackInfo t = item.getPlaybackSource();
        final MediaMetadataCompat existingMmc = mSession.getController().getMetadata();
        final MediaMetadataCompat builtMmc = MediaLibraryHelper.buildMetadata(t, item.getName(), isLiveStream(), item.getUrl());

        if (!MediaLibraryHelper.isSameTrack(existingMmc, builtMmc)) {
            if (DEBUG) Logger2.debug(TAG, "Updating metadata for MusicID= " + t.getFilter());
            mSession.setMetadata(builtMmc);
            updateWidgetArt(item.getPlaybackSource().getCover() == null);
            loadAlbumArt(item);
            updateQueue();
        } else if (DEBUG) {
            Logger2.debug(TAG, "NOT Updating metadata for MusicID=" + t.getFilter());
        }
    }

    /**
     * Skipping is never allowed on the last item. Cast follows the actionStop preference, UPnP
     * renderers with capabilities follow their per-device skip setting, and other renderers never
     * skip.
     */
    boolean canSkipOnError() {
        if (PlaylistNavigator.isAtLast()) {
            return false;
        }
        if (isCastPlayback()) {
            return mPreferredSource == CastPreferences.actionStop;
        }
        Renderer p = sPlayback;
        if ((p instanceof UpnpPlayback) && (p.getDeviceCaps() != null)) {
            return RendererSettings.isSkipIncEnabled(this, sPlayback.getDevice().getDeviceId());
        }
        return false;
    }

    /**
     * Builds and publishes the session playback state. A message forces STATE_ERROR and is logged.
     * Playing, buffering and paused states take duration and position from the renderer. Other
     * states use the collection's timestamp in seconds times 1000 (215 becomes 215000 ms) and the
     * saved bookmark, except on UPnP, where the position is -1. The queue item id is set only when
     * the library requires premium; otherwise it is -1.
     */
    protected void updatePlaybackStateCompat(String msg, int msgCode) {
        if (mSession == null) {
            ContentApplication.assertFail();
            return;
        }
        if (DEBUG) ThreadUtils.assertMainThread();

        int state;
        if (msg != null) {
            state = PlaybackStateCompat.STATE_ERROR;
        } else if (sPlayback != null) {
            if (DEBUG) Logger2.debug(TAG, "updatePlaybackStateCompat, playback state=" + PlaybackStates.stateName(sPlayback.getVolumeLevel()));
            state = sPlayback.getVolumeLevel();
        } else {
            state = PlaybackStateCompat.STATE_STOPPED;
        }

        long duration;
        long position;
        if ((state != PlaybackStateCompat.STATE_PLAYING)
                && (state != PlaybackStateCompat.STATE_BUFFERING)
                && (state != PlaybackStateCompat.STATE_PAUSED)) {
            final TrackInfo t = PlaybackManager.getInstance().getCurrentCollection();
            if (t != null) {
                duration = t.getTimestamp() * 1000L;
                if (!(getMediaPlayer() instanceof UpnpPlayback)) {
                    position = Bookmarks.loadPosition(getApplicationContext(), t);
                } else {
                    position = -1L;
                }
            } else {
                duration = -1L;
                position = -1L;
            }
        } else {
            duration = sPlayback.getDuration();
            position = sPlayback.getVolume();
            if (DEBUG) Logger2.debug(TAG, "    updatePlaybackStateCompat: mPlayback.getCurrentTrackPosition()=" + position);
        }

        final long actions = getAvailableActions();
        AutoMediaBrowser library = mMediaLibrary;
        QueueItem current;
        long queueItemId;
        if ((library != null) && library.isPremiumRequired() && ((current = PlaybackManager.getInstance().getCurrentSong()) != null)) {
            queueItemId = current.getId();
        } else {
            queueItemId = -1L;
        }
        // matchState returns 1 for an identical state, which is skipped. It returns 2 when only
        // the position changed, which still updates the session but not the widget.
        final int pscCompare = PlaybackStates.matchState(mLastPlaybackState, state, actions, msgCode, msg, duration, position, queueItemId);
        if (pscCompare == 1) {
            if (DEBUG) Logger2.info(TAG, "    updatePlaybackStateCompat: NOT updating media session - PSC same as last one");
            return;
        }
        final Bundle extras = new Bundle();
        extras.putLong("MS.PLAYBACK_STATE_EXTRAS_DURATION", duration);
        // The queue-track extra is left out when the id is -1.
        if (queueItemId >= 0L) {
            extras.putLong("MS.PLAYBACK_STATE_EXTRAS_QUEUEAUDIOTRACKID", queueItemId);
        }

        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setExtras(extras)
                .setActions(actions);

        if (msg != null) {
            playbackStateBuilder.setErrorMessage(msgCode, msg);
            logPlaybackError(msg);
        }

        // The current elapsed-realtime timestamp lets controllers extrapolate the position at
        // speed 1.0.
        playbackStateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());
        playbackStateBuilder.setActiveQueueItemId(queueItemId);
        mSession.setPlaybackState((mLastPlaybackState = playbackStateBuilder.build()));
        if (pscCompare != 2) {
            notifyWidgetPlaybackChanged();
        } else if (DEBUG) {
            Logger2.info(TAG, "    updatePlaybackStateCompat: NOT updating widget, only pos has changed");
        }
    }

    /**
     * Stops the renderer directly, bypassing the state machine, and force-clears the preparing
     * flag; nothing happens without a renderer.
     */
    public void cancelPlayback() {
        Renderer p = sPlayback;
        if (p != null) {
            p.stopPlayback();
            setPreparingForPlayback(false, true);
        }
    }

    /**
     * The feedback cancel is sent only when an action was parked.
     */
    public void clearPendingAction() {
        if (mPendingAction != PendingAction.ACTION_NONE) {
            FeedbackBroadcastReceiver.sendCancel(this, "MS.FEEDBACK_RECEIVER_CATEGORY_PENDING_ACTION");
        }
        mPendingAction = PendingAction.ACTION_NONE;
    }

    /**
     * Detaches the renderer from this service and calls addEventListener(null) on it, but
     * sPlayback keeps pointing at it until the next setPlayback. mRouteId becomes null, which
     * reCreateMediaPlayer treats as no player.
     */
    void detachPlayback() {
        final Renderer p = sPlayback;
        if (p != null) {
            p.detachService();
            sPlayback.addEventListener(null);
        }
        mRouteId = null;
    }

    /**
     * Tears down in order: the notification manager, the router's session, then the session
     * itself. The session is deactivated and released before its callback is removed, and nulling
     * mSession marks the service as destroyed.
     */
    void releaseMediaSession() {
        MediaNotificationManager manager = mForegroundManager;
        if (manager != null) {
            manager.stop();
            mForegroundManager = null;
        }

        RouteUtil.setMediaSession(mMediaRouter, null);
        mMediaRouter = null;
        if (mSession != null) {
            if (DEBUG) Logger2.verbose(TAG, "Releasing MediaSessionCompat");
            if (DEBUG) Logger2.verbose(TAG, "  session=" + mSession + ", token=" + mSession.getSessionToken());
            mSession.setActive(false);
            mSession.release();
            if (mMediaSessionCallback != null) {
                try {
                    mSession.setCallback(null);
                } catch (Exception e) {
                    ContentApplication.assertFail();
                }
                mMediaSessionCallback = null;
            }
            mSession = null;
        }
    }

    /**
     * Selection is needed when no resource is selected, or when the selected one belongs to a
     * device id other than the capabilities' label. With checkHd, it is also needed when the
     * resource has not finished loading. For example, a resource chosen for one renderer and now
     * played on another always triggers selection.
     */
    boolean isResourceSelectionRequired(TrackInfo track, boolean checkHd, DeviceCaps deviceCaps) {
        Item2 s = track.getCurrent();
        if ((s != null) && !TextUtils.equals(track.getResourceDeviceId(), deviceCaps.getLabel())) {
            if (DEBUG) {
                Logger2.warn(TAG, "Different Device: Resource Selected Required");
            }
            return true;
        }
        return (s == null) || (checkHd && (s.getLoadState() != Item2.LoadState.COMPLETE));
    }

    /**
     * Picks the renderer for the wanted route. Cast and UPnP ids get their own renderer at once.
     * Anything else gets MediaPlayer or ExoPlayer once isExoPlayerRequired answers, which can
     * happen asynchronously, so sPlayback may still hold the old renderer when this method
     * returns.
     */
    void createMediaPlayer() {
        final RouteDevice wanted = RouteStore.getWantedDevice(this);
        if ((wanted != null) && RouteStore.isCastId(wanted.getDeviceId())) {
            attachPlayback(new CastPlayback(this, wanted), wanted, true);
        } else if ((wanted != null) && RouteStore.isUpnpId(wanted.getDeviceId())) {
            attachPlayback(new UpnpPlayback(this, getControllerDeviceId(), wanted), wanted, true);
        } else {
            isExoPlayerRequired(new ObjectCallback<Boolean>() {
                @Override
                public void handle(Boolean useExoPlayer) {
                    PauseOnNoisyRenderer playback;
                    if ((useExoPlayer != null) && !useExoPlayer) {
                        if (DEBUG) Logger2.info(TAG, "createMediaPlayer: MediaPlayer");
                        playback = new LocalMediaPlayer(MusicService.this);
                    } else {
                        if (DEBUG) Logger2.info(TAG, "createMediaPlayer: ExoPlayer");
                        playback = new ExoPlayback(MusicService.this);
                    }
                    boolean remoteSource = false;
                    final TrackInfo currentCollection = PlaybackManager.getInstance().getCurrentCollection();
                    if ((currentCollection != null) && !currentCollection.getParent().isLocal()) {
                        remoteSource = true;
                    }
                    // The server is bound for remote collections. For local ones it is bound only
                    // when RendererRegistry's current renderer is not enabled; for example, a
                    // local collection with an enabled renderer gives false.
                    boolean bindServer = (remoteSource || RendererRegistry.getCurrentRenderer().isEnabled())
                            ? remoteSource : true;
                    attachPlayback(playback, wanted, bindServer);
                }
            });
        }
    }

    /**
     * Stopping is required only when the service was started, nothing is preparing, the state is
     * neither playing nor preparing (a null state counts as neither) and no action is parked.
     */
    public boolean isStopServiceRequired() {
        final MediaServiceStateMachine manager = mStateManager;
        final MediaServiceStateMachine.LifecycleState lifecycleState = (manager == null) ? null : manager.getState();

        if (DEBUG) {
            Logger2.info(TAG, "  isStopServiceRequired(): mMusicServiceStarted=" + mServiceStarted + ", mPreparingForPlayback="
                    + mPreparingForPlayback + ", state=" + lifecycleState);
        }
        if (isDestroyed()) {
            ContentApplication.assertFail();
            return false;
        }

        if (!mPreparingForPlayback && mServiceStarted) {
            if ((lifecycleState != null) && ((lifecycleState == MediaServiceStateMachine.LifecycleState.MSS_PLAYING)
                    || (lifecycleState == MediaServiceStateMachine.LifecycleState.MSS_PREPARING))) {
                if (DEBUG) {
                    Logger2.info(TAG, "    Stopping self not required because music is currently playing/preparing");
                }
            } else {
                if (mPendingAction == PendingAction.ACTION_NONE) {
                    if (DEBUG) Logger2.info(TAG, "    Stopping self is required");
                    return true;
                }
                if (DEBUG) {
                    Logger2.info(TAG, "    Stopping self not required because mPendingAction=" + mPendingAction);
                }
            }
        } else if (DEBUG) {
            Logger2.info(TAG, "    Stopping self is not required because of either mPreparingForPlayback or mMusicServiceStarted");
        }
        return false;
    }

    /**
     * Makes the renderer current before anything else and binds the server service when asked and
     * not yet bound. It records the route id, using "" when the device or its id is missing. Then
     * it calls setVolume(1), subscribes mPlaybackCallbacks and calls stop2. mPrepareOnBind is
     * cleared, so a bind started here does not begin playback.
     */
    void attachPlayback(final Renderer playback, final RouteDevice wantedDevice, boolean bindServer) {
        setPlayback(playback);
        mPrepareOnBind = false;
        String routeId = null;
        if (bindServer && (mServiceConnection == null)) {
            mServiceConnection = new LocalServletsConnection();
            if (bindService(new Intent(getBaseContext(), BaseApplication.getActivityClassFor(getApplication())),
                    mServiceConnection, Context.BIND_AUTO_CREATE)) {
                if (DEBUG) Logger2.info(TAG, "Bind to MediaStoreProviderServer succeeded");
            } else {
                Logger2.error(TAG, "Bind to MediaStoreProviderServer failed");
                mServiceConnection = null;
                mUpnpBinder = null;
            }
        }
        if (wantedDevice != null) {
            routeId = wantedDevice.getDeviceId();
        }
        mRouteId = routeId;
        if (TextUtils.isEmpty(routeId)) {
            mRouteId = "";
        }
        playback.setVolume(1);
        playback.addEventListener(mPlaybackCallbacks);
        playback.stop2();
    }

    /**
     * Builds the session once: media-button and transport flags, callback, router, media-button
     * pending intent, session activity, empty extras and an initial playback state. Then it
     * creates the notification manager, and the session is activated last.
     */
    void createMediaSession() {
        if (mSession == null) {
            if (DEBUG) Logger2.verbose(TAG, "Creating new MediaSessionCompat");

            ComponentName mediaButtonReceiverComponent = new ComponentName(this, "androidx.media.session.MediaButtonReceiver");
            mSession = new MediaSessionCompat(this, "MusicService", mediaButtonReceiverComponent, null);
            // MediaBrowserServiceCompat hands this token to clients that connect to the browser
            // service.
            setSessionToken(mSession.getSessionToken());
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setRatingType(0);
            mMediaSessionCallback = new MediaSessionCallback();
            mSession.setCallback(mMediaSessionCallback);

            mMediaRouter = RouteUtil.getRouter();

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(
                    this, 0, mediaButtonIntent, AndroidUtils.addPendingIntentFlags(0, true));
            mSession.setMediaButtonReceiver(pi);

            Context appCtx = getApplicationContext();
            PendingIntent activityIntent = PendingIntent.getActivity(appCtx, 99,
                    new Intent(appCtx, BaseApplication.getInstance2().getServiceClass()),
                    AndroidUtils.addPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true));
            mSession.setSessionActivity(activityIntent);

            Bundle b = new Bundle();
            mSession.setExtras(b);

            updatePlaybackState();

            if (DEBUG) Logger2.verbose(TAG, "  session=" + mSession + ", token=" + mSession.getSessionToken());

            mForegroundManager = new MediaNotificationManager(this, mSession);
            mSession.setActive(true);
        }
    }

    /**
     * Builds a local proxy WAV URI for Cast when gapless or volume normalisation is on. Only items
     * whose getCount() equals 102 and that have a selected resource qualify, and normalisation
     * alone requires FLAC. Format, bit depth, sample rate and channel count must all be known. For
     * example, normalisation without gapless gives
     * ".../12.wav?ct=FLAC&ss=16&sr=44100&ch=2&gd=1&vn=rg". Failures are recorded on the track,
     * missing metadata only with reportError.
     */
    public String getProxyUri(QueueItem item, boolean reportError) {
        if (!RouteStore.isCastWanted(ContentApplication.getAppContext())) {
            return null;
        }
        boolean gapless = CastPreferences.isLocalGaplessEnabled();
        boolean volumeNormalization = CastPreferences.isRemoteGaplessEnabled();
        if (!gapless && !volumeNormalization) {
            return null;
        }
        if (item.getPlaybackSource().getCount() != 102) {
            return null;
        }
        Item2 resource = item.getPlaybackSource().getCurrent();
        if (resource == null) {
            return null;
        }
        AudioFormats.FileFormat format = resource.getCodec();
        if (!gapless && (format != AudioFormats.FileFormat.FLAC)) {
            item.getPlaybackSource().setResult(TrackInfo.SelectionStatus.RESOURCE_SELECTION_ERROR, "Cannot normalize volume of non-FLAC files");
            return null;
        }
        String prefix;
        if (gapless) {
            prefix = "Cannot play gapless. ";
        } else {
            prefix = "Cannot normalize volume. ";
        }
        String restriction = MediaLibraryHelper.getPlaybackError(item.getPlaybackSource());
        if (restriction != null) {
            item.getPlaybackSource().setResult(TrackInfo.SelectionStatus.RESOURCE_SELECTION_ERROR, prefix + restriction + ".");
            return null;
        }
        AudioFormats.BitDepth bitDepth = resource.getState();
        AudioFormats.SampleRate sampleRate = resource.getQuality();
        int channels = resource.getIndex();
        if (format.isSupported() && bitDepth.isPositive() && sampleRate.isPositive() && (channels > 0)) {
            Uri baseUri = MediaStoreProvider.buildPlayQueueUri();
            if (baseUri == null) {
                return null;
            }
            Uri.Builder builder = baseUri.buildUpon().appendPath(item.getId() + ".wav")
                    .appendQueryParameter("ct", "" + format.name())
                    .appendQueryParameter("ss", "" + bitDepth.getBits())
                    .appendQueryParameter("sr", "" + sampleRate.getHz())
                    .appendQueryParameter("ch", "" + channels);
            if (!gapless) {
                builder.appendQueryParameter("gd", "1");
            }
            if (volumeNormalization) {
                builder.appendQueryParameter("vn", "rg");
            }
            return builder.build().toString();
        }
        if (reportError) {
            item.getPlaybackSource().setResult(TrackInfo.SelectionStatus.RESOURCE_SELECTION_ERROR, prefix + "Missing metadata.");
        }
        return null;
    }

    void querySessionActive() {
        MediaSessionCompat session = mSession;
        if (session == null) {
            ContentApplication.assertFail();
            return;
        }
        session.isActive();
    }

    /**
     * Attaches the session to the media router for a non-default route and detaches it for the
     * default one. It then reinstalls the session callback and broadcasts a volume reset; errors
     * are logged rather than thrown.
     */
    public void onRouteSelected() {
        try {
            final MediaRouter mr = RouteUtil.getRouter();
            if (mr == null) {
                ContentApplication.assertFail();
                return;
            }
            final boolean isDefaultRoute = mr.getSelectedRoute().isDefault();
            if (DEBUG) {
                Logger2.info(TAG, "onRouteSelected: isDefault=" + isDefaultRoute);
            }
            if (isDefaultRoute) {
                RouteUtil.setMediaSession(mr, null);
            } else {
                RouteUtil.setMediaSession(mr, mSession);
            }
            MediaSessionCompat session = mSession;
            if (session != null) {
                MediaSessionCallback callback = mMediaSessionCallback;
                if (callback != null) {
                    session.setCallback(callback);
                }
            }
            VolumeBroadcaster.broadcastVolumeReset(this);
        } catch (Exception e) {
            Logger2.logException(TAG, e, e.toString());
        }
    }

    boolean isSleepTimerActive() {
        return SleepTimer.getInstance().isActive();
    }

    /**
     * Calls connect2 on the renderer when the sleep timer is cancelled.
     */
    void onSleepTimerCancelled() {
        final Renderer p = sPlayback;
        if (p == null) {
            return;
        }
        p.connect2();
    }

    /**
     * When nothing is playing, the timer is told the song ended and the stop happens at once.
     * Waiting calls pause2 on the renderer. An immediate stop resets gapless on Cast and
     * disconnects other renderers.
     */
    void onSleepTimerExpired(boolean waitForCompletion) {
        ThreadUtils.assertMainThread();
        if (sPlayback == null) {
            return;
        }
        if (!isPlaying()) {
            SleepTimer.getInstance().onSongEnded();
            waitForCompletion = false;
        }
        if (waitForCompletion) {
            sPlayback.pause2();
        } else {
            Renderer p = sPlayback;
            if (p instanceof CastPlayback) {
                ((CastPlayback) p).resetGapless();
            } else {
                p.disconnect();
            }
        }
    }

    /**
     * Selects the next item when none is current but the queue has items, so callers get a track
     * whenever one can be chosen.
     */
    public QueueItem getCurrentTrack() {
        if (!PlaylistNavigator.hasCurrentTrack() && !PlaylistNavigator.isQueueEmpty()) {
            PlaylistNavigator.playNext(sPlayback, true, false);
        }
        if (PlaylistNavigator.hasCurrentTrack()) {
            return PlaylistNavigator.getCurrentTrack();
        }
        return null;
    }

    Renderer getMediaPlayer() {
        return sPlayback;
    }

    void rewind() {
        if (sPlayback == null) {
            ContentApplication.assertFail();
            return;
        }
        sPlayback.rewind();
    }

    boolean toggleShuffle() {
        Renderer p = sPlayback;
        if (p == null) {
            ContentApplication.assertFail();
            return false;
        }
        return p.toggleShuffle();
    }

    public MediaSessionCompat getMediaSession() {
        return mSession;
    }

    public MediaServiceStateMachine getStateManager() {
        return mStateManager;
    }

    /**
     * Parks the stop check for an hour. When it fires, runPendingAction calls
     * stopServiceIfRequired, which checks the conditions again.
     */
    public void scheduleStopServiceIfRequired() {
        if (DEBUG) Logger2.info(TAG, "scheduleStopServiceIfRequired()");
        if (isStopServiceRequired()) {
            if (DEBUG) Logger2.info(TAG, "  Scheduling stopServiceIfRequired");
            schedulePendingAction(PendingAction.ACTION_SCHEDULE_SERVICE_STOP_IF_REQUIRED, getStopServiceDelay());
        } else if (DEBUG) {
            Logger2.info(TAG, "  NOT scheduling stopServiceIfRequired");
        }
    }

    /**
     * Selects the live-audio route and then updates the session for it.
     */
    public void selectLocalRoute() {
        if (DEBUG) Logger2.info(TAG, "selectLocalRoute()");
        RouteUtil.selectLiveAudioRoute();
        onRouteSelected();
    }

    /**
     * Selects a non-default route and reattaches the session twice: at once, and again from a
     * one-shot router callback when the selection is reported. In debug builds, a default route
     * only asserts and is not selected.
     */
    public void selectNonLocalRoute(MediaRouter.RouteInfo route) {
        if (DEBUG) Logger2.info(TAG, "selectNonLocalRoute: route=" + route.getName());
        MediaRouter mr = RouteUtil.getRouter();
        if (mr == null) {
            ContentApplication.assertFail();
            return;
        }
        if (DEBUG && route.isDefault()) {
            ContentApplication.assertFail();
        } else {
            // The served router selects once the Cast framework has prepared the transfer, later on this thread: the
            // session follows the route when it is selected.
            mr.addCallback(MediaRouteSelector.EMPTY, new MediaRouter.Callback() {
                @Override
                public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo selected) {
                    router.removeCallback(this);
                    MusicService.this.onRouteSelected();
                }
            }, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
            mr.selectRoute(route);
        }
        if (DEBUG) Logger2.info(TAG, "  selectedRoute: route=" + mr.getSelectedRoute().getName());
        onRouteSelected();
    }

    /**
     * Caches the application's instance id on first use.
     */
    String getControllerDeviceId() {
        if (mDeviceId == null) {
            mDeviceId = ContentApplication.getInstanceId();
        }
        return mDeviceId;
    }

    /**
     * Selects a resource with the renderer's capabilities, checking HD when proxy processing is
     * on, then remaps the result. No playable format gives 100 unless the preference is
     * actionDefault, which gives 0; other non-OK statuses also give 0. Notifications are shown or
     * cleared only when a callback was supplied. Without a renderer nothing is reported; without
     * capabilities the callback gets 1.
     */
    public void selectResource(final QueueItem item, final IntStringCallback callback) {
        Renderer p = getMediaPlayer();
        if (p == null) {
            return;
        }
        DeviceCaps caps = p.getDeviceCaps();
        if (caps == null) {
            if (callback != null) {
                callback.onResult(1, ContentApplication.assertionsEnabled() ? "Could not get playback device capabilities" : null);
            }
            if (DEBUG) {
                ContentApplication.setUserId("MS[2033]: cant get dev caps");
            }
            return;
        }
        selectPreferredResourceAsync(item, caps, isProxyProcessingEnabled(), new IntStringCallback() {
            @Override
            public void onResult(int code, String msg) {
                TrackInfo track = item.getPlaybackSource();
                TrackInfo.SelectionStatus status = track.getResult();
                Item2 resource = track.getCurrent();
                if (resource == null) {
                    ContentApplication.checkAssertion(track.getResult() != TrackInfo.SelectionStatus.OK);
                } else if (status == TrackInfo.SelectionStatus.NO_PLAYABLE_FORMAT_FOUND) {
                    if (callback != null) {
                        showCannotPlayNotification(track);
                    }
                    if (mPreferredSource != CastPreferences.actionDefault) {
                        code = 100;
                    } else {
                        code = 0;
                    }
                } else if (status == TrackInfo.SelectionStatus.OK) {
                    if (callback != null) {
                        clearCannotPlayNotification();
                    }
                } else {
                    Logger2.error(TAG, "ResourceStatus=" + status + ", " + track.getErrorMessage());
                    code = 0;
                }
                if (callback != null) {
                    callback.onResult(code, msg);
                }
            }
        });
    }

    /**
     * Returns the bound binder only when it is an AndroidUpnpService; otherwise null.
     */
    public AndroidUpnpService getUpnpService() {
        if (mUpnpBinder instanceof AndroidUpnpService) {
            return (AndroidUpnpService) mUpnpBinder;
        }
        return null;
    }

    /**
     * Turns a missing route id into "", matching what attachPlayback stores in mRouteId.
     */
    String getWantedRouteId() {
        String routeId = RouteStore.getWantedRouteId(this);
        return TextUtils.isEmpty(routeId) ? "" : routeId;
    }

    /**
     * Blocking variant of selectPreferredResourceAsync. The result code is only logged, and no
     * metadata is refreshed.
     */
    void selectPreferredResource(QueueItem item, DeviceCaps deviceCaps, boolean checkHd) {
        if (!isResourceSelectionRequired(item.getPlaybackSource(), checkHd, deviceCaps)) {
            return;
        }
        if (DEBUG) {
            Logger2.info(TAG, "calling selectPreferredResource(): track=" + item.getPlaybackSource().getTitle());
        }
        int code = new ResourceSelector().selectPreferredResource3(item.getPlaybackSource(), deviceCaps, checkHd);
        if (DEBUG) {
            Logger2.info(TAG, "selectPreferredResource.onComplete: code=" + code);
        }
    }

    /**
     * Browse roots come from AutoMediaBrowser. After destroy the root is null, which refuses the
     * client's connection.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        AutoMediaBrowser library = mMediaLibrary;
        if (library != null) {
            return library.getBrowserRoot(getApplicationContext(), clientPackageName, clientUid, rootHints);
        }
        ContentApplication.assertFail();
        return null;
    }

    /**
     * Without a library or session, the request asserts and answers with an empty list, so the
     * client still gets a result.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        AutoMediaBrowser library = mMediaLibrary;
        if (library != null) {
            MediaSessionCompat session = mSession;
            if (session != null) {
                library.loadChildren(parentId, result, null, session);
                return;
            }
        }
        ContentApplication.assertFail();
        result.sendResult(Collections.emptyList());
    }

    /**
     * Same as the two-argument form, with the client's options passed through.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result, Bundle options) {
        AutoMediaBrowser library = mMediaLibrary;
        if (library != null) {
            MediaSessionCompat session = mSession;
            if (session != null) {
                library.loadChildren(parentId, result, options, session);
                return;
            }
        }
        ContentApplication.assertFail();
        result.sendResult(Collections.emptyList());
    }

    /**
     * Falls back to the default implementation once the library or session is gone.
     */
    @Override
    public void onLoadItem(String itemId, Result<MediaBrowserCompat.MediaItem> result) {
        AutoMediaBrowser library = mMediaLibrary;
        if (library != null) {
            MediaSessionCompat session = mSession;
            if (session != null) {
                library.loadItem(itemId, result, session);
                return;
            }
        }
        ContentApplication.assertFail();
        super.onLoadItem(itemId, result);
    }

    /**
     * The library answers searches asynchronously; after destroy, an empty list is sent.
     */
    @Override
    public void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result) {
        AutoMediaBrowser library = mMediaLibrary;
        if (library != null) {
            MediaSessionCompat session = mSession;
            if (session != null) {
                library.loadChildrenAsync(query, extras, result, session);
                return;
            }
        }
        ContentApplication.assertFail();
        result.sendResult(Collections.emptyList());
    }

    void updateMetadataAndState() {
        updateMetadata();
        updatePlaybackState();
    }

    /**
     * Ignored while a transition runs. When ServiceGate allows, the next item is selected and
     * played, or the service stops with "Cannot skip". When it refuses, playback stops. The queue
     * is saved in every case that gets past the transition check.
     */
    public void handleSkipToNext() {
        if (DEBUG) Logger2.debug(TAG, "handleSkipToNext");
        if (isDestroyed()) {
            ContentApplication.assertFail();
            return;
        }
        MediaServiceStateMachine manager = mStateManager;
        if (manager == null) {
            return;
        }
        if (manager.isTransitioning()) {
            return;
        }
        if (ServiceGate.onServiceStart(this, 1)) {
            mPendingAction = PendingAction.ACTION_NONE;
            if (PlaylistNavigator.playNext(sPlayback, true, true)) {
                updateMetadata();
                handlePlayRequest();
            } else {
                Logger2.error(TAG, "handleSkipToNext: cannot skip to next.");
                stopWithError("Cannot skip");
            }
        } else {
            if (DEBUG) Logger2.info(TAG, "Stopping due to Billing prompt [1930]");
            handleStopRequest();
        }
        scheduleSaveQueue();
    }

    /**
     * Works like handleSkipToNext, but without the ServiceGate check and without saving the queue.
     */
    public void handleSkipToPrevious() {
        if (DEBUG) Logger2.debug(TAG, "handleSkipToPrevious");
        if (isDestroyed()) {
            ContentApplication.assertFail();
            return;
        }
        MediaServiceStateMachine manager = mStateManager;
        if (manager == null) {
            return;
        }
        if (manager.isTransitioning()) {
            return;
        }
        if (PlaylistNavigator.playPrevious(sPlayback)) {
            updateMetadata();
            handlePlayRequest();
        } else {
            Logger2.error(TAG, "handleSkipToPrevious: cannot skip to previous");
            stopWithError("Cannot skip");
        }
    }

    public void handleStopRequest() {
        handleStopRequest(null, true);
    }

    void stopWithError(String msg) {
        handleStopRequest(msg, true);
    }

    /**
     * Stops through the state machine after dropping any parked action, cancelling scrobbles,
     * optionally saving the resume point and clearing forced foreground. If the renderer still
     * reports buffering or playing after the transition, setVolume(1) is called on it and
     * foreground mode is recomputed with force.
     */
    void handleStopRequest(String withError, boolean saveResume) {
        if (DEBUG) Logger2.debug(TAG, "handleStopRequest: withError=", withError);
        if (isDestroyed()) {
            ContentApplication.assertFail();
            return;
        }
        if (mStateManager == null) {
            return;
        }

        mPendingAction = PendingAction.ACTION_NONE;
        if ((mNotifier != null) && isScrobblingEnabled()) {
            mNotifier.cancelScrobble2();
        }

        if (saveResume) {
            saveResumePosition();
        }

        if (serviceNeedsToBeInForeground()) {
            clearForegroundFlags();
            updateForegroundModeAndLocks(true, "Turning off forceFg from stop");
        }

        mStateManager.transitionTo(MediaServiceStateMachine.LifecycleState.MSS_STOPPED, new MediaServiceStateMachine.StateChangeCallback() {
            @Override
            public void onStateChanged(int resultCode, MediaServiceStateMachine.LifecycleState state) {
                final Renderer p = getPlayback();
                if ((p != null) && ((p.getVolumeLevel() == PlaybackStateCompat.STATE_BUFFERING)
                        || (p.getVolumeLevel() == PlaybackStateCompat.STATE_PLAYING))) {
                    if (DEBUG) {
                        ContentApplication.setUserId("MS[2406]: Forced stopped state on player");
                    }
                    p.setVolume(1);
                    updateForegroundModeAndLocks(true, "MS[2406]: Forced stopped state on player");
                }
            }
        });
    }

    /**
     * Below API 26 a plain startService is issued. From API 26 on, nothing happens here;
     * updateForegroundModeAndLocks starts the service with startForegroundService when foreground
     * mode is needed.
     */
    public void startServiceIfRequired() {
        if (DEBUG) Logger2.info(TAG, "startServiceIfRequired(): mMusicServiceStarted=" + mServiceStarted);
        if (!mServiceStarted) {
            if (DEBUG) Logger2.info(TAG, "  Starting self");
            if (Build.VERSION.SDK_INT < 26) {
                startService(new Intent(this, MusicService.class));
            }
        } else if (DEBUG) {
            Logger2.info(TAG, "  Not starting self");
        }
    }

    /**
     * The session is created before the state machine and before updateMetadata and
     * updatePlaybackState, which return early or assert without it. Receivers, listeners and the
     * media store server are registered in between, and finally the service starts itself if
     * needed.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (DEBUG) Logger2.debug(TAG, "onCreate");

        if (DEBUG) sInstance = this;

        mAnalytics = new AnalyticsTracker(this);

        loadIncompatibleFormatAction();

        mMediaLibrary = new AutoMediaBrowser(getApplicationContext());

        createMediaSession();

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mDefaultPrefsListener);

        RendererSettingsStore.getPrefs(this)
                .registerOnSharedPreferenceChangeListener(mRendererPrefsListener);

        mStateManager = new MediaServiceStateMachine();
        mStateManager.init(this);
        // The first transition goes to MSS_STOPPED, with no callback.
        mStateManager.transitionTo(MediaServiceStateMachine.LifecycleState.MSS_STOPPED, null);

        mNotifier = MusicServiceJobHandler.create(this);

        if (mQueueListener == null) {
            mQueueListener = new QueueListener();
            PlaybackManager.getInstance().addListener(mQueueListener);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdelin.musicservice.ACTION_CMD");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPlayRequestReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 only holders of the app's signature permission reach the receiver.
            registerReceiver(mPlayRequestReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        IntentFilter localFilter = new IntentFilter(PrefKeys.streamPrefix);
        localFilter.addAction(PrefKeys.cpbExtra);
        localFilter.addAction("com.evdelin.musicservice.ACTION_STOP");
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommandReceiver, localFilter);
        mSettingsListener.register(this);

        SleepTimer.getInstance().addListener(mSleepTimerListener);

        mMediaStoreServer = MediaStoreServer.create();
        mMediaStoreServer.start();

        updateMetadata();
        updatePlaybackState();
        startServiceIfRequired();
    }

    /**
     * Tears down roughly in reverse order of onCreate. The session is released late, so
     * isDestroyed stays false while the resume point is saved and the state machine moves to
     * MSS_UNITIALISED. The state machine itself is destroyed last.
     */
    @Override
    public void onDestroy() {
        if (Logger2.isLoggable()) {
            Logger2.info("MS: onDestroy()\n    " + getDebugInfo());
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mDefaultPrefsListener);
        RendererSettingsStore.getPrefs(this).unregisterOnSharedPreferenceChangeListener(mRendererPrefsListener);
        SleepTimer.getInstance().removeListener(mSleepTimerListener);
        unregisterReceiver(mPlayRequestReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommandReceiver);
        mSettingsListener.unregister(this);
        MusicServiceJobHandler notifier = mNotifier;
        if (notifier != null) {
            notifier.quit();
            mNotifier = null;
        }
        saveResumePosition();
        MediaServiceStateMachine manager = mStateManager;
        if (manager != null) {
            manager.transitionTo(MediaServiceStateMachine.LifecycleState.MSS_UNITIALISED, null);
        }
        if (mQueueListener != null) {
            PlaybackManager.getInstance().removeListener(mQueueListener);
            mQueueListener = null;
        }
        LocalServletsConnection connection = mServiceConnection;
        if (connection != null) {
            unbindService(connection);
            mServiceConnection = null;
        }
        mUpnpBinder = null;
        MediaStoreServer server = mMediaStoreServer;
        if (server != null) {
            server.stop();
            mMediaStoreServer = null;
        }
        releaseMediaSession();
        AutoMediaBrowser library = mMediaLibrary;
        if (library != null) {
            library.clearValidator();
            mMediaLibrary = null;
        }
        mStateManager.destroy();
        mStateManager = null;
        mServiceStarted = false;
    }

    /**
     * Every start marks the service as started. From API 26 on, except for CMD_BIND_TO_UPNP, the
     * service is put into the foreground at once, a parked stop-if-paused is dropped, and the
     * start is counted for 20 seconds. Media-button intents are handled by the session. Other
     * intents with an action are dispatched, or deferred until the queue is ready.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) {
            if (intent != null) {
                Logger2.error(TAG, "onStartCommand(): action=" + intent.getAction() + ", type=" + intent.getType() + ", data=" + intent.getData());
            } else {
                Logger2.error(TAG, "onStartCommand(): intent=NULL");
            }
        }

        mServiceStarted = true;

        // Versions prior to 26 can start a service without a notification
        boolean callStartForeground = (Build.VERSION.SDK_INT >= 26);

        if (callStartForeground && (intent != null)
                && "com.evdelin.musicservice.CMD_BIND_TO_UPNP".equals(intent.getStringExtra("com.evdelin.musicservice.CMD_NAME"))) {
            callStartForeground = false;
        }

        MediaNotificationManager manager = mForegroundManager;
        if ((manager != null) && callStartForeground) {
            manager.ensureServiceIsInForeground2(true, true);

            if (mPendingAction == PendingAction.ACTION_STOP_IF_PAUSED) {
                clearPendingAction();
            }
            // Each start keeps serviceNeedsToBeInForeground true for 20 seconds; two starts 5
            // seconds apart keep it true until 20 seconds after the second one.
            int count = ++mStartCount;
            if (DEBUG) ContentApplication.checkAssertion(count < 10);
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Math.max keeps the count at 0 when clearForegroundFlags reset it while this
                    // timer was pending.
                    mStartCount = Math.max(0, mStartCount - 1);
                    if (!isDestroyed()) {
                        updateForegroundModeAndLocks(true, "onStartCommand");
                    }
                }
            }, 20000L);
        }

        KeyEvent ke = MediaButtonReceiver.handleIntent(mSession, intent);
        if (ke != null) {
            // Play/pause keys send a copy of the intent with an empty action back to startService,
            // so it passes through this method again.
            if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                final Intent newIntent = new Intent(intent);
                newIntent.setAction("");
                startService(newIntent);
            }
        } else if ((intent != null) && (intent.getAction() != null)) {
            final PlaybackManager m = PlaybackManager.getInstance();
            // Commands that arrive before the playlist is loaded are deferred until
            // PlaybackManager has finished initialising.
            if (!m.hasNext()) {
                if (DEBUG) {
                    Logger2.debug(TAG, "   waiting for media queue to initialise");
                }
                m.setOutput(new MediaQueueLoadListener(this, m, intent));
            } else {
                handleIntent(intent);
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it; only a new
        // start request brings it back.
        return START_NOT_STICKY;
    }

    /**
     * Replaces the renderer and the state machine without waiting for transitions and leaves the
     * new machine in MSS_STOPPED. reCreateMediaPlayer calls this after a failed transition.
     */
    public void resetPlayback() {
        detachPlayback();
        createMediaPlayer();
        MediaServiceStateMachine manager = mStateManager;
        if (manager != null) {
            manager.destroy();
        }
        mStateManager = new MediaServiceStateMachine();
        mStateManager.init(this);
        mStateManager.transitionTo(MediaServiceStateMachine.LifecycleState.MSS_STOPPED, null);
    }

    /**
     * Refreshes the media store server only for entries whose artwork URI is on localhost; after
     * the refresh, the local port is expected to be non-zero.
     */
    public void refreshLocalContent(Item2 entry) {
        if (entry == null) {
            return;
        }
        if (!MediaStoreProvider.isLocalhostUri(entry.getArtwork().getUri())) {
            return;
        }
        MediaStoreServer server = mMediaStoreServer;
        if (server != null) {
            server.refresh(getApplicationContext());
            ContentApplication.checkAssertion(MediaStoreProvider.localPort != 0);
        }
    }

    void fastForward() {
        if (sPlayback == null) {
            ContentApplication.assertFail();
            return;
        }
        sPlayback.fastForward();
    }

    public boolean isProxyProcessingEnabled() {
        return isInternetRadioWanted();
    }

    /**
     * When stopping is required, a state above MSS_STOPPED is first brought down to it and the
     * method returns. Otherwise foreground mode is dropped without force.
     */
    public void stopServiceIfRequired() {
        if (DEBUG) Logger2.info(TAG, "stopServiceIfRequired()");

        if (isStopServiceRequired()) {
            if (DEBUG) Logger2.info(TAG, "  Stopping self");
            MediaServiceStateMachine manager = mStateManager;
            if (manager != null) {
                int level = manager.getState().level();
                MediaServiceStateMachine.LifecycleState stopped = MediaServiceStateMachine.LifecycleState.MSS_STOPPED;
                if (level > stopped.level()) {
                    mStateManager.transitionTo(stopped, new MediaServiceStateMachine.StateChangeCallback() {
                        @Override
                        public void onStateChanged(int resultCode, MediaServiceStateMachine.LifecycleState state) {
                        }
                    });
                    return;
                }
            }
            updateForegroundModeAndLocks(false, "stopServiceIfRequired");
        } else if (DEBUG) {
            Logger2.info(TAG, "  NOT stopping self");
        }
    }

    boolean isPlaybackSupported() {
        return true;
    }

    void toggleRepeat() {
        if (sPlayback == null) {
            ContentApplication.assertFail();
            return;
        }
        sPlayback.toggleRepeat();
    }

    /**
     * Activates the session when it is not active; asserts when the session is gone.
     */
    void activateSession() {
        MediaSessionCompat session = mSession;
        if (session == null) {
            ContentApplication.assertFail();
            return;
        }
        if (!session.isActive()) {
            mSession.setActive(true);
        }
        Renderer p = sPlayback;
        if (!(p instanceof CastPlayback)) {
            boolean isUpnp = p instanceof UpnpPlayback;
        }
    }

    /**
     * Enters the foreground when any foreground reason holds. If onStartCommand has not run yet,
     * the service is first started with startForegroundService. Otherwise the notification manager
     * is asked to leave the foreground, with force passed on. Without a notification manager
     * nothing happens.
     */
    void updateForegroundModeAndLocks(boolean force, String reason) {
        if (serviceNeedsToBeInForeground()) {
            if (DEBUG) {
                Logger2.info(TAG, "updateForegroundModeAndLocks(): serviceNeedsToBeInForeground (" + reason + ")");
            }
            if (mForegroundManager != null) {
                if (!mServiceStarted) {
                    ContextCompat.startForegroundService(this, new Intent(this, MusicService.class));
                }
                mForegroundManager.ensureServiceIsInForeground2(true, false);
            }
        } else {
            if (DEBUG) {
                Logger2.info(TAG, "updateForegroundModeAndLocks(): serviceNoLongerNeedsToBeInForeground (" + reason + ")");
            }
            MediaNotificationManager manager = mForegroundManager;
            if (manager != null) {
                manager.ensureServiceIsInForeground2(false, force);
            }
        }
    }

    /**
     * Applies stream title and art updates to the current live StreamTrack, unwrapping an
     * ItemWrapper first. Art URLs that do not end in .jpg are dropped, so "cover.png" clears the
     * stored URL. Metadata is refreshed on the main thread only when the title or the URL changed.
     */
    public void updateStreamMetadata(String title, String artUrl) {
        QueueItem item = PlaybackManager.getInstance().getCurrentSong();
        if (item == null) {
            return;
        }
        TrackInfo track = item.getPlaybackSource();
        if (track instanceof ItemWrapper) {
            track = ((ItemWrapper) track).getWrapped();
        }
        if (!(track instanceof StreamTrack)) {
            return;
        }
        if (!track.isLive()) {
            return;
        }
        if ((artUrl != null) && !artUrl.endsWith(".jpg")) {
            artUrl = null;
        }
        boolean changed = false;
        if (!TextUtils.equals(title, ((StreamTrack) track).getStreamTitle())) {
            ((StreamTrack) track).setStreamTitle(title);
            changed = true;
        }
        if (!TextUtils.equals(artUrl, item.getUrl())) {
            item.setUrl(artUrl);
            changed = true;
        }
        if (changed) {
            ThreadUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    updateMetadata();
                }
            });
        }
    }

    /**
     * Returns the renderer's isIdle value; false when no renderer is attached.
     */
    public boolean isLiveStream() {
        Renderer player = sPlayback;
        if (player == null) {
            return false;
        }
        return player.isIdle();
    }

    /**
     * Values held in mPendingAction; ACTION_NONE means nothing is parked.
     */
    enum PendingAction {
        ACTION_NONE,
        ACTION_SKIP_TO_NEXT,
        ACTION_PLAY_PREPARED,
        ACTION_SCHEDULE_SERVICE_STOP_IF_REQUIRED,
        ACTION_STOP_IF_PAUSED
    }

    /**
     * Keeps the renderer and session in step with PlaybackManager. A new playlist selects the
     * first track for PLAYFIRST or when nothing is current. Otherwise the current selection is
     * kept.
     */
    private class QueueListener implements PlaybackManager.PlayerListener {
        /**
         * Passes the new mode to the renderer's setRepeat.
         */
        @Override
        public void onIndexChanged(int mode) {
            Renderer p = sPlayback;
            if (p != null) {
                p.setRepeat(mode);
            }
        }

        /**
         * The queue contents are not mirrored here; updateMetadata rebuilds the session queue
         * through updateQueue.
         */
        @Override
        public void onQueueChanged(List queue) {
        }

        /**
         * Chooses the current item for the new playlist. If its media is not loaded or has no
         * valid bookmark, the metadata is filled on the serial MediaItemTask executor, and
         * completeChange runs once that task finishes, whatever its result.
         */
        @Override
        public void onPlaylistChanged(Queue2 q, final PlaybackManager.PlayStartMode mode) {
            if (mode == PlaybackManager.PlayStartMode.PLAYFIRST) {
                PlaylistNavigator.playFirst(sPlayback);
            } else if (!PlaylistNavigator.hasCurrentTrack()) {
                PlaylistNavigator.playFirst(sPlayback);
            } else {
                PlaylistNavigator.onQueueChanged(sPlayback);
            }
            final TrackInfo t = PlaylistNavigator.getCurrentMedia();
            if ((t != null) && (!t.isLoaded() || !Bookmarks.hasValidPosition(getApplicationContext(), t))) {
                if (DEBUG) Logger2.info(TAG, "About to execute task to fill in metadata for " + t.getTitle());
                new MediaItemTask(t, new CompletionListener() {
                    @Override
                    public void onComplete(int code) {
                        if (DEBUG) Logger2.info(TAG, " completed task to fill in metadata for " + t.getTitle());
                        completeChange(mode);
                    }
                }).executeOnExecutor(MediaItemTask.SERIAL_EXECUTOR);
            } else {
                completeChange(mode);
            }
        }

        /**
         * Refreshes metadata when the published media id differs from the current media. Then it
         * acts on the mode: PLAYFIRST and PLAYSELECTED play and log the start; STOP stops and
         * reselects the current resource; other modes only reselect it. NONE also republishes
         * state, and item preparation is rescheduled every time.
         */
        void completeChange(PlaybackManager.PlayStartMode mode) {
            if (mSession == null) {
                return;
            }
            MediaMetadataCompat existingMd = mSession.getController().getMetadata();
            String existingMusicId = (existingMd != null) ? existingMd.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) : null;
            TrackInfo activeMedia = PlaylistNavigator.getCurrentMedia();
            if (!TextUtils.equals(existingMusicId, (activeMedia != null) ? activeMedia.getFilter() : null)) {
                updateMetadata();
            }

            switch (mode) {
                case PLAYFIRST:
                case PLAYSELECTED:
                    if (PlaylistNavigator.hasCurrentTrack()) {
                        handlePlayRequest();
                        logPlayStarted();
                    }
                    break;
                case STOP:
                    handleStopRequest();
                    selectResourceForItem(PlaylistNavigator.getCurrentTrack());
                    break;
                default:
                    selectResourceForItem(PlaylistNavigator.getCurrentTrack());
                    break;
            }
            if ((activeMedia != null) && (sPlayback != null) && (mode == PlaybackManager.PlayStartMode.NONE)) {
                updatePlaybackState();
            }

            reschedulePrepareItems();
        }
    }

    /**
     * Receives the bind result for the server service. A connection either continues the play
     * request or only clears the preparing flag, depending on mPrepareOnBind. A disconnect clears
     * the binder, so isUpnpServiceReady becomes false.
     */
    private class LocalServletsConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (DEBUG) Logger2.info(TAG, "LocalServletsServiceConnection.onServiceConnected");
            mUpnpBinder = binder;
            if (mPrepareOnBind) {
                refreshServerThenPrepare();
            } else {
                setPreparingForPlayback(false, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.warn(TAG, "LocalServletsServiceConnection.onServiceDisconnected");
            mUpnpBinder = null;
        }
    }

    /**
     * Session callbacks from controllers and media buttons. Most are ignored while a transition is
     * running. Streaming items bypass the state machine and go through PlaybackManager.playStream.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onSkipToPrevious() {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.skipToPrevious");
            handleSkipToPrevious();
        }

        /**
         * Ignored while a transition runs. Selects the item by queue id and plays it, or stops
         * with an error when nothing could be selected.
         */
        @Override
        public void onSkipToQueueItem(long queueId) {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.OnSkipToQueueItem:" + queueId);
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            if ((sPlayback != null) && (mStateManager != null)) {
                if (mStateManager.isTransitioning()) {
                    return;
                }
                PlaylistNavigator.selectById(queueId, sPlayback);
                updateMetadata();
                if (PlaylistNavigator.hasCurrentTrack()) {
                    handlePlayRequest();
                } else {
                    stopWithError("Cannot play selected song");
                }
            }
        }

        /**
         * Ignored while a transition runs. After stopping, a Cast renderer with a current song
         * also gets setVolume(0).
         */
        @Override
        public void onStop() {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.onStop()");
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            if ((sPlayback != null) && (mStateManager != null)) {
                if (mStateManager.isTransitioning()) {
                    return;
                }
                handleStopRequest();
                if ((sPlayback instanceof CastPlayback) && (PlaybackManager.getInstance().getCurrentSong() != null)) {
                    if (DEBUG) Logger2.info(TAG, "    calling mPlayback.seekTo(0)");
                    sPlayback.setVolume(0);
                }
            }
        }

        /**
         * Only MS.CUSTOM_ACTION_CLEAR_ERROR_STATE is supported: an error state on the renderer is
         * reset with setVolume(1) and the state republished. Other actions are only logged.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.onCustomAction");
            if ((sPlayback != null) && (mStateManager != null) && (action != null)) {
                if (mStateManager.isTransitioning()) {
                    return;
                }
                if (action.equals("MS.CUSTOM_ACTION_CLEAR_ERROR_STATE")) {
                    if (sPlayback.getVolumeLevel() == PlaybackStateCompat.STATE_ERROR) {
                        sPlayback.setVolume(1);
                    }
                    updatePlaybackState();
                } else {
                    Logger2.error(TAG, "Unsupported custom action: ", action);
                }
            }
        }

        /**
         * Streaming items skip the state machine: if the renderer has not loaded, the stream is
         * started through PlaybackManager.playStream, and the notification is switched to not
         * playing. Other items, outside transitions, clear forced foreground and then pause.
         */
        @Override
        public void onPause() {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.onPause()");
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            if ((sPlayback != null) && (mStateManager != null)) {
                QueueItem item = PlaylistNavigator.getCurrentTrack();
                if ((item != null) && item.isStreaming()) {
                    if (!sPlayback.isLoaded()) {
                        PlaybackManager.getInstance().playStream(item, null);
                    }
                    if (mForegroundManager != null) {
                        mForegroundManager.updateNotificationState(false);
                    }
                    return;
                }
                if (mStateManager.isTransitioning()) {
                    return;
                }
                if (serviceNeedsToBeInForeground()) {
                    clearForegroundFlags();
                    updateForegroundModeAndLocks(true, "Turning off forceFg from onPause");
                }
                handlePauseRequest();
            }
        }

        /**
         * Streaming items are started through playStream when the renderer is not playing.
         * Otherwise, outside transitions, a current item is chosen if needed, played and logged,
         * and the queue is saved.
         */
        @Override
        public void onPlay() {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.onPlay");
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            if ((sPlayback != null) && (mStateManager != null)) {
                QueueItem item = PlaylistNavigator.getCurrentTrack();
                if ((item != null) && item.isStreaming()) {
                    if (!sPlayback.isPlaying()) {
                        PlaybackManager.getInstance().playStream(item, null);
                    }
                    return;
                }
                if (mStateManager.isTransitioning()) {
                    return;
                }
                if (!PlaylistNavigator.hasCurrentTrack() && !PlaylistNavigator.isQueueEmpty()) {
                    PlaylistNavigator.playNext(sPlayback, true, false);
                    updateMetadata();
                }
                if (PlaylistNavigator.hasCurrentTrack()) {
                    handlePlayRequest();
                    logPlayStarted();
                }
                scheduleSaveQueue();
            }
        }

        /**
         * Ids that the library recognises are played through the library. Other ids are looked up
         * in the queue by key and played, or the service stops with an error.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.playFromMediaId(): mediaId=", mediaId, "  extras=", extras);
            if (isDestroyed()) {
                ContentApplication.assertFail();
                return;
            }
            if ((sPlayback != null) && (mStateManager != null)) {
                if (mStateManager.isTransitioning()) {
                    return;
                }
                if ((mMediaLibrary != null) && mMediaLibrary.hasEntityId(mediaId, extras)) {
                    if (mSession != null) {
                        mMediaLibrary.playFromExtras(mSession, mediaId, extras);
                    }
                } else {
                    PlaylistNavigator.selectByKey(mediaId, sPlayback);
                    updateMetadata();
                    if (PlaylistNavigator.hasCurrentTrack()) {
                        handlePlayRequest();
                    } else {
                        stopWithError("Cannot play selected song");
                    }
                }
            }
        }

        /**
         * Hands search-based play to SearchPlayer while the library and the session exist.
         */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if ((mMediaLibrary != null) && (mSession != null)) {
                SearchPlayer.playFromSearch(query, extras, mMediaLibrary, mSession);
            }
        }

        /**
         * The URI and extras are not used; this behaves like a plain onPlay.
         */
        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.onPlayFromUri");
            onPlay();
        }

        /**
         * For streaming items, the renderer's isSupported check decides: an unsupported position
         * restarts the stream through playStream, and the seek is not passed on. Otherwise the
         * position goes to the renderer's setVolume.
         */
        @Override
        public void onSeekTo(long pos) {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.onSeekTo:", pos);
            if (sPlayback == null) {
                ContentApplication.assertFail();
                return;
            }
            if (sPlayback.getCurrentTrack() != null) {
                QueueItem item = PlaylistNavigator.getCurrentTrack();
                if ((item != null) && item.isStreaming()) {
                    if (!sPlayback.isSupported((int) pos)) {
                        PlaybackManager.getInstance().playStream(item, null);
                    }
                    return;
                }
            }
            sPlayback.setVolume((int) pos);
        }

        @Override
        public void onSkipToNext() {
            if (DEBUG) Logger2.debug(TAG, "MediaSessionCompatCallback.onSkipToNext");
            handleSkipToNext();
        }
    }
}
