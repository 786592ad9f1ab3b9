// Stand-in for org.fourthline.cling.model.NetworkAddress: written for this app from its calls.
package org.fourthline.cling.model;

import java.net.InetAddress;

/** An address and port on which a local stream server listens. */
public class NetworkAddress {
    private final InetAddress address;
    private final int port;

    public NetworkAddress(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
