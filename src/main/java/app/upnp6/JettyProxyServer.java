package app.upnp6;

import app.ContentApplication;

import app.httpserver.ConfigurableStreamServer;
import app.httpserver.MediaStreamServlet;

import app.media.proxy.MediaProxyServlet;

import app.stream2.DlnaStreamServlet;

import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;

/**
 * Sets up the UPnP stream server so that, on the same host address as the servlet built from the
 * router, it also mounts servlets for media streaming, a media proxy and DLNA streaming, each
 * under its own path.
 */
public class JettyProxyServer extends ConfigurableStreamServer {

    public JettyProxyServer(AsyncServletStreamServerConfigurationImpl configuration) {
        super(configuration);
    }

    @Override
    protected void configureConnector(
            JettyServletContainer container, String hostAddress, Router router) {

        // The arguments are the host address and the router's servlet, then pairs of path and
        // servlet: /msp, /mediaproxy, and the path that DlnaStreamServlet declares.
        container.registerServlets(
                hostAddress, createServlet(router),
                "/msp", new MediaStreamServlet(ContentApplication.getAppContext()),
                "/mediaproxy", new MediaProxyServlet(),
                DlnaStreamServlet.basePath, new DlnaStreamServlet(ContentApplication.getAppContext())
        );
    }
}
