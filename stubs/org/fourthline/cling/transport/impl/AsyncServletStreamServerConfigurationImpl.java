/* Stand-in for org.fourthline.cling.transport.impl.AsyncServletStreamServerConfigurationImpl: written for this app from its calls. */
package org.fourthline.cling.transport.impl;

import org.fourthline.cling.transport.spi.ServletContainerAdapter;
import org.fourthline.cling.transport.spi.StreamServerConfiguration;

/**
 * Holds no async timeout, unlike Cling's configuration, which also carries asyncTimeoutSeconds.
 */
public class AsyncServletStreamServerConfigurationImpl implements StreamServerConfiguration {
    protected final ServletContainerAdapter servletContainerAdapter;
    protected final int listenPort;

    public AsyncServletStreamServerConfigurationImpl(ServletContainerAdapter servletContainerAdapter, int listenPort) {
        this.servletContainerAdapter = servletContainerAdapter;
        this.listenPort = listenPort;
    }

    /** 0 for any free port. */
    public int getListenPort() {
        return listenPort;
    }

    public ServletContainerAdapter getServletContainerAdapter() {
        return servletContainerAdapter;
    }
}
