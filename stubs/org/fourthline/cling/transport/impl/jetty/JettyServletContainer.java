/* Stand-in for org.fourthline.cling.transport.impl.jetty.JettyServletContainer: written for this app from its calls. */
package org.fourthline.cling.transport.impl.jetty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.fourthline.cling.transport.spi.ServletContainerAdapter;

/** The one Jetty server of the process; the stream server adds a connector for each bind address. */
public class JettyServletContainer implements ServletContainerAdapter {
    private static final Logger log = Logger.getLogger(JettyServletContainer.class.getName());
    public static final JettyServletContainer INSTANCE = new JettyServletContainer();

    protected Server server;

    private JettyServletContainer() {
        server = new Server();
    }

    /** The Jetty server. */
    public synchronized Server getServer() {
        return server;
    }

    @Override
    public synchronized void setExecutorService(ExecutorService executorService) {
        if (!server.isStarted() && !server.isStarting())
            server.setThreadPool(threadPool(executorService));
    }

    /** The executor as Jetty's thread pool; stopping Jetty leaves the executor to its owner. */
    static ThreadPool threadPool(final ExecutorService executor) {
        return new ExecutorThreadPool(new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                executor.execute(command);
            }

            @Override
            public void shutdown() {
            }

            @Override
            public List<Runnable> shutdownNow() {
                return Collections.emptyList();
            }

            @Override
            public boolean isShutdown() {
                return executor.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return executor.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return true;
            }
        });
    }

    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost(host);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        if (server.isStarted()) {
            try {
                connector.start();
            } catch (Exception e) {
                throw new IOException("Could not start connector on " + host + ":" + port, e);
            }
        }
        return connector.getLocalPort();
    }

    @Override
    public synchronized String getState() {
        return server.getState();
    }

    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        if (server.getHandler() != null)
            return;
        ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.NO_SESSIONS);
        context.addServlet(new ServletHolder(servlet), mapping(contextPath));
    }

    /**
     * Mounts the router's servlet under contextPath and three more servlets under their own paths,
     * all in one context at the root.
     */
    public synchronized void registerServlets(String contextPath, Servlet router, String path1, Servlet servlet1,
                               String path2, Servlet servlet2, String path3, Servlet servlet3) {
        // Cling's JettyServletContainer has no method for several servlets. Like registerServlet,
        // this returns early once a handler exists, so only the first call to either one takes
        // effect.
        if (server.getHandler() != null)
            return;
        ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.NO_SESSIONS);
        context.addServlet(new ServletHolder(router), mapping(contextPath));
        context.addServlet(new ServletHolder(servlet1), mapping(path1));
        context.addServlet(new ServletHolder(servlet2), mapping(path2));
        context.addServlet(new ServletHolder(servlet3), mapping(path3));
    }

    private static String mapping(String path) {
        if (path == null || path.isEmpty() || path.equals("/"))
            return "/*";
        return (path.endsWith("/") ? path.substring(0, path.length() - 1) : path) + "/*";
    }

    @Override
    public synchronized void startIfNotRunning() {
        if (server.isStarted() || server.isStarting())
            return;
        try {
            server.start();
        } catch (Exception e) {
            log.severe("Could not start Jetty: " + e);
            throw new RuntimeException(e);
        }
    }

    /** Stops the server and makes a fresh one, so that a later start begins without old connectors. */
    @Override
    public synchronized void stopIfRunning() {
        try {
            server.stop();
            if (server.getConnectors() != null)
                for (Connector connector : server.getConnectors())
                    connector.close();
        } catch (Exception e) {
            log.warning("Could not stop Jetty: " + e);
        }
        server = new Server();
    }
}
