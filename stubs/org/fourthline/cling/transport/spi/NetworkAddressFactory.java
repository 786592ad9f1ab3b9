/* Stand-in for org.fourthline.cling.transport.spi.NetworkAddressFactory: written for this app from its calls. */
package org.fourthline.cling.transport.spi;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;

/** The network interfaces and addresses the stack binds to, and the SSDP group. */
public interface NetworkAddressFactory {
    String MULTICAST_GROUP = "239.255.255.250";
    int MULTICAST_PORT = 1900;

    Iterator<NetworkInterface> getNetworkInterfaces();

    Iterator<InetAddress> getBindAddresses();

    int getStreamListenPort();

    InetAddress getMulticastGroup();

    int getMulticastPort();

    boolean hasUsableNetwork();

    /** The bind address on the same subnet as a remote address, or the first one. */
    InetAddress getLocalAddress(InetAddress remoteAddress);
}
