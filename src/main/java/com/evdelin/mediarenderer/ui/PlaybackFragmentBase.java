/*
 * Abstract fragment base that connects to MusicService through a MediaBrowserCompat, installs a
 * MediaControllerCompat on the host activity and forwards that controller's metadata and
 * playback-state callbacks to the subclass hooks onMetadataUpdated and onPlaybackStateUpdated.
 * onStart registers the queue, renderer, cast, local broadcast, media route and feedback listeners
 * and connects the browser, and onStop removes the same set and drops the browser, so the two must
 * stay paired. The started and controllerReady flags gate refreshUi, which updateUi calls only
 * after updateStatusViews has chosen between the error, empty-queue, disconnected and connected
 * views. A nested feedback receiver shows progress and error messages in a bar whose views are
 * bound in onViewCreated and released in onDestroyView. A play button or menu item starts shuffled
 * or random playback of the current library.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import app.ContentApplication;
import app.cast.MediaBrowseRequest;
import app.dialog.DontShowAgainDialog;
import app.media.DeviceRecord;
import app.media2.ContainerItem;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.mediaqueue.PlaybackManager;
import app.mediaqueue.QueueFeedback;
import app.model.Container2;
import app.model.Queue2;
import app.player.PlaybackStates;
import app.player.PrefKeys;
import app.player.RendererRegistry;
import app.ads.ConditionDialogManager;
import app.ads.ToastHelper;
import app.settings.CastHelper;
import com.google.android.gms.cast.framework.CastButtonFactory;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.upnp7.RouteUtil;
import app.upnp7.Renderer;
import app.upnp7.UpnpPlayback;
import app.playback.ui.TopUpQueueTask;
import app.util.AndroidUtils;
import app.util.DrawableUtils;
import app.util.Logger2;
import app.util.ThreadUtils;
import settingsui.SettingsCache;
import feedback.FeedbackBroadcastReceiver;

import com.evdelin.activity.HelpActivity;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.settings.SelectOutputDeviceActivity;

import java.util.List;

/**
 * Base class for fragments that show and control media playback.
 */
public abstract class PlaybackFragmentBase extends Fragment {
    private static final String LOG_TAG =  Logger2.tagFor(PlaybackFragmentBase.class);
    /**
     * Gates the verbose logging throughout; read once at class load from the application's
     * assertion setting.
     */
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * Static flag read in onMessageWithExtras; while true, request code 1500 also shows the help
     * button on error feedback.
     */
    private static boolean helpEnabled = true;
    /**
     * The controller is stored on the activity rather than in this fragment, so every lookup goes
     * through the activity and callers check getActivity first.
     */
    private static MediaControllerCompat getControllerFromActivity(FragmentActivity activity) {
        return MediaControllerCompat.getMediaController(activity);
    }

    /**
     * Action name that showFeedback broadcasts for error feedback; onMessageWithExtras and
     * PlaybackFeedbackReceiver match on it to decide whether the help button appears and what a
     * click opens.
     */
    public static String FEEDBACK_ERROR_ACTION = "PlaybackFragmentBase.setFeedbackPlaybackErrorMessage";
    /**
     * Bundle key for the queue item id that showFeedback attaches when the id is zero or more;
     * onMessageWithExtras copies it onto the action button tag.
     */
    public static String QUEUE_ITEM_ID_EXTRA = "PlaybackFragmentBase.extra.queueitemid";

    /**
     * Created lazily in onStart and set back to null in onStop, so each start builds and connects
     * a fresh browser.
     */
    private MediaBrowserCompat mediaBrowser;
    protected View playButton;
    /**
     * True between onStart and onStop; refreshUi refuses to run otherwise.
     */
    protected boolean started = false;
    /**
     * Set by initMediaController2 when a controller exists for the current session token; cleared
     * on connection failure, suspension and onStop.
     */
    private boolean controllerReady = false;
    /**
     * Holds the SettingsCache generation seen at view creation or the last resume, so onResume
     * re-checks the status view only after settings changed.
     */
    private int lastPlaybackState = -1;

    private View statusView;
    private TextView titleText;
    private TextView trackText;
    private ImageView iconView;

    private View errorContainer;
    private TextView errorText;
    private Button errorButton;
    private View disconnectedView;
    private View outputDeviceView;
    /**
     * Created in onViewCreated and nulled in onDestroyView; onStart and onStop touch it only when
     * it exists.
     */
    private PlaybackFeedbackReceiver feedbackHelper;
    private View connectedView;

