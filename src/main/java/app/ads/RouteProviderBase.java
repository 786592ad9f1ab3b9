/*
 * Base for media route providers that also expose a disconnect action and a session id.
 */
package app.ads;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteProvider;

public abstract class RouteProviderBase extends MediaRouteProvider {

    public RouteProviderBase(Context context) {
        super(context);
    }


    public abstract void disconnect();
    public abstract String getSessionId();
}
