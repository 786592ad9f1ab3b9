package standin.cast;

import android.content.Context;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast session that the Play services host hands the app when a Chromecast is
 * connected (no host or device can be had here). It is connected from its creation until end(),
 * gives the app the stand-in device's media client while connected, and keeps the receiver volume,
 * telling the registered Cast.Listeners when it changes.
 */
public class StandInCastSession extends CastSession {
    private final StandInChromecast device;
    private final CopyOnWriteArrayList<Cast.Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected = true;
    private volatile double volume = 0.5;

    public StandInCastSession(Context context, String sessionId, StandInChromecast device) {
        super(context, "standin", sessionId, null, null, null);
        this.device = device;
    }

    @Override public RemoteMediaClient getRemoteMediaClient() {
        return connected ? device : null;
    }

    @Override public boolean isConnected() {
        return connected;
    }

    @Override public boolean isConnecting() {
        return false;
    }

    @Override public boolean isDisconnected() {
        return !connected;
    }

    @Override public boolean isSuspended() {
        // This is always false here; a real session is suspended while its connection to the
        // device is lost.
        return false;
    }

    @Override public double getVolume() {
        return volume;
    }

    @Override public void setVolume(double level) {
        volume = level;
        for (Cast.Listener listener : listeners) {
            // Listeners hear at once, on the caller's thread; a real session sends the level to
            // the receiver and reports the change only when the receiver's status comes back.
            listener.onVolumeChanged();
        }
    }

    @Override public void addCastListener(Cast.Listener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override public void removeCastListener(Cast.Listener listener) {
        listeners.remove(listener);
    }

    /** Ends the session; with stopCasting the device's player stops too. */
    @Override protected void end(boolean stopCasting) {
        if (stopCasting) device.stop();
        connected = false;
    }

    /** The host ending the session, e.g. the device going away. */
    public void endSession(boolean stopCasting) {
        end(stopCasting);
    }
}
