/*
 * Process-wide holder of one MediaStoreServer, which it starts on demand when no local port has
 * been published yet.
 */
package cast;

import android.content.Context;

import browse.MediaStoreServer;
import media.library.MediaStoreProvider;

/**
 * Keeps the app's localhost media server running for callers outside MusicService, such as the
 * playback diagnostics probing a "http://localhost:" media URL.
 */
public class CastManager {
    private static final CastManager instance = new CastManager();
    private final MediaStoreServer server = MediaStoreServer.create();

    public static CastManager getInstance() {
        return instance;
    }

    /** Starts the server here only when no port has been published yet. */
    public synchronized void ensureStarted(Context context) {
        // A nonzero port means some server has already published itself, so nothing is started.
        if (MediaStoreProvider.localPort == 0) {
            server.refresh(context);
        }
    }
}
