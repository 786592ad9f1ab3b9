/*
 * Static helpers around the application's MediaRouter: naming connection states, finding routes by
 * an id fragment, adding route providers, choosing a live-audio route and attaching a media
 * session. Each router operation first fetches the router from the application and returns early
 * when it is null, most of them after reporting an assertion failure. Cast routes are recognised
 * by the ".cast.media." fragment in their id, which RouteStore also applies to stored device ids.
 */
package app.upnp7;

import android.media.RemoteControlClient;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import app.ContentApplication;
import app.media3.BaseApplication;
import app.ads.RouteProviderBase;
import app.util.Logger2;

public abstract class RouteUtil {
    private static final String TAG = Logger2.tagFor(RouteUtil.class);

    public static RemoteControlClient remoteClient = null;

    /**
     * Maps connection state values 0, 1 and 2 to names; any other value gives "UNKNOWN".
     */
    public static String stateName(MediaRouter.RouteInfo route) {
        switch (route.getConnectionState()) {
            case 1:
                return "CONNECTING";
            case 0:
                return "DISCONNECTED";
            case 2:
                return "CONNECTED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Built on first use and then reused; matches routes that support the live audio control
     * category.
     */
    private static MediaRouteSelector liveAudioFilter;
    private static MediaRouteSelector getLiveAudioFilter() {
        if (liveAudioFilter == null) {
            liveAudioFilter = (new MediaRouteSelector.Builder().addControlCategory("android.media.intent.category.LIVE_AUDIO").build());
        }

        return liveAudioFilter;
    }

    public static MediaRouter getRouter() {
        return BaseApplication.getMediaRouter();
    }

    /**
     * Substring match on getId(). The first matching route in iteration order wins, and the result is
     * null when there is no router or no match.
     */
    public static MediaRouter.RouteInfo findRouteContaining(String text) {
        MediaRouter mediaRouter = getRouter();
        if (mediaRouter == null) {
            return null;
        }
        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
            if (route != null && route.getId().contains(text)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Disconnects the provider before adding it to the router. With no router, an assertion
     * failure is reported and the provider is left untouched.
     */
    public static void dispatchCommand(RouteProviderBase provider) {
        MediaRouter mediaRouter = getRouter();
        if (mediaRouter == null) {
            ContentApplication.assertFail();
            return;
        }
        provider.disconnect();
        mediaRouter.addProvider(provider);
    }

    /**
     * True when the router reports a Bluetooth route.
     */
    private static boolean hasProvider(MediaRouter mediaRouter) {
        return mediaRouter.getBluetoothRoute() != null;
    }

    public static boolean isCastRoute(String routeId) {
        return routeId != null && routeId.contains(".cast.media.");
    }

    public static boolean isLiveAudio(MediaRouter.RouteInfo route) {
        return route.matchesSelector(getLiveAudioFilter());
    }

    public static void selectLiveAudioRoute() {
        MediaRouter mr = getRouter();
        if (mr == null) {
            ContentApplication.assertFail();
            return;
        }
        MediaRouter.RouteInfo route = mr.getSelectedRoute();

        // If the current route already matches live audio, unselect(0) runs only when isDefault() holds and getBluetoothRoute()
        // is non-null. Otherwise the router is given the live-audio selector.
        if (isLiveAudio(route)) {
            if (route.isDefault()) {
                if (hasProvider(mr)) {
                    mr.unselect(0);
                }
            }
        } else {
            mr.updateSelectedRoute(getLiveAudioFilter());
        }
    }

    /**
     * Skips the call when the router already holds this session's token. A null session is passed
     * on to the router unchanged.
     */
    public static void setMediaSession(MediaRouter router, MediaSessionCompat session) {
        if (router == null) {
            ContentApplication.assertFail();
            return;
        }

        if (session != null) {
            MediaSessionCompat.Token token = router.getMediaSessionToken();
            if (token != null && token.equals(session.getSessionToken())) {
                return;
            }
        }

        router.setMediaSessionCompat(session);
    }
}
