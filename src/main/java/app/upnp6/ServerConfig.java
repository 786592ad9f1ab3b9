package app.upnp6;

import app.ContentApplication;

import app.httpserver.UpnpServiceConfiguration2;

import app.upnp4.DescriptorSettings;

import org.fourthline.cling.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamServer;

/**
 * Configures the UPnP service with registry maintenance every 30 seconds and a Jetty-backed stream
 * server on the network address factory's listen port. The remote device max age comes from
 * customPort, which the constructor sets from the UPnP enabled setting.
 */
public class ServerConfig extends UpnpServiceConfiguration2 {

    public ServerConfig() {
        // This runs in the constructor, so customPort is set before any getter reads it.
        configureFlag();
    }

    private void configureFlag() {
        // customPort becomes 0 when UPnP is enabled and null otherwise. getRemoteDeviceMaxAgeSeconds() returns it as is.
        boolean embedded = DescriptorSettings.isUpnpEnabled(ContentApplication.getAppContext());
        if (embedded) {
            customPort = 0;
        } else {
            customPort = null;
        }
    }

    @Override
    public int getRegistryMaintenanceIntervalMillis() {
        // This is in milliseconds, so the interval is 30 seconds.
        return 30000;
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        // Every call builds a new server that uses Jetty's shared container and the listen port
        // chosen by the network address factory.
        return new JettyProxyServer(
                new AsyncServletStreamServerConfigurationImpl(
                        JettyServletContainer.INSTANCE,
                        networkAddressFactory.getStreamListenPort()
                )
        );
    }

    @Override
    public Integer getRemoteDeviceMaxAgeSeconds() {
        return customPort;
    }

}
