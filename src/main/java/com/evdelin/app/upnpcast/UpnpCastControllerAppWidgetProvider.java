/*
 * Builds the home-screen widget's RemoteViews, showing track title, artist, cover art and a
 * play/pause toggle, and wires its taps to MusicService actions and to activities. Calls made with
 * a Service go through updateFromService. It resolves the widget ids and reads metadata and
 * playback state from the MusicService session controller. buildAndUpdate then inflates the
 * layout, populateViews fills it, and pushUpdate hands it to AppWidgetManager. When the system
 * calls onUpdate, an idle placeholder is drawn at once and a broadcast asks the running service to
 * redraw with real data. getInstance lazily creates one shared instance.
 */
package com.evdelin.app.upnpcast;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import app.ContentApplication;
import app.media3.WidgetProviderBase;
import app.util.AndroidUtils;

import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.PlaybackActivity;

/**
 * Implementation of App Widget functionality.
 */
public class UpnpCastControllerAppWidgetProvider extends WidgetProviderBase {
    /**
     * When assertions are enabled, updateFromService throws on a service that is not a
     * MusicService instead of drawing the placeholder.
     */
    private static final boolean debug = ContentApplication.assertionsEnabled();

    /**
     * Shared instance created by getInstance; it is separate from the instances the system creates
     * to deliver widget broadcasts.
     */
    private static UpnpCastControllerAppWidgetProvider instance;

    /**
     * A non-null userMsg wins over metadata: with metadata present and userMsg "No network", the
     * message is shown and title and artist are hidden.
     */
    private void populateViews(Context context, RemoteViews remoteViews, MediaMetadataCompat metadata, boolean searching, boolean isPlaying, String userMsg) {
        ComponentName componentName = new ComponentName(context, MusicService.class);
        boolean hasContent = (metadata != null && userMsg == null);

        if (hasContent) {
            remoteViews.setViewVisibility(R.id.message_wrapper, View.GONE);
            remoteViews.setViewVisibility(R.id.title, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.artist, View.VISIBLE);

            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            remoteViews.setTextViewText(R.id.title, title);
            remoteViews.setTextViewText(R.id.artist, artist);

        } else {
            remoteViews.setViewVisibility(R.id.message_wrapper, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.title, View.GONE);
            remoteViews.setViewVisibility(R.id.artist, View.GONE);

            // Used only when there is neither metadata nor a message.
            String txt = userMsg == null ? "Tap to select music" : userMsg;
            remoteViews.setTextViewText(R.id.message, txt);

            // In message mode the whole message area becomes a tap target that opens an activity.
            setActivityClick(context, remoteViews, R.id.message_wrapper, isPlaying);
        }

        Bitmap bitmap = null;
        if (metadata != null) {
            bitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
            if (bitmap != null && bitmap.isRecycled()) {
                bitmap = null;    // a recycled bitmap can't be shown
            }
        }
        // The bitmap is set through setImageBitmap by reflection, and full alpha (255) undoes any
        // earlier dimming of the placeholder.
        if (bitmap != null) {
            remoteViews.setBitmap(R.id.album_cover, "setImageBitmap", bitmap);
            remoteViews.setInt(R.id.album_cover, "setAlpha", 255);

        } else if (metadata == null || searching) {
            remoteViews.setImageViewResource(R.id.album_cover, R.drawable.ic_hificast_inset);
            // An alpha of 125 out of 255 dims the placeholder icon to about half opacity.
            remoteViews.setInt(R.id.album_cover, "setAlpha", 125);
        }

        if (isPlaying) {
            remoteViews.setImageViewResource(R.id.control_play, R.drawable.quantum_ic_pause_white_24);
        } else {
            remoteViews.setImageViewResource(R.id.control_play, R.drawable.quantum_ic_play_arrow_white_24);
        }

        // The cover opens an activity in every state, whether or not content is shown.
        setActivityClick(context, remoteViews, R.id.album_cover, isPlaying);

        // All three controls use request code 0, but their intents differ by action, so they yield
        // distinct PendingIntents instead of overwriting one another.
        setServiceClick(context, componentName, remoteViews, R.id.control_play, "com.evdelin.musicservice.ACTION_TOGGLE_PAUSE");
        setServiceClick(context, componentName, remoteViews, R.id.control_next, "com.evdelin.musicservice.ACTION_NEXT");
        setServiceClick(context, componentName, remoteViews, R.id.control_prev, "com.evdelin.musicservice.ACTION_PREVIOUS");

    }

    /**
     * Draws the idle state (no metadata, not playing, default message) without needing a running
     * service.
     */
    private void refreshWidgets(Context context, int[] appWidgetIds) {
        boolean isPlay = false;
        MediaMetadataCompat metadata = null;
        String userMsg = null;

        buildAndUpdate(context, appWidgetIds, metadata, false, isPlay, userMsg);
    }

