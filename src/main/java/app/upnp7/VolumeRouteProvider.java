/*
 * Publishes a single remote-playback media route whose connection state and volume come from
 * subclass hooks. Each call to disconnect rebuilds the descriptor and pushes it again. The route
 * is marked connected, with a volume, only when the renderer is available, volume-controllable, up
 * and reports a non-negative volume. scaleVolume shifts remote volumes from [rcMin..rcMax] to a
 * zero-based scale for publishing. Volumes coming back through RouteController are shifted back by
 * clampVolume or passed on as deltas, but only after reportVolumeError confirms the renderer can
 * take them.
 */
package app.upnp7;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;

import app.ContentApplication;
import app.ads.RouteProviderBase;
import feedback.FeedbackBroadcastReceiver;
import app.util.Logger2;

public abstract class VolumeRouteProvider extends RouteProviderBase {

    private static final String TAG = Logger2.tagFor(VolumeRouteProvider.class);
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    private final String routeId;
    private final String routeName;
    private String friendlyName;
    /**
     * A raw list built once in the static block and shared by every instance's route descriptor.
     */
    private static final ArrayList filters;

    protected abstract int getVolume();
    protected abstract int getMaxVolume();
    protected abstract int getMinVolume();
    protected abstract boolean isAvailable();
    protected abstract boolean isVolumeControllable();
    protected abstract boolean isDeviceUp();
    protected abstract void setVolume(int volume);
    protected abstract void updateVolume(int delta);
    
    static {
        // The first filter accepts PLAY requests for audio over http or https.
        IntentFilter f1 = new IntentFilter();
        f1.addCategory("android.media.intent.category.REMOTE_PLAYBACK");

        f1.addAction("android.media.intent.action.PLAY");
        f1.addDataScheme("http");
        f1.addDataScheme("https");
        addMimeType(f1, "audio/*");

        // The second filter covers transport controls and declares no data scheme or type.
        IntentFilter f2 = new IntentFilter();
        f2.addCategory("android.media.intent.category.REMOTE_PLAYBACK");

        f2.addAction("android.media.intent.action.SEEK");
        f2.addAction("android.media.intent.action.GET_STATUS");
        f2.addAction("android.media.intent.action.PAUSE");
        f2.addAction("android.media.intent.action.RESUME");
        f2.addAction("android.media.intent.action.STOP");

        filters = new ArrayList<>();
        filters.add(f1);
        filters.add(f2);
    }

    protected VolumeRouteProvider(Context c, String id, String name, String fn) {
        super(c);
        this.routeId = id;
        this.routeName = name;
        this.friendlyName = fn;
    }

