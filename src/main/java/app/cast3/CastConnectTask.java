/*
 * Keeps trying to connect the saved cast route, polling from a worker thread while route work runs
 * on the UI thread. onPreExecute starts MediaRouter discovery. runConnectionLoop then publishes
 * the current title, asks the UI thread to run prepareCastDevice, and pauses for sleepInterval,
 * repeating until connected becomes true or triesRemaining runs out. prepareCastDevice moves from
 * a discovery phase (route not yet seen, 60 tries, growing pause) to a connection phase (route
 * found, 120 tries, 1 s pause), which selects the route and checks the cast session. The route
 * callback shortens the wait when the wanted route appears, and both finish paths stop discovery
 * before dropping the router.
 */
package app.cast3;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.net.InetAddress;
import java.util.Arrays;

import app.ContentApplication;
import app.jobs.BackgroundJob;
import app.settings.CastHelper;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.upnp7.RouteUtil;
import app.util.Logger2;
import app.util.ThreadUtils;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.CastMediaControlIntent;

public class CastConnectTask
    extends BackgroundJob
{
    private static final String TAG = "a";
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();
    private MediaRouter mediaRouter;
    /**
     * Set only by prepareCastDevice once the session has a remote media client; the worker loop
     * reads it after each UI pass to stop early.
     */
    private boolean connected = false;
    /**
     * Loop budget. The worker loop's post-decrement lowers it before each pass; it is reset to 60
     * for discovery and 120 for connection, and reportError zeroes it to end the loop.
     */
    private long triesRemaining = 0L;
    /**
     * Counts connectToChromecast calls made while the route was not in the connecting state; the
     * fallback to the local route fires when it equals 20.
     */
    private int previousAttempts = 0;
    /**
     * Mirrors whether routeCallback is registered, so start and stop each run once per
     * registration.
     */
    private boolean discovering = false;
    /**
     * False while looking for the route, true once it has been found; each switch gives the loop a
     * fresh try budget.
     */
    private boolean connectionPhase = false;
    private String title;
    private String subtitle;
    private String connectingTitle;
    /**
     * Pause between passes in milliseconds. It starts at 1000, grows by 500 per missed discovery
     * pass up to 10000, and goes back to 1000 on entering the connection phase or when the route
     * callback sees the wanted route.
     */
    private long sleepInterval;
    private String wantedRouteId = null;

    /**
     * When the wanted route is added, this resets the pause to 1000 ms and calls cancelSleep on
     * the pending pause, so the next poll does not wait out a long backoff; other routes are only
     * logged.
     */
    MediaRouter.Callback routeCallback = new MediaRouter.Callback()
    {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route)
        {
            if (DEBUG) Logger2.info(TAG, "onRouteAdded");

            if (matchesWantedRoute(route)) {
                if (DEBUG) Logger2.info(TAG, "  found wanted route, cancelling sleep");
                sleepInterval = 1000L;
                cancelSleep();
            }
            else if (DEBUG) {
                Logger2.info(TAG, "  not wanted route=" + route);
            }
        }
    };

    /**
     * Returns the first route known to the router whose id equals wantedRouteId, or null while
     * discovery has not found it.
     */
    private MediaRouter.RouteInfo findDiscoveredRoute()
    {
        MediaRouter.RouteInfo discoveredRoute = null;
        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
            if (matchesWantedRoute(route)) {
                discoveredRoute = route;
                break;
            }
        }
        if (DEBUG) Logger2.info(TAG, "getDiscoveredRoute_ui(): discoveredRoute=" + discoveredRoute);
        return discoveredRoute;
    }

    /**
     * Any exception from getting the cast context is logged and turned into null, which
     * isDeviceConnected treats as not connected.
     */
    private CastSession getCastSession()
    {
        try {
            return CastHelper.getCastContext()
                .getSessionManager().getCurrentCastSession();
        }
        catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Connected means both a live session and a remote media client; a session without a client
     * still counts as not connected, so the loop keeps polling.
     */
    @MainThread
    private boolean isDeviceConnected(CastSession castSession)
    {
        if (DEBUG) Logger2.info(TAG, "Entered isDeviceConnected_ui()");
        if (!CastHelper.hasSession(castSession)) {
            if (DEBUG) Logger2.info(TAG, "  !CafCastUtil.isSessionConnected: isDeviceConnected=false");
            return false;
        }
        if (CastHelper.getRemoteMediaClient(castSession) == null) {
            if (DEBUG) Logger2.info(TAG, "  castManager.getRemoteMediaPlayer() == null: isDeviceConnected=false");
            return false;
        }
        if (DEBUG) Logger2.info(TAG, "  isDeviceConnected=true");
        return true;
    }

    /**
     * Compares ids rather than route objects; with no selected route it reports false.
     */
    private boolean isRouteSelected(MediaRouter.RouteInfo route)
    {
        boolean selected = false;
        MediaRouter.RouteInfo currentRoute = mediaRouter.getSelectedRoute();
        if (currentRoute != null) {
            selected = route.getId()
                .equals(currentRoute.getId());
        }
        if (DEBUG) Logger2.info(TAG, "isRouteSelected_ui(): isSelected=" + selected);
        return selected;
    }

    /**
     * Null-tolerant comparison, so a null route id or a null wantedRouteId does not throw.
     */
    private boolean matchesWantedRoute(MediaRouter.RouteInfo route)
    {
        return TextUtils.equals(route.getId(), wantedRouteId);
    }

    /**
     * Its result only decides whether the "Wi-Fi is not enabled" suffix goes onto the title.
     */
    private boolean isWifiEnabled()
    {
        if (DEBUG) Logger2.info(TAG, "checkWiFiInBackground");
        final boolean allowed = ContentApplication.isAdsAllowed(getContext());
        return allowed;
    }

    /**
     * One UI-thread pass of the state machine. A missing or non-cast saved device cancels the
     * task. While the route is not found, the pass adjusts the budget and pause and returns. Once
     * the route is found, it enters the connection phase, selects the route if needed, reads the
     * CastDevice, and either nudges the connection or marks the task connected.
     */
    private void prepareCastDevice()
    {
        if (DEBUG) Logger2.debug(TAG, "Entered prepareCastDevice_ui: mTriesRemaining=" + triesRemaining + ", mNextSleepInterval=" + sleepInterval);

        RouteDevice device = RouteStore.getWantedDevice(getContext());
        if (device == null) {
            cancelTask();
            if (DEBUG) Logger2.debug(TAG, "Cancelling because a wanted route has not been saved");
            return;
        }

        wantedRouteId = device.getDeviceId();
        if (!RouteStore.isCastId(wantedRouteId)) {
            cancelTask();
            if (DEBUG) Logger2.debug(TAG, "Cancelling because the wanted route is not a cast route");
            return;
        }

        boolean wifiDisabled = !isWifiEnabled();
        // The contains check keeps the suffix from being appended again on every pass.
        if (wifiDisabled && !title.contains("Wi-Fi")) {
            title = title + " - Wi-Fi is not enabled";
        }
        MediaRouter.RouteInfo route = findDiscoveredRoute();
        if (route == null) {
            // The route was found earlier but has vanished, so this falls back to discovery with a
            // fresh budget of 60; the pause is not reset here.
            if (connectionPhase) {
                triesRemaining = 60L;
                connectionPhase = false;
            }
            else {
                // Backoff example: 1000 becomes 1500, then 2000, and so on; after 18 missed passes
                // it stays at 10000.
                sleepInterval = Math.min(sleepInterval + 500L, 10000L);
            }

            // The worker decrements before this runs, so the first pass sees 59 remaining and
            // attempt 1. When 50 remain, attempt 10 restarts discovery, and it restarts again at
            // 20, 30 and so on. After a reset from the connection phase the count is 0, which
            // skips the restart.
            long attemptNumber = 60L - triesRemaining;
            // Every 10 attempts, stop and re-start discovery
            if (attemptNumber > 0L && attemptNumber % 10L == 0L) {
                stopRouteDiscovery();
                startRouteDiscovery();
            }
            return;
        }
        if (DEBUG) Logger2.warn(TAG, "Discovered route connectionState=" + route.getConnectionState());

        // Entered once per found route. The title switches to the connecting text, and the
        // subtitle becomes the message the loop cancels with if the 120 tries run out.
        if (!connectionPhase) {
            title = connectingTitle;

            if (wifiDisabled && !title.contains("Wi-Fi")) {
                title = title + " - Wi-Fi is not enabled";
            }

            subtitle = "Could not connect to " + device.getDisplayName();
            triesRemaining = 120L;
            sleepInterval = 1000L;
            if (DEBUG) Logger2.debug(TAG, "Entered connection phase");
            if (DEBUG) Logger2.debug(TAG, "  setting tries remaining to: " + triesRemaining);
            if (DEBUG) Logger2.debug(TAG, "  setting sleep interval to: " + sleepInterval);

            connectionPhase = true;
        }

        // Selection happens on one pass, and the session check on a later pass after the pause.
        if (!isRouteSelected(route)) {
            selectRoute(route);
            return;
        }

        CastDevice castDevice = toCastDevice(route);
        // toCastDevice has already zeroed the budget through reportError, so the loop ends after
        // this pass.
        if (castDevice == null) {
            return;
        }

        CastSession castSession = getCastSession();
        if (!isDeviceConnected(castSession)) {
            connectToChromecast(castSession, route);
        }
        else {
            connected = true;
        }
    }

    private void selectRoute(MediaRouter.RouteInfo route)
    {
        if (DEBUG) Logger2.info(TAG, "selectRoute_ui(): selecting route");
        if (DEBUG) Logger2.warn(TAG, "  connectionState=" + RouteUtil.stateName(route));
        mediaRouter.selectRoute(route);
    }

    /**
     * Zeroing triesRemaining makes the worker's next loop test fail; since connected stays false,
     * the error text in subtitle becomes the cancel message.
     */
    private void reportError(String error)
    {
        Logger2.error(TAG, "Cast connection error: " + error);
        subtitle = error;
        triesRemaining = 0L;
    }

    /**
     * Guarded by discovering; a second start is an assertion failure and leaves the existing
     * registration in place.
     */
    private void startRouteDiscovery()
    {
        if (DEBUG) Logger2.info(TAG, "startRouteDiscovery");
        if (discovering) {
            ContentApplication.assertFail();
            return;
        }

        String EMBEDDED_MESSAGE_CATEGORY = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
        String CUSTOM_APP_ID_CATEGORY = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
        MediaRouteSelector mediaRouterSelector = new MediaRouteSelector.Builder()
            .addControlCategory(EMBEDDED_MESSAGE_CATEGORY)
            .addControlCategory(CUSTOM_APP_ID_CATEGORY)
            .build();

        mediaRouter.addCallback(mediaRouterSelector, routeCallback, 1);
        discovering = true;
    }

    /**
     * Does not open a session itself. It counts attempts and, only when there is still no session
     * on exactly the 20th counted attempt, selects the live audio route so the cast route can be
     * selected afresh on a later pass.
     */
    private void connectToChromecast(CastSession castSession, MediaRouter.RouteInfo route)
    {
        if (DEBUG) Logger2.info(TAG, "Entered connectToChromecast_ui(): previousAttempts=" + previousAttempts);
        if (castSession == null && previousAttempts == 20) {
            if (DEBUG) Logger2.error(TAG, "  still no castSession - selecting default (local) route so we can try again");
            RouteUtil.selectLiveAudioRoute();
        }
        // Passes where the route is still connecting do not count toward the fallback.
        if (route.getConnectionState() != MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTING) {
            previousAttempts++;
        }
    }

    /**
     * Must run while mediaRouter is still set, which is why both finish handlers call it before
     * nulling the router.
     */
    private void stopRouteDiscovery()
    {
        if (DEBUG) Logger2.info(TAG, "endRouteDiscovery");
        if (!discovering) {
            ContentApplication.assertFail();
            return;
        }
        mediaRouter.removeCallback(routeCallback);
        discovering = false;
    }

    /**
     * A route without a CastDevice in its extras ends the loop through reportError; otherwise the
     * device's IP address, when known, is saved under the route id.
     */
    private CastDevice toCastDevice(MediaRouter.RouteInfo route)
    {
        CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
        if (castDevice == null) {
            Logger2.error(TAG, "RESOURCE_SELECTION_ERROR: cd is null");
            reportError("Unexpected error (1)");
        }
        else {
            InetAddress ip = castDevice.getInetAddress();
            if (ip != null) {
                RouteStore.saveIpAddress(ContentApplication.getAppContext(), route.getId(), ip.getHostAddress());
            }
        }
        return castDevice;
    }

    /**
     * Called for each runInUiThread message; only "prepare_cast_device" is acted on, and other
     * types are only logged.
     */
    @Override
    public void executeInUi(String msgType, String statusText, String... args)
    {
        if (DEBUG) Logger2.info(TAG, "Entering onRunJobInUiThread: jobType=" + msgType + ", args=" + Arrays.toString(args));

        if (msgType.equals("prepare_cast_device")) {
            prepareCastDevice();
        }
        if (DEBUG) Logger2.info(TAG, "Leaving onRunJobInUiThread: jobType=" + msgType + ", args=" + Arrays.toString(args));
    }

    /**
     * Runs before the worker loop, so the router and route callback are in place before the first
     * prepareCastDevice pass.
     */
    @UiThread
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        mediaRouter = RouteUtil.getRouter();
        startRouteDiscovery();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return runInBackground(params);
    }

    @WorkerThread
    protected Void runInBackground(Void... params)
    {
        if (DEBUG) Logger2.info(TAG, "doInBackground");
        return runConnectionLoop(params);
    }

    /**
     * Loads the saved device, builds the three status strings and resets the counters, then starts
     * a reachability check on another background thread without waiting for it. Each pass stops
     * early if publishing, the UI pass or the pause returns false. Exhausting the budget without
     * connecting cancels with subtitle as the message.
     */
    @WorkerThread
    protected Void runConnectionLoop(Void... params)
    {
        RouteDevice device = RouteStore.getWantedDevice(getContext());
        if (device == null) {
            cancelTask();
            return null;
        }

        wantedRouteId = device.getDeviceId();
        Context context = ContentApplication.getAppContext();

        title = context.getString(R.string.cast_preparing, device.getDisplayName());
        subtitle = context.getString(R.string.cast_connect_error, device.getDisplayName());
        connectingTitle = context.getString(R.string.cast_connecting, device.getDisplayName());
        sleepInterval = 1000L;
        triesRemaining = 60L;
        previousAttempts = 0;

        ThreadUtils.executeBackground(
        new Runnable()
        {
            @Override
            public void run()
            {
                RouteStore.checkReachability(
                    ContentApplication.getAppContext(), device.getDeviceId());
            }
        });

        // Post-decrement: with 60 tries the body runs at most 60 times, unless prepareCastDevice
        // resets the budget mid-loop.
        while (triesRemaining-- > 0L) {
            if (!publishBusy(title)) {
                return null;
            }
            if (!runInUiThread("prepare_cast_device")) {
                return null;
            }

            // Checked after the UI pass, so a connection found on this pass ends the loop without
            // another pause.
            if (connected) {
                break;
            }
            if (!pauseFor(sleepInterval)) {
                return null;
            }
        }

        if (!connected) {
            cancelWithMessage(subtitle);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        handlePostExecute(result);
    }

    @Override
    protected void onCancelled(Void result)
    {
        handleCancelled(result);
    }

    @Override
    protected void handlePostExecute(Void result)
    {
        // Discovery was started in onPreExecute; stopping it before clearing the router keeps the
        // callback from outliving the task.
        stopRouteDiscovery();
        mediaRouter = null;

        super.handlePostExecute(result);
    }

    @Override
    protected void handleCancelled(Void result)
    {
        stopRouteDiscovery();
        mediaRouter = null;

        super.handleCancelled(result);
    }
}
