/*
 * Builds and maintains a single media playback notification for MusicService, with previous,
 * play/pause, next and stop buttons whose broadcasts become transport-control calls on the
 * session. updateNotificationState is the central path. It combines the cached playback state, the
 * service's state machine and the caller's foreground request to decide whether to hide the
 * notification, post it plainly or run the service in the foreground. It then mutates one
 * long-lived builder and posts the result. A controller callback and a broadcast receiver are
 * registered on the first show and removed on hide, so session changes drive updates only while
 * the notification is shown. Album art comes from a cache or an asynchronous fetch that reposts
 * the notification only if the track has not changed.
 */
package com.evdelin.mediarenderer.service;

import com.evdelin.app.upnpcast.R;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;

import app.cast3.PlaybackLocks;
import app.ContentApplication;
import app.media3.MediaLibraryHelper;
import app.player.PlaybackStates;
import app.settings.AlbumArtCache;
import app.util.AndroidUtils;
import app.util.Logger2;
import androidx.media.session.MediaButtonReceiver;
import app.util.Notifier;
import app.util.ThreadUtils;

import java.util.ArrayList;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MediaNotificationManager {

    private static final String TAG = Logger2.tagFor(MediaNotificationManager.class);
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * One id is shared by notify, cancel and startForeground, so the foreground notification and
     * the plain one are the same entry and replace each other.
     */
    private static final int MEDIA_NOTIFICATION = 1002;

    /**
     * These only need to match the IntentFilter built in showNotification2. All five
     * PendingIntents use request code 100, so the action string is what keeps them distinct.
     */
    private static final String ACTION_STOP = "com.example.android.uamp.stop";
    private static final String ACTION_PAUSE = "com.example.android.uamp.pause";
    private static final String ACTION_PLAY = "com.example.android.uamp.play";
    private static final String ACTION_PREV = "com.example.android.uamp.prev";
    private static final String ACTION_NEXT = "com.example.android.uamp.next";
    private static final String ACTION_CAST_STOP = "com.example.android.uamp.stop_cast";

    private final MusicService service;
    private final NotificationManager notificationManager;

    private MediaControllerCompat mediaController;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Passed once to createNotification; false puts the previous button in the compact view.
     */
    private boolean isActive;
    /**
     * isRequiredInForeground is the caller's request made through ensureServiceIsInForeground2.
     * isInForeground records whether startForeground last succeeded and has not been undone, and
     * it decides whether stopForeground must be called.
     */
    private boolean isRequiredInForeground;
    private boolean isInForeground;

    private final PlaybackLocks channelHelper;

    /**
     * Filled lazily from the session controller, then kept current by MediaControllerCallback.
     */
    private MediaMetadataCompat mediaMetadata;
    private PlaybackStateCompat playbackState;

    /**
     * Last successfully built notification; if a build throws, the previous one is shown again.
     */
    private Notification notification;
    private Bitmap albumArt;
    /**
     * Non-null only while the notification is shown; fetchAlbumArt checks it so that a hidden
     * notification is never reposted.
     */
    private MediaControllerCompat.Callback controllerCallback;
    private NotificationActionReceiver notificationReceiver;

    private final PendingIntent pendingStop;
    private final PendingIntent pendingPause;
    private final PendingIntent pendingPlay;
    private final PendingIntent pendingPrev;
    private final PendingIntent pendingNext;

    private final NotificationCompat.Action pauseAction;
    private final NotificationCompat.Action playAction;

    androidx.media.app.NotificationCompat.MediaStyle mediaStyle;
    /**
     * Created once in the constructor and mutated in place on every update, so actions, style and
     * intents carry over from one build to the next.
     */
    private NotificationCompat.Builder builder;

    /**
     * hasMetadata stays false until non-null metadata has been applied, which forces a metadata
     * refresh on every update until then. lastPlaybackStateValue lets onPlaybackStateChanged drop
     * repeats of a state it has already handled.
     */
    boolean hasMetadata = false;
    int lastPlaybackStateValue = 0;

    public MediaNotificationManager(MusicService service, MediaSessionCompat session) {
        this.service = service;
        mediaController = new MediaControllerCompat(service, session);
        transportControls = mediaController.getTransportControls();

        this.isActive = false;

        notificationManager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);

        channelHelper = PlaybackLocks.create(service);
        
        // setPackage scopes each button broadcast to this app's own package.
        String pkg = service.getPackageName();
        pendingStop = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_STOP).setPackage(pkg),
                AndroidUtils.addPendingIntentFlags(Intent.FLAG_ACTIVITY_NEW_TASK, true));
        pendingPause = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                AndroidUtils.addPendingIntentFlags(Intent.FLAG_ACTIVITY_NEW_TASK, true));
        pendingPlay = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_PLAY).setPackage(pkg),
                AndroidUtils.addPendingIntentFlags(Intent.FLAG_ACTIVITY_NEW_TASK, true));
        pendingPrev = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_PREV).setPackage(pkg),
                AndroidUtils.addPendingIntentFlags(Intent.FLAG_ACTIVITY_NEW_TASK, true));
        pendingNext = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_NEXT).setPackage(pkg),
                AndroidUtils.addPendingIntentFlags(Intent.FLAG_ACTIVITY_NEW_TASK, true));

        // Cancels every notification this app has posted, so a new manager starts with none on
        // screen.
        notificationManager.cancelAll();

        // The actions must exist before createNotification runs. The builder's action list holds
        // playAction by reference, and updatePlayPauseAction later finds the slot by that
        // reference.
        playAction = createPlayAction(service, pendingPlay);
        pauseAction = createPauseAction(service, pendingPause);
        mediaStyle = createMediaStyle(service, pendingStop);

        // With isActive false the compact view shows previous, play/pause and next, and the button
        // starts as Play.
        builder = createNotification(service,
                playAction,
                pendingPrev,
                pendingNext,
                pendingStop,
                isActive,
                mediaStyle);
    }

    /**
     * Updates the notification builder for the given playback state.
     * @param state - the current media state information
     */
    private void updateNotificationPlaybackState(
            PlaybackStateCompat state, boolean forceForeground) {
        if (DEBUG) { Logger2.debug(TAG, "    updateNotificationPlaybackStateCompat(): playbackStateCompat()"); }

        updatePlayPauseAction(state);
        // An ongoing notification cannot be swiped away. It is set only while taking the
        // foreground, so a paused notification can be dismissed, which fires the delete intent.
        builder.setOngoing(forceForeground);
    }

    /**
     * The pause/play action button content needs to be updated based on the current playback state.
     * @param state The current playback state.
     */
    private void updatePlayPauseAction(PlaybackStateCompat state) {
        // Set the correct action (Pause or Play).
        int stateValue = state.getState();
        // PLAYING and BUFFERING show Pause; any other state shows Play.
        NotificationCompat.Action newAction = ((stateValue == PlaybackStateCompat.STATE_PLAYING) ||
                (stateValue == PlaybackStateCompat.STATE_BUFFERING)) ?
                pauseAction :
                playAction;

        // Replace the play/pause action in the builder's action list.
        ArrayList<NotificationCompat.Action> actions = builder.mActions;
        if (actions != null) {
            int count = actions.size();
            for (int i = 0; i < count; i++) {
                NotificationCompat.Action action = actions.get(i);
                if (action == playAction || action == pauseAction) {
                    actions.set(i, newAction);
                    break;
                }
            }
        }
    }

    /**
     * Creates the notification builder with the previous, play/pause, next and stop actions.
     */
    private static NotificationCompat.Builder createNotification(
            MusicService service,
            NotificationCompat.Action playAction,
            PendingIntent pendingPrev,
            PendingIntent pendingNext,
            PendingIntent pendingStop,
            boolean isActive,
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle) {

        // Get the channel ID for the notification.
        Notifier notifier = Notifier.forContext(service);
        String notificationChannelId = notifier.getChannelId(MEDIA_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, notificationChannelId);

        // Keys are the action indices shown in the collapsed view: previous 0 (only when not
        // active), play/pause 1, next 2. With isActive false the compact array is {0, 1, 2}; stop,
        // added last at index 3, never appears in it.
        SparseIntArray actions = new SparseIntArray(3);

        builder.addAction(
                R.drawable.icon_previous, service.getString(R.string.LABEL_PREVIOUS), pendingPrev);
        if (!isActive) {
            actions.put(0, 0);
        }

        builder.addAction(playAction);
        actions.put(1, 1);

        builder.addAction(R.drawable.icon_next, service.getString(R.string.LABEL_NEXT), pendingNext);
        actions.put(2, 2);

        int[] compactArray = AndroidUtils.toIntArray(actions);

        // canUseMediaStyle returns true, so createMediaStyle always supplies a style here.
        if (mediaStyle != null) {
            mediaStyle.setShowActionsInCompactView(compactArray);
            builder.setStyle(mediaStyle);
        }

        // 1 is NotificationCompat.VISIBILITY_PUBLIC, so the full content shows on the lock screen.
        builder.setVisibility(1)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(createContentIntent(service));

        int sdk = Build.VERSION.SDK_INT;
        // The accent colour comes from the theme attribute, with dark grey when the attribute does
        // not resolve.
        builder.setColor(AndroidUtils.getThemeColorOrFallback(
                service, R.attr.COLOR_ID, Color.DKGRAY));

        // Timestamp and chronometer are hidden because a media notification has no meaningful post
        // time.
        builder.setWhen(0L)
                .setUsesChronometer(false)
                .setShowWhen(false);
        // Dismissing the notification stops playback. Before Android O this goes through
        // MediaButtonReceiver's stop intent; from O on it uses the app's own stop broadcast.
        if (sdk < Build.VERSION_CODES.O) {
            builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service.getApplicationContext(), PlaybackStateCompat.ACTION_STOP));
        } else {
            builder.setDeleteIntent(pendingStop);
        }

        // Added last so that play/pause stays at index 1 and stop stays out of the compact array.
        builder.addAction(R.drawable.icon_stop, service.getString(R.string.LABEL_STOP), pendingStop);

        return builder;
    }

    private static PendingIntent createContentIntent(MusicService service) {
        // Intent that opens the app's content activity.
        Application app = service.getApplication();
        // A missing content activity throws IllegalStateException, which propagates out of the
        // constructor.
        Class contentClass = ContentApplication.getContentClass(app);
        if (contentClass == null) { throw new IllegalStateException(); }
        Intent openUI = new Intent(service, contentClass);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking another copy.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
        openUI.setFlags(flags);
        return PendingIntent.getActivity(service, 100, openUI,
                AndroidUtils.addPendingIntentFlags(Intent.FLAG_ACTIVITY_NEW_TASK, true));
    }

    private static NotificationCompat.Action createPauseAction(
            MusicService service, PendingIntent pendingIntent) {
        if (DEBUG) { Logger2.info(TAG, "createPauseAction"); }
        return new NotificationCompat.Action(
                R.drawable.icon_pause,
                service.getString(R.string.LABEL_PAUSE),
                pendingIntent);
    }

    private static NotificationCompat.Action createPlayAction(
            MusicService service, PendingIntent pendingIntent) {
        if (DEBUG) { Logger2.info(TAG, "createPlayAction"); }
        return new NotificationCompat.Action(
                R.drawable.icon_play,
                service.getString(R.string.LABEL_PLAY),
                pendingIntent);
    }

    /**
     * The result may arrive after the track has changed, so it is applied only when its URI equals
     * the current metadata's artwork URI. For example, art for track A that arrives after the
     * metadata switched to track B is dropped.
     */
    private void fetchAlbumArt(final Uri artUri, final NotificationCompat.Builder builder) {
        AlbumArtCache cache = AlbumArtCache.getInstance();
        cache.fetch2(service.getApplicationContext(), artUri, new AlbumArtCache.AlbumArtFetchListener() {
            @Override
            public void onLoaded(Uri uri, Bitmap bitmap, Bitmap icon) {
                Uri currentUri = getArtworkUri(mediaMetadata);
                if (currentUri != null && currentUri.toString().equals(uri.toString())) {
                    boolean set = false;
                    // Check that the bitmap has valid content.
                    if (bitmap != null && !bitmap.isRecycled() &&
                            bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
                        set = true;
                    }

                    // A null, recycled or zero-sized bitmap falls back to the bundled placeholder.
                    // If even that decodes to null, nothing changes.
                    if (!set) {
                        bitmap = BitmapFactory.decodeResource(service.getResources(), R.drawable.placeholder_art);
                        if (bitmap != null) {
                            set = true;
                        }
                    }

                    if (set) {
                        if (DEBUG) { Logger2.info(TAG, "fetchBitmapFromURLAsync: set bitmap to " + uri.toString()); }
                        // Kept in the field so updateNotificationState can later check that it is
                        // still usable.
                        albumArt = bitmap;
                        builder.setLargeIcon(bitmap);
                        // The callback is cleared when the notification is hidden, so nothing is reposted then.
                        if (controllerCallback == null) { return; }
                        try {
                            notificationManager.notify(MEDIA_NOTIFICATION, builder.build());
                        } catch (Exception e) {
                            Logger2.error(TAG, "Error in mNotificationManager.notify: " + e);
                        }
                    }
                }
            }
        });
    }

    private static Uri getArtworkUri(MediaMetadataCompat metadata) {
        if (metadata == null) { return null; }
        return MediaLibraryHelper.getAlbumArtUri(metadata, false);
    }

    // ================================================================================
    //  Notification State changes and handling
    // ================================================================================

    public boolean isInForeground() {
        return isInForeground;
    }

    public void updateNotificationState(boolean forceMetadata) {

        // Every entry point here, including the controller callbacks, is expected on the main
        // thread.
        if (DEBUG) { ThreadUtils.assertMainThread(); }

        // Initialise the playbackState if not already done.
        if (playbackState == null) {
            MediaSessionCompat session = service.getMediaSession();
            if (session != null) {
                MediaControllerCompat controller = session.getController();
                if (controller != null) {
                    playbackState = controller.getPlaybackState();
                    if (playbackState == null) {
                        // A session that has no state yet counts as STATE_NONE, which hides the
                        // notification unless foreground is required.
                        playbackState = new PlaybackStateCompat.Builder()
                                .setState(
                                        PlaybackStateCompat.STATE_NONE, 0, 1.0f)
                                .build();
                    }
                }
            }
        }

        int state = playbackState.getState();
        // The value used for this decision is recorded so that onPlaybackStateChanged can ignore a
        // repeat of it.
        lastPlaybackStateValue = state;

        boolean isMediaPlaying = (state == PlaybackStateCompat.STATE_PLAYING) ||
                (state == PlaybackStateCompat.STATE_BUFFERING);

        // True for playing, buffering or paused, that is, every state that keeps a notification
        // visible.
        boolean isMediaPaused = isMediaPlaying ||
                (state == PlaybackStateCompat.STATE_PAUSED);

        // Cross-check the playback state with the state of the service.
        if (!isMediaPlaying || !isMediaPaused) {
            // Playing implies the wider flag, so this block runs whenever the session is not
            // PLAYING or BUFFERING. The service state machine can then override: MSS_PAUSED keeps
            // the notification, and isMediaPlaying is recomputed from MSS_PLAYING or
            // MSS_PREPARING. Example: session PAUSED while the service is MSS_PLAYING gives
            // playing true, so foreground is taken.
            MediaServiceStateMachine msm = service.getStateManager();
            if (msm != null) {
                MediaServiceStateMachine.LifecycleState serviceState = msm.getState();
                if (!isMediaPaused && (serviceState == MediaServiceStateMachine.LifecycleState.MSS_PAUSED)) {
                    ContentApplication.setUserId("Fixed notification (2)");
                    isMediaPaused = true;
                }

                isMediaPlaying = (serviceState == MediaServiceStateMachine.LifecycleState.MSS_PLAYING) ||
                        (serviceState == MediaServiceStateMachine.LifecycleState.MSS_PREPARING);
            }
        }

        // Decide whether to show or hide the notification
        //
        if (!isRequiredInForeground && !isMediaPaused) {
            hideNotification2();
            return;
        }

        // A foreground service is required if explicitly requested or if media is playing.
        boolean takeForeground = isRequiredInForeground || isMediaPlaying;

        // Update the playback state
        //
        updateNotificationPlaybackState(playbackState, takeForeground);

        // Update the metadata

        if (forceMetadata || !hasMetadata) {
            // Read from the session only when nothing is cached; later changes arrive through
            // onMetadataChanged.
            if (mediaMetadata == null) {
                MediaSessionCompat session = service.getMediaSession();
                if (session != null) {
                    MediaControllerCompat controller = session.getController();
                    if (controller != null) {
                        mediaMetadata = controller.getMetadata();
                    }
                }
            }
            updateNotificationMetadata2();
        }

        // A bitmap that was recycled, or has no size, since it was set is swapped for the
        // placeholder before the build.
        if ((albumArt != null) && (albumArt.isRecycled() || albumArt.getWidth() <= 0 || albumArt.getHeight() <= 0)) {
            albumArt = AlbumArtCache.loadPlaceholder(service);
            builder.setLargeIcon(albumArt);
        }

        try {
            // On failure, notification keeps its previous value, which showNotification2 then
            // posts.
            notification = builder.build();
        } catch (Exception e) {
            Logger2.error(TAG, "MNM[310]: " + e.toString());
            ContentApplication.assertFail();
        }

        showNotification2(takeForeground);
    }

    /**
     * An unchanged request is ignored unless forced. A new request for foreground while not in the
     * foreground triggers an update at once. Dropping the request (true to false) only stores the
     * flag; the service leaves the foreground at the next update driven by a state change.
     */
    public void ensureServiceIsInForeground2(boolean required, boolean forceUpdate) {
        if (DEBUG) {
            Logger2.debug(TAG, "ensureServiceIsInForeground(): isFgRequired=" + required
                    + ", forceUpdate=" + forceUpdate);
        }

        if (!forceUpdate && (isRequiredInForeground == required)) {
            if (DEBUG) { Logger2.debug(TAG, "  ignoring"); }
            return;
        }

        isRequiredInForeground = required;
        if (forceUpdate || (required && !isInForeground)) {
            updateNotificationState(false);
        }
    }

    /**
     * Returns an empty string unless assertions (DEBUG) are enabled.
     */
    public String getDebugInfo() {
        StringBuilder builder = new StringBuilder();
        if (DEBUG) {
            builder
                    .append("MediaNotificationManager.mIsRequiredToBeInForeground=")
                    .append(isRequiredInForeground)
                    .append("\n");

            builder
                    .append("MediaNotificationManager.mIsInForeground=")
                    .append(isInForeground)
                    .append("\n");
        }
        return builder.toString();
    }

    private static boolean canUseMediaStyle() {
        return true;
    }

    private static androidx.media.app.NotificationCompat.MediaStyle createMediaStyle(
            MusicService service, PendingIntent pendingIntent) {
        if (!canUseMediaStyle()) { return null; }

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                // Token of the service's media session.
                .setMediaSession(service.getSessionToken())

                .setShowCancelButton(true);

        // The cancel button sends the same stop broadcast as the stop action.
        mediaStyle.setCancelButtonIntent(pendingIntent);

        return mediaStyle;
    }

    private void showNotification2(boolean takeForeground) {
        if (DEBUG) { Logger2.debug(TAG, "showNotification(): fg=" + takeForeground); }
        if (notification == null) {
            ContentApplication.assertFail();
            return;
        }

        // From Android Q on, the media playback foreground service type is passed as well.
        if (takeForeground) {

            if (DEBUG) { Logger2.verbose(TAG, "mService.startForeground()"); }
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    service.startForeground(MEDIA_NOTIFICATION, notification);
                } else {
                    service.startForeground(MEDIA_NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                }
                // Set only after startForeground returns, so a thrown exception leaves it
                // unchanged.
                isInForeground = true;
            } catch (Exception e) {
                Logger2.error(TAG, "MNM[316]: " + e.toString());
                ContentApplication.assertFail();
            }

            // Playback locks are held on the foreground path and released on the other paths.
            channelHelper.acquire();

        } else {
            if (isInForeground) {
                if (DEBUG) { Logger2.verbose(TAG, "mService.stopForeground(remove=false)"); }
                // Call stopForeground() iff mIsInForeground===true.
                service.stopForeground(false);
            }

            isInForeground = false;

            if (DEBUG) { Logger2.verbose(TAG, "mNotificationManager.notify()"); }
            try {
                notificationManager.notify(MEDIA_NOTIFICATION, notification);
            } catch (Exception e) {
                Logger2.error(TAG, "MNM[334]: " + e.toString());
                ContentApplication.assertFail();
            }

            channelHelper.release();
        }

        // Registered on first show and unregistered by hideNotification2, so after a hide the
        // session stops driving updates until updateNotificationState is called from outside.
        if (controllerCallback == null) {
            try {
                controllerCallback = new MediaControllerCallback();
                mediaController.registerCallback(controllerCallback);
            } catch (Exception e) {
                Logger2.error(TAG, "MNM[359]: " + e.toString());
                ContentApplication.assertFail();
            }
        }

        // The receiver likewise exists only while the notification is shown.
        if (notificationReceiver == null) {
            notificationReceiver = new NotificationActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_STOP);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            filter.addAction(ACTION_CAST_STOP);
            // Only the app's own notification actions reach the receiver: it is not exported, and
            // below API 33 a sender needs the app's signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(notificationReceiver, filter, service.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
    }

    private void hideNotification2() {
        if (DEBUG) { Logger2.debug(TAG, "hideNotification()"); }
        if (DEBUG) { Logger2.verbose(TAG, "mService.stopForeground(remove=true)"); }
        // stopForeground(true) removes the notification only when it is the foreground one; cancel
        // also covers a plain posted notification.
        service.stopForeground(true);

        if (DEBUG) { Logger2.verbose(TAG, "mNotificationManager.cancel()"); }
        notificationManager.cancel(MEDIA_NOTIFICATION);

        isInForeground = false;
        channelHelper.release();

        // Both references are null after the first call, so repeated calls skip unregistering.
        if (controllerCallback != null) {
            mediaController.unregisterCallback(controllerCallback);
            controllerCallback = null;
        }

        if (notificationReceiver != null) {
            try {
                service.unregisterReceiver(notificationReceiver);
            } catch (Exception e) {
                Logger2.error(TAG, "MNM[396]: " + e.toString());
                ContentApplication.assertFail();
            }
            notificationReceiver = null;
        }
    }

    public void stop() {
        // Cancel the notification and release the playback locks
        hideNotification2();
    }

    /**
     * Worked cases: a cached full-size image is used directly and nothing is fetched. If there is
     * no URI, the placeholder is used. If there is a URI that is not cached, the previous art
     * stays (or the placeholder if there was none) while fetchAlbumArt loads the new image.
     */
    private void updateNotificationMetadata2() {
        if (DEBUG) { Logger2.debug(TAG, "    updateNotificationMetadata()"); }

        MediaDescriptionCompat description = mediaMetadata == null ? null : mediaMetadata.getDescription();

        Uri albumArtUri = getArtworkUri(mediaMetadata);

        // A recycled bitmap is dropped so that it is never passed to the builder.
        if ((albumArt != null) && albumArt.isRecycled()) {
            albumArt = null;
        }

        // Get the image from the cache if available.
        Bitmap art = (albumArtUri == null) ? null :
                AlbumArtCache.getInstance().getFullSize(albumArtUri.toString());

        // If the image is not in cache and there is no previous image, use the placeholder.
        if (art == null && (albumArt == null || albumArtUri == null)) {
            albumArt = AlbumArtCache.loadPlaceholder(service);
        }

        // Use the cached image if available. Otherwise, use any previously loaded image.
        albumArt = art != null ? art : albumArt;

        // Title and subtitle fall back to "No media" when there is no metadata.
        builder.setContentTitle(description == null ? "No media" : description.getTitle())
                .setContentText(description == null ? "No media" : description.getSubtitle())
                .setLargeIcon(albumArt);

        // If necessary, asynchronously load the art.
        if (art == null && albumArtUri != null) {
            // The same builder is passed on, so the async result updates the one used for later
            // builds.
            fetchAlbumArt(albumArtUri, builder);
        }

        // Stays false for null metadata, so the next update tries to read it again.
        hasMetadata = (mediaMetadata != null);
    }

    private class NotificationActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) { ContentApplication.assertFail(); return; }

            if (DEBUG) { Logger2.debug(TAG, "Received intent with action " + action); }
            // Each button maps to one transport-control call on this manager's own controller.
            switch (action) {
                case ACTION_PAUSE:
                    transportControls.pause();
                    break;
                case ACTION_PLAY:
                    transportControls.play();
                    break;
                case ACTION_NEXT:
                    transportControls.skipToNext();
                    break;
                case ACTION_PREV:
                    transportControls.skipToPrevious();
                    break;
                case ACTION_STOP:
                    transportControls.stop();
                    break;
                default:
                    if (DEBUG) { Logger2.verbose(TAG, "Unknown intent ignored. Action=" + action); }
            }
        }
    }

    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (DEBUG) { Logger2.debug(TAG, "onMetadataChanged()"); }
            if (DEBUG) { ThreadUtils.assertMainThread(); }
            mediaMetadata = metadata;
            // true forces the metadata branch, because only the metadata changed.
            updateNotificationState(true);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {

            // Do nothing if the state doesn't change, no matter how it was generated.

            int stateValue = state.getState();
            // lastPlaybackStateValue is written by updateNotificationState, not here. Example: two
            // PLAYING updates that differ only in position are handled once.
            if (stateValue == lastPlaybackStateValue) { return; }
            if (DEBUG) {
                Logger2.debug(TAG, "onPlaybackStateChanged(): state=" + PlaybackStates.stateName(stateValue));
            }
            if (DEBUG) { ThreadUtils.assertMainThread(); }
            playbackState = state;
            updateNotificationState(false);
        }

        @Override
        public void onSessionDestroyed() {
            // Only logs; neither the controller nor the callbacks are rebuilt.
            super.onSessionDestroyed();

            if (DEBUG) { Logger2.debug(TAG, "Session was destroyed, resetting to the new session token"); }
        }

    }

}
