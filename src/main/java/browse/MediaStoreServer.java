/*
 * Runs one embedded Jetty server with both servlets under a root context. start builds and starts
 * it, then publishes the bound port; stop withdraws the port before stopping; refresh starts a new
 * server when the current one is gone or not running. All three lock the instance, so the field
 * and the port change together.
 */
package browse;

import android.content.Context;

import app.httpserver.MediaStreamServlet;
import app.stream2.DlnaStreamServlet;
import app.util.Logger2;
import media.library.MediaStoreProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The HTTP server on this device that the local players read from: "/msp" (media store and file
 * streams) and the DLNA stream path, on localhost at a port the system picks. The port is
 * published as MediaStoreProvider.localPort, which the "localhost:port" media URLs are built from.
 */
public class MediaStoreServer {
    private static final String TAG = "MediaStoreServer";

    private Server server;

    public static MediaStoreServer create() {
        return new MediaStoreServer();
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        Context context = app.ContentApplication.getAppContext();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which is known only after start.
        connector.setPort(0);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        handler.addServlet(new ServletHolder(new MediaStreamServlet(context)), "/msp/*");
        handler.addServlet(new ServletHolder(new DlnaStreamServlet(context)), DlnaStreamServlet.basePath + "/*");
        Server s = new Server();
        s.addConnector(connector);
        s.setHandler(handler);
        try {
            s.start();
            // The field is set only after a successful start. A failure therefore leaves it null
            // and publishes no port, and a later refresh tries again.
            server = s;
            MediaStoreProvider.localPort = connector.getLocalPort();
        } catch (Exception e) {
            Logger2.error(TAG, "start(): " + e);
        }
    }

    public synchronized void stop() {
        Server s = server;
        server = null;
        // The port is zeroed before stopping so it is not read for a server that is shutting down.
        MediaStoreProvider.localPort = 0;
        if (s != null) {
            try {
                s.stop();
            } catch (Exception e) {
                Logger2.error(TAG, "stop(): " + e);
            }
        }
    }

    /**
     * Starts the server again when it is not running, so the published port is live.
     */
    public synchronized void refresh(Context context) {
        if ((server == null) || !server.isRunning()) {
            // The field is cleared because start returns at once while it is non-null.
            server = null;
            start();
        }
    }
}
