/*
 * Plays the local queue on a cast receiver through the Cast framework's RemoteMediaClient. stop2
 * registers a session listener; attachSession binds the current CastSession and wires a volume
 * listener and a media callback whose status and metadata updates feed updatePlaybackState and
 * updateMetadata3. Those translate the receiver's player state into the mState codes and report
 * progress, track changes and completion to the EventListener set by addEventListener. Media loads
 * run loadMediaAsync, then loadMediaInternal, then doLoadMedia2, which calls queueLoad and records
 * the loaded item. With a gapless proxy URI, stream positions map to track positions through each
 * item's StreamInfo, and a Handler poll moves the selected item at track boundaries. reset and
 * updateRepeatMode2 keep the device queue and repeat mode in step with the local queue, blocking
 * on main-thread work.
 */
package app.upnp7;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

import com.evdelin.mediarenderer.service.MusicService;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.ContentApplication;
import app.ads.VolumeBroadcaster;
import app.cast3.CastPrepareTask;
import app.http.MimeType;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media.Item2;
import app.media.Playable;
import app.media.Session;
import app.media.TrackInfo;
import app.media2.LocalMediaItem;
import app.media3.SleepTimer;
import app.mediaqueue.PlaybackManager;
import app.model.Entry;
import app.model.Queue2;
import app.model.QueueItem;
import app.player.Bookmarks;
import app.player.RendererRegistry;
import app.settings.CastHelper;
import app.settings.MediaQueueInfo;
import app.settings.OptionalDispatcher;
import app.settings.PlaylistNavigator;
import app.util.ByteUtils;
import app.util.CompletionListener;
import app.util.ListUtils;
import app.util.Logger2;
import app.util.ThreadUtils;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.Cast;
import chromecast.profiles.ProfileResolver;
import feedback.FeedbackBroadcastReceiver;

/**
 * Renderer that plays the local queue on a cast device.
 */
public class CastPlayback extends Renderer {
    
    private final static String TAG = "b";
    /**
     * Debug logging follows the application's assertion switch, so the DEBUG branches run only
     * when ContentApplication.assertionsEnabled() returned true when the class was loaded.
     */
    private final static boolean DEBUG = ContentApplication.assertionsEnabled();
    /**
     * Both flags are constant false, so the verbose queue tracing and the gapless tracing they
     * guard never run as written.
     */
    private final static boolean VERBOSE_DEBUG = false;
    private final static boolean GAPLESS_DEBUG = false;

    // 1 = stopped, 2 = paused, 3 = playing, 6 = buffering
    private volatile int mState;
    /**
     * Last known playback position in milliseconds within the loaded stream, not within a track.
     * With a multi-track proxy stream it spans all tracks, and streamToTrackPosition maps it back.
     * It is written by receiver callbacks, seeks and pauses, and read when the next load picks its
     * start position.
     */
    private volatile long mCurrentStreamPosition;
    /**
     * The session every CastHelper call receives through getSession(). attachSession sets it only
     * while it is null, and detachSession clears it.
     */
    private CastSession castSession;
    /**
     * Route provider found in, or added to, the MediaRouter by getOrCreateMediaProxy.
     * detachService drops the reference.
     */
    private CastDeviceRouteProvider mediaProxy;
    private EventListener mCallback;
    /**
     * Item last loaded without a media error, or set by queueTrack. The same-item check in
     * loadMediaInternal, seeking and getCurrentTrack use it.
     */
    private QueueItem currentItem;
    /**
     * Item whose StreamInfo range is used to map positions. It equals currentItem after a load,
     * but updateSelectedItemFromStreamPosition moves it to the track now sounding inside a gapless
     * stream.
     */
    private QueueItem currentStreamItem;
    /**
     * Forwards each framework session callback, cast to CastSession, to the handle methods below.
     * stop2 registers it and detachService removes it, so callbacks only arrive between those
     * calls.
     */
    private final SessionManagerListener sessionListener = new SessionManagerListener() {

        @Override
        public void onSessionStarted(com.google.android.gms.cast.framework.Session session, String sessionId) {
            handleSessionStarted((CastSession) session, sessionId);
        }

        @Override
        public void onSessionResumeFailed(com.google.android.gms.cast.framework.Session session, int error) {
            handleSessionResumeFailed((CastSession) session, error);
        }

        @Override
        public void onSessionEnded(com.google.android.gms.cast.framework.Session session, int error) {
            handleSessionEnded((CastSession) session, error);
        }

        @Override
        public void onSessionResumed(com.google.android.gms.cast.framework.Session session, boolean wasSuspended) {
            handleSessionResumed((CastSession) session, wasSuspended);
        }

        @Override
        public void onSessionStartFailed(com.google.android.gms.cast.framework.Session session, int error) {
            handleSessionStartFailed((CastSession) session, error);
        }

        @Override
        public void onSessionResuming(com.google.android.gms.cast.framework.Session session, String sessionId) {
            handleSessionResuming((CastSession) session, sessionId);
        }

        @Override
        public void onSessionSuspended(com.google.android.gms.cast.framework.Session session, int reason) {
            handleSessionSuspended((CastSession) session, reason);
        }

        @Override
        public void onSessionEnding(com.google.android.gms.cast.framework.Session session) {
            handleSessionEnding((CastSession) session);
        }

        @Override
        public void onSessionStarting(com.google.android.gms.cast.framework.Session session) {
            handleSessionStarting((CastSession) session);
        }

        // The state refresh runs while castSession is still attached. detachSession then
        // unregisters both listeners and clears the field, so that attachSession can adopt the
        // next session.
        public void handleSessionEnded(CastSession session, int error) {
            if (DEBUG) Logger2.debug(TAG, "SessionManagerListener.onSessionEnded()");
            if (Logger2.isLoggable()) Logger2.debug(TAG, "CP: onSessionEnded");

            updatePlaybackState();
            detachSession();
        }

        public void handleSessionEnding(CastSession session) {
        }

        public void handleSessionResumeFailed(CastSession session, int error) {
            if (DEBUG) Logger2.debug(TAG, "SessionManagerListener.onSessionResumeFailed()");
        }

        public void handleSessionResumed(CastSession session, boolean wasSuspended) {
            if (DEBUG) Logger2.debug(TAG, "SessionManagerListener.onSessionResumed()");
            // A resumed session is attached just like a newly started one. If another session is
            // still bound, only the service notification happens.
            attachSession(session);
        }

        public void handleSessionResuming(CastSession session, String sessionId) {

        }

        public void handleSessionStartFailed(CastSession session, int error) {
            if (DEBUG) Logger2.debug(TAG, "SessionManagerListener.onSessionStartFailed()");
        }

        public void handleSessionStarted(CastSession session, String sessionId) {
            if (DEBUG) Logger2.debug(TAG, "SessionManagerListener.onSessionStarted()");
            // A null session is ignored. Otherwise it goes through attachSession like a resumed
            // one.
            if (session != null) {
                attachSession(session);
            }
        }

        public void handleSessionStarting(CastSession session) {
        }

        public void handleSessionSuspended(CastSession session, int reason) {
            if (DEBUG) Logger2.debug(TAG, "SessionManagerListener.onSessionSuspended()");
        }
    };
    /**
     * Converts the session's volume level to the selected route's step scale and broadcasts it
     * along with the route's max.
     */
    private Cast.Listener volumeListener = new Cast.Listener() {

        @Override
        public void onVolumeChanged() {
            CastSession session = getSession();
            if (service != null && session != null) {
                double value = session.getVolume();
                if (DEBUG) Logger2.info(TAG, "onVolumeChanged: value=" + value);

                try {
                    MediaRouter.RouteInfo mr = MediaRouterHolder.getRouter().getSelectedRoute();
                    int vol = -1;
                    // The level is scaled only when the selected route is this device. For any
                    // other route, vol stays -1 and is still broadcast.
                    if (device.getDeviceId().equals(mr.getId())) {
                        // Example: mr.getVolumeMax() of 20 and a session level of 0.5 gives vol 10.
                        vol = (int)(mr.getVolumeMax() * value);
                    }

                    if (DEBUG) Logger2.info(TAG, "  onVolumeChanged: vol = " + vol);
                    if (DEBUG) Logger2.info(TAG, "  mr.vol = " + mr.getVolume());
                    if (DEBUG) Logger2.info(TAG, "  mr.volMax = " + mr.getVolumeMax());
                    VolumeBroadcaster.broadcastVolumeLevels(service, vol, mr.getVolumeMax());
                } catch (Exception ex) {
                    if (DEBUG) Logger2.info(TAG, "  onVolumeChanged: " + ex);
                }
            }
        }
    };
    /**
     * Only metadata and status updates are acted on. Queue, preload, ad-break and request
     * notifications are ignored.
     */
    private RemoteMediaClient.Callback remoteMediaListener = new
            RemoteMediaClient.Callback() {
                @Override
                public void onAdBreakStatusUpdated() {
                }

                @Override
                public void onSendingRemoteMediaRequest() {
                }

                @Override
                public void onQueueStatusUpdated() {
                }

                @Override
                public void onPreloadStatusUpdated() {
                }

                // Remote media metadata updated.
                @Override
                public void onMetadataUpdated() {
                    if (DEBUG) Logger2.debug(TAG, "onRemoteMediaPlayerMetadataUpdated");
                    // Metadata changes are where a track change on the receiver is detected and
                    // reported.
                    updateMetadata3();
                }

                // Remote media player status updated.
                @Override
                public void onStatusUpdated() {
                    if (DEBUG) Logger2.debug(TAG, "onRemoteMediaPlayerStatusUpdated");
                    // Every status change goes through updatePlaybackState, which also re-runs the
                    // metadata check for the playing, paused and buffering states.
                    updatePlaybackState();
                }
    };
    /**
     * True when the last load sent a proxy URI, that is when the service returned one. isIdle and
     * isBuffering return false while it is false. updateSelectedItemFromStreamPosition and
     * resetGapless clear it.
     */
    private volatile boolean           gaplessActive               = false;
    /**
     * Set when a prepare load completes with the code 2103. isPrepared returns it, and
     * detachService uses it to send a cancel broadcast and stop the session.
     */
    private volatile boolean           loadError                   = false;
    /**
     * Set by pause2 and cleared by prepare2, connect2 and the delayed step of stopAtEndOfSong().
     * While it is set, track changes and completion call stopAtEndOfSong() instead of notifying
     * the callback, reset appends nothing and cuts everything after the current item, and repeat
     * is forced off.
     */
    private volatile boolean           stopAtEndOfSong = false;
    /**
     * Non-null while a status poll is scheduled. startGaplessHandler refuses to start a second
     * chain while it is set.
     */
    private          Handler           gaplessHandler = null;
    /**
     * Taken from the deviceId key of the receiver's custom data on each status or metadata pass.
     * doLoadMedia2 sets it to this app instance's id. It is the id passed with callback reports.
     */
    private          String            deviceId                    = null;
    /**
     * Created lazily by getDeviceCaps. It is volatile because reset reads it from background
     * threads.
     */
    private volatile DeviceCaps        queueHelper;

    public CastPlayback(MusicService service, RouteDevice device) {
        super(service, device);
    }

    public static DeviceCaps createQueueHelper(RouteDevice device) {
        // Resolves a capability profile for the device. getDeviceCaps caches the result, and reset
        // uses its findPlayableFilter to decide what may be appended.
        return (new ProfileResolver()).resolveProfile(device);
    }

