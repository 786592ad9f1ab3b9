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
    /** An application with the media router the renderers share; its other hooks are not reached here. */
    public static class App extends app.media3.BaseApplication {
        @Override public void onCreate() {
            super.onCreate();
            // as the app's start does: the library database schema, the renderer registry's library factory
            app.database.DatabaseHelper.setSchema(new privilor.MediaLibrarySchema());
            app.player.RendererRegistry.init(this, new app.settings2.MediaRendererFactory());
        }
        @Override protected String[] getAllowedAppHashes() { return new String[0]; }
        @Override protected String[] getAllowedDeviceIds() { return new String[0]; }
        @Override protected String[] getAllowedStoreHashes() { return new String[0]; }
        @Override protected Class getDefaultActivityClass() { return null; }
        @Override protected void onBinderAttached(android.os.IBinder binder) { }
        @Override public void onPlaybackChanged(app.media.Session session, boolean success) { }
        @Override protected Class getSettingsActivityClass() { return null; }
        @Override public Class getServiceClass() { return null; }
        @Override public app.media3.WidgetProviderBase createWidgetProvider(android.app.Application application) { return null; }
        @Override public String getBuildVariant() { return "test"; }
        @Override public void initialize() { }
        @Override public boolean isEnabled() { return false; }
        @Override public void onActivityStarted(androidx.appcompat.app.AppCompatActivity activity) { }
        @Override public void onContextReady(Context context) { }
        @Override public void onPlaybackRequested(androidx.appcompat.app.AppCompatActivity activity, app.media.Listing item) { }
        @Override public void onViewAttached(androidx.appcompat.app.AppCompatActivity activity, android.view.View view, String data, boolean currentPlaylist) { }
        @Override public void onActivityPaused(androidx.appcompat.app.AppCompatActivity activity) { }
        @Override public void onContextConfigured(Context context, int eventId) { }
        @Override public long getStartupTime() { return app.settings.CastPreferences.getGaplessMaxBitrate(); }
        @Override public void restart(Context context) { }
        @Override public String getActivityName(android.app.Activity activity) { return activity.getLocalClassName(); }
        @Override protected Class getAppClass() { return App.class; }
        @Override public String getProductId() { return "test"; }
        @Override public int getIconRes() { return 0; }
    }

    static volatile StandInCastSession current;
    static final CopyOnWriteArrayList<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();

    static void startSession(StandInCastSession session, String sessionId) {
        current = session;
        for (SessionManagerListener listener : listeners) listener.onSessionStarted(session, sessionId);
    }

    static void endSession(boolean stopCasting) {
        StandInCastSession session = current;
        session.endSession(stopCasting);
        for (SessionManagerListener listener : listeners) listener.onSessionEnded(session, 0);
    }

    @Implements(CastContext.class)
    public static class ShadowCastContext {
        @Implementation
        public static CastContext getSharedInstance(Context context) {
            return Shadow.newInstanceOf(CastContext.class);
        }

        @Implementation
        public SessionManager getSessionManager() {
            return Shadow.newInstanceOf(SessionManager.class);
        }

        @Implementation
        public int getCastState() {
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
