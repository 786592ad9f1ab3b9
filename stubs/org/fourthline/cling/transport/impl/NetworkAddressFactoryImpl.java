/* Stand-in for org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl: written for this app from its calls. */
package org.fourthline.cling.transport.impl;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.fourthline.cling.transport.spi.NetworkAddressFactory;

/**
 * Finds the usable IPv4 interfaces and their addresses. The system properties
 * org.fourthline.cling.network.useInterfaces and .useAddresses (comma separated) restrict the choice;
 * an interface named there may be the loopback one.
 */
public class NetworkAddressFactoryImpl implements NetworkAddressFactory {
    public static final String SYSTEM_PROPERTY_NET_IFACES = "org.fourthline.cling.network.useInterfaces";
    public static final String SYSTEM_PROPERTY_NET_ADDRESSES = "org.fourthline.cling.network.useAddresses";
    private static final Logger log = Logger.getLogger(NetworkAddressFactoryImpl.class.getName());

    protected final Set<String> useInterfaces = new HashSet<>();
    protected final Set<String> useAddresses = new HashSet<>();
    public final List<NetworkInterface> networkInterfaces = new ArrayList<>();
    protected final List<InetAddress> bindAddresses = new ArrayList<>();
    protected int streamListenPort;

    public NetworkAddressFactoryImpl(int streamListenPort) {
        useInterfaces.addAll(split(System.getProperty(SYSTEM_PROPERTY_NET_IFACES)));
        useAddresses.addAll(split(System.getProperty(SYSTEM_PROPERTY_NET_ADDRESSES)));
        this.streamListenPort = streamListenPort;
        discoverNetworkInterfaces();
        discoverBindAddresses();
        if (networkInterfaces.isEmpty() || bindAddresses.isEmpty())
            log.warning("No usable network interface or IPv4 address found");
    }

    private static List<String> split(String s) {
        return s == null || s.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(s.trim().split("\\s*,\\s*"));
    }

    protected void discoverNetworkInterfaces() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (isUsableNetworkInterface(iface, useInterfaces.contains(iface.getName()))) {
                    synchronized (networkInterfaces) {
                        networkInterfaces.add(iface);
                    }
                }
            }
        } catch (SocketException e) {
            log.warning("Could not list network interfaces: " + e);
        }
    }

    protected boolean isUsableNetworkInterface(NetworkInterface iface, boolean loopbackAllowed) {
        try {
            // A loopback interface passes this check when it is named in useInterfaces; Cling's
            // factory skips loopback interfaces in every case.
            if (!iface.isUp() || (iface.isLoopback() && !loopbackAllowed))
                return false;
            if (!useInterfaces.isEmpty() && !useInterfaces.contains(iface.getName()))
                return false;
            String name = iface.getName().toLowerCase(Locale.ROOT);
            // Only these name patterns are excluded; Cling's factory also skips names starting
            // with vboxnet and ppp, but not docker.
            if (name.startsWith("vmnet") || name.startsWith("vnic") || name.startsWith("docker")
                || (iface.getDisplayName() != null && iface.getDisplayName().toLowerCase(Locale.ROOT).contains("virtual")))
                return false;
            for (InetAddress address : Collections.list(iface.getInetAddresses()))
                if (address instanceof Inet4Address)
                    return true;
        } catch (SocketException e) {
            log.warning("Could not read interface " + iface + ": " + e);
        }
        return false;
    }

    protected void discoverBindAddresses() {
        synchronized (networkInterfaces) {
            for (NetworkInterface iface : networkInterfaces)
                for (InetAddress address : Collections.list(iface.getInetAddresses()))
                    if (address instanceof Inet4Address && (useAddresses.isEmpty() || useAddresses.contains(address.getHostAddress())))
                        bindAddresses.add(address);
        }
    }

    @Override
    public Iterator<NetworkInterface> getNetworkInterfaces() {
        synchronized (networkInterfaces) {
            return new ArrayList<>(networkInterfaces).iterator();
        }
    }

    @Override
    public Iterator<InetAddress> getBindAddresses() {
        return new ArrayList<>(bindAddresses).iterator();
    }

    @Override
    public int getStreamListenPort() {
        return streamListenPort;
    }

    @Override
    public InetAddress getMulticastGroup() {
        try {
            return InetAddress.getByName(MULTICAST_GROUP);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getMulticastPort() {
        return MULTICAST_PORT;
    }

    @Override
    public boolean hasUsableNetwork() {
        return !networkInterfaces.isEmpty() && !bindAddresses.isEmpty();
    }

    @Override
    public InetAddress getLocalAddress(InetAddress remoteAddress) {
        synchronized (networkInterfaces) {
            for (NetworkInterface iface : networkInterfaces)
                for (InterfaceAddress ia : iface.getInterfaceAddresses())
                    if (bindAddresses.contains(ia.getAddress()) && remoteAddress != null
                        && sameSubnet(ia.getAddress(), remoteAddress, ia.getNetworkPrefixLength()))
                        return ia.getAddress();
        }
        return bindAddresses.isEmpty() ? null : bindAddresses.get(0);
    }

    private static boolean sameSubnet(InetAddress a, InetAddress b, int prefix) {
        byte[] x = a.getAddress(), y = b.getAddress();
        if (x.length != y.length)
            return false;
        for (int bit = 0; bit < prefix; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((x[bit / 8] & mask) != (y[bit / 8] & mask))
                return false;
        }
        return true;
    }
}
