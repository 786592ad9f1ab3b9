/*
 * Stands in for the Play services Cast framework through Robolectric shadows of CastContext and
 * SessionManager. All state is static: the test starts or ends a session with startSession and
 * endSession, the shadows report that session back to the app, and the listeners the app
 * registered through the SessionManager are told of each change. Tests must clear this state
 * afterwards.
 */
package app.upnp7;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import standin.cast.StandInCastSession;

/**
 * The Play services host as the app reaches it through the served CastContext and its
 * SessionManager (Robolectric shadows): one current stand-in session and the app's session listeners.
 */
public final class CastHost {
    /**
     * Volatile because the test thread writes it while the app's threads read it through the
     * shadows.
     */
    static volatile StandInCastSession current;
    /**
     * Copy-on-write, so a listener can add or remove itself while the session change is being
     * delivered.
     */
    static final CopyOnWriteArrayList<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();

    static void startSession(StandInCastSession session, String sessionId) {
        // Set before notifying, so a listener that asks the SessionManager for the current session
        // already gets this one.
        current = session;
        for (SessionManagerListener listener : listeners) listener.onSessionStarted(session, sessionId);
    }

    static void endSession(boolean stopCasting) {
        StandInCastSession session = current;
        // Needs a current session; it stays set afterwards and is reported with error code 0.
        session.endSession(stopCasting);
        for (SessionManagerListener listener : listeners) listener.onSessionEnded(session, 0);
    }

    @Implements(CastContext.class)
    public static class ShadowCastContext {
        @Implementation
        public static CastContext getSharedInstance(Context context) {
            // Each call gives a new shadowed instance; since all state is static, every instance
            // sees the same session.
            return Shadow.newInstanceOf(CastContext.class);
        }

        @Implementation
        public SessionManager getSessionManager() {
            return Shadow.newInstanceOf(SessionManager.class);
        }

        @Implementation
        public int getCastState() {
            // Connected only while there is a session and that session says it is connected.
            return current != null && current.isConnected() ? CastState.CONNECTED : CastState.NOT_CONNECTED;
        }
    }

    @Implements(SessionManager.class)
    public static class ShadowSessionManager {
        @Implementation
        public CastSession getCurrentCastSession() {
            return current;
        }

        @Implementation
        public Session getCurrentSession() {
            return current;
        }

        @Implementation
        public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            // addIfAbsent keeps a listener registered twice from getting each event twice; the
            // session type is ignored.
            listeners.addIfAbsent(listener);
        }

        @Implementation
        public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            listeners.remove(listener);
        }

        @Implementation
        public void endCurrentSession(boolean stopCasting) {
            endSession(stopCasting);
        }
    }
}
