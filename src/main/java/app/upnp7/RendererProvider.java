/*
 * Answers VolumeRouteProvider's abstract volume and availability queries by delegating to a
 * UpnpPlayback target that can be swapped. Each method reads the volatile field once into a local,
 * so a concurrent setTarget cannot change the target between the null check and the call. With no
 * target, the route is unavailable, down and not controllable, reports volume 0 in the range 0 to
 * 100, and ignores volume changes.
 */
package app.upnp7;

import android.content.Context;

public class RendererProvider extends VolumeRouteProvider {

    private volatile UpnpPlayback target;

    private RendererProvider(Context c, UpnpPlayback target, String friendlyName) {
        // The route id is fixed, so every instance publishes the same route.
        super(c, "ZmpUpnpMediaRouteProvider34532", "UPnP/DLNA Renderer", friendlyName);

        this.target = target;
    }

    public static RendererProvider create(Context c, UpnpPlayback target, String friendlyName) {
        RendererProvider p = new RendererProvider(c, target, friendlyName);
        // Publishes the first descriptor straight away; disconnect only rebuilds and sets the
        // descriptor from the current target.
        p.disconnect();
        return p;
    }

    @Override
    protected int getVolume() {
        UpnpPlayback t = this.target;
        if (t == null)
            return 0;
        return t.getCurrentVolume();
    }

    @Override
    protected int getMaxVolume() {
        UpnpPlayback t = this.target;
        if (t == null)
            return 100;
        return t.getMaxVolume();
    }

    @Override
    protected int getMinVolume() {
        UpnpPlayback t = this.target;
        if (t == null)
            return 0;
        return t.getMinVolume();
    }

    @Override
    protected boolean isAvailable() {
        UpnpPlayback t = this.target;
        if (t == null)
            return false;
        return t.isMediaDaoReady();
    }

    @Override
    protected boolean isVolumeControllable() {
        UpnpPlayback t = this.target;
        if (t == null)
            return false;
        return t.hasVolumeRange();
    }

    @Override
    protected boolean isDeviceUp() {
        UpnpPlayback t = this.target;
        if (t == null)
            return false;
        return t.deviceUp;
    }

    @Override
    protected void setVolume(int vol) {
        UpnpPlayback t = this.target;
        if (t == null)
            return;
        t.setVolumeTo(vol);
    }

    @Override
    protected void updateVolume(int delta) {
        UpnpPlayback t = this.target;
        if (t == null)
            return;
        t.adjustVolume(delta);
    }

    /**
     * Passing null makes the provider behave as if no renderer were attached.
     */
    public void setTarget(UpnpPlayback p) {
        this.target = p;
    }
}