    private static void addMimeType(IntentFilter f1, String type) {
        try {
            // The checked exception is rethrown unchecked, so a malformed literal type would make
            // class initialization fail.
            f1.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The provider descriptor always holds exactly the one route built below; validity is checked
     * only when assertions are on.
     */
    private MediaRouteProviderDescriptor buildDescriptor() {
        MediaRouteDescriptor r = createRouteDescriptor2();
        MediaRouteProviderDescriptor.Builder b = new MediaRouteProviderDescriptor.Builder();
        b.addRoute(r);
        MediaRouteProviderDescriptor p = b.build();
        if (DEBUG) {
            boolean result = p.isValid();
            if (!result)
                ContentApplication.assertFail();
        }
        return p;
    }

    private MediaRouteDescriptor createRouteDescriptor2() {
        int connectionState = MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED; // default
        // While disconnected, the published maximum falls back to getDefaultVolume, 100 unless
        // overridden.
        int maxVolume = getDefaultVolume();
        int iScaledVolume = 0;
        // Volume is published only when all these checks pass. Otherwise the route stays
        // disconnected and the volume is 0.
        if (isAvailable() && isVolumeControllable() && isDeviceUp() && getVolume() >= 0) {
            connectionState = MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED;
            int rcMin = getMinVolume();
            int rcMax = getMaxVolume();
            // Example: rcMin 10, rcMax 60 and volume 30 publish volume 20 with maximum 50; with
            // rcMin 0 and rcMax 100, both values pass through unchanged.
            iScaledVolume = scaleVolume(getVolume(), rcMin, rcMax);
            maxVolume = scaleVolume(rcMax, rcMin, rcMax);
        }
        if (DEBUG) {
            Logger2.info(
                    TAG,
                    "  createRouteDescriptor(): id=" + routeId + ", volume=" + iScaledVolume
                            + ", maxVolume=" + maxVolume + ", volumeHandling=" + 1);
        }
        // Volume handling is declared variable even when disconnected; in that state the published
        // volume is simply 0.
        MediaRouteDescriptor d = new MediaRouteDescriptor.Builder(routeId, routeName)
                .setDescription(routeName.toUpperCase()).addControlFilters(filters)
                .setPlaybackStream(AudioManager.STREAM_MUSIC)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setConnectionState(connectionState)
                .setVolume(iScaledVolume)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(maxVolume).build();

        if (DEBUG) {
            boolean result = d.isValid();
            if (!result)
                ContentApplication.assertFail();
        }
        return d;

    }
 
    /**
     * Maps volume from [rcMin..rcMax] to the Android scale [0..rcMax-rcMin]
     * @param aVolume - absolute volume, i.e. [rcMin..rcMax] 
     * @param rcMin - minimum RemoteControl volume, similar to zero
     * @param rcMax - maximum RemoteControl volume
     * @return scaled Android volume value
     */
    int scaleVolume(int aVolume, int rcMin, int rcMax) {
        // An invalid range or a volume outside [rcMin..rcMax] is an assertion failure and yields 0
        // rather than being clamped.
        if (rcMin < 0 || rcMax <= rcMin) {
            ContentApplication.assertFail();
            return 0;
        }
        if (aVolume < 0 || aVolume < rcMin || aVolume > rcMax) {
            ContentApplication.assertFail();
            return 0;
        }
        // Pure offset: aVolume 35 with rcMin 5 gives 30.
        int volIntern = aVolume - rcMin;
        if (volIntern < 0) {
            if (DEBUG)
                Logger2.warn(TAG, "aVolume too low: setting to androidVolMin=" + 0);
            return 0;
        }
        int androidVolMax = (rcMax - rcMin);
        if (volIntern > androidVolMax) {
            if (DEBUG)
                Logger2.warn(TAG, "aVolume too high: setting to androidVolMax=" + androidVolMax);
            return androidVolMax;
        }
        return volIntern;
    } 

    /**
     * Subclasses can override this to change the maximum published while disconnected.
     */
    protected int getDefaultVolume() {
        return 100;
    }

    @Override
    public void disconnect() {
        setDescriptor(buildDescriptor());
    }

    /**
     * An inner class, so it reads the outer provider's hooks and routeId; every volume request is
     * validated before reaching the subclass.
     */
    public class RouteController extends MediaRouteProvider.RouteController {

        @Override
        public void onSetVolume(int volume) {
            if (DEBUG)
                Logger2.info(TAG, "RouteController.onSetVolume: volume=" + volume + ", id=" + routeId);
            int rcMin = getMinVolume();
            int rcMax = getMaxVolume();
            boolean error = reportVolumeError(rcMin, rcMax);
            if (error)
                return;
            // The router sends a zero-based volume; clampVolume maps it back, e.g. 20 with rcMin
            // 10 and rcMax 60 becomes 30.
            setVolume(clampVolume(volume, rcMin, rcMax));
        }

        @Override
        public void onUpdateVolume(int delta) {
            if (DEBUG)
                Logger2.info(TAG, "RouteController.onUpdateVolume: delta=" + delta + ", id=" + routeId);
            int rcMin = getMinVolume();
            int rcMax = getMaxVolume();
            boolean error = reportVolumeError(rcMin, rcMax);
            if (error)
                return;
            // The delta is passed on unscaled; because scaling is a pure offset, one step means
            // the same on both scales.
            updateVolume(delta);
        }
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        if (DEBUG)
            Logger2.info(TAG, "onCreateRouteController: routeId=" + routeId);
        return new RouteController();
    }

    /**
     * The friendly name is only used in the error messages from reportVolumeError.
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * The checks run in order and the first failure decides the message. It is sent as an error
     * broadcast tagged with the runtime subclass's simple name, and true is returned so the caller
     * drops the request.
     */
    boolean reportVolumeError(int rcMin, int rcMax) {
        String err = null;
        Context c = getContext();
        if (!isAvailable())
            err = c.getString(R.string.renderer_not_available, friendlyName);
        else if (!isDeviceUp())
            err = c.getString(R.string.renderer_offline, friendlyName);
        else if (!isVolumeControllable())
            err = c.getString(R.string.volume_not_controllable, friendlyName);
        else if (getVolume() < 0)
            err = "Device not ready for volume adjustment. Try again in a few seconds";
        else if (rcMin < 0) {
            ContentApplication.assertFail();
            err = "Internal error: rcMin < 0";
        } else if (rcMax <= rcMin) {
            ContentApplication.assertFail();
            err = "Internal error: rcMax <= rcMin";
        }
        if (err == null)
            return false;
        FeedbackBroadcastReceiver.sendError(c, getClass().getSimpleName(), err);
        return true;
    }

    /**
     * @param volume - relative volume
     * @param rcMin and rcMax - remote control min/max volumes
     * @return absolute volume rcMin + volume, limited to [rcMin..rcMax]
     */
    public int clampVolume(int volume, int rcMin, int rcMax) {
        if (rcMin < 0 || rcMax <= rcMin) {
            ContentApplication.assertFail();
            return 0;
        }
        // A negative relative volume is an assertion failure and returns 0, which lies below any
        // valid rcMin above zero.
        if (volume < 0) {
            ContentApplication.assertFail();
            return 0;
        }
        // Example: volume 70 with range 10 to 60 gives 80, which is clamped to 60.
        volume += rcMin;
        if (volume < rcMin) {
            if (DEBUG)
                Logger2.warn(TAG, "volume too low: setting to rcMin=" + rcMin);
            volume = rcMin;
        } else if (volume > rcMax) {
            if (DEBUG)
                Logger2.warn(TAG, "volume too high: setting to rcMax=" + rcMax);
            volume = rcMax;
        }
        return volume;
    }

    @Override
    public String getSessionId() {
        return routeId;
    }
}
