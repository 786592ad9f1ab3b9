/*
 * Exposes a Cast device to the volume-route base class as a route whose maximum and default volume
 * both come from the value given to create, while it reports a current and minimum volume of zero
 * and reports itself unavailable, volume-controllable and up.
 */
package app.upnp7;

import android.content.Context;

public class CastDeviceRouteProvider extends VolumeRouteProvider {
    /**
     * Fixed at construction; getMaxVolume and getDefaultVolume both return it, so a new route
     * starts at the top of its range.
     */
    private final int volumeMax;

    /**
     * Private so every instance is built through create, which makes the first disconnect call.
     */
    private CastDeviceRouteProvider(Context context, CastPlayback playback, String routeId, int volumeMax) {
        // Hands the base class a fixed provider id and the display name "Cast Device", with the
        // caller's routeId.
        super(context, "CstMediaRouteProvider87463", "Cast Device", routeId);
        this.volumeMax = volumeMax;
    }

    /**
     * Factory so the first publish (disconnect()) runs only on a fully constructed provider, after
     * volumeMax is set.
     */
    public static CastDeviceRouteProvider create(Context context, CastPlayback playback, String routeId, int volumeMax) {
        CastDeviceRouteProvider provider = new CastDeviceRouteProvider(context, playback, routeId, volumeMax);
        provider.disconnect();
        return provider;
    }

    @Override
    protected int getDefaultVolume() {
        return this.volumeMax;
    }

    @Override
    protected int getVolume() {
        // The current volume is always reported as 0, whatever volumeMax is.
        return 0;
    }

    @Override
    protected int getMaxVolume() {
        return this.volumeMax;
    }

    @Override
    protected int getMinVolume() {
        return 0;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean isVolumeControllable() {
        return true;
    }

    @Override
    protected boolean isDeviceUp() {
        return true;
    }

    @Override
    protected void setVolume(int volume) {

    }

    @Override
    protected void updateVolume(int volume) {

    }
}