    private void buildAndUpdate(Context context, int[] appWidgetIds, MediaMetadataCompat metadata, boolean searching, boolean isPlaying, String userMsg) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_upnpcast_controller);
        populateViews(context, views, metadata, searching, isPlaying, userMsg);
        pushUpdate(context, appWidgetIds, views);
    }

    /**
     * Null ids mean every widget of this provider; when no ids can be found, nothing is drawn.
     */
    private void updateFromService(Service service, int[] appWidgetIds, String userMsg, boolean searching) {

        int[] widgetIds = appWidgetIds;
        if (widgetIds == null) {
            widgetIds = getWidgetIds(service);
        }
        if (widgetIds == null || widgetIds.length < 1) {
            return;
        }

        boolean isPlay = false;
        MediaMetadataCompat metadata = null;
        MusicService musicService = null;

        // Outside debug, a wrong service type is tolerated and the widget gets the placeholder,
        // because metadata stays null.
        if (!(service instanceof MusicService)) {
            if (debug) {
                throw new IllegalArgumentException("Wrong service type");
            }
        } else {
            musicService = (MusicService) service;
        }

        MediaControllerCompat controller = null;
        if (musicService != null) {
            MediaSessionCompat session = musicService.getMediaSession();
            if (session != null) {

                controller = session.getController();
                if (controller != null) {
                    metadata = controller.getMetadata();
                }
            }
        }

        if (controller != null) {
            PlaybackStateCompat playbackState = controller.getPlaybackState();
            // Buffering counts as playing so that the pause icon shows while playback is starting;
            // a null state counts as paused.
            isPlay = playbackState != null
                    && (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                    || playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING);
        }

        buildAndUpdate(service, widgetIds, metadata, searching, isPlay, userMsg);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    static synchronized UpnpCastControllerAppWidgetProvider getInstance() {
        if (instance == null) {
            instance = new UpnpCastControllerAppWidgetProvider();
        }
        return instance;
    }

    // Returns the ids of this provider's widgets, or null if they can't be read
    private int[] getWidgetIds(Context context) {

        // Any failure is reported through assertFailWithCause and turns into null, which
        // updateFromService treats as having no widgets.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, getClass());
            return appWidgetManager.getAppWidgetIds(componentName);

        } catch (Exception e) {
            ContentApplication.assertFailWithCause(e);
        }

        return null;
    }

    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Null ids update every instance of this provider by ComponentName; refreshWidgets can
        // pass the system's array through here.
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            // update all
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), views);
        }
    }

    /**
     * While playing, a tap opens PlaybackActivity with MainActivity as its parent; otherwise it
     * opens MainActivity alone.
     */
    private void setActivityClick(Context context, RemoteViews remoteViews, int viewId, boolean isPlay) {
        Class activityClass = isPlay ? PlaybackActivity.class : MainActivity.class;
        Class parentClass = isPlay ? MainActivity.class : null;
        setPendingActivity(context, activityClass, parentClass, remoteViews, viewId);
    }

    private void setPendingActivity(Context context, Class activityClass, Class parentClass, RemoteViews remoteViews, int viewId) {
        Intent playerIntent = new Intent(context, activityClass);

        PendingIntent playerPendingIntent;
        if (parentClass != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(parentClass);
            stackBuilder.addNextIntent(playerIntent);
            // TaskStackBuilder builds a back stack from the parent's declared hierarchy, so Back
            // from PlaybackActivity lands in MainActivity.
            playerPendingIntent = stackBuilder.getPendingIntent(0, AndroidUtils.addPendingIntentFlags(0, true));

        } else {
            playerPendingIntent = PendingIntent.getActivity(context, 0, playerIntent, AndroidUtils.addPendingIntentFlags(0, true));
        }

        remoteViews.setOnClickPendingIntent(viewId, playerPendingIntent);
    }

    private void setServiceClick(Context context, ComponentName componentName, RemoteViews remoteViews, int viewId, String action) {
        Intent intent = new Intent(action);
        intent.setComponent(componentName);

        PendingIntent pendingIntent;
        // From Android O, background service starts are restricted, so the tap starts MusicService
        // as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, AndroidUtils.addPendingIntentFlags(0, true));
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, AndroidUtils.addPendingIntentFlags(0, true));
        }
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
    }



///////////////////////////////////////////////////////////////////////////////////////////
// MARK:         Public Methods
///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void updateWidget(Service service, String userMsg) {
        // Redraws all widgets from the service's current state, showing userMsg in place of track
        // info when it is non-null.
        updateFromService(service, null, userMsg, false);
    }

    @Override
    public void setWidgetActive(Service service, boolean searching) {
        // The searching flag only affects the cover: without a bitmap, it forces the dimmed
        // placeholder.
        updateFromService(service, null, null, searching);
    }

    @Override
    public void onWidgetDisabled(Service service) {
        // Redraws all widgets from the service's current state with no message.
        updateFromService(service, null, null, false);
    }


    @Override
    public void updateWidgets(Service service, int[] appWidgetIds) {

        // appWidgetIds must be non-null; an empty array is ignored instead of meaning every
        // widget.
        if (appWidgetIds.length < 1) {
            return;
        }

        updateFromService(service, appWidgetIds, null, false);
    }


///////////////////////////////////////////////////////////////////////////////////////////
// MARK:         Android Lifecycle Methods
///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Draw the placeholder first, so the widget is not blank if no service answers the
        // broadcast.
        refreshWidgets(context, appWidgetIds);

        // Ask the music service to update the widgets
        Intent intent = new Intent("com.evdelin.musicservice.ACTION_CMD");
        // The ids travel with the command, so the service can update just the widgets the system
        // asked about.
        intent.putExtra("com.evdelin.musicservice.CMD_NAME", "com.evdelin.musicservice.CMD_UPDATE_WIDGET");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);    // only receivers registered at runtime get it
        context.sendBroadcast(intent);
    }

}
