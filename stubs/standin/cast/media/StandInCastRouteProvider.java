/*
 * Publishes one fixed, already-connected remote route with Cast and live audio/video filters, set
 * once in the constructor instead of found by Play services' network discovery.
 */
package standin.cast.media;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.internal.zzz;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MediaRouter provider that Play services publishes for a Chromecast on the
 * network (no Play services host here). It publishes one live-audio/video route for the device,
 * with the Cast control category of the given receiver app; MediaRouter names the route after this
 * class, so its id holds ".cast.media." as the app's cast-route test expects.
 */
public class StandInCastRouteProvider extends MediaRouteProvider {
    public StandInCastRouteProvider(Context context, String deviceId, String friendlyName, String receiverAppId) {
        super(context);
        IntentFilter cast = new IntentFilter();
        cast.addCategory(CastMediaControlIntent.categoryForCast(receiverAppId));
        IntentFilter audio = new IntentFilter();
        audio.addCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
        audio.addCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(deviceId, friendlyName)
                .addControlFilter(cast).addControlFilter(audio)
                .setPlaybackType(androidx.mediarouter.media.MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setVolumeHandling(androidx.mediarouter.media.MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(20).setEnabled(true).setConnectionState(androidx.mediarouter.media.MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED)
                .setExtras(deviceExtras(deviceId, friendlyName))
                .build();
        // onCreateRouteController is not overridden, so it returns null and selecting the route
        // opens no Cast session, unlike the real provider.
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    /**
     * The device record Play services puts in a Cast route's extras: a Chromecast with audio and
     * video out on loopback. CastDevice has no public constructor, so the host's one is called.
     */
    private static Bundle deviceExtras(String deviceId, String friendlyName) {
        try {
            Constructor<CastDevice> make = CastDevice.class.getDeclaredConstructor(String.class, String.class,
                    String.class, String.class, String.class, int.class, List.class, int.class, int.class,
                    String.class, String.class, int.class, String.class, byte[].class, String.class, boolean.class,
                    zzz.class);
            make.setAccessible(true);
            CastDevice device = make.newInstance(deviceId, "127.0.0.1", friendlyName, "Chromecast", "1.56", 8009,
                    new ArrayList<>(), CastDevice.CAPABILITY_VIDEO_OUT | CastDevice.CAPABILITY_AUDIO_OUT, 0,
                    null, null, -1, null, null, null, false, null);
            Bundle extras = new Bundle();
            device.putInBundle(extras);
            return extras;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
