/* Stand-in for org.fourthline.cling.transport.spi.StreamServer: written for this app from its calls. */
package org.fourthline.cling.transport.spi;

import java.net.InetAddress;

import org.fourthline.cling.transport.Router;

/** The HTTP server for incoming GENA NOTIFY requests (and the servlets the app mounts beside it). */
public interface StreamServer<C extends StreamServerConfiguration> extends Runnable {
    /** Binds to the address. */
    void init(InetAddress bindAddress, Router router) throws InitializationException;

    int getPort();

    void stop();

    C getConfiguration();
}
