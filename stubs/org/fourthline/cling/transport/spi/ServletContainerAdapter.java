/* Stand-in for org.fourthline.cling.transport.spi.ServletContainerAdapter: written for this app from its calls. */
package org.fourthline.cling.transport.spi;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

/** A servlet container the stream server runs in. */
public interface ServletContainerAdapter {
    void setExecutorService(ExecutorService executorService);

    /** Listens on host:port (0 = any free port) and returns the bound port. */
    int addConnector(String host, int port) throws IOException;

    /** The container's life-cycle state, "STARTED" when it serves. */
    String getState();

    void registerServlet(String contextPath, Servlet servlet);

    void startIfNotRunning();

    void stopIfRunning();
}