    // get the value for the deviceId key from the supplied customData
    private String getDeviceIdFromCustomData(JSONObject customData) {
        String deviceId = null;
        try {
            if (customData != null && customData.has("deviceId")) {
                deviceId = customData.getString("deviceId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceId;
    }

    private String getReceiverAppId() {
        // The receiver id handed to the route provider is the device's display name, used both
        // when creating and when renaming the provider.
        return device.getDisplayName();
    }

    // get the value for the qitemId key from the supplied customData
    private long getQueueItemIdFromCustomData(JSONObject customData) {
        long qtId = -1;
        try {
            if (customData != null && customData.has("qitemId")) {
                qtId = customData.getLong("qitemId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return qtId;
    }

    /**
     * Reuses the first CastDeviceRouteProvider already registered with the MediaRouter and renames
     * it. A new provider is created and added only when none is found and the field is still null.
     * If the router is null, the existing field value is kept.
     */
    private CastDeviceRouteProvider getOrCreateMediaProxy() {
        MediaRouter mr = MediaRouterHolder.getRouter();
        if (mr != null) {
            for (MediaRouter.ProviderInfo route : mr.getProviders()) {
                if (route.getProviderInstance() instanceof CastDeviceRouteProvider) {
                    mediaProxy = (CastDeviceRouteProvider) route.getProviderInstance();
                    break;
                }
            }
        }

        if (mediaProxy == null) {
            // The route provider's maximum volume is 20 for device types starting with "ccv" and
            // 50 for all others.
            int maxVolume = device.getDeviceType().startsWith("ccv") ? 20 : 50;

            // Create our own cast route provider and add it to the MediaRouter
            mediaProxy = CastDeviceRouteProvider.create(ContentApplication.getAppContext(), this,
                    getReceiverAppId(), maxVolume);
            MediaRouterHolder.addProvider(mediaProxy);
        } else {
            mediaProxy.setFriendlyName(getReceiverAppId());
        }

        return mediaProxy;
    }

    /**
     * Binds only one session at a time: while castSession is set, a later session is not adopted,
     * but the service is still told a route was selected. The MediaQueue cache holds twice
     * getState(), which is 200 items.
     */
    private void attachSession(CastSession session) {
        if (castSession == null) {
            castSession = session;
            castSession.addCastListener(volumeListener);
            castSession.getRemoteMediaClient().registerCallback(remoteMediaListener);
            castSession.getRemoteMediaClient().getMediaQueue().setCacheCapacity((getState() * 2));
        }

        MusicService service = this.service;
        if (service != null) {
            service.onRouteSelected();
        }
    }

    private boolean isServiceGone() {
        // detachService nulls service, so the gapless poll and startGaplessHandler stop once the
        // renderer is detached.
        return service == null;
    }

    /**
     * True when the receiver's loaded content id is a gapless proxy URI. Any exception, such as no
     * session or no media, reads as false.
     */
    private boolean isGaplessUriLoadedInCast() {
        try {
            String loadedUri = CastHelper.getContentId(getSession());
            if (GAPLESS_DEBUG) Logger2.notice(TAG, "isMediaProxyGaplessUriLoadedInCC(): " + "loadedUri="
                    + loadedUri);
            return MusicService.isGaplessProxyUri(loadedUri);
        } catch (Exception ex) {
            if (ContentApplication.assertionsEnabled()) ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as the gapless check, but tests for a local proxy URI. It is used by
     * isBuffering and by the debug assertion in updateSelectedItemFromStreamPosition.
     */
    private boolean isLoadedUriProxy() {
        try {
            String loadedUri = CastHelper.getContentId(getSession());
            return MusicService.isLocalProxyUri(loadedUri);
        } catch (Exception ex) {
            if (ContentApplication.assertionsEnabled()) ex.printStackTrace();
            return false;
        }
    }

    /**
     * True while either tracked item reports isStreaming(). stopPlayer, setVolume, updateTransport
     * and reset return early in that case, and prepare2 and playFrom skip such items outright.
     */
    private boolean isLoadPending() {
        return (currentItem != null && currentItem.isStreaming()) ||
                (currentStreamItem != null && currentStreamItem.isStreaming());
    }

    /**
     * Returns false only for a null item, after reporting failure to the callback. Otherwise it
     * returns true at once and the load happens later, so true does not mean the load succeeded.
     * The background step connects renderers to the track, and loadMediaInternal then runs on the
     * main thread whether the task finished or was cancelled.
     */
    private boolean loadMediaAsync(final QueueItem queueItem, final long currentPosition, final String action,
                                   final CompletionListener callback, final boolean autoPlay) {
        if (DEBUG) Logger2.info(TAG, "loadMedia(): action=" + action + ", callback=" + callback);

        if (queueItem == null) {
            if (DEBUG) Logger2.warn(TAG, "loadMedia(): queueItem=NULL");
            // 23765 is the failure code used on every error path here. playFrom, the only caller
            // that passes a callback, treats any code other than 0 as failure.
            if (callback != null) callback.onComplete(23765);
            return false;
        }

        // The playback source is read once here, so the connect step and the later load use the
        // same TrackInfo even if the item changes in between.
        final TrackInfo track = queueItem.getPlaybackSource();

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            protected Void prepareInBackground(Void... params) {
                RendererRegistry.connectAll(track);
                return null;
            }

            private void dispatchLoad() {
                 loadMediaInternal(queueItem, track, currentPosition, action, callback, autoPlay);
            }

            protected void handleCancelled(Void result) {
                dispatchLoad();
            }

            protected void handlePostExecute(Void result) {
                dispatchLoad();
            }

            // The AsyncTask hooks only delegate: doInBackground runs on a worker, and
            // onPostExecute or onCancelled runs on the main thread.
            @Override protected Void doInBackground(Void[] params) { return prepareInBackground(params); }
            @Override protected void onCancelled(Void result) { handleCancelled(result); }
            @Override protected void onPostExecute(Void result) { handlePostExecute(result); }
        };

        // Runs on the shared thread pool rather than the serial default executor, so a slow
        // connect does not wait behind other AsyncTasks in the app.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * Validates the client and session, builds the custom data and MediaInfo, then either skips
     * the load, pauses and loads from 0, or loads from a computed start position. Each early exit
     * reports the failure code, except the already-loaded case, which reports 0.
     */
    private void loadMediaInternal(final QueueItem queueItem, final TrackInfo track, final long currentPosition,
                                   final String action, final CompletionListener callback, final boolean autoPlay) {

        RemoteMediaClient client = CastHelper.getRemoteMediaClient(getSession());
        if (client == null) {
            if (callback != null) callback.onComplete(23765);
            return;
        }

        if (!CastHelper.hasSession(getSession())){
            if (DEBUG) Logger2.warn(TAG, "loadMedia(): isConnected=FALSE");
            if (callback != null) callback.onComplete(23765);
            return;
        }

        RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
        if (remoteMediaPlayer == null) {
            if (DEBUG) Logger2.warn(TAG, "loadMedia(): remoteMediaPlayer=null");
            if (callback != null) callback.onComplete(23765);
            return;
        }

        JSONObject customData = null;
        try {
            // The qitemId written here is what updateMetadata3, logCastErrorState and reset later
            // read back from the receiver to find the matching local item.
            customData = buildCustomData(queueItem);
        } catch (JSONException ex) {
            if (mCallback != null) reportError(null, ex.toString());

            if (callback != null) callback.onComplete(23765);
            return;
        }

        String uri = null;
        if (service != null) {
            // A non-null proxy URI means the track is served through the service's proxy. A null
            // URI means the track's own location is sent to the receiver.
            uri = service.getProxyUri(queueItem, true);
        }

        if (uri == null) {
            queueItem.setUrl("no proxy url");
        } else {
            // With a proxy URI, a stored stream position is discarded when the item has no
            // StreamInfo, since there is no range to map it through.
            if (mCurrentStreamPosition > 0 && queueItem.getStreamInfo() == null) {
                mCurrentStreamPosition = 0;
            }
        }

        final MediaInfo media = toCastMediaInfo(track, customData, uri);
        if (media == null) {
            if (mCallback != null) reportError(null, "Error getting cast media metadata");
            if (callback != null) callback.onComplete(23765);
            return;
        }

        if (DEBUG) Logger2.warn(TAG, "loadMediaWithFixedUpUrl(): media.getContentId()=" + media.getContentId());
        // gaplessActive follows whether a proxy URI is being sent, and it is set before the load
        // result is known.
        gaplessActive = uri != null;

        // The default start is the last stream position. The branch below replaces it with
        // currentPosition unless the same item is being reloaded.
        long startPosition = mCurrentStreamPosition;

        QueueItem currentQti = currentStreamItem;
        long currentid = currentQti == null ? -1 : currentQti.getId();

        // The requested item is the one already streaming. The load is skipped when the receiver
        // is paused at exactly the stored position with matching content.
        if (currentItem != null && currentStreamItem != null && currentid == queueItem.getId()) {
            // Same old song!!

            try {
                // The position test is an exact millisecond match against mCurrentStreamPosition,
                // so any playback since the last fetch forces a reload.
                if (CastHelper.isPlayingOrPaused(getSession()) && client.getApproximateStreamPosition() == mCurrentStreamPosition && CastHelper
                        .getPlayerState(getSession()) == MediaStatus.PLAYER_STATE_PAUSED) {
                    String targetDeviceContentID = client.getMediaStatus() == null ||
                            client.getMediaStatus().getMediaInfo() == null ? null :
                            client.getMediaStatus().getMediaInfo().getContentId();
                    String contentIdForCast = media.getContentId();
                    // Don't re-load the media if it is already loaded at the same position
                    if (TextUtils.equals(targetDeviceContentID, contentIdForCast) || (MusicService.isLocalProxyUri
                            (targetDeviceContentID) && MusicService.isLocalProxyUri(contentIdForCast))) {
                        if (DEBUG) Logger2.info(TAG, "  load(): not loading media because it is ready to go");
                        if (callback != null) callback.onComplete(0);
                        return;
                    }
                }
            } catch (CastHelper.NotConnectedException | CastHelper.NoSessionException ex) {
                Logger2.exception(TAG, ex, "Error determining if we need to reload media");
            } catch (Exception ex) {
                ex.printStackTrace();
                ContentApplication.assertFail();
                Logger2.exception(TAG, ex, "Unexpected error determining if we need to reload media");
            }
        } else {
            // A different item is wanted. If the receiver is playing, it is paused first, and the
            // load then runs from position 0 in the pause callback, ignoring currentPosition. The
            // return below skips the rest.
            if (CastHelper.getPlayerState(getSession()) == MediaStatus.PLAYER_STATE_PLAYING) {
                // pause the current track before loading the new media
                if (DEBUG) Logger2.info(TAG, "  loadMedia(): pausing playback before loading new media");

                remoteMediaPlayer.pause(customData).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        handleResult((RemoteMediaClient.MediaChannelResult) result);
                    }

                    public void handleResult(RemoteMediaClient.MediaChannelResult r) {
                        if (DEBUG) Logger2.info(TAG, "    loadMedia(): pause complete");
                        doLoadMedia2(queueItem, media, 0L, action, callback, autoPlay);
                    }
                });

                return;
            }
            // When the receiver is not playing, the caller's position is used directly as the
            // start.
            startPosition = currentPosition;
        }

        // With a proxy URI and a nonzero start, the position is converted only when the streaming
        // item has moved away from the loaded one. When no items are tracked, the start falls back
        // to 0.
        if (uri != null && startPosition != 0) {
            if (currentItem != null && currentStreamItem != null) {
                if (currentStreamItem.getId() != currentItem.getId()) {
                    // Media proxy URI, map the startPosition from position in the stream to position in the underlying track
                    mCurrentStreamPosition = streamToTrackPosition(mCurrentStreamPosition);

                    // For example, a stream item range starting at 180000 with duration 240000 and
                    // a stream position of 200000 gives a track start of 20000.
                    startPosition = mCurrentStreamPosition;
                    currentItem.setUrl("stream media changed");
                    currentStreamItem.setUrl("track media changed");
                }
            } else {
                queueItem.setUrl("media==null");
                startPosition = 0;
            }
        }

        // This is the path for the same item without a skip, and for a different item when the
        // receiver was not playing.
        doLoadMedia2(queueItem, media, startPosition, action, callback, autoPlay);
    }

    /**
     * Logs the player state, idle reason, title, content id and qitemId from the receiver's
     * status. It returns that id, which is 0 when there is no status or media, and -1 when the
     * media has custom data without the key.
     */
    private long logCastErrorState() {
        String sPlayerState = null;
        String sIdleReason = null;
        String contentId = null;
        String title = null;
        long qtId = 0L;
        MediaStatus status;
        RemoteMediaClient client = CastHelper.getRemoteMediaClient(getSession());

        if (client != null && (status = client.getMediaStatus()) != null) {
            sPlayerState = CastHelper.playerStateToString(status.getPlayerState());
            sIdleReason = CastHelper.idleReasonToString(status.getIdleReason());
            MediaInfo media = status.getMediaInfo();
            if (media != null) {
                JSONObject customData = media.getCustomData();
                if (customData != null) {
                    qtId = getQueueItemIdFromCustomData(customData);
                }

                contentId = media.getContentId();
                MediaMetadata metaData = media.getMetadata();
                if (metaData != null) {
                    title = metaData.getString(MediaMetadata.KEY_TITLE);
                }
            }
        }

        Logger2.error(TAG, "Cast Error: state=" + sPlayerState + ", idlereason=" + sIdleReason + ", title=" + title +
                ", url=" + contentId + ", queuetrackid=" + qtId);
        return qtId;
    }

    /**
     * Returns null for a null entry. Otherwise it returns qitemId, the entry id, and deviceId,
     * this app instance's id. That pair lets later receiver updates be matched to local queue
     * items.
     */
    private JSONObject buildCustomData(Entry qi) throws JSONException {
        if (qi == null) {
            return null;
        }

        JSONObject customData = new JSONObject();
        customData.put("qitemId", qi.getId());
        customData.put("deviceId", getLocalDeviceId());
        return customData;
    }

    /**
     * Negative positions become 0 and others pass through. For example, -35 gives 0 and 1200 gives
     * 1200. The Cast client's approximate position can be fed in directly.
     */
    private long clampPosition(long mCurrentStreamPosition) { return Math.max(0L, mCurrentStreamPosition); }

    /**
     * Only a real media error has any effect. State goes to stopped without onProgress, and a
     * user-visible error is reported 1.5 s later, with the reason included only when assertions
     * are enabled.
     */
    private void onMediaLoadResult(MediaError mediaError) {
        if (DEBUG) Logger2.debug(TAG, "onMediaLoadResult");

        if (mediaError != null) {
            mState = 1;
            if (mCallback != null) {
                String errorText = ContentApplication.assertionsEnabled() ?
                        "Cast device could not play song: reason=" + mediaError.getReason() :
                        "Cast device could not play song";
                reportErrorDelayed(deviceId, errorText, 1500);
            }
        }
    }

    /**
     * Logs the text, then hands it to OptionalDispatcher with the current callback and no delay.
     * The profile argument is passed through unchanged.
     */
    private void reportError(String profile, String errorText) {
        Logger2.error(TAG, errorText);
        OptionalDispatcher.dispatch(mCallback, profile, errorText, 0);
    }

    /**
     * Same as reportError, but the dispatcher receives a delay in milliseconds. Callers here use
     * 1500.
     */
    private void reportErrorDelayed(String profile, String errorText, int delayMillis) {
        Logger2.error(TAG, errorText);
        OptionalDispatcher.dispatch(mCallback, profile, errorText, delayMillis);
    }

    /**
     * Schedules one status request on a new Handler bound to the calling thread's Looper. When it
     * fires, it requests status and calls this method again, so one poll chain runs while a
     * gapless URI stays loaded. Checks run in order: no chain pending, service alive, gapless URI
     * loaded, then a client present.
     */
    private void startGaplessHandler(final long lastUpdateInterval) {
        if (GAPLESS_DEBUG) Logger2.notice(TAG, "Entered startMediaProxyGaplessHandler()");

        if (gaplessHandler != null || isServiceGone()) {
            if (DEBUG && gaplessHandler != null) {
                Logger2.debug(TAG, "  startMediaProxyGaplessHandler(): do nothing. mMediaProxyGaplessHandler != "
                        + "null || isDestroyed");
            }
            return;
        }
        if (!isGaplessUriLoadedInCast()) {
            if (GAPLESS_DEBUG) Logger2.notice(TAG, "  startMediaProxyGaplessHandler(): do nothing. !isMediaProxyGaplessUriActive()");
            return;
        }
        if (DEBUG && !gaplessActive) {
            Logger2.error(TAG, "Possibly prevented gapless failure");
        }
        if (CastHelper.getRemoteMediaClient(getSession()) == null) {
            if (DEBUG) Logger2.debug(TAG, "  startMediaProxyGaplessHandler(): do nothing. getRemoteMediaPlayer() == null");
            return;
        }

        // refreshes mCurrentStreamPosition
        getVolume();

        long nextUpdateIntervalMs = -1;

        if (DEBUG) {
            Logger2.info(TAG, "  startMediaProxyGaplessHandler(): lastUpdateInterval=" + lastUpdateInterval + ", " +
                    "mCurrentStreamPosition=" + mCurrentStreamPosition);
        }

        // A boundary-aligned interval is computed only while playing, and only when the selected
        // song has a StreamInfo range. Every other case keeps -1, which becomes the default below.
        if (mState == 3) {
            QueueItem currentlySelectedQti = PlaybackManager.getInstance().getCurrentSong();
            if (currentlySelectedQti != null) {
                QueueItem.StreamInfo si = currentlySelectedQti.getStreamInfo();
                if (si != null && si.hasDataRange()) {
                    if (ContentApplication.assertionsEnabled() && DEBUG) {
                        Logger2.info(TAG, "    currently selected item: startPosition = "
                                + si.position + ", duration=" + si.duration
                                + ", title=" + currentlySelectedQti.getPlaybackSource().getTitle());
                    }

                    // The probe looks 500 ms ahead, so a boundary less than half a second away is
                    // treated as already reached.
                    long expectedStreamPosition = mCurrentStreamPosition + 500;
                    if (si.containsPosition(expectedStreamPosition)) {
                        // For example, a range starting at 180000 with duration 240000 and a
                        // stream position of 400000 gives 20000 ms until the next track begins.
                        long timeToNextTrackMilliseconds = si.position + si.duration - mCurrentStreamPosition;

                        if (timeToNextTrackMilliseconds > 0) {
                            nextUpdateIntervalMs = timeToNextTrackMilliseconds;
                            if (DEBUG) {
                                Logger2.info(TAG, "   scheduling remoteMediaPlayerStatus update in " +
                                        nextUpdateIntervalMs + " milliseconds");
                            }
                        } else if (DEBUG) {
                            Logger2.info(TAG, "    nextUpdateInterval <= 0. Use default update interval");
                        }
                    } else {
                        if (DEBUG) {
                            Logger2.info(TAG, "    correct queue item is not selected. Update item without scheduling " +
                                    "a future update");
                        }
                        // The look-ahead already falls outside the selected track, so the
                        // selection is moved now and the default interval is used.
                        updateSelectedItemFromStreamPosition(expectedStreamPosition);
                    }
                } else if (DEBUG) {
                    Logger2.info(TAG, "    streamInfo null or not initialised. Use default update interval");
                }
            } else if (DEBUG) {
                Logger2.info(TAG, "    currentlySelectedQti==null. Use default update interval");
            }
        } else if (DEBUG) {
            Logger2.info(TAG, "    state is not playing. Use default update interval");
        }

        // The computed interval is used only when it is positive and the previous interval was at
        // least 10 s; otherwise the interval is 30 s. After a 20000 ms boundary wait, the next
        // call may schedule another boundary. After a 5000 ms wait, the next wait is forced to 30
        // s.
        if (nextUpdateIntervalMs <= 0 || lastUpdateInterval < (10 * 1000)) {
            nextUpdateIntervalMs = 30 * 1000;
        }

        if (DEBUG) {
            Logger2.info(TAG, "   scheduling remoteMediaPlayerStatus update in " + nextUpdateIntervalMs + " milliseconds");
        }

        if (DEBUG) Logger2.debug(TAG, "  startMediaProxyGaplessHandler(): starting new Handler()");
        final long finalNextUpdateInterval = nextUpdateIntervalMs;
        gaplessHandler = new Handler();

        // new Handler() needs a Looper on the current thread. postDelayed returns false when that
        // looper is quitting, which is only logged here.
        if (!gaplessHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field is cleared first so that the pending-chain check lets the recursive
                // call below schedule the next poll.
                gaplessHandler = null;

                if (!isServiceGone()) {
                    try {
                        if (DEBUG) Logger2.info(TAG, "   requesting remoteMediaPlayerStatus");
                        RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient
                                (getSession());
                        if (remoteMediaPlayer != null) {
                            remoteMediaPlayer.requestStatus();
                        }
                        // The interval just waited becomes the next call's lastUpdateInterval,
                        // which feeds the 10 s threshold above.
                        startGaplessHandler(finalNextUpdateInterval);
                    } catch (Exception ex) {
                        if (DEBUG) {
                            Logger2.error(TAG, "Exception thrown requesting cast device status: " + ex
                                    .toString());
                            ex.printStackTrace();
                        }

                        // retry no later than in 30 seconds
                        long newUpdateInterval = Math.min(finalNextUpdateInterval, 30 * 1000);
                        startGaplessHandler(newUpdateInterval);
                    }
                }
            }
        }, nextUpdateIntervalMs) && DEBUG) {
            Logger2.error(TAG, "Failed to schedule update");
        }
    }

    private void stopGaplessHandler(String reason) {
        // Removes every pending callback and message from the handler and clears the field, so a
        // new chain can start. The reason string is used only for tracing.
        if (gaplessHandler != null) {
            if (GAPLESS_DEBUG) Logger2.notice(TAG, "Stopping MediaProxyGaplessHandler: reason=" + reason);
            gaplessHandler.removeCallbacksAndMessages(null);
            gaplessHandler = null;
        }
    }

    /**
     * resetGapless runs now and again one second later on the main handler. That second pass also
     * clears the sleep-timer flag and tells the sleep timer the song ended. Each resetGapless
     * stops the receiver and removes the device queue items.
     */
    private void stopAtEndOfSong() {
        resetGapless();

        Handler mainHandler = ThreadUtils.getMainHandler();
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                resetGapless();
                stopAtEndOfSong = false;
                SleepTimer.getInstance().onSongEnded();
            }
        }, 1000);
    }

    /**
     * Builds a Cast MediaInfo when the track's getCount() is 102, and sends anything else to
     * toCastMediaInfoFromItem. It returns null when the track has no current Item2, and
     * loadMediaInternal reports that as an error.
     */
    private static MediaInfo toCastMediaInfo(TrackInfo track, JSONObject customData, String uri) {
        if (track.getCount() == 102) {
            String title = track.getTitle();
            String artist = track.getSortKey() == null ? "" : track.getSortKey();
            String composer = track.getSubtitle();
            String albumArtist = track.getComment();
            String albumTitle = track.getAlbumName();
            UriSpec artUriSpec = track.getCover();
            String artUri = artUriSpec == null ? null : artUriSpec.getUri().toString();
            Item2 media = track.getCurrent();
            if (media == null) {
                return null;
            }

            // Without a proxy URI, the content id is the current item's artwork URI string and the
            // content type is its getUrl(). With one, the proxy URI is sent with the content type
            // audio/wav.
            String contentId = uri == null ? media.getArtwork().getUri().toString() : uri;
            if (uri != null && MusicService.isGaplessProxyUri(contentId)) {
                // The gapless prefix makes the receiver's title show that one stream covers
                // several tracks.
                title = "Gapless playback starting with: " + title;
            }

            // The value from getDurationMs() is stored as the track number, and only when
            // positive, cast to int.
            long trackNumber = track.getDurationMs();
            if (DEBUG) {
                Logger2.info(TAG, "toCastMediaMetadata:");
                Logger2.info(TAG, "  title:", title);
                Logger2.info(TAG, "  artist:", artist);
                Logger2.info(TAG, "  composer:", composer);
                Logger2.info(TAG, "  albumArtist:", albumArtist);
                Logger2.info(TAG, "  albumTitle:", albumTitle);
                Logger2.info(TAG, "  artUri:", artUri);
                Logger2.info(TAG, "  mediaUri:", contentId);
                Logger2.info(TAG, "  durationSections:", track.getTimestamp());
                Logger2.info(TAG, "  trackNumber:", trackNumber);
                Logger2.info(TAG, "  customData:", customData != null ? customData.toString() : null);
            }

            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            metadata.putString(MediaMetadata.KEY_TITLE, title);
            metadata.putString(MediaMetadata.KEY_ARTIST, artist);
            metadata.putString(MediaMetadata.KEY_COMPOSER, composer);
            metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, albumArtist);
            metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, albumTitle);

            if (trackNumber > 0) metadata.putInt(MediaMetadata.KEY_TRACK_NUMBER, (int) trackNumber);

            if (artUri != null) {
                WebImage img = new WebImage(new Uri.Builder().encodedPath(artUri).build());
                metadata.addImage(img);
                metadata.addImage(img);
            } else {
                // Without artwork, the placeholder asset URI is used. If it cannot be parsed, the
                // metadata carries no image.
                Uri defaultArtUri = UriUtils.parseUri("assets/placeholder-audio.jpg");
                if (defaultArtUri != null) {
                    WebImage img = new WebImage(defaultArtUri);
                    metadata.addImage(img);
                    metadata.addImage(img);
                }
            }

            MediaInfo.Builder builder = new MediaInfo.Builder(contentId).setContentType(uri == null ? media.getUrl() : "audio/wav").setMetadata
                    (metadata).setCustomData(customData);

            // Tracks where isDownloaded() is true are sent as live streams, and all others as
            // buffered.
            int streamType = track.isDownloaded() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
            builder.setStreamType(streamType);
            // The duration is set only when getTimestamp() is positive, scaled by 1000. A proxy
            // stream instead gets a fixed 2000000 base value. For example, a timestamp of 215
            // gives 215000 ms for a direct URL but 2000000000 ms through the proxy.
            if (track.getTimestamp() > 0) {
                long castApiRequiredDuration = 1000L * (uri == null ? track.getTimestamp() : (2 * 1000 * 1000L));
                builder.setStreamDuration(castApiRequiredDuration);
            }

            return builder.build();
        } else {
            return toCastMediaInfoFromItem(track);
        }
    }

    /**
     * Picks one child stream: the first remote video, else the first remote stream, else the first
     * child. It returns null when there are no children. The metadata carries only the title,
     * typed from getCount().
     */
    private static MediaInfo toCastMediaInfoFromItem(Session item) {
        String title = item.getTitle();
        String artist = item.getSortKey() == null ? "" : item.getSortKey();
        UriSpec artUriSpec = item.getCover();
        String artUri = artUriSpec == null ? null : artUriSpec.getUri().toString();
        Playable media = null;
        CopyOnWriteArrayList<Item2> streams = item.getChildren();

        if (streams == null || streams.size() < 1) {
            return null;
        }

        // Attempt to match a remote video stream first
        for (Item2 stream : streams) {
            // Video is judged by MimeType.isVideo on getUrl(), and remoteness by UriUtils.isRemote
            // on the artwork URI, which is also what gets sent as the content id.
            if (MimeType.isVideo(stream.getUrl()) && UriUtils.isRemote(stream.getArtwork().getUri())) {
                media = stream;
                break;
            }
        }

        // If no video streams found match on any remote uri
        if (media == null) {
            for (Item2 stream : streams) {
                if (UriUtils.isRemote(stream.getArtwork().getUri())) {
                    media = stream;
                    break;
                }
            }
        }

        // If still no streams found just get the first stream
        if (media == null) {
            media = streams.get(0);
        }

        String contentId = media.getArtwork().getUri().toString();

        if (DEBUG) {
            Logger2.info(TAG, "toCastMediaMetadata:");
            Logger2.info(TAG, "  title:", title);
            Logger2.info(TAG, "  artist:", artist);
            Logger2.info(TAG, "  artUri:", artUri);
            Logger2.info(TAG, "  mediaUri:", contentId);
        }

        int type;
        // 104, 105 and 102 map to the movie, photo and music-track metadata types. Any other count
        // is sent as generic.
        switch (item.getCount()) {
            case 104:
                type = MediaMetadata.MEDIA_TYPE_MOVIE;
                break;
            case 105:
                type = MediaMetadata.MEDIA_TYPE_PHOTO;
                break;
            case 102:
                type = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
                break;
            default:
                type = MediaMetadata.MEDIA_TYPE_GENERIC;
                break;
        }

        MediaMetadata metadata = new MediaMetadata(type);
        metadata.putString(MediaMetadata.KEY_TITLE, title);

        return new MediaInfo.Builder(contentId).setContentType(media.getUrl()).setMetadata(metadata).build();
    }

    /**
     * Reacts to receiver metadata. It refreshes deviceId; then in gapless mode it re-selects the
     * local item by stream position. Otherwise it compares the receiver's qitemId with currentItem
     * and reports a change or stops for the sleep timer. Nothing happens without a service or
     * media info, or when the receiver's item has no qitemId.
     */
    private void updateMetadata3() {
        try {
            if (service == null) {
                return;
            }
    
            MediaInfo mediaInfo = CastHelper.getMediaInfo(getSession());
            if (mediaInfo == null) {
                return;
            }
    
            JSONObject customData = mediaInfo.getCustomData();
            if (customData != null) {
                deviceId = getDeviceIdFromCustomData(customData);
            }
    
            // isIdle is true only with gaplessActive set and a gapless URI loaded. The 500 ms
            // look-ahead matches the one in startGaplessHandler.
            if (isIdle()) {
                long currentStreamPosition = fetchStreamPosition() + 500;
                updateSelectedItemFromStreamPosition(currentStreamPosition);
            } else {
                if (customData != null && customData.has("qitemId")) {
                    long currentId = customData.getLong("qitemId");
                    if (DEBUG) {
                        String val = currentItem == null ? "null" : Long.toString(currentItem.getId());
                        Logger2.info(TAG, "updateMetadata(): currentId=" + val + ", remoteId=" + currentId);
                    }
    
                    // currentItem is not updated here. The callback is given the receiver's id,
                    // and a null currentItem counts as a change.
                    if (currentItem == null || currentId != currentItem.getId()) {
                        if (stopAtEndOfSong) {
                            if (DEBUG) Logger2.info(TAG, "Stopping playback due to sleep timer expiry (3)");
                            stopAtEndOfSong();
                        } else if (mCallback != null) {
                            mCallback.onTrackChanged(deviceId, currentId, null, null);
                        }
    
                        // Refresh the current stream position
                        fetchStreamPosition();
                    }
                }
            }
        } catch (CastHelper.NotConnectedException | CastHelper.NoSessionException ex) {
            Logger2.exception(TAG, ex, "Exception processing update metadata");
        } catch (JSONException ex) {
            Logger2.exception(TAG, ex, "Exception processing update metadata");
            ContentApplication.assertFail();
        } catch (Exception ex) {
            Logger2.exception(TAG, ex, "Unexpected error: " + ex.getMessage());
            ContentApplication.assertFail();
        }
    }

    /**
     * Maps the receiver's player state into mState: 3 for playing, 2 for paused, 6 for buffering,
     * 1 for stopped. It then notifies onProgress. Playing also re-arms the gapless poll, and
     * playing, paused and buffering re-run the metadata check.
     */
    private void updatePlaybackState() {
        boolean isLoggable = Logger2.isLoggable();

        // With no session, state is forced to stopped and reported, and polling stops before any
        // client access.
        if (!CastHelper.hasSession(getSession())) {
            if (isLoggable) Logger2.debug(TAG, "CastManager is disconnected: setting local state to stopped");

            mState = 1;
            if (mCallback != null) mCallback.onProgress(deviceId, mState);

            stopGaplessHandler("not connected");
            return;
        }

        RemoteMediaClient client = CastHelper.getRemoteMediaClient(getSession());
        if (client == null) {
            return;
        }

        // The receiver state and idle reason are read once, and the switch below works only on
        // these snapshots.
        int state = CastHelper.getPlayerState(getSession());
        int idleReason = client.getIdleReason();
        String sPlayerState = CastHelper.playerStateToString(state);
        String sIdleReason = CastHelper.idleReasonToString(idleReason);
        if (isLoggable) Logger2.debug(TAG, "updatePlaybackStateCompat (playerStatus=", sPlayerState, ", idleReason=", sIdleReason, ")");

        RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient
                (getSession());
        if (isLoggable && remoteMediaPlayer != null && remoteMediaPlayer.getMediaInfo() != null &&
                remoteMediaPlayer.getMediaInfo().getMetadata() != null) {

            Logger2.info(TAG, "  current remote track=" + remoteMediaPlayer.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
            MediaQueueInfo mq = CastHelper.getQueueInfo(getSession());
            if (mq != null) {
                Logger2.info(TAG, "   cast MediaQueue: " + "count=" + mq.getItemCount() + " currItemPos=" + mq.getCurrentIndex() + "" +
                        "  currItem=" + (mq.getCurrentItem() == null ? "null" : mq.getCurrentItem().getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE)));
            }
        }

        try {
            // deviceId is refreshed before the switch, so every report below carries the id from
            // the receiver's custom data when there is one.
            MediaInfo currentMediaInfo = CastHelper.getMediaInfo(getSession());
            if (currentMediaInfo != null) {
                JSONObject customData = currentMediaInfo.getCustomData();
                if (customData != null) {
                    deviceId = getDeviceIdFromCustomData(customData);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        switch (state) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                mState = 3;
                if (mCallback != null) mCallback.onProgress(deviceId, mState);

                updateMetadata3();

                // Stopping first clears the pending-chain guard so a fresh chain can start. 30001
                // ms is above the 10 s threshold, so the first computed boundary interval is
                // honoured.
                stopGaplessHandler("mState=playing");
                startGaplessHandler(30 * 1000 + 1);
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
                mState = 2;
                if (mCallback != null) mCallback.onProgress(deviceId, mState);

                updateMetadata3();
                break;

            case MediaStatus.PLAYER_STATE_IDLE:
                switch (idleReason) {
                    // The item finished. Completion goes to the callback only when the device has
                    // no later item and is not repeating all. With 3 device items, current index 1
                    // has more items and reports nothing, while index 2 reports. An id not found
                    // in the queue gives -1, which counts as no more items.
                    case MediaStatus.IDLE_REASON_FINISHED:
                        mCurrentStreamPosition = 0;

                        if (mCallback != null) {
                            boolean hasMoreItemsOnDevice;
                            com.google.android.gms.cast.framework.media.MediaQueue mq = CastHelper.getMediaQueue(getSession());
                            MediaStatus ms = CastHelper.getMediaStatus(getSession());

                            if (mq != null && ms != null) {
                                int currentItemPos = mq.indexOfItemWithId(ms.getCurrentItemId());
                                if (DEBUG) Logger2.info(TAG, "   onCompletion(), ms.getCurrentItemId()=" + ms
                                        .getCurrentItemId());
                                if (DEBUG) Logger2.info(TAG, "   onCompletion(), currentItemPos=" + currentItemPos);
                                if (DEBUG) Logger2.info(TAG, "   onCompletion(), mq.getItemCount()=" + mq.getItemCount());
                                hasMoreItemsOnDevice = currentItemPos >= 0 && currentItemPos < mq.getItemCount() - 1;
                            } else {
                                if (DEBUG) Logger2.info(TAG, "   onCompletion(), mq || ms is null");
                                hasMoreItemsOnDevice = false;
                            }

                            if (!hasMoreItemsOnDevice) {
                                if (ms != null && ms.getQueueRepeatMode() == MediaStatus.REPEAT_MODE_REPEAT_ALL) {
                                    if (DEBUG) Logger2.info(TAG, "   NOT CALLING onCompletion(), device repeat mode " +
                                            "is on: REPEAT_MODE_REPEAT_ALL");
                                } else {
                                    if (stopAtEndOfSong) {
                                        if (DEBUG) Logger2.info(TAG, "   NOT CALLING onCompletion(): stopping at end " +
                                                "of song due to sleep timer expiry");
                                        stopAtEndOfSong();
                                    } else {
                                        if (DEBUG) Logger2.info(TAG, "   CALLING onCompletion(), there are no more items " +
                                                "in the device queue");
                                        mCallback.onStateChanged(deviceId);
                                    }
                                }
                            } else if (DEBUG) {
                                Logger2.info(TAG, "   NOT CALLING onCompletion(), there are more items in the device queue");
                            }
                        }

                        // The tracked item's saved resume position is reset to 0 whether or not a
                        // callback exists. The local variable shadows the currentItem field.
                        QueueItem currentItem = getCurrentTrack();
                        if (currentItem != null) {
                            Bookmarks.savePosition(ContentApplication.getAppContext(), currentItem
                                    .getPlaybackSource(), 0L);
                        }
                        break;
                    // A playback error sets state to stopped without onProgress. The receiver's
                    // details are logged, and a user-visible error follows 1.5 s later.
                    case MediaStatus.IDLE_REASON_ERROR:
                        mState = 1;
                        if (mCallback != null) {
                            logCastErrorState();
                            reportErrorDelayed(deviceId, "Cast device error playing song", 1500);
                        }
                        break;
                    // Cancelled playback is treated as stopped at position 0 and reported.
                    case MediaStatus.IDLE_REASON_CANCELED:
                        mState = 1;
                        mCurrentStreamPosition = 0;

                        if (mCallback != null) mCallback.onProgress(deviceId, mState);
                        break;
                    // Interrupted playback leaves state and position untouched.
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        break;
                    default:
                        if (DEBUG) Logger2.info(TAG, "Unexpected idle reason: " + idleReason);
                        break;
                }
                break;

            case MediaStatus.PLAYER_STATE_BUFFERING:
                mState = 6;
                if (mCallback != null) mCallback.onProgress(deviceId, mState);

                updateMetadata3();
                break;

            // An unknown player state is treated as stopped and reported.
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                if (DEBUG) Logger2.debug(TAG, "PLAYER_STATE_UNKNOWN - assuming stopped: ", state);
                mState = 1;
                if (mCallback != null) mCallback.onProgress(deviceId, mState);
                break;

            default:
                if (DEBUG) Logger2.debug(TAG, "State default : ", state);
                break;
        }
    }

    /**
     * Chooses the device repeat mode from local settings and the device queue, sends it on the
     * main thread, waits up to 10 s, then waits for the cached queue to change. Because of these
     * waits, the callers here run it from background tasks: seekTo2, and reset via pause2.
     */
    private void updateRepeatMode2(TrackInfo wantedRemoteTrack) {
        if (VERBOSE_DEBUG) Logger2.info(TAG, "Entered updateRepeatMode()");

        MediaQueueInfo deviceQueue = CastHelper.fetchQueueInfo();
        if (deviceQueue == null) {
            return;
        }

        // Without a current device item, the mode stays REPEAT_OFF, just as when the sleep timer
        // flag is set.
        boolean currentDeviceItemIsValid = deviceQueue.getCurrentItem() != null;

        int wantedRepeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF;

        // Determine the repeat mode we actually want. If the sleep timer is set then never
        // repeat, no matter what the user's repeat setting is
        if (!stopAtEndOfSong && currentDeviceItemIsValid) {
            int playlistRepeatMode = PlaybackManager.getInstance().getRepeatMode();
            if (wantedRemoteTrack != null && wantedRemoteTrack.isDownloaded()) {
                // An audio broadcast repeats the device queue when it is the only item there,
                // otherwise repeats the current item if the track allows it
                if (deviceQueue.getItemCount() != 1) {
                    // For example, with 3 device items a non-live track repeats singly and a live
                    // one does not repeat. With exactly 1 device item, the whole queue repeats.
                    wantedRepeatMode = !wantedRemoteTrack.isLive() ? MediaStatus
                            .REPEAT_MODE_REPEAT_SINGLE : MediaStatus.REPEAT_MODE_REPEAT_OFF;
                } else {
                    wantedRepeatMode = MediaStatus.REPEAT_MODE_REPEAT_ALL;
                }
            } else if (playlistRepeatMode == 1) {
                String uri = deviceQueue.getCurrentItem().getMedia().getContentId();
                if (!MusicService.isLocalProxyUri(uri)) {
                    // The currently loaded track is not a server url, repeat it
                    wantedRepeatMode = MediaStatus.REPEAT_MODE_REPEAT_SINGLE;
                }
            } else if (playlistRepeatMode == 2) {
                String uri = deviceQueue.getCurrentItem().getMedia().getContentId();
                if ((deviceQueue.getCurrentIndex() >= deviceQueue.getItemCount() - 2
                        && deviceQueue.getItemCount() < PlaybackManager.getInstance().getQueueSize())
                        || MusicService.isLocalProxyUri(uri)
                        || (wantedRemoteTrack != null && Bookmarks.canResume(ContentApplication.getAppContext(), wantedRemoteTrack))) {

                    // keep repeat off
                } else {
                    // repeat the remote queue
                    wantedRepeatMode = MediaStatus.REPEAT_MODE_REPEAT_ALL;
                }
            }
        }

        // The device's current repeat mode is read from deviceQueue.getPosition(). When it already
        // matches, no request is sent and there is no wait.
        if (wantedRepeatMode == deviceQueue.getPosition()) {
            if (VERBOSE_DEBUG) {
                Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): wantedRepeatMode=" + CastHelper
                        .repeatModeToString(wantedRepeatMode) + ", same as current repeat mode so do nothing");
            }
            return;
        } else if (VERBOSE_DEBUG) {
            Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): wantedRepeatMode = " + CastHelper
                    .repeatModeToString(wantedRepeatMode));
        }

        // Set the repeat mode on the remote device
        final int finalWantedRepeatMode = wantedRepeatMode;
        // The latch lets this thread wait for the main-thread call. The finally block counts it
        // down even when the call throws.
        final CountDownLatch finishedTaskLatch = new CountDownLatch(1);
        ThreadUtils.postToMain(new Runnable() {

            @Override
            public void run() {
                try {
                    if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): setting repeat mode");
                    RemoteMediaClient remoteMediaPlayer = castSession == null ? null : castSession
                            .getRemoteMediaClient();
                    if (remoteMediaPlayer != null) {
                        remoteMediaPlayer.queueSetRepeatMode(finalWantedRepeatMode, null);
                    }
                } catch (Exception ex) {
                    if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): exception on call " +
                            "to queueSetRepeatMode: " + ex.toString());

                    ContentApplication.assertFail();
                } finally {
                    finishedTaskLatch.countDown();
                }
            }
        });

        try {
            // Waits at most 10 s. A timeout or an interrupt just continues to the polling below.
            finishedTaskLatch.await(10, TimeUnit.SECONDS);
            if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateRepeatMode(): Finished waiting for UI thread stuff");
        } catch (InterruptedException ex) {
            if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateRepeatMode(): InterruptedException waiting " + "for UI" +
                    " Thread stuff to finish");
        }

        Logger2.info(TAG, "  updateRepeatMode(): " +
                "Waiting for mCastManager.MediaQueue to be updated with our changes");
        // Sleeps one second, then polls up to 5 times one second apart. A fresh queue object equal
        // in count and current index ends the wait, and a timeout is only logged.
        ThreadUtils.sleepQuietly(1000);
        int maxAttemptCount = 5;
        int timeBetweenAttemptsMillis = 1000;
        int attemptCount;
        MediaQueueInfo freshDeviceQueue;
        for(attemptCount=0; attemptCount < maxAttemptCount; ++attemptCount) {
            freshDeviceQueue = CastHelper.fetchQueueInfo();
            if (deviceQueue != freshDeviceQueue && queuesMatch(deviceQueue, freshDeviceQueue)) {
                if (VERBOSE_DEBUG) {
                    Logger2.info(TAG, "    updateRepeatMode(): mCastManager.MediaQueue now " +
                            "updated with our changes");
                }
                break;
            }
            if (deviceQueue == freshDeviceQueue && VERBOSE_DEBUG) {
                Logger2.info(TAG, "    updateRepeatMode(): mCastManager.MediaQueue object is still the same");
            }

            if (VERBOSE_DEBUG) {
                Logger2.info(TAG, "    updateRepeatMode(): " +
                        "sleeping to wait for mCastManager.MediaQueue to be updated " +
                        "with our changes");
            }
            ThreadUtils.sleepQuietly(timeBetweenAttemptsMillis);
        }

        if (VERBOSE_DEBUG && attemptCount >= maxAttemptCount) {
            Logger2.notice(TAG, "    updateRepeatMode(): timed out waiting for mCastManager.MediaQueue " +
                    "to be updated with our changes");
        }
    }

    /**
     * In gapless mode, finds the local item whose stream range contains the position. If that is
     * not the selected song, it becomes currentStreamItem and a track change or sleep-timer stop
     * follows. If no item contains the position but the selected one has a range, gapless playback
     * is treated as ended. It acts only while playing or buffering.
     */
    private void updateSelectedItemFromStreamPosition(long currentStreamPosition) {
        if (DEBUG) ContentApplication.checkAssertion(isLoadedUriProxy());

        boolean verboseLog = Logger2.isLoggable();
        if (verboseLog) {
            Logger2.info(TAG, "updateSelectedQueueItemFromStreamPosition: media proxy uri is loaded:" +
                    " currentStreamPos=" + currentStreamPosition);
        }

        if (mState == 3 || mState == 6) {
            PlaybackManager playbackManager = PlaybackManager.getInstance();
            QueueItem streamQti = playbackManager.getCurrentPlaylist().findByPosition(currentStreamPosition);
            if (DEBUG) {
                Logger2.info(TAG, "    streamQti=" + (streamQti == null ? "null" : streamQti
                        .getPlaybackSource().getTitle()));
            }

            QueueItem selectedQti = playbackManager.getCurrentSong();
            if (DEBUG) {
                Logger2.info(TAG, "    selectedQti=" + (selectedQti == null ? "null" : selectedQti.getPlaybackSource().getTitle()));
            }

            if (streamQti != null ) {
                if (selectedQti == null || selectedQti.getId() != streamQti.getId()) {
                    if (ContentApplication.assertionsEnabled()) {
                        QueueItem.StreamInfo si = streamQti.getStreamInfo();
                        if (si != null) {
                            Logger2.info(TAG, "    newly selected stream item: startPosition = "
                                    + si.position + ", duration=" + si.duration
                                    + ", title=" + streamQti.getPlaybackSource().getTitle());
                        } else {
                            Logger2.info(TAG, "    streamQti.getStreamInfo() == null");
                        }
                    }

                    // The returned song is discarded, and only the call on the playback manager is
                    // made.
                    playbackManager.getSongById(streamQti.getId());
                    currentStreamItem = streamQti;

                    if (stopAtEndOfSong) {
                        // This is where we stop at the end of the song
                        Logger2.info(TAG, "    calling stopOnSleepTimerExpiry");
                        stopAtEndOfSong();
                    } else if (mCallback != null) {
                        Logger2.info(TAG, "    calling onMetadataChanged");
                        mCallback.onTrackChanged(deviceId, streamQti.getId(), null, null);
                    }
                } else {
                    if (GAPLESS_DEBUG) {
                        Logger2.info(TAG, "    current stream item already selected");
                        QueueItem.StreamInfo si = streamQti.getStreamInfo();
                        if (si != null) {
                            Logger2.info(TAG, "    streamQti.streamInfo=" + si.describe());
                        } else {
                            Logger2.notice(TAG, "    si == null");
                        }
                    }
                }
            } else {
                // No item contains the position, so the stream has run past every mapped track
                // range, or the selection already moved on.
                if (DEBUG) Logger2.warn(TAG, "Failed to get current QueueTrackItem by stream position. "
                        + "currentStreamPosition=" + currentStreamPosition + ", "
                        + "mCurrentStreamPosition=" + mCurrentStreamPosition);
                if (selectedQti == null) {
                    if (DEBUG) Logger2.info(TAG, "   I think we've already skipped - current queue item is null");
                } else {
                    QueueItem.StreamInfo si = selectedQti.getStreamInfo();
                    if (si == null || !si.hasDataRange()) {
                        if (DEBUG) Logger2.info(TAG, "   I think we've already skipped - streamInfo null or not " +
                                "initialised");
                    } else {
                        if (DEBUG) Logger2.info(TAG, " selected track in queue=" + selectedQti.getPlaybackSource()
                                .getTitle());
                        if (DEBUG) Logger2.info(TAG, " streamInfo=" + si.describe());

                        // Ending gapless mode makes isIdle and isBuffering return false, so
                        // metadata updates go back to comparing qitemIds.
                        gaplessActive = false;

                        CountDownLatch loadedLatch = si.loadedLatch;
                        if (loadedLatch != null) {
                            if (DEBUG) Logger2.info(TAG, "   onCompletionLatch.countDown()");
                            // Releases any thread waiting on the selected item's loaded latch. The
                            // latch is taken from the StreamInfo.
                            loadedLatch.countDown();
                        }

                        stopGaplessHandler("gapless ended");

                        if (stopAtEndOfSong) {
                            if (DEBUG) Logger2.info(TAG, "   gapless ended: " + "mStopAtEndOfSong=true");
                            stopAtEndOfSong();
                        } else if (mCallback != null) {
                            if (DEBUG) Logger2.info(TAG, "   calling onCompletion(): gapless ended");
                            mCallback.onStateChanged(deviceId);
                        } else {
                            if (DEBUG) Logger2.info(TAG, "   calling stop(): gapless ended: no callback");
                            // With no callback to report completion to, the receiver is stopped
                            // and listeners are notified.
                            stopPlayer(true);
                        }
                    }
                }
            }
        } else if (DEBUG) {
            Logger2.info(TAG, "  not playing or buffering. Do nothing.");
        }

        if (verboseLog) {
            Logger2.info(TAG, "Leaving updateSelectedQueueItemFromStreamPosition");
        }
    }

    /**
     * Notifies only on an actual change, and with a null device id. For example, 6 to 6 sends
     * nothing, while 1 to 6 sends onProgress(null, 6).
     */
    private void setPlayerState(int newState) {
        int oldState = mState;
        if (oldState != newState) {
            mState = newState;
            if (mCallback != null) mCallback.onProgress(null, mState);
        }
    }

    /**
     * Two snapshots match when they are the same object, both null, or equal in item count and
     * current index. Item contents and repeat mode are not compared, so a queue with one item
     * replaced still matches.
     */
    private boolean queuesMatch(MediaQueueInfo deviceQueue1, MediaQueueInfo deviceQueue2) {
        // Do they point to the same queue object, or are they both null?
        if (deviceQueue1 == deviceQueue2) {
            return true;
        }

        if (deviceQueue1 == null || deviceQueue2 == null) {
            if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): queue1 == null || queue2 == null - queues differ");
            return false;
        }

        if (deviceQueue1.getItemCount() != deviceQueue2.getItemCount()) {
            if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): queue1.getCount() " +
                    "!= queue2.getCount() - queues differ");

            if (VERBOSE_DEBUG) Logger2.info(TAG, "      updateDeviceQueueFromLocalQueue():" + deviceQueue1.getItemCount() + " vs " + deviceQueue2.getItemCount());
            return false;
        }

        if (deviceQueue1.getCurrentIndex() != deviceQueue2.getCurrentIndex()) {
            if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): " +
                    "queue1.getCurrentItemPosition() != queue2.getCurrentItemPosition() - queues differ");
            return false;
        }

        return true;
    }

    /**
     * Removes the volume listener and media callback from the bound session and clears it. Doing
     * nothing when no session is bound makes repeated calls harmless.
     */
    private void detachSession() {
        if (castSession != null) {
            castSession.removeCastListener(volumeListener);
            RemoteMediaClient remoteMediaPlayer = castSession.getRemoteMediaClient();
            if (remoteMediaPlayer != null) {
                remoteMediaPlayer.unregisterCallback(remoteMediaListener);
            }
            castSession = null;
        }
    }

    /**
     * stopPlayer(true) is optional here because stopPlayer itself calls this with false.
     */
    private void unloadSession(final boolean unloadMediaItem) {
        if (unloadMediaItem) stopPlayer(true);

        // The device queue items are removed in both cases, after the optional stop.
        CastHelper.removeQueueItems(getSession());
    }

    /**
     * Sends a one-item queue through queueLoad with repeat off, autoplay as given, a 15 s preload,
     * and the start at currentPosition. On a result without a media error, both tracked items
     * become queueItem. The callback gets the raw Cast status code, while exceptions before
     * sending give the failure code and a reported error.
     */
    private void doLoadMedia2(final QueueItem queueItem, final MediaInfo media, long currentPosition,
                              final String action, final CompletionListener callback, boolean autoPlay) {
        if (DEBUG) Logger2.info(TAG, "  doLoadMedia(): action=" + action + ", callback=" + callback);

        if (CastHelper.getRemoteMediaClient(getSession()) == null) {
            if (callback != null) callback.onComplete(23765);
            return;
        }

        // Buffering is announced before the request. setPlayerState notifies with a null id only
        // on change, and the block below notifies again with the instance id.
        setPlayerState(6);
        String errorText = null;

        try {
            CastHelper.checkConnected(getSession());

            RemoteMediaClient remoteMediaPlayer = CastHelper.requireRemoteMediaClient
                    (getSession());

            if (DEBUG) Logger2.info(TAG, "loadMedia(): about to call remoteMediaPlayer.queueLoad()");

            // The item's own start time is 0. The actual start comes from queueLoad's playPosition
            // argument.
            MediaQueueItem[] items = {new MediaQueueItem.Builder(media).setAutoplay(autoPlay).setPreloadTime(15.0).setStartTime(0.0).build()};

            // This matches the deviceId that buildCustomData writes into each item, so later
            // status updates carry the same id.
            deviceId = ContentApplication.getInstanceId();

            if (DEBUG) CastHelper.logQueueItems(items);

            if (mCallback != null) {
                mState = 6;
                mCallback.onProgress(deviceId, mState);
            }

            final CompletionListener finalCallback = callback;
            final long finalStartPosition = currentPosition;

            remoteMediaPlayer.queueLoad(items, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, finalStartPosition, null).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleResult((RemoteMediaClient.MediaChannelResult) result);
                }

                public void handleResult(RemoteMediaClient.MediaChannelResult r) {
                    int result = r.getStatus().getStatusCode();
                    if (DEBUG) Logger2.info(TAG, "queueLoad().onResult(): action=" + action + ", result=" + result);

                    if (r.getMediaError() == null) {
                        currentItem = queueItem;
                        currentStreamItem = queueItem;
                    } else {
                        // With a media error, the tracked items keep their previous values and
                        // onMediaLoadResult reports the failure.
                        onMediaLoadResult(r.getMediaError());
                    }

                    if (finalCallback != null) finalCallback.onComplete(result);
                }
            });
        } catch (CastHelper.NotConnectedException ex) {
            errorText = "Network disconnected";
        } catch (CastHelper.NoSessionException ex) {
            errorText = "No connection to cast device";
        } catch (Exception ex) {
            errorText = "Unexpected error: " + ex.getMessage();
            ContentApplication.assertFail();
        }

        if (errorText != null) {
            Logger2.error(TAG, "Exception in loadMedia: " + action + ". " + errorText);

            if (mCallback != null) reportError(null, errorText);
            if (callback != null) callback.onComplete(23765);
        }
    }

    /**
     * Subtracts the stream item's range start and clamps the result to the range 0 to duration-1.
     * Without a range, the value passes through. With a range at 180000 of duration 240000, 200000
     * gives 20000, 500000 gives 239999, and 100000 gives 0.
     */
    private long streamToTrackPosition(long currentStreamPosition) {
        boolean asserts = DEBUG;
        long streamPositionMillis = currentStreamPosition;

        QueueItem curQi = currentStreamItem;
        if (curQi != null) {
            QueueItem.StreamInfo si = curQi.getStreamInfo();
            if (si != null && si.hasDataRange()) {
                streamPositionMillis = currentStreamPosition - si.position;
                streamPositionMillis = Math.min(Math.max(streamPositionMillis, 0), si.duration - 1);
                if (asserts) {
                    ContentApplication.checkAssertion(!(streamPositionMillis < 0 || streamPositionMillis > si.duration - 1));
                }
            }
        } else {
            // A null stream item is expected only together with a null currentItem, which is
            // checked through the assertion hook.
            ContentApplication.checkAssertion(currentItem == null);
        }

        return streamPositionMillis;
    }

    /**
     * The inverse of streamToTrackPosition: adds the range start and clamps to the range start to
     * start+duration-1. With a start of 180000 and duration 240000, 20000 gives 200000 and 300000
     * gives 419999.
     */
    private long trackToStreamPosition(long currentTrackPosition) {
        boolean asserts = DEBUG;
        long streamPositionMillis = currentTrackPosition;

        QueueItem curQi = currentStreamItem;
        if (curQi != null) {
            QueueItem.StreamInfo si = curQi.getStreamInfo();
            if (si != null && si.hasDataRange()) {
                if (asserts) {
                    Logger2.info(TAG, "seekTo: converting track pos=" + currentTrackPosition + " to stream pos via " +
                            "track=" + currentStreamItem.getPlaybackSource().getTitle());
                    Logger2.info(TAG, "seekTo: si.startPosition=" + si.position + ", si.duration=" + si.duration);
                }

                long startPositionMillis = si.position;
                long endPositionMillis = si.duration + startPositionMillis - 1;
                streamPositionMillis = currentTrackPosition + startPositionMillis;
                streamPositionMillis = Math.min(Math.max(streamPositionMillis, startPositionMillis), endPositionMillis);

                if (asserts) {
                    ContentApplication.checkAssertion(!(streamPositionMillis < si.position || streamPositionMillis > endPositionMillis));
                }
            }
        } else {
            ContentApplication.checkAssertion(currentItem == null);
        }

        return streamPositionMillis;
    }

    /**
     * Updates the stored position only while a session exists and media is playing or paused.
     * Otherwise, and on any exception, the last stored value is returned.
     */
    private long fetchStreamPosition() {
        try {
            RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
            if (remoteMediaPlayer != null && CastHelper.hasSession(getSession()) && CastHelper
                    .isPlayingOrPaused(getSession())) {
                mCurrentStreamPosition = clampPosition(remoteMediaPlayer.getApproximateStreamPosition());
            }
        } catch (CastHelper.NotConnectedException | CastHelper.NoSessionException ex) {
            Logger2.exception(TAG, ex, "Exception getting media position");
        } catch (Exception ex) {
            Logger2.exception(TAG, ex, "Unexpected exception getting media position");
            ContentApplication.assertFail();
        }

        return mCurrentStreamPosition;
    }

    private String getLocalDeviceId() {
        return ContentApplication.getInstanceId();
    }

    /**
     * Resumes whatever the receiver already has loaded and never loads media itself. It clears the
     * sleep-timer flag, skips streaming items, and stops polling. It requires a connected route
     * and media that is playing or paused. On success, state becomes buffering and progress is
     * reported.
     */
    @Override
    public void prepare2(final QueueItem queueItem) {
        if (Logger2.isLoggable()) Logger2.info(TAG, "CP: " + "play()");
        stopAtEndOfSong = false;

        if (queueItem.isStreaming()) return;

        RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
        if (remoteMediaPlayer == null) {
            return;
        }

        stopGaplessHandler("play() called");
        if (!isConnected2()) {
            mState = 1;
            reportError(null, "Cannot play song. Disconnected from cast device.");
            return;
        }

        // errorText starts out set, so a NoSessionException, whose handler is empty, still reports
        // this message.
        String errorText = "No connection to cast device";
        try {
            // With nothing loaded, state becomes stopped without any callback report, since the
            // return skips the block at the end.
            if (!CastHelper.isPlayingOrPaused(getSession())) {
                mState = 1;
                Logger2.error(TAG, "Not attempting to call play(). Remote media not loaded.");
                return;
            }
            mState = 6;
            remoteMediaPlayer.play();
            errorText = null;
        } catch (CastHelper.NotConnectedException ex) {
            errorText = "Network disconnected";
        } catch (CastHelper.NoSessionException ex) {
        } catch (Exception ex) {
            errorText = "Unexpected error: " + ex.getMessage();
            ContentApplication.assertFail();
        }

        if (mCallback != null) {
            if (errorText != null) {
                reportError(null, errorText);
            } else {
                mCallback.onProgress(null, mState);
            }
        }
    }

    /**
     * Sends play when media is loaded and returns true. It returns false when nothing is loaded or
     * on any exception.
     */
    @Override
    public boolean isReady() {
        try {
            RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
            if (remoteMediaPlayer != null && CastHelper.isPlayingOrPaused(getSession())) {
                remoteMediaPlayer.play();
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Completes the listener at once when the cast route is active. Otherwise it reports a
     * disconnect message through onStatus.
     */
    @Override
    public void addStatusListener(StatusListener listener) {
        if (DEBUG) Logger2.info(TAG, "prepareDevice()");

        if (isConnected2()) {
            listener.onComplete2();
        } else {
            listener.onStatus("Cast device disconnected unexpectedly");
        }
    }

    /**
     * Loads the item at currentPosition with autoplay. A completion of 0 sets buffering and calls
     * onComplete2. Any other code sets stopped, reports an error after 1.5 s, and calls onStatus.
     * Code 2100 also calls onUriChanged(null), and 2103 sets loadError.
     */
    @Override
    public void playFrom(final QueueItem queueItem, long currentPosition, final StatusListener listener) {
        if (Logger2.isLoggable()) Logger2.info(TAG, "CP: " + "prepareTrack(): " + queueItem.getPlaybackSource().getTitle());
        if (queueItem.isStreaming()) {
            listener.onComplete2();
            return;
        }

        loadMediaAsync(queueItem, currentPosition, "preparing", new CompletionListener() {
            @Override
            public void onComplete(int completionCode) {
                if (DEBUG) {
                    Logger2.info(TAG, "prepareTrack().loadMedia().onComplete(): CastStatusCode=" +
                            CastHelper.statusCodeToString(completionCode));
                }

                if (completionCode == 0) {
                    setPlayerState(6);
                    listener.onComplete2();
                    // The item's referer is cleared on success and set to the failure message
                    // otherwise.
                    queueItem.setReferer(null);
                } else {
                    setPlayerState(1);
                    queueItem.setReferer("Cast device could not play song");
                    if (mCallback != null) {
                        reportErrorDelayed(null, "Cast device could not play song", 1500);
                        if (completionCode == 2100) {
                            mCallback.onUriChanged(null);
                        } else if (completionCode == 2103) {
                            loadError = true;
                        }
                    }

                    listener.onStatus("Cast device could not play song");
                }
            }
        }, true);
    }

    @Override
    public void play2() {
    }

    /**
     * Requests transient audio focus that may duck, with no listener. It returns true in every
     * case, including when the service is gone.
     */
    @Override
    public boolean isPlaying() {
        Context context = service;
        if (context == null) return true;
        AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        return true;
    }

    public CastSession getSession() { return castSession; }

    /**
     * Seeks the receiver to the given value in milliseconds when media is loaded, and returns
     * whether the seek was sent.
     */
    @Override
    public boolean isSupported(int action) {
        try {
            RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
            if (remoteMediaPlayer != null && CastHelper.isPlayingOrPaused(getSession())) {
                remoteMediaPlayer.seek(action);
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * gaplessActive is cleared before disconnect, so stopPlayer sees it false. If a gapless URI is
     * loaded, the receiver is then stopped and unloaded rather than paused.
     */
    public void resetGapless() {
        gaplessActive = false;
        disconnect();
    }

    /**
     * Seeks to a position within the current track. It returns early with no client, a pending
     * streaming load, a disconnected route, or no currentItem; in the last case a position of 0
     * resets the stored position. Loaded media is seeked; otherwise the item is loaded paused at
     * the mapped position.
     */
    @Override
    public void setVolume(int positionMillis) {
        RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
        if (remoteMediaPlayer == null) {
            return;
        }

        if (isLoadPending()) {
            return;
        }

        stopGaplessHandler("seekTo called");

        if (!isConnected2()) {
            if (DEBUG) Logger2.debug(TAG, "trying to seek when not connected");
            return;
        }

        if (currentItem == null) {
            if (positionMillis == 0) {
                mCurrentStreamPosition = 0;
            }
            return;
        }

        // Convert the position within the track into a position within the stream
        long streamPosition = clampPosition(trackToStreamPosition(positionMillis));
        if (DEBUG) Logger2.info(TAG, "seekTo(): trackPosition=" + positionMillis + ", streamPosition=" + streamPosition);

        try {
            if (CastHelper.isPlayingOrPaused(getSession())) {
                // seek within the track if the track is already loaded
                remoteMediaPlayer.seek((int) streamPosition);
                mCurrentStreamPosition = streamPosition;
            } else {
                mCurrentStreamPosition = streamPosition;
                // play from position if the track is not yet loaded
                if (!loadMediaAsync(currentItem, mCurrentStreamPosition, "seeking", null, false) && mCallback != null) {
                    reportError(null, "Error loading media");
                }
            }
        } catch (CastHelper.NotConnectedException | CastHelper.NoSessionException | IllegalArgumentException ex) {
            Logger2.exception(TAG, ex, "Exception in seek");
            if (mCallback != null) reportError(null, "Error updating seek position");
        } catch (Exception ex) {
            ContentApplication.assertFail();
            if (mCallback != null) reportError(null, "Unexpected error: " + ex.getMessage());
        }
    }

    @Override
    public void addEventListener(EventListener callback) {
        // Each later report goes to this listener. Replacing it redirects them, and detachService
        // clears it.
        this.mCallback = callback;
    }

    @Override
    public void queueTrack(QueueItem queueItem) {
        // Both tracked items are set together. A null clears them, which stopPlayer does after
        // unloading a gapless stream.
        currentItem = queueItem;
        currentStreamItem = queueItem;
    }

    @Override
    public void setRepeat(int mCurrentStreamPosition) { this.mCurrentStreamPosition = clampPosition(mCurrentStreamPosition); }

    @Override
    public void setPaused(boolean paused) { }

    @Override
    public void setShuffle(int shuffle) {
        // Writes mState directly, with no onProgress notification.
        this.mState = shuffle;
    }

    /**
     * Ensures the route provider, registers the session listener, and attaches a session that is
     * already running, so callbacks begin without waiting for a new session. A registration
     * failure is reported, and setup continues.
     */
    @Override
    public void stop2() {
        mediaProxy = getOrCreateMediaProxy();

        try {
            CastHelper.getCastContext().getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        } catch (Exception ex) {
            reportError(deviceId, ex.getMessage());
        }

        CastSession session = CastHelper.getCurrentSession();
        if (session != null) {
            attachSession(session);
        }
    }

    @Override
    public void setUri(String uri) { }

    /**
     * Pauses or stops the receiver, then sets the state to stopped and notifies when asked. It
     * returns before changing state when there is no client or a streaming load is pending.
     */
    @Override
    public void stopPlayer(boolean notifyListeners) {
        if (DEBUG) Logger2.info(TAG, "stopPlayer(): notifyListeners=" + notifyListeners);

        RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
        if (remoteMediaPlayer == null) {
            return;
        }

        if (isLoadPending()) {
            return;
        }

        try {
            stopGaplessHandler("stop() called");
            if (!CastHelper.hasSession(getSession()) || !CastHelper.isPlayingOrPaused(getSession())) {
                // Can't pause if the cast device is not connected or nothing is loaded
            } else {
                // A gapless URI is loaded but gaplessActive is false: the receiver is stopped, the
                // tracked items are cleared, and the device queue is emptied. unloadSession(false)
                // avoids calling stopPlayer again.
                if (isGaplessUriLoadedInCast() && !gaplessActive) {
                    if (DEBUG) Logger2.error(TAG, "Unloading media by calling stop()");

                    remoteMediaPlayer.stop();
                    queueTrack(null);
                    unloadSession(false);
                } else {
                    if (DEBUG) Logger2.info(TAG, "    calling mCastManager.pause()");
                    // stop live tracks, pause the others
                    if (currentStreamItem != null && currentStreamItem.getPlaybackSource().isLive()) {
                        remoteMediaPlayer.stop();
                    } else {
                        remoteMediaPlayer.pause();
                    }
                    // The position after pausing is stored so that a later load of the same item
                    // can start there.
                    mCurrentStreamPosition = clampPosition(remoteMediaPlayer.getApproximateStreamPosition());
                }
            }
        } catch (Exception ex) {
            Logger2.exception(TAG, ex, "Exception pausing cast playback");
            if (mCallback != null) {
                reportError(null, "Unexpected error: " + ex.getMessage());
            }
        }

        // Reached after errors too, so state becomes stopped whenever the receiver was reachable.
        mState = 1;
        if (notifyListeners && mCallback != null) {
            mCallback.onProgress(null, mState);
        }

    }

    /**
     * Arms the stop at the end of the song and runs reset in the background. With the flag set,
     * reset removes everything after the current device item, appends nothing, and sets repeat
     * off.
     */
    @Override
    public void pause2() {
        stopAtEndOfSong = true;
        ThreadUtils.executeBackground(new Runnable() {

            @Override
            public void run() {
                CastPlayback.this.reset();
            }
        });
    }

    @Override
    public void resume() { }

    /**
     * Aligns the device queue with the local queue after the current item. It matches following
     * items by qitemId, deletes leading items beyond the size limit and all unmatched trailing
     * items, appends playable local items, then updates the repeat mode. It is synchronized, and
     * because it blocks and sleeps, the callers here run it in the background.
     */
    @Override
    synchronized public void reset() {
        if (VERBOSE_DEBUG) Logger2.info(TAG, "Entered updateDeviceQueueFromLocalQueue()");

        if (isLoadPending()) {
            return;
        }

        QueueItem trackToPlay = PlaylistNavigator.getCurrentTrack();
        // A track whose source isDownloaded() only has its repeat mode updated, and the device
        // queue is left unchanged.
        if (trackToPlay != null && trackToPlay.getPlaybackSource().isDownloaded()) {
            if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): current track is "
                    + "audioBroadcast - update repeat mode only");
            updateRepeatMode2(trackToPlay.getPlaybackSource());
            return;
        } 

        // Nothing to do while CC is playing a media proxy url (ie gapless)
        String contentID = CastHelper.fetchContentId();
        if (MusicService.isGaplessProxyUri(contentID)) {
            if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): CC is playing a " +
                    "media proxy url (ie gapless) - return");
            return;
        } 

        MediaQueueInfo deviceQueue = CastHelper.fetchQueueInfo();
        if (deviceQueue == null) {
            if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): deviceQueue == null - return");
            return;
        } else if (VERBOSE_DEBUG) {
            Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): deviceQueue == " + deviceQueue);
        }

        List<MediaQueueItem> deviceQueueItems = deviceQueue.getItems();
        // A null item list becomes empty, so the walk, the trailing deletions and the leading
        // deletions have nothing to read.
        if (null == deviceQueueItems) {
            deviceQueueItems = new ArrayList<>();
        }

        int iCurrentDeviceItem = deviceQueue.getCurrentIndex();
        Queue2 localQueue = PlaybackManager.getInstance().getCurrentPlaylist();
        int iCurrentLocalItem = localQueue.getSelectedIndex();
        List<QueueItem> currentLocalItems = localQueue.getItems();
        MediaQueueItem currentDeviceItem = deviceQueue.getCurrentItem();

        // Both indices move to the item after the current one. With no local track and an empty
        // local queue, the local index becomes -1, so nothing matches or is appended and every
        // later device item is deleted. A non-empty queue with nothing selected returns without
        // changes.
        if (currentDeviceItem != null) {
            if (trackToPlay != null) {
                iCurrentDeviceItem += 1;
                iCurrentLocalItem += 1;
            } else if (currentLocalItems.size() == 0) {
                iCurrentDeviceItem += 1;
                iCurrentLocalItem = -1;
            } else {
                if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): nothing selected in " +
                        "local queue - return");
                return;
            }

            if (iCurrentDeviceItem < -1 || iCurrentLocalItem < -1) {
                ContentApplication.assertFail();
                return;
            }

            MediaInfo currentDeviceItemMediaInfo = currentDeviceItem.getMedia();
            if (currentDeviceItemMediaInfo == null) {
                if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): currentDeviceItemMediaInfo - return");
                return;
            }

            // The device's current item must carry the same qitemId as the local track. If not,
            // the queues are out of step and nothing is changed.
            if (trackToPlay != null) {
                long currentDeviceItemQId = getQueueItemIdFromCustomData(currentDeviceItemMediaInfo.getCustomData());
                long currentLocalItemQId = trackToPlay.getId();
                if (currentDeviceItemQId != currentLocalItemQId) {
                    if (VERBOSE_DEBUG) {
                        Logger2.notice(TAG, "  updateDeviceQueueFromLocalQueue(): currentDeviceItem and " +
                                "currentLocalItems are not the same - WTF!");

                        Logger2.notice(TAG, "    updateDeviceQueueFromLocalQueue(): currentDeviceItemQId = " +
                                currentDeviceItemQId);

                        Logger2.notice(TAG, "    updateDeviceQueueFromLocalQueue(): currentLocalItemQId = " +
                                currentLocalItemQId);

                        Logger2.notice(TAG, "    return");
                    }
                    return;
                }
            }

            // iCurrentDeviceItem should now point to the device queue item after the selected one
            // iCurrentLocalItem should now point to the local queue item after the selected one
            int iDeviceItem = iCurrentDeviceItem;
            int iLocalItem = iCurrentLocalItem;
            boolean isStopAtEndOfSong = stopAtEndOfSong;
            if (VERBOSE_DEBUG) {
                Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): Start walking queues: " +
                        "iDeviceItem=" + iDeviceItem + ", iLocalItem=" + iLocalItem);
            }

            // For example, device [A,B,C,X] with A current and local [A,B,C,D,E] with A selected:
            // B and C match, X does not match D. X becomes the first trailing deletion and D the
            // first append candidate.
            while (iDeviceItem >= 0 && iDeviceItem < deviceQueueItems.size() && iLocalItem >= 0 &&
                    iLocalItem < currentLocalItems.size()) {

                MediaQueueItem deviceItem = deviceQueueItems.get(iDeviceItem);
                MediaInfo mediaInfo = deviceItem.getMedia();
                long deviceQueueItemId = -1;
                if (mediaInfo != null) {
                    deviceQueueItemId = getQueueItemIdFromCustomData(mediaInfo.getCustomData());
                    if (deviceQueueItemId < 0 && VERBOSE_DEBUG) {
                        Logger2.error(TAG, "  updateDeviceQueueFromLocalQueue(): deviceQueueItemId == " +
                                deviceQueueItemId);
                    }
                } else if (VERBOSE_DEBUG)  {
                    Logger2.notice(TAG, "  updateDeviceQueueFromLocalQueue(): mediaInfo == null for iDeviceItem = " +
                            iDeviceItem);
                }

                QueueItem localItem = currentLocalItems.get(iLocalItem);
                long localQueueItemId = localItem.getId();
                if (isStopAtEndOfSong || deviceQueueItemId != localQueueItemId) {
                    // When stopping at the end of the song, everything after it is removed
                    break;
                }

                iLocalItem++;
                iDeviceItem++;
            }

            // Trim the device queue back to the maximum number of elements
            int maxQueueSize = getState();
            int numItemsToDeleteFromHead = currentLocalItems.size() - maxQueueSize;
            if (numItemsToDeleteFromHead > 0 ) {
                numItemsToDeleteFromHead = Math.min(numItemsToDeleteFromHead, deviceQueue.getCurrentIndex());
            }

            List<Integer> leadingDeviceItemsToDelete = new ArrayList<>();
            for (int i = 0; i < numItemsToDeleteFromHead; i++) {
                MediaQueueItem deviceQueueItem = deviceQueueItems.get(i);
                leadingDeviceItemsToDelete.add(deviceQueueItem.getItemId());
            }

            List<Integer> trailingDeviceItemsToDelete = new ArrayList<>();
            // Every device item from the first mismatch onward is deleted, including all items
            // after the current one when the sleep-timer flag stopped the walk at once.
            while(iDeviceItem >= 0 && iDeviceItem < deviceQueueItems.size()) {
                MediaQueueItem deviceQueueItem = deviceQueueItems.get(iDeviceItem);
                trailingDeviceItemsToDelete.add(deviceQueueItem.getItemId());
                iDeviceItem++;
            }

            // iLocalItem should now point to first local queue item after the last matching device
            // queue item. Collect the following local items to append to the device queue
            DeviceCaps helper = getDeviceCaps();
            final List<MediaQueueItem> itemsToAppend = new ArrayList<>();

            // Appending stops at the first item with no playable, a selection status other than
            // OK, no playable filter from the device caps, a resume bookmark, or a proxy URI. The
            // device therefore only receives a contiguous run.
            while(!isStopAtEndOfSong && iLocalItem >= 0 && iLocalItem < currentLocalItems.size()) {
                QueueItem queueItem = currentLocalItems.get(iLocalItem);
                TrackInfo trackInfo = queueItem.getPlaybackSource();
                Item2 playable = trackInfo.getCurrent();
                if (playable == null ||
                        trackInfo.getResult() != Session.SelectionStatus.OK ||
                        (helper == null ? null : helper.findPlayableFilter(playable)) == null ||
                        Bookmarks.canResume(ContentApplication.getAppContext(), trackInfo)) {

                    // Don't push out anything from this point on
                    break;
                }

                JSONObject customData;
                boolean verbose;
                try {
                    customData = buildCustomData(queueItem);
                    verbose = VERBOSE_DEBUG;
                    if (verbose && (customData == null || getQueueItemIdFromCustomData
                            (customData) < 0)) {
                        Logger2.error(TAG, "    updateDeviceQueueFromLocalQueue(): Invalid customData =" +
                                customData);
                    }
                } catch (JSONException ex) {
                    if (VERBOSE_DEBUG) ex.printStackTrace();
                    ContentApplication.assertFail();
                    return;
                }

                String uri = null;
                if (service != null) {
                    uri = service.getProxyUri(queueItem, true);
                }

                // Only items that have no proxy URI from the service are pushed, each with its own
                // custom data. A proxy URI ends the run.
                if (uri == null) {
                    if (Logger2.isLoggable()) Logger2.warn("uDQFLQueue(): clearing SI: qat=" + queueItem.getPlaybackSource().getTitle());
                    queueItem.setUrl("udqflq");
                    MediaInfo mediaInfo = toCastMediaInfo(queueItem.getPlaybackSource(), customData, uri);
                    if (mediaInfo != null) {
                        MediaQueueItem deviceQueueItem = new MediaQueueItem.Builder(mediaInfo).setPreloadTime
                                (15.0).setStartTime(0.0).build();
                        itemsToAppend.add(deviceQueueItem);
                    } else {
                        ContentApplication.assertFail();
                        return;
                    }
                } else {
                    // A media proxy url: stop looking for items to append
                    if (verbose) {
                        Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): isMediaProxyUrl. " +
                                "Stop looking for items to append. iLocalItem=" + iLocalItem);
                    }
                    break;
                }

                iLocalItem += 1;
            }
            
            // Appends are capped at 25, at the number of candidates, and at the room left under
            // 100 after deletions. For example, 10 device items with 1 leading and 2 trailing
            // deletions leave 7, so room is 93, and 40 candidates give 25 appends.
            int localMaxCastQueueSize = 25;
            int connectedDeviceQueueSize = deviceQueue.getItemCount() - (leadingDeviceItemsToDelete.size
                    () + trailingDeviceItemsToDelete.size());
            int numItemsToAppend = Math.min(localMaxCastQueueSize, Math.min(itemsToAppend.size(),
                    maxQueueSize  - connectedDeviceQueueSize));

            // With nothing to delete or append, only the repeat mode is brought up to date.
            if (leadingDeviceItemsToDelete.size() == 0 && trailingDeviceItemsToDelete.size() ==
                    0 && numItemsToAppend == 0) {
                // No changes to the MediaQueue required
                updateRepeatMode2(trackToPlay == null ? null : trackToPlay.getPlaybackSource());
                return;
            }

            final List<Integer> finalLeadingDeviceItemsToDelete = leadingDeviceItemsToDelete;
            final List<Integer> finalTrailingDeviceItemsToDelete = trailingDeviceItemsToDelete;
            final int finalNumItemsToAppend = numItemsToAppend;
            final MediaQueueInfo finalDeviceQueue = deviceQueue;
            final QueueItem finalTrackToPlay = trackToPlay;
            final MediaQueueItem finalCurrentDeviceItem = currentDeviceItem;

            // Queue manipulation is done on the UI thread
            final CountDownLatch finishedTaskLatch = new CountDownLatch(1);
            ThreadUtils.postToMain(new Runnable() {

                @Override
                public void run() {
                    RemoteMediaClient remoteMediaPlayer = castSession != null ? castSession
                            .getRemoteMediaClient() : null;
                    if (remoteMediaPlayer == null) {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): mCastManager == null"
                                + " - return");

                        finishedTaskLatch.countDown();
                        return;
                    }

                    // Check that queues haven't changed in the meantime
                    MediaQueueInfo uiThreadMediaQueue = CastHelper.getQueueInfo(getSession());
                    if (uiThreadMediaQueue == null) {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): uiThreadMediaQueue " +
                                "== null - return");

                        finishedTaskLatch.countDown();
                        return;
                    }

                    if (!queuesMatch(uiThreadMediaQueue, finalDeviceQueue)) {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): uiThreadMediaQueue and " +
                                "deviceQueue differ - return");

                        finishedTaskLatch.countDown();
                        return;
                    }

                    // The current items are compared by object identity, so a refreshed queue with
                    // an equal but new item object also aborts.
                    if (finalCurrentDeviceItem != uiThreadMediaQueue.getCurrentItem()) {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): currentDeviceItem != " +
                                "uiThreadMediaQueue.getCurrentItem() - return");

                        finishedTaskLatch.countDown();
                        return;
                    }

                    if (finalTrackToPlay != PlaylistNavigator.getCurrentTrack()) {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): currentLocalItem != " +
                                "QueueHelper.getSelectedQueueItem() - return");

                        finishedTaskLatch.countDown();
                        return;
                    }

                    // Remove media from leading edge of the MediaQueue if necessary
                    try {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): num " +
                                "leadingDeviceItemsToDelete=" + finalLeadingDeviceItemsToDelete.size());

                        if (finalLeadingDeviceItemsToDelete.size() > 0) {
                            int[] ids = ByteUtils.listToIntArray(finalLeadingDeviceItemsToDelete);
                            // Leading items are removed by their receiver item ids, and the same
                            // removal is mirrored in the snapshot's item list up to the last
                            // deleted id.
                            remoteMediaPlayer.queueRemoveItems(ids, null);

                            int lastItemDeletedItemId = finalLeadingDeviceItemsToDelete.get(finalLeadingDeviceItemsToDelete.size() - 1);

                            // Also have to update our cached MediaQueue
                            List<MediaQueueItem> deviceQueueItems = finalDeviceQueue.getItems();
                            for (int i = 0; i < deviceQueueItems.size(); i++) {
                                if (deviceQueueItems.get(i).getItemId() == lastItemDeletedItemId) {
                                    ListUtils.removeUpTo(deviceQueueItems, i);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): exception on call to " +
                                "queueRemoveItems (1): " +
                                ex.toString());

                        ContentApplication.assertFail();
                        finishedTaskLatch.countDown();
                        return;
                    }

                    // Remove media off the trailing edge of the MediaQueue if necessary
                    try {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): num " +
                                "trailingDeviceItemsToDelete=" + finalTrailingDeviceItemsToDelete.size());

                        if (finalTrailingDeviceItemsToDelete.size() > 0) {
                            int[] ids = ByteUtils.listToIntArray(finalTrailingDeviceItemsToDelete);
                            // Trailing items are removed the same way, and the snapshot list is
                            // truncated at the first deleted id.
                            remoteMediaPlayer.queueRemoveItems(ids, null);

                            int firstItemDeletedId = finalTrailingDeviceItemsToDelete.get(0);

                            // Also have to update our cached MediaQueue
                            List<MediaQueueItem> deviceQueueItems = finalDeviceQueue.getItems();
                            for (int i = 0; i < deviceQueueItems.size(); i++) {
                                if (deviceQueueItems.get(i).getItemId() == firstItemDeletedId) {
                                    ListUtils.truncateList(deviceQueueItems, i);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): exception on call to " +
                                "queueRemoveItems (2): " +
                                ex.toString());

                        ContentApplication.assertFail();
                        finishedTaskLatch.countDown();
                        return;
                    }

                    // Add any items to the trailing edge of the MediaQueue as necessary
                    try {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): numItemsToAppend=" + finalNumItemsToAppend);
                        if (finalNumItemsToAppend > 0) {
                            List<MediaQueueItem> newDeviceItems = itemsToAppend.subList(0,
                                    finalNumItemsToAppend);
                            // An insert-before id of 0 appends the new items at the end of the
                            // device queue. The snapshot list gets the same items appended.
                            remoteMediaPlayer.queueInsertItems(newDeviceItems.toArray(new MediaQueueItem[0]),
                                    0, null);

                            // Also have to update our cached MediaQueue
                            List<MediaQueueItem> queueItems = finalDeviceQueue.getItems();
                            queueItems.addAll(newDeviceItems);
                        }
                    } catch (Exception ex) {
                        if (VERBOSE_DEBUG) Logger2.info(TAG, "    updateDeviceQueueFromLocalQueue(): exception on call to " +
                                "queueInsertItems: " +
                                ex.toString());
                        ContentApplication.assertFail();
                    }

                    if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): Finished in UI Thread");
                    finishedTaskLatch.countDown();
                }
            });

            try {
                // Waits at most 30 s for the main-thread work. A timeout or interrupt continues to
                // the polling below.
                finishedTaskLatch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                if (VERBOSE_DEBUG) Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): InterruptedException " +
                        "waiting UI Thread stuff to finish");
            }

            // Wait for the cached device queue to pick up our changes
            ThreadUtils.sleepQuietly(2 * 1000);

            for (int attemptCount = 0; attemptCount < 5; ++attemptCount) {
                MediaQueueInfo freshDeviceQueue = CastHelper.fetchQueueInfo();
                if (deviceQueue != freshDeviceQueue && queuesMatch(deviceQueue, freshDeviceQueue)) {
                    break;
                }
                ThreadUtils.sleepQuietly(1000);
            }

            updateRepeatMode2(trackToPlay == null ? null : trackToPlay.getPlaybackSource());
            return;
        } else if (VERBOSE_DEBUG) {
            Logger2.info(TAG, "  updateDeviceQueueFromLocalQueue(): nothing loaded on remote device - return");
        }
    }

    /**
     * Copies the receiver's metadata for the loaded media into a LocalMediaItem source. It takes
     * the title ("?" when missing or empty), artist, composer, album fields, track number, art
     * from the first image, and stream duration. Other source types, or missing media or metadata,
     * leave the item unchanged.
     */
    @Override
    public void sendCommand(app.cast.CastPlayback queueItem, Object extraData) {
        RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
        if (remoteMediaPlayer == null) return;

        MediaInfo mediaInfo = null;
        try {
            mediaInfo = CastHelper.getMediaInfo(getSession());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mediaInfo == null) return;

        MediaMetadata metaData = mediaInfo.getMetadata();
        if (metaData == null) return;

        TrackInfo qtd = queueItem.getPlaybackSource();
        if (qtd instanceof LocalMediaItem) {
            LocalMediaItem mqtd = (LocalMediaItem)qtd;

            String title = metaData.getString(MediaMetadata.KEY_TITLE);
            if (title == null || title.isEmpty()) {
                title = "?";
            }

            mqtd.setTitle(title);
            mqtd.setSubtitle(metaData.getString(MediaMetadata.KEY_ARTIST));
            mqtd.setComposer(metaData.getString(MediaMetadata.KEY_COMPOSER));
            // The album title is passed to setArtistName and the album artist to setAlbumName, in
            // that cross order.
            mqtd.setArtistName(metaData.getString(MediaMetadata.KEY_ALBUM_TITLE));
            mqtd.setAlbumName(metaData.getString(MediaMetadata.KEY_ALBUM_ARTIST));
            mqtd.setTimestamp2(metaData.getInt(MediaMetadata.KEY_TRACK_NUMBER));

            UriSpec artSmallUri = null;
            UriSpec artLargeUri = null;
            List<WebImage> images = metaData.getImages();
            if (images.size() > 0) {
                android.net.Uri artUri = images.get(0).getUrl();
                if (artUri != null) {
                    artSmallUri = new UriSpec(artUri, true);
                }
            }

            // The large art also comes from the first image, but it is set only when there are at
            // least two images.
            if (images.size() > 1) {
                android.net.Uri artUri = images.get(0).getUrl();
                if (artUri != null) {
                    artLargeUri = new UriSpec(artUri, true);
                }
            }

            mqtd.setArtSmallUri(artSmallUri);
            mqtd.setArtLargeUri(artLargeUri);
            // The stream duration is converted from milliseconds by dividing by 1000. For example,
            // 215000 gives 215, and a proxy stream's 2000000000 gives 2000000.
            mqtd.setTimestamp(mediaInfo.getStreamDuration() / 1000L);
        }
    }

    /**
     * Abandons audio focus with a null listener, which undoes the request made in isPlaying. It
     * does nothing once the service is gone.
     */
    @Override
    public void start() {
        Context context = service;
        if (context == null) return;
        AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    @Override
    public void stopPlayback() {
        // Only clears the CastPrepareTask instance, and leaves the receiver and session as they
        // are.
        CastPrepareTask.clearInstance();
    }

    @Override
    public void connect2() {
        // Cancels any pending stop at the end of the song without touching the receiver.
        stopAtEndOfSong = false;
    }

    @Override
    public void disconnect() { unloadSession(true); }
    
    /**
     * Checks that the wanted route is a cast route. If connected, it completes with 0 at once;
     * otherwise CastPrepareTask connects and completes the listener. A non-cast route sends
     * feedback and completes with 1. With no service, it returns without completing.
     */
    @Override
    public void setCallback(CompletionListener oms) {
        if (DEBUG) Logger2.info(TAG, "connect()");

        MusicService service = this.service;
        if (service == null) {
            ContentApplication.assertFail();
            return;
        }

        if (!RouteStore.isCastId(RouteStore.getWantedRouteId(service))) {
            Logger2.error(TAG, "... wanted route is not a cast route");
            FeedbackBroadcastReceiver.sendDefault(
                    service,
                    "MISC",
                    "Selected output device is not a cast device");

            oms.onComplete(1);
            return;
        }

        if (!isConnected2()) {
            if (DEBUG) Logger2.info(TAG, "Wanted cast route is not the selected/connected route. Starting "
                    + "cast prepare task.");
            CastPrepareTask.prepare(oms);
        } else {
            if (DEBUG) Logger2.info(TAG, "Wanted cast route is already selected/connected. Do nothing.");
            oms.onComplete(0);
        }
    }

    @Override
    public void setDeviceName(String deviceId) { }

    @Override
    public QueueItem getCurrentTrack() {
        // Returns the item from the last successful load or from queueTrack, not the item that
        // updatePlaybackState sees finishing.
        return currentItem;
    }

    @Override
    public int getVolume() {
        // Refreshes the stream position and returns the position within the current track in
        // milliseconds. For example, stream position 200000 in a range starting at 180000 gives
        // 20000. The int cast wraps above about 24.8 days.
        return (int) streamToTrackPosition(fetchStreamPosition());
    }

    @Override
    public DeviceCaps getDeviceCaps() {
        // Created lazily on first use. Two threads calling at once may each resolve a profile, and
        // the last one written is kept.
        if (queueHelper == null) {
            queueHelper = createQueueHelper(device);
        }

        return queueHelper;
    }

    @Override
    public long getDuration() {
        // Prefers the stream item's range length, then falls back to the tracked item's timestamp
        // times 1000. It returns -1 when nothing is tracked. For example, no range and a timestamp
        // of 215 give 215000.
        QueueItem mediaProxyTrack = currentStreamItem;
        if (mediaProxyTrack == null) {
            mediaProxyTrack = currentItem;
        }

        if (mediaProxyTrack == null) {
            return -1;
        }

        long durationMilliseconds;
        QueueItem.StreamInfo si = mediaProxyTrack.getStreamInfo();
        if (si != null && si.hasDataRange()) {
            durationMilliseconds = si.duration;
        } else {
            // Fall back to the track's duration
            durationMilliseconds = mediaProxyTrack.getPlaybackSource().getTimestamp() * 1000L;
        }

        return durationMilliseconds;
    }

    // maximum number of items in the device queue
    @Override
    public int getState() {
        // This limit also sizes the MediaQueue cache in attachSession (doubled to 200) and bounds
        // the trimming and appending in reset.
        return 100;
    }

    @Override
    public int getVolumeLevel() {
        // Returns the internal player state code (1, 2, 3 or 6), not a volume.
        return mState;
    }

    @Override
    public boolean isConnected2() {
        // Asks CastPrepareTask whether a cast route is active for the service. With no service, it
        // triggers the assertion hook and returns false.
        MusicService service = this.service;
        if (service == null) {
            ContentApplication.assertFail();
            return false;
        }

        return CastPrepareTask.isCastRouteActive(service);
    }

    @Override
    public boolean isPrepared() {
        // Returns loadError, which only playFrom sets on code 2103 and nothing here resets.
        return loadError;
    }

    /**
     * True only when gaplessActive is set and the receiver has a gapless proxy URI loaded. Any
     * exception reads as false.
     */
    @Override
    public boolean isIdle() {
        try {
            if (!gaplessActive) {
                if (GAPLESS_DEBUG) Logger2.notice(TAG, "isMediaProxyGaplessUriActive(): " + "isPlaybackViaMediaProxyActive" +
                        "=false");
                return false;
            }

            boolean isGaplessUriLoadedInCC = isGaplessUriLoadedInCast();
            if (GAPLESS_DEBUG) Logger2.notice(TAG, "isMediaProxyGaplessUriActive(): " + "isGaplessUriLoadedInCC=" +
                    isGaplessUriLoadedInCC);

            return isGaplessUriLoadedInCC;
        } catch (Exception ex) {
            if (ContentApplication.assertionsEnabled()) ex.printStackTrace();
            Logger2.error(TAG, "isMediaProxyGaplessUriActive(): " + ex.toString());
            return false;
        }
    }

    @Override
    public boolean isBuffering() {
        try {
            // Like isIdle, but tests for any local proxy URI on the receiver.
            if (!gaplessActive) {
                return false;
            }

            return isLoadedUriProxy();
        } catch (Exception ex) {
            if (ContentApplication.assertionsEnabled()) ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isPaused() { return false; }

    /**
     * True when a client and a session exist and the receiver is buffering or playing. Connection
     * errors are logged, and unexpected errors also trigger the assertion hook.
     */
    @Override
    public boolean isSeekable() {
        try {
            return CastHelper.getRemoteMediaClient(getSession()) != null && CastHelper
                    .hasSession(getSession()) && CastHelper.isBufferingOrPlaying(getSession());
        } catch (CastHelper.NotConnectedException | CastHelper.NoSessionException ex) {
            Logger2.exception(TAG, ex, "Exception calling isRemoteMoviePlaying");
        } catch (Exception ex) {
            ContentApplication.assertFail();
            Logger2.exception(TAG, ex, "Unexpected exception calling isRemoteMoviePlaying");
        }

        return false;
    }

    /**
     * Tears down what stop2 and attachSession set up: it stops polling, unbinds the session,
     * unregisters the manager listener, and clears CastPrepareTask. After a load error, it also
     * sends a cancel broadcast and asks CastHelper to stop. The fields are cleared before the
     * superclass runs.
     */
    @Override
    public void detachService() {
        stopGaplessHandler("onDestroy() called");

        detachSession();

        try {
            CastHelper.getCastContext().getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        } catch (Exception ex) {
            reportError(deviceId, ex.getMessage());
        }

        CastPrepareTask.clearInstance();

        if (loadError) {
            FeedbackBroadcastReceiver.sendCancel(service, "somecategory");
            CastHelper.stopIfActive(getSession(), true, true);
        }

        // With service null, isServiceGone and the volume listener's guard see the renderer as
        // gone from here on.
        mediaProxy = null;
        service = null;
        mCallback = null;
        currentItem = null;
        currentStreamItem = null;

        super.detachService();
    }

    /**
     * Ignores its argument and runs updateRepeatMode2 on a background thread for the playback
     * manager's current collection, since that method blocks.
     */
    @Override
    public void seekTo2(int percentageSought) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                updateRepeatMode2(PlaybackManager.getInstance().getCurrentCollection());
            }
        });
    }

    /**
     * Pauses loaded media and refreshes the position. If nothing is loaded and playIfNotPlaying is
     * set, it loads currentItem paused from 0. It returns true for the early exits and whenever a
     * session exists. Otherwise it sets the state to stopped, notifies, and returns false.
     */
    @Override
    public boolean updateTransport(boolean playIfNotPlaying, boolean positionKnown) {
        if (DEBUG) Logger2.info(TAG, "pause()");

        boolean handled = false;
        RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
        if (remoteMediaPlayer == null) {
            return true;
        }

        if (isLoadPending()) {
            return true;
        }

        try {
            stopGaplessHandler("pause() called");
            if (!CastHelper.hasSession(getSession())) {

                if (DEBUG) Logger2.info(TAG, "Attempting to pause when not connected");
            } else {
                if (CastHelper.isPlayingOrPaused(getSession())) {
                    // pause if the track is already loaded
                    if (DEBUG) Logger2.info(TAG, "  media already loaded");
                    remoteMediaPlayer.pause();
                    fetchStreamPosition();
                } else if (playIfNotPlaying){
                    if (DEBUG) Logger2.info(TAG, "  loading media");
                    // Load if not loaded
                   loadMediaAsync(currentItem, 0, "pausing cast playback", null, false);
                } else {
                    if (DEBUG) Logger2.info(TAG, "  not loading media");
                }

                handled = true;
            }
        } catch (Exception ex) {
            Logger2.exception(TAG, ex, "Exception pausing cast playback: " + ex.toString());
            if (mCallback != null) {
                reportError(null, "Error pausing playback");
            }
            ContentApplication.assertFail();
            if (mCallback != null) {
                reportError(null, "Unexpected error: " + ex.getMessage());
            }
        }

        // handled is still false only when there was no session or the try block threw, and both
        // cases are reported as stopped.
        if (!handled) {
            mState = 1;
            if (mCallback != null) {
                mCallback.onProgress(null, mState);
            }
        }

        return handled;
    }

    /**
     * Pauses the receiver when media is loaded and returns true. It returns false when nothing is
     * loaded or on any exception.
     */
    @Override
    public boolean isLoaded() {
        try {
            RemoteMediaClient remoteMediaPlayer = CastHelper.getRemoteMediaClient(getSession());
            if (remoteMediaPlayer != null && CastHelper.isPlayingOrPaused(getSession())) {
                remoteMediaPlayer.pause();
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
