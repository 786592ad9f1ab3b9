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
    /** enabled */
    protected volatile boolean c;
    protected final ReentrantReadWriteLock routerLock = new ReentrantReadWriteLock(true);
    protected final Lock readLock = routerLock.readLock();
    /** writeLock */
    protected final Lock f = routerLock.writeLock();
    /** networkAddressFactory */
    protected NetworkAddressFactory g;
    protected StreamClient streamClient;
    /** multicastReceivers */
    protected final Map<NetworkInterface, MulticastReceiver> i = new HashMap<>();
    /** datagramIOs */
    protected final Map<InetAddress, DatagramIO> j = new HashMap<>();
    /** streamServers */
    protected final Map<InetAddress, StreamServer> k = new HashMap<>();

    public RouterImpl(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
    }

    @Override
    public UpnpServiceConfiguration c() {
        return configuration;
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    @Override
    public NetworkAddressFactory getNetworkAddressFactory() {
        return g;
    }

    @Override
    public boolean a() throws RouterException {
        h(f);
        try {
            if (c)
                return true;
            g = configuration.createNetworkAddressFactory();
            if (!g.hasUsableNetwork()) {
                log.warning("No usable network: router stays disabled");
                return false;
            }
            streamClient = configuration.createStreamClient();
            for (Iterator<InetAddress> it = g.c(); it.hasNext(); ) {
                InetAddress address = it.next();
                try {
                    StreamServer server = configuration.createStreamServer(g);
                    server.f0(address, this);
                    k.put(address, server);
                    DatagramIO io = configuration.createDatagramIO(g);
                    io.init(address, this);
                    j.put(address, io);
                } catch (InitializationException e) {
                    log.warning("Could not open transports on " + address + ": " + e);
                }
            }
            for (Iterator<NetworkInterface> it = g.a(); it.hasNext(); ) {
                NetworkInterface iface = it.next();
                MulticastReceiver receiver = configuration.createMulticastReceiver(g);
                try {
                    receiver.init(iface, this, g);
                    i.put(iface, receiver);
                } catch (InitializationException e) {
                    log.warning("Could not receive multicast on " + iface.getName() + ": " + e);
                }
            }
            for (StreamServer server : k.values())
                configuration.getExecutor().execute(server);
            for (DatagramIO io : j.values())
                configuration.getExecutor().execute(io);
            for (MulticastReceiver receiver : i.values())
                configuration.getExecutor().execute(receiver);
            c = true;
            return true;
        } finally {
            q(f);
        }
    }

    @Override
    public boolean b() throws RouterException {
        h(f);
        try {
            if (!c)
                return false;
            for (MulticastReceiver receiver : i.values())
                receiver.stop();
            i.clear();
            for (StreamServer server : k.values())
                server.stop();
            k.clear();
            for (DatagramIO io : j.values())
                io.stop();
            j.clear();
            if (streamClient != null)
                streamClient.stop();
            streamClient = null;
            g = null;
            c = false;
            return true;
        } finally {
            q(f);
        }
    }

    @Override
    public void shutdown() throws RouterException {
        b();
    }

    @Override
    public boolean g() throws RouterException {
        return c;
    }

    @Override
    public void k(OutgoingDatagramMessage message) throws RouterException {
        h(readLock);
        try {
            if (!c)
                return;
            for (DatagramIO io : j.values())
                io.send(message);
        } finally {
            q(readLock);
        }
    }

    @Override
    public StreamResponseMessage n(StreamRequestMessage message) throws RouterException {
        StreamClient client;
        h(readLock);
        try {
            client = c ? streamClient : null;
        } finally {
            q(readLock);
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
    public List m(InetAddress preferredAddress) throws RouterException {
        h(readLock);
        try {
            List<NetworkAddress> result = new ArrayList<>();
            if (!c)
                return result;
            StreamServer preferred = preferredAddress == null ? null : k.get(preferredAddress);
            if (preferred != null)
                result.add(new NetworkAddress(preferredAddress, preferred.getPort()));
            else
                for (Map.Entry<InetAddress, StreamServer> e : k.entrySet())
                    result.add(new NetworkAddress(e.getKey(), e.getValue().getPort()));
            return result;
        } finally {
            q(readLock);
        }
    }

    @Override
    public void received(DatagramPacket packet) {
        if (!c)
            return;
        Runnable protocol = protocolFactory.createReceivingAsync(packet);
        if (protocol != null)
            configuration.getExecutor().execute(protocol);
    }

    @Override
    public StreamResponseMessage received(StreamRequestMessage request) {
        return protocolFactory.receive(request);
    }

    @Override
    public void broadcast(DatagramPacket packet) throws RouterException {
        h(readLock);
        try {
            for (DatagramIO io : j.values())
                io.send(packet);
        } finally {
            q(readLock);
        }
    }

    /** getLockTimeoutMillis */
    protected int e() {
        return 6000;
    }

    /** lock */
    protected void h(Lock lock) throws RouterException {
        try {
            if (!lock.tryLock(e(), TimeUnit.MILLISECONDS))
                throw new RouterException("Router wasn't available exclusively after waiting " + e() + "ms");
        } catch (InterruptedException e) {
            throw new RouterException("Interruption while waiting for exclusive access", e);
        }
    }

    /** unlock */
    protected void q(Lock lock) {
        lock.unlock();
    }
}
