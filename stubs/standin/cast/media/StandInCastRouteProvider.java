package standin.cast.media;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;

import com.google.android.gms.cast.CastMediaControlIntent;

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
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }
}
