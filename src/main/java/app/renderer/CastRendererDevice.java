/*
 * Wraps a media-router route as a renderer device that the rest of the renderer code can select.
 * The constructor turns the route into a RouteDevice, using the shared default device when the
 * route's model key is "default". prepare either selects the live audio route or selects this
 * route and stores the cast device's IP address under the route id. Availability follows the
 * route's enabled flag, and the device is never persistent.
 */
package app.renderer;

import android.content.Context;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

import com.evdelin.mediarenderer.ui.settings.CastRouteSource;

import com.google.android.gms.cast.CastDevice;

import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.upnp7.RouteUtil;

import java.net.InetAddress;

public class CastRendererDevice extends RendererDevice {
    private MediaRouter.RouteInfo route;

    public CastRendererDevice(MediaRouter.RouteInfo route) {
        // The info must be built in a static helper because Java requires this(...) to be the
        // first statement, before any instance code can run.
        this(route, buildDeviceInfo(route));
    }

    private static RouteDevice buildDeviceInfo(MediaRouter.RouteInfo route) {
        String modelName = CastRouteSource.modelKey(route);
        // A "default" model key makes this device share the default RouteDevice's id instead of
        // using the route id.
        if ("default".equals(modelName)) {
            return RouteDevice.getDefault();
        }

        String deviceId = route.getId();
        String displayName = CastRouteSource.routeName(route);
        return new RouteDevice(deviceId, displayName, modelName);
    }

    @Override
    public void prepare(Context context) {
        // When route.isDefault() is true, the live audio route is selected and nothing is saved. Otherwise
        // this route is used.
        if (route.isDefault()) {
            RouteUtil.selectLiveAudioRoute();

        } else {
            // The route is selected before the address lookup, so selection happens even when no
            // address can be saved.
            route.select();

            // Remember the cast device's address for this route.
            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            if (castDevice != null) {
                InetAddress inetAddress = castDevice.getInetAddress();
                if (inetAddress != null) {
                    String ipAddress = inetAddress.getHostAddress();
                    if (!TextUtils.isEmpty(ipAddress)) {
                        // The address is keyed by route id, so selecting the same route again
                        // overwrites the earlier address.
                        RouteStore.saveIpAddress(context, route.getId(), ipAddress);
                    }
                }
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return route.isEnabled();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Lets callers supply an already built RouteDevice instead of deriving one from the route.
     */
    public CastRendererDevice(MediaRouter.RouteInfo route, RouteDevice info) {
        super(info);
        this.route = route;
    }


}
