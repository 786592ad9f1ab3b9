/*
 * Abstract playback target bound to one route device and to the music service, whose reference
 * detachService can clear. Subclasses implement transport control, status reporting and device
 * capabilities. The base class adds route switching, delegates repeat and shuffle to the playback
 * manager, and builds 30-second skips on getVolume and setVolume. All renderers share one serial
 * executor, so queued work runs one task at a time.
 */
package app.upnp7;

import androidx.mediarouter.media.MediaRouter;

import app.ads.RouteProviderBase;
import app.cast.CastPlayback;
import android.support.v4.media.session.MediaSessionCompat;

import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import app.util.CompletionListener;
import app.util.ThreadUtils;

import com.evdelin.mediarenderer.service.MusicService;

import java.util.concurrent.Executor;

public abstract class Renderer {
    public static String prepareCategory = "FR_CATEGORY_PREPARE_RENDERER";
    /**
     * Tasks submitted from any renderer run in submission order and never concurrently.
     */
    public static final Executor executor = new ThreadUtils.SerialExecutor();

    protected final RouteDevice device;
    /**
     * Not final: detachService sets it to null, so methods copy it to a local and check for null
     * before use.
     */
    protected MusicService service;

    public Renderer(MusicService service, RouteDevice device) {
        this.service = service;
        this.device = device;
    }

    private static Renderer current;

    public static void setCurrent(Renderer renderer) {
    }

    public static Renderer getCurrent() {
        return current;
    }

    /**
     * With a provider, this disconnects it and selects the first router route whose id contains
     * the provider's session id, if one exists. With null it returns to the local route. It does
     * nothing once the service has been detached.
     */
    protected void handleCommand(RouteProviderBase provider) {
        MusicService weakRef = this.service;
        if (weakRef == null) {
            return;
        }
        if (provider != null) {
            provider.disconnect();

            MediaRouter.RouteInfo route = RouteUtil.findRouteContaining(provider.getSessionId());
            if (route != null) {
                // The field is read again because the service may have been detached during the
                // disconnect and route lookup.
                MusicService latest = this.service;
                if (latest != null) {
                    latest.selectNonLocalRoute(route);
                }
            }
        } else {
            weakRef.selectLocalRoute();
        }
    }

    public String getDebugInfo() {
        return "NO DEBUG INFO AVAILABLE FOR: " + getClass().getSimpleName();
    }

    public RouteDevice getDevice() {
        return device;
    }

    public MusicService getService() {
        return this.service;
    }

    /**
     * After this, handleCommand returns at once and subclass calls that need the service do
     * nothing.
     */
    public void detachService() {
        this.service = null;
    }

    /**
     * Toggles the queue's shuffle mode and returns the new mode.
     */
    public boolean toggleShuffle() {
        MusicService s = this.service;
        MediaSessionCompat session = (s == null) ? null : s.getMediaSession();
        return PlaybackManager.getInstance().bindController(s, (session == null) ? null : session.getController());
    }

    public void toggleRepeat() {
        PlaybackManager.getInstance().cycleRepeatMode();
    }

    /**
     * Seeks 30 s back (not before the start); getVolume is the track position, setVolume seeks.
     */
    public void rewind() {
        int pos = getVolume();
        if (pos >= 0) {
            setVolume(Math.max(0, pos - 30000));
        }
    }

    /**
     * Adds 30000 ms with no upper bound, e.g. 50000 becomes 80000. A negative value from getVolume
     * means nothing is moved.
     */
    public void fastForward() {
        int pos = getVolume();
        if (pos >= 0) {
            setVolume(pos + 30000);
        }
    }

    public abstract void start();

    public abstract void sendCommand(CastPlayback playback, Object o);

    public abstract void setPaused(boolean playOnFocusGain);

    public abstract boolean isBuffering();

    public abstract boolean isLoaded();

    public abstract boolean isPaused();

    public abstract boolean isPlaying();

    public abstract boolean isIdle();

    public abstract int getVolume();

    public abstract void reset();

    public abstract boolean isConnected2();

    public abstract void stopPlayback();

    public abstract void connect2();

    public abstract void disconnect();

    public abstract void setCallback(CompletionListener callback);

    public abstract void prepare2(QueueItem queueItem);

    public abstract int getState();

    public abstract void setUri(String streamUrl);

    public abstract void playFrom(QueueItem item, long position,
                                  StatusListener statusListener);

    public abstract void resume();

    public abstract void pause2();

    public abstract void stop2();

    public abstract boolean isReady();

    public abstract boolean updateTransport(boolean updateState, boolean force);

    public abstract QueueItem getCurrentTrack();

    public abstract boolean isSupported(int capability);

    public abstract void stopPlayer(boolean notifyListeners);

    public abstract void setVolume(int volume);

    public abstract long getDuration();

    public abstract int getVolumeLevel();

    public abstract void addStatusListener(StatusListener listener);

    public abstract void addEventListener(EventListener eventListener);

    public abstract DeviceCaps getDeviceCaps();

    public abstract void setRepeat(int shuffleMode);

    public abstract void setShuffle(int shuffleMode);

    public abstract boolean isPrepared();

    public abstract void setDeviceName(String routeName);

    public abstract void queueTrack(QueueItem queueItem);

    public abstract void play2();

    /**
     * Callbacks through which a renderer reports track changes, errors, URI changes, progress and
     * state changes.
     */
    public interface EventListener {
        void onTrackChanged(String nowPlaying, long duration, String nextTrackUrl, Object context);

        void onError(String error, String nextTrackUrl, int errorCause);

        void onUriChanged(String uri);

        void onProgress(String uri, int progress);

        void onStateChanged(String state);
    }

    /**
     * Callback for a single playback request started through playFrom.
     */
    public interface StatusListener {
        void onComplete2();

        void onStatus(String status);
    }

    public abstract void seekTo2(int position);

    public abstract boolean isSeekable();
}
