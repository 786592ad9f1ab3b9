/* Stand-in for org.fourthline.cling.UpnpServiceConfiguration: written for this app from its calls. */
package org.fourthline.cling;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.fourthline.cling.model.Namespace;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.transport.spi.DatagramIO;
import org.fourthline.cling.transport.spi.MulticastReceiver;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;

/** The parts and settings a UPnP stack is built from. */
public interface UpnpServiceConfiguration {
    NetworkAddressFactory createNetworkAddressFactory();

    MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory);

    DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory);

    StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory);

    StreamClient createStreamClient();

    int getRegistryMaintenanceIntervalMillis();

    Namespace getNamespace();

    /** Only services of these types are retrieved; empty for all. */
    ServiceType[] getExclusiveServiceTypes();

    /**
     * Cling's interface also declares getSyncProtocolExecutorService and more settings, such as
     * the processors and the alive interval; they are absent here.
     */
    ExecutorService getStreamServerExecutorService();

    /** Overrides the devices' own max-age; 0 keeps them until bye-bye. */
    Integer getRemoteDeviceMaxAgeSeconds();

    /** Runs the protocols, the receivers and the registry maintainer. */
    Executor getExecutor();

    void shutdown();
}