    /**
     * Posts updateUi to the UI thread, so the refresh runs on the main thread whatever thread the
     * registry calls from. The provider argument is ignored: selection, change and removal all
     * lead to the same full refresh.
     */
    private void onPlayerStateChanged(MediaLibraryProvider provider) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(this::updateUi);
    }

    /**
     * Registered with RendererRegistry in onStart and removed in onStop.
     */
    private RendererRegistry.RendererListener playerListener = new RendererRegistry.RendererListener() {
        @Override
        public void onSelected(MediaLibraryProvider provider) {
            onPlayerStateChanged(provider);
        }

        @Override
        public void onChanged(MediaLibraryProvider provider) {
            onPlayerStateChanged(provider);
        }

        @Override
        public void onRemoved(MediaLibraryProvider provider) {
            onPlayerStateChanged(provider);
        }
    };

    /**
     * Added to the cast context in onStart and removed in onStop; every cast state change,
     * whatever its value, only schedules the debounced output-device refresh.
     */
    private com.google.android.gms.cast.framework.CastStateListener volumeListener = new com.google.android.gms.cast.framework.CastStateListener() {
        @Override
        public void onCastStateChanged(int volumeLevel) {
            scheduleUiUpdate();
        }
    };

    /**
     * Registered in onStart with a live-audio selector. A newly selected route only schedules a
     * refresh, because updatePlaybackInfo reads the selected route itself.
     */
    private MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);
            scheduleUiUpdate();
        }
    };

    /**
     * Feedback receiver used by this fragment. On top of the bar handling in FeedbackViews, it
     * clears an error playback state on dismiss and dispatches action-button clicks by action
     * name.
     */
    public class PlaybackFeedbackReceiver extends FeedbackViews {
        @Override
        public void clearState() {
            super.clearState();
            // The custom action MS.CUSTOM_ACTION_CLEAR_ERROR_STATE is sent only while the session
            // reports STATE_ERROR, so dismissing ordinary progress or messages leaves playback
            // alone; the final updateUi runs in every case.
            FragmentActivity activity = getActivity();
            MediaControllerCompat mediaController = activity == null ? null : getControllerFromActivity(activity);
            if (mediaController != null) {
                if ((mediaController.getPlaybackState() != null) && (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR)) {
                    if (DEBUG)
                        Logger2.verbose(LOG_TAG, "   resetting playback state");
                    mediaController.getTransportControls().sendCustomAction("MS.CUSTOM_ACTION_CLEAR_ERROR_STATE", null);
                }
            }
            updateUi();
        }

        @Override
        public void onObjectFeedback(String action, int beginAction, Object msg) {
            // The base onObjectFeedback runs first and resets the feedback, which reaches clearState below.
            // Any error playback state is therefore cleared and the feedback hidden before the
            // action itself is handled.
            super.onObjectFeedback(action, beginAction, msg);
            // Action names come from the button tags set in onMessageWithExtras or onNotify; an
            // empty one is reported through the application assertion check.
            ContentApplication.checkAssertion(!TextUtils.isEmpty(action));
            // Prepare and pending actions broadcast PrefKeys.cpbExtra locally through the
            // application context, which does not depend on this fragment still being attached.
            if (TextUtils.equals(action, Renderer.prepareCategory)
                    || TextUtils.equals(action, "MS.FEEDBACK_RECEIVER_CATEGORY_PENDING_ACTION")) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager bm = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ContentApplication.getAppContext());
                bm.sendBroadcast(new Intent(PrefKeys.cpbExtra));
            }
            else if (TextUtils.equals(action, TopUpQueueTask.TAG)) {
                TopUpQueueTask.requestStop();
            }
            else if (TextUtils.equals(action, FEEDBACK_ERROR_ACTION)) {
                // For error feedback the request code picks the follow-up: 1500 opens
                // DiagnosePlaybackActivity and 1501 opens the troubleshooting help text. Other
                // codes get only the reset already done by the superclass call.
                AppCompatActivity activity = getAppCompatActivity();
                if (activity == null)
                    return;
                if (beginAction == 1500)
                    DiagnosePlaybackActivity.start(activity, null);
                else if (beginAction == 1501)
                    HelpActivity.launch(activity, "radio_troubleshooting.txt");
            }
        }
    }

    /**
     * Local broadcast receiver registered in onStart for the connection-status action and the
     * ml_ba action. A connection change schedules a debounced refresh, and an ml_ba broadcast
     * whose ml_etk extra equals ml_et_fd calls onFeedbackReceived.
     */
    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context unusedContext, Intent intent) {
            String action = intent.getAction();
            if (UpnpPlayback.CONN_STATUS_CHANGE_ACTION.equals(action))
                scheduleUiUpdate();
            else if ("ml_ba".equals(action)) {
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;
                String eventType = intent.getStringExtra("ml_etk");
                if ("ml_et_fd".equals(eventType))
                    onFeedbackReceived(activity);
            }
        }
    };
    /**
     * Hook for subclasses, reached from the local broadcast receiver only while an activity is
     * attached.
     */
    protected void onFeedbackReceived(FragmentActivity activity) {
        // Default is no-op
    }

    /** True if an update is pending */
    private boolean updatePending = false;

    /**
     * Debounces bursts: the first call posts updatePlaybackInfo one second later, and later calls
     * before it runs are dropped, so ten route or cast events within that second cause one
     * refresh. Only the output-device row is refreshed, not updateUi. The flag is cleared before
     * the update runs, so a call during the update schedules another one.
     */
    public void scheduleUiUpdate() {
        if (getActivity() == null)
            return;
        if (updatePending)
            return;
        updatePending = true;
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePending = false;
                updatePlaybackInfo();
            }
        }, 1 * 1000);
    }

    /**
     * Registered on the activity's controller by initMediaController2. Only metadata and playback
     * state are forwarded to the subclass hooks; the audio, extras and queue callbacks do nothing.
     */
    public class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onAudioInfoChanged(MediaControllerCompat.PlaybackInfo info) { }

        @Override
        public void onExtrasChanged(Bundle extras) { }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (DEBUG)
                Logger2.info(LOG_TAG, "MyMediaControllerCompatCallback.onMetadataChanged()");
            onMetadataUpdated(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (DEBUG)
                Logger2.info(LOG_TAG, "MyMediaControllerCompatCallback.onPlaybackStateChanged(): state=" + PlaybackStates.stateName(state.getState()));
            onPlaybackStateUpdated(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) { }

        @Override
        public void onQueueTitleChanged(CharSequence title) { }
    }

    /** Have a reference to this because we need to unregister it later */
    private MediaControllerCallback mediaCallback;
    /**
     * Clears mediaCallback even when no activity or controller is left to unregister from, so
     * initMediaController2 registers a fresh callback on the next connection.
     */
    private void unregisterMediaCallback() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (mediaCallback != null) {
                MediaControllerCompat controller = getControllerFromActivity(activity);
                if (controller != null) {
                    if (DEBUG)
                        Logger2.info(LOG_TAG, "    unregistering MyMediaControllerCallback");
                    controller.unregisterCallback(mediaCallback);
                }
            }
        }
        mediaCallback = null;
    }

    /**
     * Builds a controller for the session token and stores it on the activity so
     * getControllerFromActivity finds it. On any exception it logs, reports a user-level message
     * through ContentApplication and returns null, which leaves controllerReady false.
     */
    private MediaControllerCompat createMediaController(FragmentActivity activity, MediaSessionCompat.Token token) {
        try {
            MediaControllerCompat controller = new MediaControllerCompat(activity, token);
            setControllerOnActivity(activity, controller);
            return controller;
        }
        catch (Exception e) {
            Logger2.error(LOG_TAG, "Error creating MCC from token: " + e.toString());
            ContentApplication.setUserLevel(
                    "Unexpected error [PFB:776] - app may need to be restarted",
                    1002);
            return null;
        }
    }

    /**
     * Callbacks for the MusicService browser connection. onConnected must run initMediaController2
     * before the fragment's onConnected, because the default onConnected calls updateUi, and that
     * needs controllerReady set.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            if (DEBUG)
                Logger2.info(LOG_TAG, "onConnected [MusicService]: " + this);
            initMediaController2(mediaBrowser.getSessionToken());
            PlaybackFragmentBase.this.onConnected();
        }

        @Override
        public void onConnectionFailed() {
            Log.e(LOG_TAG, "onConnectionFailed [MusicService]: " + this);
            // Failure and suspension both drop readiness and the controller callback. The
            // controller stays on the activity and is reused or replaced on the next connection by
            // token comparison.
            controllerReady = false;
            unregisterMediaCallback();
        }

        @Override
        public void onConnectionSuspended() {
            Log.e(LOG_TAG, "onConnectionSuspended [MusicService]: " + this);
            controllerReady = false;
            unregisterMediaCallback();
        }
    };

    private static void setControllerOnActivity(FragmentActivity activity, MediaControllerCompat controller) {
        MediaControllerCompat.setMediaController(activity, controller);
    }

    /**
     * Reuses the activity's controller when it already belongs to this session token, replaces it
     * when the token differs (unregistering the callback from the old one first), and creates one
     * when none exists. A callback is registered only if none is held, so repeated connections to
     * the same session do not stack callbacks.
     */
    private void initMediaController2(MediaSessionCompat.Token token) {
        if (DEBUG)
            Logger2.debug(LOG_TAG, "initMediaController(): token=" + token);
        AppCompatActivity activity = getAppCompatActivity();
        if (activity == null) {
            if (DEBUG)
                Logger2.warn(LOG_TAG, "  activity == null");
            return;
        }
        MediaControllerCompat controller = getControllerFromActivity(activity);
        if (controller != null) {
            if (!controller.getSessionToken().equals(token)) {
                // Existing but works with a different session - destroy and replace
                if (mediaCallback != null) {
                    controller.unregisterCallback(mediaCallback);
                    mediaCallback = null;
                }
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "    Creating new MediaControllerCompat - replace existing");
                controller = createMediaController(activity, token);
            }
        }
        else {
            if (DEBUG)
                Logger2.debug(LOG_TAG, "    Creating new MediaControllerCompat - existing == null");
            controller = createMediaController(activity, token);
        }
        if (mediaCallback == null && controller != null) {
            if (DEBUG)
                Logger2.info(LOG_TAG, "    registering new MyMediaControllerCompatCallback");
            mediaCallback = new MediaControllerCallback();
            controller.registerCallback(mediaCallback);
        }
        // Readiness reflects whether a controller is now on the activity; if creation failed it
        // stays false and refreshUi will not run.
        controllerReady = controller != null;
    }

    /**
     * Registered with PlaybackManager in onStart and removed in onStop. Queue contents go to the
     * subclass hook, a playlist change refreshes the whole UI, and index changes are ignored here.
     */
    protected final PlaybackManager.PlayerListener queueListener = new PlaybackManager.PlayerListener() {
        @Override
        public void onQueueChanged(List queueMediaItems) {
            PlaybackFragmentBase.this.onQueueChanged(queueMediaItems);
        }

        @Override
        public void onPlaylistChanged(Queue2 queue, PlaybackManager.PlayStartMode playStartMode) {
            updateUi();
        }

        @Override
        public void onIndexChanged(int queueIndex) {
        }
    };

    /**
     * Called from onViewCreated, and from onResume when the settings generation has changed; it
     * does nothing until both the status view and the activity exist.
     */
    private void updateStatusVisibility() {
        if (statusView == null)
            return;
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        // VISIBLE shows the status view when the track flag is on. GONE removes
        // it.
        statusView.setVisibility(SettingsCache.isTrackFlagEnabled(activity) ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the output-device row with the wanted device name, then an icon and tint chosen by
     * device kind. Cast devices use the cast context state, UPnP devices use
     * UpnpPlayback.connectionState, and anything else falls back to the MediaRouter selected
     * route. The chosen tint is applied to the icon and both text views, so they always match.
     */
    private void updatePlaybackInfo() {
        AppCompatActivity activity = getAppCompatActivity();
        if (activity == null)
            return;
        // Returns early when the row is absent from the layout or the view has been destroyed,
        // because onDestroyView nulls these fields.
        if (trackText == null || iconView == null || titleText == null)
            return;

        // Show the name of the wanted output device
        String wantedDeviceName = RouteStore.getWantedDeviceName(activity);
        trackText.setText(wantedDeviceName);

        // Defaults used when no branch overrides them: the disconnected icon with the normal icon
        // tint.
        int iconId = R.drawable.device_disconnected;
        int colorId = R.color.iconTint;

        RouteDevice wantedDevice = RouteStore.getWantedDevice(activity);
        if ((wantedDevice != null) && RouteStore.isCastId(wantedDevice.getDeviceId())) {
            int connectionState;
            try {
                connectionState = CastHelper.getCastContext().getCastState();
            }
            catch (Exception e) {
                Logger2.error(LOG_TAG, e.getMessage());
                // If the cast context can't be read, state 2 is assumed, which takes the
                // disconnected-icon branch below.
                connectionState = 2;
            }
            // Trace: state 4 gives the connected icon, and 2 or 3 keep the disconnected icon. Any
            // other value keeps the disconnected icon but switches to the theme's secondary text
            // color.
            if (connectionState == 4)
                iconId = R.drawable.device_connected;
            else if (connectionState == 2
                    || connectionState == 3) {
                iconId = R.drawable.device_disconnected;
            }
            else {
                colorId = android.R.attr.textColorSecondary;
            }
            iconView.setVisibility(View.VISIBLE);
        }
        else if ((wantedDevice != null) && RouteStore.isUpnpId(wantedDevice.getDeviceId())) {
            // Same mapping on UpnpPlayback.connectionState: 3 gives the connected icon, 2 the
            // disconnected icon, and any other value keeps the default icon with the secondary
            // color.
            if (UpnpPlayback.connectionState == 3)
                iconId = R.drawable.device_connected;
            else if (UpnpPlayback.connectionState == 2)
                iconId = R.drawable.device_disconnected;
            else
                colorId = android.R.attr.textColorSecondary;
            iconView.setVisibility(View.VISIBLE);
        }
        else {
            try {
                MediaRouter r = RouteUtil.getRouter();
                MediaRouter.RouteInfo routeInfo = r.getSelectedRoute();
                // A Bluetooth route replaces the wanted device name with the route name and uses
                // the remote-route icon and tint.
                if (routeInfo.isBluetooth()) {
                    trackText.setText(routeInfo.getName());
                    colorId = R.color.remoteRouteTint;
                    iconId = R.drawable.remote_route;
                    iconView.setVisibility(View.VISIBLE);
                }
                else {
                    // Otherwise the icon shows only while the cast state is CONNECTING or above.
                    // Exceptions from the router or cast context are logged and leave the
                    // defaults, and the icon and colors below are still applied.
                    iconView.setVisibility(
                            CastHelper.getCastContext().getCastState() >= com.google.android.gms.cast.framework.CastState.CONNECTING
                                    ? View.VISIBLE
                                    : View.GONE);
                }
            }
            catch (Exception e) {
                Logger2.logException(LOG_TAG, e);
            }
        }

        // Update icon
        iconView.setImageResource(iconId);
        // colorId holds either a color resource or the theme attribute textColorSecondary. Only
        // that attribute is resolved against the theme; every other value is read as a color
        // resource, so a new attribute value would need its own case here.
        int color = (colorId == android.R.attr.textColorSecondary) ? AndroidUtils.getThemeColorOrDefault(activity, colorId) : ContextCompat.getColor(activity, colorId);
        // mutate keeps the tint from changing other users of the same drawable.
        DrawableCompat.setTint(iconView.getDrawable().mutate(), color);

        // Update text colors to match icon
        titleText.setTextColor(color);
        titleText.setText(R.string.outputDeviceTitle);
        trackText.setTextColor(color);

        return;
    }

    /**
     * Returns null when detached, or when no controller has been stored on the activity.
     */
    protected MediaControllerCompat getMediaController() {
        FragmentActivity activity = getActivity();
        return (activity != null)
                ? getControllerFromActivity(activity)
                : null;
    }

    /** Menu resource inflated into the options menu */
    protected int getMenuResId() {
        // Default of 0. Subclasses that show an options menu return their menu resource, which
        // onCreateOptionsMenu inflates.
        return 0;
    }

    /**
     * Leaves the icon unchanged when tintIcon returns null, which happens when the fragment has no
     * activity.
     */
    protected void tintMenuItem(MenuItem menuItem, boolean setTint) {
        Drawable d = tintIcon(menuItem.getIcon(), setTint);
        if (d != null)
            menuItem.setIcon(d);
    }

    /**
     * Tints the item for the new state and toasts the matching text; for example, setTint true
     * applies the active tint and shows textWhenSet.
     */
    protected void updateToggleMenuItem(MenuItem menuItem,
                                    boolean setTint,
                                    String textWhenSet,
                                    String textWhenNotSet) {
        tintMenuItem(menuItem, setTint);
        String msg = setTint
                ? textWhenSet
                : textWhenNotSet;
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds the shared PlaybackManager to this activity's controller using the application
     * context. The shuffle menu item uses the boolean result as its on/off state.
     */
    protected boolean startDefaultPlayback() {
        return PlaybackManager.getInstance().bindController(ContentApplication.getAppContext(), getMediaController());
    }

    /**
     * Any queue size of zero or below counts as empty.
     */
    protected boolean isQueueEmpty() {
        return PlaybackManager.getInstance().getQueueSize() <= 0;
    }

    /**
     * Runs after initMediaController2, so the updateUi here can reach refreshUi if the fragment is
     * started.
     */
    protected void onConnected() {
        updateUi();
    }

    /**
     * Hook called from the controller callback and from refreshUi; the metadata may be null when
     * the controller has none yet.
     */
    protected void onMetadataUpdated(MediaMetadataCompat mediaMetadataCompat) {

    }

    /**
     * Hook called from the controller callback and from refreshUi; the state may be null when the
     * controller has none yet.
     */
    protected void onPlaybackStateUpdated(PlaybackStateCompat playbackStateCompat) {

    }

    /**
     * Hook fed by queueListener with the PlaybackManager queue list.
     */
    protected void onQueueChanged(List queueItems) {

    }

    /**
     * Inflates the subclass menu, sets the shuffle tint and refreshes content when both shuffle
     * and repeat items exist, and wires the cast button into castMenuItem. When the showMenuIcons
     * resource is false, it strips the icons from the timer and manual-playback items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        inflater.inflate(getMenuResId(), menu);

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffleMenuItem);
        MenuItem repeatMenuItem = menu.findItem(R.id.repeatMenuItem);
        if (shuffleMenuItem != null && repeatMenuItem != null) {
            // The shuffle item's initial tint follows PlaybackManager.isRepeating.
            tintMenuItem(shuffleMenuItem, PlaybackManager.getInstance().isRepeating());
            refreshContent();
        }
        CastButtonFactory.setUpMediaRouteButton(activity, menu, R.id.castMenuItem);
        if (!activity.getResources().getBoolean(R.bool.showMenuIcons)) {
            MenuItem timerSettingsMenuItem = menu.findItem(R.id.timerSettingsMenuItem);
            if (timerSettingsMenuItem != null)
                timerSettingsMenuItem.setIcon(null);
            MenuItem startManualPlayback = menu.findItem(R.id.manualPlaybackMenuItem);
            if (startManualPlayback != null)
                startManualPlayback.setIcon(null);
        }
    }

    /**
     * Shuffle, repeat and play-library are consumed here; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.shuffleMenuItem) {
            // Shuffle binds the controller and shows the shuffle-on text when binding returns
            // true, and the shuffle-off text otherwise.
            boolean isEnable = startDefaultPlayback();
            updateToggleMenuItem(item, isEnable, getString(R.string.shuffleOn), getString(R.string.shuffleOff));
            return true;
        }
        if (item.getItemId() == R.id.repeatMenuItem) {
            toggleRepeatMode();
            return true;
        }
        if (item.getItemId() == R.id.playLibraryMenuItem) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                startPlaybackOfLibrary(activity);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a browse request for all descendant tracks of the current renderer's library and
     * starts it with PLAYFIRST. The root comes from getEmptyMessage, or from getLibraryTitle when
     * that is null; in that case a random-selection request is built and 30 is passed to setIndex.
     * If both are null, a toast reports it and nothing starts. The play button stays disabled
     * until the queue callback completes.
     */
    public void startPlaybackOfLibrary(FragmentActivity activity) {
        MediaLibraryProvider r = RendererRegistry.getCurrentRenderer();
        // A disabled renderer ends here with a toast, before the service or player is touched.
        if (!r.isEnabled()) {
            Toast.makeText(activity.getApplicationContext(), "Media server connection not initialized", Toast.LENGTH_LONG).show();
            return;
        }
        DeviceRecord device = r.getSource();
        String rootId = r.getEmptyMessage();
        String title;
        Container2 tracks;
        // Trace: getEmptyMessage null with getLibraryTitle non-null gives the random branch and
        // the text Getting random songs...; a non-null getEmptyMessage gives the shuffle branch
        // and Shuffling library.... hasPlayableContent and updatePlayButtonText check the same two
        // values in the same order.
        if (rootId == null) {
            rootId = r.getLibraryTitle();
            if (rootId == null) {
                Toast.makeText(getContext(), "Cannot play random songs", Toast.LENGTH_LONG).show();
                return;
            }
            final String owner = "Random Selection";
            final String title2 = "?Random Selection?";
            ContainerItem containerItem = new ContainerItem(
                                device,
                                rootId,
                                1,
                                title2);
            final Container2.Kind resultKind = Container2.Kind.DESCENDENT_TRACKS;
            tracks = new MediaBrowseRequest(
                    r,
                    containerItem,
                    owner,
                    resultKind);
            tracks.setIndex(30);
            title = "Getting random songs...";
        }
        else {
            String castMode = r.getOwnerName();
            String title2 = "?Shuffle library?";
            ContainerItem containerItem = new ContainerItem(
                                device,
                                rootId,
                                1,
                                title2);
            // Only the shuffle branch marks the container item expanded and uses the renderer's
            // owner name as the request owner.
            containerItem.setExpanded(true);
            final Container2.Kind resultKind = Container2.Kind.DESCENDENT_TRACKS;
            tracks = new MediaBrowseRequest(
                    r,
                    containerItem,
                    castMode,
                    resultKind);
            title = "Shuffling library...";
        }

        // Start the media service and player
        if (!PlaybackManager.getInstance().isRepeating())
            PlaybackManager.getInstance().bindController(activity.getApplicationContext(), getMediaController());
        // An exception from startService is logged and passed to ContentApplication.setUserId, and
        // the playback request below still goes ahead.
        try {
            activity.startService(new Intent(activity, MusicService.class));
        }
        catch (Exception e) {
            String errorMsg = "Internal error [PFB:382]: " + e.toString();
            ContentApplication.setUserId(errorMsg);
            Logger2.error(LOG_TAG, errorMsg);
        }

        // Get the content
        QueueFeedback.ToastQueueCallback callback = new QueueFeedback.ToastQueueCallback() {
            @Override
            public void onComplete() {
                super.onComplete();
                if (PlaybackFragmentBase.this.getActivity() == null) return;
                if (playButton != null)
                    setPlayButtonEnabled(true);
                PlaybackManager.getInstance().getQueueSize();
            }
        };
        callback.attachMessage(activity.getApplicationContext(), title);
        PlaybackManager.getInstance().startPlayback(activity, tracks, PlaybackManager.PlayStartMode.PLAYFIRST, true, callback);

        // Disabled right after the request is queued. onComplete turns it back on.
        setPlayButtonEnabled(false);
    }

    /**
     * Accepts an ImageButton or a MenuItem; any other object changes nothing. getRepeatMode value
     * 1 gives the active drawable with the enabled tint, 2 the idle drawable enabled, and any
     * other value the idle drawable with the disabled tint. ImageButtons use the icon tint pair
     * and MenuItems the active/inactive pair.
     */
    protected void updateButtonIcon(Object widget) {
        if (widget == null)
            return;
        boolean isImageButton = widget instanceof ImageButton;
        int enabledColor = isImageButton ? R.color.iconTint : R.color.activeTint;
        int disabledColor = isImageButton ? R.color.buttonDisabledTint : R.color.inactiveTint;
        int stopTintColor = enabledColor;

        int drawableId;
        int playbackState = PlaybackManager.getInstance().getRepeatMode();
        if (playbackState != 1) {
            drawableId = R.drawable.playback_idle;
            if (playbackState == 2)
                stopTintColor = enabledColor;
            else
                stopTintColor = disabledColor;
        }
        else {
            drawableId = R.drawable.playback_active;
        }
        if (isImageButton)
            ((ImageButton) widget).setImageDrawable(DrawableUtils.tintDrawableColorRes(((ImageButton) widget).getContext(), ContextCompat.getDrawable(((ImageButton) widget).getContext(), drawableId), stopTintColor));
        else if (widget instanceof MenuItem) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Drawable d = DrawableUtils.tintDrawableColorRes(activity, ContextCompat.getDrawable(activity, drawableId), stopTintColor);
                ((MenuItem) widget).setIcon(d);
            }
        }
    }

    /**
     * Updates what is displayed in the UI based on playback state, queue, and settings.
     */
    protected void updateUi() {
        // refreshUi runs only when updateStatusViews returns true and both flags are set.
        // refreshUi's own check throws IllegalStateException with assertions on, so this guard
        // must stay in front of the call.
        if (updateStatusViews() && controllerReady && started)
            refreshUi();
    }

    /** Refreshes the UI from the media controller once it is ready and the fragment is started. */
    protected void refreshUi() {
        // Pulls the current metadata and playback state from the controller and replays them
        // through the same hooks the controller callback uses, so a subclass gets the same calls
        // whether state arrives live or on refresh. A null controller returns quietly; a call
        // without readiness or start falls through to the assertion below.
        if (controllerReady && started && getActivity() != null) {
            MediaControllerCompat controller = getMediaController();
            if (controller == null) {
                return;
            }
            if (DEBUG)
                Logger2.info(LOG_TAG, "Refreshing UI from mediaController");
            if (DEBUG)
                Logger2.info(LOG_TAG, "  mc.metadata=" + controller.getMetadata());
            onMetadataUpdated(controller.getMetadata());
            onPlaybackStateUpdated(controller.getPlaybackState());
            return;
        }
        if (ContentApplication.assertionsEnabled())
            throw new IllegalStateException();
    }

    /** Refreshes the displayed content. */
    protected abstract void refreshContent();

    /**
     * Layout id of the feedback bar. Returning 0 means the fragment has none, and bindViews then
     * binds nothing.
     */
    protected abstract int getFeedbackContainerId();

    /** Updates UI based on current application state - e.g. whether queue is empty. */
    protected boolean updateStatusViews() {
        // Returns true when the connected view applies and refreshUi may run, and false when an
        // error, empty-queue or disconnected view is shown instead. A layout without these views,
        // or a detached fragment, returns true without changing anything.
        if ((connectedView == null) || (errorContainer == null) || (disconnectedView == null))
            return true;
        AppCompatActivity activity = getAppCompatActivity();
        if (activity == null)
            return true;
        // Starts from the error layout with the button visible and its tag cleared; each branch
        // below then reveals the view it needs.
        connectedView.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
        errorButton.setVisibility(View.VISIBLE);
        if (playButton != null)
            playButton.setVisibility(View.GONE);
        errorButton.setTag(null);
        disconnectedView.setVisibility(View.GONE);

        boolean adsAllowed = ContentApplication.isAdsAllowed(activity);
        // When a non-local device is wanted and ads are not allowed, the locked message is shown
        // and refresh stops.
        if (RouteStore.isNonLocalWanted(activity) && !adsAllowed) {
            errorText.setText(R.string.nonLocalDeviceLocked);
            return false;
        }
        if (isQueueEmpty()) {
            // With an empty queue, a QueueFragment with nothing next shows the disconnected view.
            // Every other case shows the queue-empty text, hides the error button, and shows the
            // play button as adjusted by updatePlayButtonVisibility.
            if (this instanceof QueueFragment && !PlaybackManager.getInstance().hasNext()) {
                disconnectedView.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
                return false;
            }
            else {
                errorText.setText(R.string.queueEmpty);
                errorButton.setVisibility(View.GONE);
                if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
                    updatePlayButtonVisibility();
                }
                return false;
            }
        }
        else {
            // Show queue content
            errorContainer.setVisibility(View.GONE);
            connectedView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Hides the button when the renderer has no playable library or PlaybackManager has nothing
     * next. Otherwise it labels the button for shuffle or random play and enables it only while
     * nothing is loading and the queue is empty; for example, a queue size of 3 keeps it disabled.
     */
    protected void updatePlayButtonVisibility() {
        if (playButton == null)
            return;
        if (!hasPlayableContent())
            playButton.setVisibility(View.GONE);
        else {
            if (!PlaybackManager.getInstance().hasNext())
                playButton.setVisibility(View.GONE);
            else {
                updatePlayButtonText();
                PlaybackManager pm = PlaybackManager.getInstance();
                if (pm.isLoading() || pm.getQueueSize() > 0)
                    setPlayButtonEnabled(false);
                else
                    setPlayButtonEnabled(true);
            }
        }
    }

    protected void updatePlayButtonText() {
        if (playButton == null)
            return;
        if (getAppCompatActivity() == null)
            return;
        MediaLibraryProvider r = RendererRegistry.getCurrentRenderer();
        // A non-null getEmptyMessage gives the shuffle label and null gives the random-songs
        // label, matching the branches of startPlaybackOfLibrary.
        int textId = r.getEmptyMessage() != null
                ? R.string.shuffleLibrary
                : R.string.playRandomSongs;
        String playAllText = getString(textId);
        // Any view type other than TextView or Button reaches assertFail.
        if (playButton instanceof TextView)
            ((TextView) playButton).setText(playAllText);
        else if (playButton instanceof Button)
            ((Button) playButton).setText(playAllText);
        else
            ContentApplication.assertFail();
    }

    /**
     * Binds a feedback bar (text, progress, dismiss and action button) and maps each
     * FeedbackBroadcastReceiver event onto it. Any of these views may be missing, so each update
     * checks for null. The views live between bindViews and releaseViews, while registration
     * follows the fragment's onStart and onStop.
     */
    public abstract class FeedbackViews extends FeedbackBroadcastReceiver {
        private View feedbackView;
        private TextView feedbackText;
        private Button actionButton;
        private View progressView;
        private View dismissView;

        @Override
        public void onIdentifiedMessage(String action, String msg, int dialogStyleId, Bundle bundle) {
            // Identified messages go to a DontShowAgainDialog, with the dialog style id used as a
            // string resource, and not to the bar.
            AppCompatActivity activity = getAppCompatActivity();
            if (activity == null)
                return;
            DontShowAgainDialog.showIfNeeded(activity, action, null, activity.getString(dialogStyleId));

        }

        @Override
        public void resendLast() {
            // Sets the bar's visibility from isActionPending before calling the superclass;
            // onStart calls this right after registering the receiver.
            if (feedbackView != null)
                feedbackView.setVisibility(isActionPending()
                        ? View.VISIBLE
                        : View.GONE);
            super.resendLast();
        }

        /**
         * Entry point used by hideFeedback and onObjectFeedback. It routes through clearState, so
         * the PlaybackFeedbackReceiver override also runs.
         */
        public void resetFeedback() {
            clearState();
        }

        /**
         * Views are looked up only when the container id is non-zero. The dismiss and action
         * clicks go through clearState and onObjectFeedback, so subclasses see both.
         */
        public void bindViews(View rootView,
                              int progressContainerRsrcId,
                              int textRsrcId,
                              int progressRsrcId,
                              int dismissRsrcId,
                              int actionButtonRsrcId) {
            // Grab the views
            if (progressContainerRsrcId != 0) {
                feedbackView = rootView.findViewById(progressContainerRsrcId);
                feedbackText = (TextView) rootView.findViewById(textRsrcId);
                progressView = rootView.findViewById(progressRsrcId);
                dismissView = rootView.findViewById(dismissRsrcId);
                actionButton = (Button) rootView.findViewById(actionButtonRsrcId);
            }
            // Without a feedback container nothing is wired, and every later event finds null
            // views and skips them.
            if (feedbackView == null)
                return;

            // Hook up buttons
            if (dismissView != null) {
                dismissView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearState();
                    }
                });
            }
            if (actionButton != null) {
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action, request code and queue item id come from tags set by
                        // onMessageWithExtras or onNotify. A missing request code becomes 0, and
                        // the queue id may be null when none was attached.
                        String action = (String) view.getTag(R.id.tagAction);
                        Integer requestCode = (Integer) view.getTag(R.id.tagRequestCode);
                        if (requestCode == null)
                            requestCode = 0;
                        Long feedbackQueueItem = (Long) view.getTag(R.id.tagQueueItemId);
                        onObjectFeedback(action, requestCode, feedbackQueueItem);
                    }
                });
            }

            // Hide the feedback view
            feedbackView.setVisibility(View.GONE);
        }

        /**
         * Called from onDestroyView before the fragment drops this receiver, so the views nulled
         * here are no longer updated.
         */
        public void releaseViews() {
            feedbackView = null;
            feedbackText = null;
            progressView = null;
            dismissView = null;
        }

        @Override
        public void onObjectFeedback(String action, int requestCodeOrDialogStyleId, Object obj) {
            // After the superclass handles the object feedback the bar is reset, so every action
            // click also hides it.
            super.onObjectFeedback(action, requestCodeOrDialogStyleId, obj);
            resetFeedback();
        }

        @Override
        public void onMessageWithExtras(String action, String msg, int requestCode, Bundle activityResultExtras) {
            // Shows the message with the spinner hidden. The action button becomes a help button
            // only for FEEDBACK_ERROR_ACTION with request code 1501, or with 1500 while
            // helpEnabled; every other message hides it.
            if (DEBUG)
                Logger2.info(LOG_TAG, "mFeedbackReceiver.onMessage=" + msg
                        + " (FRAG=" + PlaybackFragmentBase.this + ")");
            if (feedbackView != null)
                feedbackView.setVisibility(View.VISIBLE);
            if (feedbackText != null)
                feedbackText.setText(msg);
            if (progressView != null)
                progressView.setVisibility(View.GONE);
            if (actionButton != null) {
                boolean isDiagButtonVisible = FEEDBACK_ERROR_ACTION.equals(action)
                        && ((requestCode == 1500 && helpEnabled)
                        || (requestCode == 1501)
                );
                if (isDiagButtonVisible) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(actionButton.getContext().getString(R.string.helpButton));
                    actionButton.setTag(R.id.tagAction, action);
                    actionButton.setTag(R.id.tagRequestCode, requestCode);
                    if (activityResultExtras != null) {
                        // showFeedback attaches a bundle only when the id is zero or more. The tag
                        // is written only for an id above -1; otherwise the earlier tag value
                        // stays on the button.
                        long queueId = activityResultExtras.getLong(QUEUE_ITEM_ID_EXTRA);
                        if (queueId > -1)
                            actionButton.setTag(R.id.tagQueueItemId, queueId);
                    }
                }
                else
                    actionButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNotify(String action, String label, boolean canCancel) {
            // On progress start the label shows with the spinner. The action button becomes a
            // Cancel button only when canCancel, with request code tag 0, so a click reaches
            // onObjectFeedback with code 0.
            if (DEBUG)
                Logger2.info(LOG_TAG, "mFeedbackReceiver.onProgressStart=" + label);
            if (feedbackView != null)
                feedbackView.setVisibility(View.VISIBLE);
            if (feedbackText != null)
                feedbackText.setText(label);
            if (progressView != null)
                progressView.setVisibility(View.VISIBLE);
            if (actionButton != null) {
                actionButton.setVisibility(canCancel ? View.VISIBLE : View.GONE);
                actionButton.setText(actionButton.getContext().getString(R.string.cancelButton));
                actionButton.setTag(R.id.tagAction, action);
                actionButton.setTag(R.id.tagRequestCode, 0);
            }
        }

        @Override
        public void onCancel(String action) {
            if (DEBUG)
                Logger2.info(LOG_TAG, "mFeedbackReceiver.onProgressEnd");
            // Action type 4 keeps the feedback view visible after progress ends
            if ((feedbackView != null) && (FeedbackBroadcastReceiver.actionType != 4)) {
                feedbackView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onErrorMessage(String action, String msg, int dialogStyleId, Bundle bundle) {
            // Error messages go to a toast through ToastHelper rather than the bar; nothing is
            // shown while detached.
            AppCompatActivity activity = getAppCompatActivity();
            if (activity == null)
                return;
            ToastHelper.showText(activity, msg);
        }

        @Override
        public void clearState() {
            // Hides the bar after the superclass clears its state; PlaybackFeedbackReceiver builds
            // on this.
            super.clearState();
            if (feedbackView != null)
                feedbackView.setVisibility(View.GONE);
        }
    }

    /**
     * Broadcasts an error message under FEEDBACK_ERROR_ACTION, which this fragment's own receiver
     * handles in onMessageWithExtras. A queueItemId below 0 sends no extras; for example, 12 sends
     * a bundle holding 12 under QUEUE_ITEM_ID_EXTRA.
     */
    protected void showFeedback(String message, int requestCode, long queueItemId) {
        AppCompatActivity activity = getAppCompatActivity();
        if (activity == null)
            return;

        Bundle extras = null;
        if (queueItemId >= 0) {
            extras = new Bundle();
            extras.putLong(QUEUE_ITEM_ID_EXTRA, queueItemId);
        }
        FeedbackBroadcastReceiver.sendWithExtras(activity, FEEDBACK_ERROR_ACTION, message, requestCode, extras);
    }

    /**
     * Does nothing before the view is created or after it is destroyed, since feedbackHelper is
     * null then.
     */
    protected void hideFeedback() {
        if (feedbackHelper != null) {
            feedbackHelper.resetFeedback();
        }
    }

    /** Subclasses provide the content view that is hidden when no playable content is present */
    protected abstract int getExtraViewId();

    /**
     * cycleRepeatMode returns the new mode. ONE and ALL get their own toast text, while NONE or
     * any unknown value shows repeat off. refreshContent runs even without an activity.
     */
    public void toggleRepeatMode() {
        PlaybackManager pm = PlaybackManager.getInstance();
        int mode = pm.cycleRepeatMode();
        int msgId;
        switch (mode) {
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                msgId = R.string.repeatOne;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ALL:
                msgId = R.string.repeatAll;
                break;
            case PlaybackStateCompat.REPEAT_MODE_NONE:
            default:
                msgId = R.string.repeatOff;
        }
        FragmentActivity activity = getActivity();
        if (activity != null)
            ToastHelper.showResource(activity, msgId);
        refreshContent();
    }

    /**
     * Binds every view the base class uses. All are optional, and a missing view disables its
     * feature. It also records the settings generation that onResume compares against.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (DEBUG)
            Logger2.info(LOG_TAG, "LIFECYCLE: onViewCreated(): " + getClass().getSimpleName());

        // Grab the feedback views
        feedbackHelper = new PlaybackFeedbackReceiver();
        // The container id comes from the subclass; the other ids are fixed and are looked up only
        // when that container id is non-zero.
        feedbackHelper.bindViews(
                view,
                getFeedbackContainerId(),
                R.id.feedbackText,
                R.id.feedbackProgress,
                R.id.feedbackDismiss,
                R.id.feedbackAction);

        // Hook up the play button
        playButton = view.findViewById(R.id.playButton);
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() == null)
                        return;
                    startPlaybackOfLibrary(getActivity());
                }
            });
            // Initial visibility follows hasPlayableContent; updateStatusViews and
            // updatePlayButtonVisibility adjust it later.
            playButton.setVisibility(hasPlayableContent() ? View.VISIBLE : View.GONE);
        }

        // Hook up the change output device button
        outputDeviceView = view.findViewById(R.id.outputDevice);
        if (outputDeviceView != null) {
            outputDeviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        SelectOutputDeviceActivity.start(activity, 0);
                }
            });
        }

        titleText = (TextView) view.findViewById(R.id.outputDeviceTitle);
        trackText = (TextView) view.findViewById(R.id.outputDeviceName);
        iconView = (ImageView) view.findViewById(R.id.outputDeviceIcon);

        errorContainer = view.findViewById(R.id.errorContainer);
        if (errorContainer != null) {
            errorText = (TextView) view.findViewById(R.id.errorText);
            errorButton = (Button) view.findViewById(R.id.errorButton);
            if (errorContainer != null) {
                errorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null && errorButton != null) {
                            // A non-null Integer tag is an assertion failure. updateStatusViews
                            // clears the tag, so a click normally reruns updateUi as a retry.
                            Integer buttonTag = (Integer) errorButton.getTag();
                            if (buttonTag != null) {
                                ContentApplication.assertFail();
                            } else {
                                updateUi();
                            }
                        }
                    }
                });
            }
            if (errorContainer != null)
                errorContainer.setVisibility(View.GONE);
        }

        disconnectedView = view.findViewById(R.id.disconnectedView);

        // Content view, hidden until there is something to show
        int extraViewId = getExtraViewId();
        if (extraViewId != 0) {
            // A non-zero extra view id must exist in the layout. The view starts hidden until
            // updateStatusViews finds a non-empty queue.
            connectedView = view.findViewById(extraViewId);
            connectedView.setVisibility(View.GONE);
        }
        // Recording the generation here keeps the first onResume from repeating the
        // status-visibility update done below.
        lastPlaybackState = SettingsCache.getGeneration();
        statusView = view.findViewById(R.id.statusView);
        updateStatusVisibility();
    }

    protected boolean hasPlayableContent() {
        // Same order as startPlaybackOfLibrary: a disabled renderer gives false, a non-null
        // getEmptyMessage gives true, and otherwise a non-null getLibraryTitle decides.
        MediaLibraryProvider r = RendererRegistry.getCurrentRenderer();
        if (!r.isEnabled())
            return false;
        if (r.getEmptyMessage() != null)
            return true;
        return r.getLibraryTitle() != null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        AppCompatActivity activity = getAppCompatActivity();
        if (activity == null)
            return;
        // The play-library item shows only when the MediaLibraryHelper browser is enabled and
        // isAutoRefresh is true.
        MenuItem libraryMenuItem = menu.findItem(R.id.playLibraryMenuItem);
        if (libraryMenuItem == null)
            return;
        MediaLibraryProvider provider = MediaLibraryHelper.getBrowser(activity);
        boolean enable = provider.isEnabled() && provider.isAutoRefresh();
        libraryMenuItem.setVisible(enable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (DEBUG)
            Logger2.info(LOG_TAG, "LIFECYCLE: onDestroyView(): " + getClass().getSimpleName());
        // Releasing the feedback views and nulling the view fields makes later callbacks, such as
        // renderer changes and delayed refreshes, hit their null checks instead of touching
        // destroyed views.
        if (feedbackHelper != null) {
            feedbackHelper.releaseViews();
            feedbackHelper = null;
        }
        playButton = null;
        errorContainer = null;
        errorText = null;
        errorButton = null;
        disconnectedView = null;
        titleText = null;
        trackText = null;
        iconView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG)
            Logger2.info(LOG_TAG, "LIFECYCLE: onStart(): " + getClass().getSimpleName());
        // started is set before any registration, so callbacks triggered by the registrations
        // below can already refresh. Each registration below has a matching removal in onStop.
        started = true;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            ContentApplication.assertFail();
            return;
        }

        // Register the feedback receiver
        if (feedbackHelper != null) {
            feedbackHelper.register(activity);
            // resendLast right after register brings the bar's visibility in line with any pending
            // action.
            feedbackHelper.resendLast();
        }

        // Register for changes in playback state
        PlaybackManager.getInstance().addListener(queueListener);
        RendererRegistry.addListener(playerListener);
        // Getting the cast context can throw. The cast listener is then skipped, and the exception
        // is printed only in debug builds.
        try {
            CastHelper.getCastContext().addCastStateListener(volumeListener);
        }
        catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }

        // Listen for changes in connection status
        androidx.localbroadcastmanager.content.LocalBroadcastManager bm = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter(UpnpPlayback.CONN_STATUS_CHANGE_ACTION);
        intentFilter.addAction("ml_ba");
        bm.registerReceiver(feedbackReceiver, intentFilter);

        // Listen for live audio route changes
        MediaRouteSelector routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                .build();
        MediaRouter r = RouteUtil.getRouter();
        r.addCallback(routeSelector, routeCallback);

        // Connect to the music service
        if (mediaBrowser == null)
            mediaBrowser = new MediaBrowserCompat(activity, new ComponentName(activity, MusicService.class), connectionCallback, null);
        // The browser is always new here because onStop nulls it; its results arrive through
        // connectionCallback.
        mediaBrowser.connect();

        // Check whether any condition dialogs should be shown
        ConditionDialogManager.getInstance().showNext(activity);
    }

    protected void setPlayButtonEnabled(boolean enabled) {
        // Only a Button play button changes; other view types keep their state. The enabled flag
        // and the background color change together.
        if ((playButton == null) || (getActivity() == null))
            return;
        if (!(playButton instanceof Button))
            return;
        int colorId = enabled
                ? R.color.playButtonEnabled
                : R.color.playButtonDisabled;
        playButton.setEnabled(enabled);
        playButton.setBackgroundColor(ContextCompat.getColor(getActivity(), colorId));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG)
            Logger2.info(LOG_TAG, "LIFECYCLE: onResume(): " + getClass().getSimpleName());

        // Force a refresh
        updateUi();
        // Refreshes the status and controller views and the output-device row immediately, without
        // the one-second delay of scheduleUiUpdate.
        updatePlaybackInfo();

        // If status-related setting changed, update visibility
        int serialNumber = SettingsCache.getGeneration();
        // Only a changed generation re-applies status visibility; for example, 7 at view creation
        // and 8 now triggers one update and stores 8.
        if (serialNumber != lastPlaybackState) {
            lastPlaybackState = serialNumber;
            updateStatusVisibility();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG)
            Logger2.info(LOG_TAG, "LIFECYCLE: onStop(): " + getClass().getSimpleName());
        // Clearing started first stops refreshUi from running during teardown. The rest removes
        // the route, broadcast, cast, renderer, queue and feedback registrations, drops the
        // controller callback, then disconnects and discards the browser.
        started = false;

        MediaRouter r = RouteUtil.getRouter();
        r.removeCallback(routeCallback);

        // Remove connection status change listener
        FragmentActivity activity = getActivity();
        // The broadcast and cast removals need the activity and are skipped when detached.
        if (activity != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager bm = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
            bm.unregisterReceiver(feedbackReceiver);
            try {
                CastHelper.getCastContext().removeCastStateListener(volumeListener);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        RendererRegistry.removeListener(playerListener);
        PlaybackManager.getInstance().removeListener(queueListener);
        if (feedbackHelper != null)
            feedbackHelper.unregister(getActivity());
        unregisterMediaCallback();
        if (mediaBrowser != null) {
            try {
                mediaBrowser.disconnect();
            }
            catch (Exception e) {
                ContentApplication.assertFail();
                Log.e(LOG_TAG, "PFB[562]");
            }
        }
        // Nulling the browser makes the next onStart build and connect a new one, and readiness
        // stays false until that connection succeeds.
        mediaBrowser = null;
        controllerReady = false;
    }

    // Tints the given icon for the set or unset state
    protected Drawable tintIcon(Drawable d, boolean set) {
        // Returns null when detached, which tintMenuItem treats as leave unchanged. set picks
        // activeTint and unset picks inactiveTint.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return null;
        return DrawableUtils.tintDrawableColorRes(activity, d, set ? R.color.activeTint : R.color.inactiveTint);
    }

    protected void setActionBarTitle(int ref) {
        // No-op when detached or when the activity has no support action bar.
        AppCompatActivity activity = getAppCompatActivity();
        if (activity == null)
            return;
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(ref);
    }

    protected AppCompatActivity getAppCompatActivity() {
        // The cast requires the host to be an AppCompatActivity; any other host would throw
        // ClassCastException here.
        return (AppCompatActivity) getActivity();
    }
}
