/* Stand-in for org.fourthline.cling.transport.RouterImpl: written for this app from its calls. */
package org.fourthline.cling.transport;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.spi.DatagramIO;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.MulticastReceiver;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;

/**
 * Opens a multicast receiver per interface and a datagram socket and a stream server per bind
 * address while enabled; all of them pass what they receive to the protocol factory.
 */
public class RouterImpl implements Router {
    private static final Logger log = Logger.getLogger(Router.class.getName());

    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    protected volatile boolean enabled;
    protected final ReentrantReadWriteLock routerLock = new ReentrantReadWriteLock(true);
    protected final Lock readLock = routerLock.readLock();
    protected final Lock writeLock = routerLock.writeLock();
    protected NetworkAddressFactory networkAddressFactory;
    protected StreamClient streamClient;
    protected final Map<NetworkInterface, MulticastReceiver> multicastReceivers = new HashMap<>();
    protected final Map<InetAddress, DatagramIO> datagramIOs = new HashMap<>();
    protected final Map<InetAddress, StreamServer> streamServers = new HashMap<>();

    public RouterImpl(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    @Override
    public NetworkAddressFactory getNetworkAddressFactory() {
        return networkAddressFactory;
    }

    @Override
    public boolean enable() throws RouterException {
        lock(writeLock);
        try {
            if (enabled)
                return true;
            // When the factory finds no usable network this returns false and the router stays
            // disabled; Cling's RouterImpl throws a NoNetworkException from enable in that case.
            networkAddressFactory = configuration.createNetworkAddressFactory();
            if (!networkAddressFactory.hasUsableNetwork()) {
                log.warning("No usable network: router stays disabled");
                return false;
            }
            streamClient = configuration.createStreamClient();
            for (Iterator<InetAddress> it = networkAddressFactory.getBindAddresses(); it.hasNext(); ) {
                InetAddress address = it.next();
                try {
                    StreamServer server = configuration.createStreamServer(networkAddressFactory);
                    server.init(address, this);
                    streamServers.put(address, server);
                    DatagramIO io = configuration.createDatagramIO(networkAddressFactory);
                    io.init(address, this);
                    datagramIOs.put(address, io);
                } catch (InitializationException e) {
                    log.warning("Could not open transports on " + address + ": " + e);
                }
            }
            for (Iterator<NetworkInterface> it = networkAddressFactory.getNetworkInterfaces(); it.hasNext(); ) {
                NetworkInterface iface = it.next();
                MulticastReceiver receiver = configuration.createMulticastReceiver(networkAddressFactory);
                try {
                    receiver.init(iface, this, networkAddressFactory);
                    multicastReceivers.put(iface, receiver);
                } catch (InitializationException e) {
                    log.warning("Could not receive multicast on " + iface.getName() + ": " + e);
                }
            }
            // All transports run on the one executor from getExecutor(); Cling's RouterImpl starts
            // stream servers, datagram IOs and multicast receivers on the separate executors its
            // configuration gives for each kind.
            for (StreamServer server : streamServers.values())
                configuration.getExecutor().execute(server);
            for (DatagramIO io : datagramIOs.values())
                configuration.getExecutor().execute(io);
            for (MulticastReceiver receiver : multicastReceivers.values())
                configuration.getExecutor().execute(receiver);
            enabled = true;
            return true;
        } finally {
            unlock(writeLock);
        }
    }

    @Override
    public boolean disable() throws RouterException {
        lock(writeLock);
        try {
            if (!enabled)
                return false;
            for (MulticastReceiver receiver : multicastReceivers.values())
                receiver.stop();
            multicastReceivers.clear();
            for (StreamServer server : streamServers.values())
                server.stop();
            streamServers.clear();
            for (DatagramIO io : datagramIOs.values())
                io.stop();
            datagramIOs.clear();
            if (streamClient != null)
                streamClient.stop();
            streamClient = null;
            networkAddressFactory = null;
            enabled = false;
            return true;
        } finally {
            unlock(writeLock);
        }
    }

    @Override
    public void shutdown() throws RouterException {
        disable();
    }

    @Override
    public boolean isEnabled() throws RouterException {
        return enabled;
    }

    @Override
    public void send(OutgoingDatagramMessage message) throws RouterException {
        lock(readLock);
        try {
            if (!enabled)
                return;
            for (DatagramIO io : datagramIOs.values())
                io.send(message);
        } finally {
            unlock(readLock);
        }
    }

    @Override
    public StreamResponseMessage send(StreamRequestMessage message) throws RouterException {
        StreamClient client;
        lock(readLock);
        try {
            client = enabled ? streamClient : null;
        } finally {
            unlock(readLock);
        }
        if (client == null)
            return null;
        try {
            return client.sendRequest(message);
        } catch (InterruptedException e) {
            throw new RouterException("Sending stream request was interrupted", e);
        }
    }

    @Override
    public List getActiveStreamServers(InetAddress preferredAddress) throws RouterException {
        lock(readLock);
        try {
            List<NetworkAddress> result = new ArrayList<>();
            if (!enabled)
                return result;
            StreamServer preferred = preferredAddress == null ? null : streamServers.get(preferredAddress);
            if (preferred != null)
                result.add(new NetworkAddress(preferredAddress, preferred.getPort()));
            else
                for (Map.Entry<InetAddress, StreamServer> e : streamServers.entrySet())
                    result.add(new NetworkAddress(e.getKey(), e.getValue().getPort()));
            return result;
        } finally {
            unlock(readLock);
        }
    }

    @Override
    public void received(DatagramPacket packet) {
        if (!enabled)
            return;
        Runnable protocol = protocolFactory.createReceivingAsync(packet);
        if (protocol != null)
            configuration.getExecutor().execute(protocol);
    }

    @Override
    public StreamResponseMessage received(StreamRequestMessage request) {
        // The protocol runs on the caller's thread, here the servlet's, and its response is
        // returned; Cling's Router instead receives a UpnpStream and hands it to the stream-server
        // executor.
        return protocolFactory.receive(request);
    }

    @Override
    public void broadcast(DatagramPacket packet) throws RouterException {
        lock(readLock);
        try {
            for (DatagramIO io : datagramIOs.values())
                io.send(packet);
        } finally {
            unlock(readLock);
        }
    }

    protected int getLockTimeoutMillis() {
        return 6000;
    }

    protected void lock(Lock lock) throws RouterException {
        try {
            if (!lock.tryLock(getLockTimeoutMillis(), TimeUnit.MILLISECONDS))
                throw new RouterException("Router wasn't available exclusively after waiting " + getLockTimeoutMillis() + "ms");
        } catch (InterruptedException e) {
            throw new RouterException("Interruption while waiting for exclusive access", e);
        }
    }

    protected void unlock(Lock lock) {
        lock.unlock();
    }
}
