/*
 * Gives static access to the application's MediaRouter and adds route providers to it, doing
 * nothing when there is no router.
 */
package app.upnp7;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

import app.media3.BaseApplication;

/**
 * The app's one MediaRouter (kept by BaseApplication), for the cast code that adds its own route
 * providers and dumps the router's state.
 */
public abstract class MediaRouterHolder {
    /** Null when no application instance is available. */
    public static MediaRouter getRouter() {
        return BaseApplication.getMediaRouter();
    }

    public static void addProvider(MediaRouteProvider provider) {
        // With no router the provider is dropped silently, so a caller cannot tell whether it was
        // registered.
        MediaRouter router = getRouter();
        if (router != null) {
            router.addProvider(provider);
        }
    }
}
