// Stand-in for org.fourthline.cling.model.NetworkAddress: written for this app from its calls.
package org.fourthline.cling.model;

import java.net.InetAddress;

/** An address and port on which a local stream server listens. */
public class NetworkAddress {
    private final InetAddress address;
    private final int port;
    private final byte[] hardwareAddress;

    public NetworkAddress(InetAddress address, int port, byte[] hardwareAddress) {
        this.address = address;
        this.port = port;
        this.hardwareAddress = hardwareAddress;
    }

    public NetworkAddress(InetAddress address, int port) {
        this(address, port, null);
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public byte[] getHardwareAddress() {
        return hardwareAddress;
    }
}
