/* Stand-in for org.fourthline.cling.DefaultUpnpServiceConfiguration: written for this app from its calls. */
package org.fourthline.cling;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fourthline.cling.model.Namespace;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerImpl;
import org.fourthline.cling.transport.impl.DatagramIOImpl;
import org.fourthline.cling.transport.impl.MulticastReceiverImpl;
import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientImpl;
import org.fourthline.cling.transport.spi.DatagramIO;
import org.fourthline.cling.transport.spi.MulticastReceiver;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;

/** Jetty stream server and client, plain sockets for SSDP, one cached thread pool for everything. */
public class DefaultUpnpServiceConfiguration implements UpnpServiceConfiguration {
    private final int streamListenPort;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Namespace namespace = new Namespace();

    public DefaultUpnpServiceConfiguration() {
        this(0);
    }

    public DefaultUpnpServiceConfiguration(int streamListenPort) {
        this.streamListenPort = streamListenPort;
    }

    @Override
    public NetworkAddressFactory createNetworkAddressFactory() {
        return createNetworkAddressFactory(streamListenPort);
    }

    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort) {
        return new NetworkAddressFactoryImpl(streamListenPort);
    }

    @Override
    public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
        // Ignores the network address factory, where Cling configures the receiver with the
        // factory's multicast group and port.
        return new MulticastReceiverImpl();
    }

    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
        // Likewise ignores the factory and builds the datagram IO with no configuration.
        return new DatagramIOImpl();
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        // Cling's own default uses the JDK's HTTP server and a URLConnection client; Jetty is what
        // its Android configuration picks.
        return new AsyncServletStreamServerImpl(new AsyncServletStreamServerConfigurationImpl(
            JettyServletContainer.INSTANCE, networkAddressFactory.getStreamListenPort()));
    }

    @Override
    public StreamClient createStreamClient() {
        return new StreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    public int getRegistryMaintenanceIntervalMillis() {
        return 1000;
    }

    @Override
    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public ServiceType[] getExclusiveServiceTypes() {
        return new ServiceType[0];
    }

    public ExecutorService getSyncProtocolExecutorService() {
        return executor;
    }

    @Override
    public ExecutorService getStreamServerExecutorService() {
        return executor;
    }

    @Override
    public Integer getRemoteDeviceMaxAgeSeconds() {
        return null;
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public void shutdown() {
        executor.shutdownNow();
    }
}
