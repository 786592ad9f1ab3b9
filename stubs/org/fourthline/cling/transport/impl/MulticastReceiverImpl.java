/* Stand-in for org.fourthline.cling.transport.impl.MulticastReceiverImpl: written for this app from its calls. */
package org.fourthline.cling.transport.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.logging.Logger;

import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.MulticastReceiver;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

/** Joins the SSDP group on one interface and hands each datagram to the router. */
public class MulticastReceiverImpl implements MulticastReceiver {
    private static final Logger log = Logger.getLogger(MulticastReceiver.class.getName());

    private Router router;
    private NetworkInterface networkInterface;
    private InetSocketAddress group;
    private MulticastSocket socket;
    private volatile boolean running;

    @Override
    public synchronized void init(NetworkInterface networkInterface, Router router, NetworkAddressFactory factory) {
        this.router = router;
        this.networkInterface = networkInterface;
        try {
            group = new InetSocketAddress(factory.getMulticastGroup(), factory.getMulticastPort());
            socket = new MulticastSocket(factory.getMulticastPort());
            socket.setReuseAddress(true);
            socket.setReceiveBufferSize(32768);
            socket.joinGroup(group, networkInterface);
            running = true;
        } catch (IOException e) {
            if (socket != null)
                socket.close();
            throw new InitializationException("Could not join " + group + " on " + networkInterface.getName(), e);
        }
    }

    @Override
    public void run() {
        // Since this uses DatagramIOImpl's loop, the buffer is 8192 bytes rather than Cling's
        // configured 640, and the raw packet reaches the router without the local address it
        // arrived on, which Cling's receiver looks up before parsing.
        DatagramIOImpl.receiveAll(socket, router, () -> running, log, "Multicast");
        running = false;
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (socket != null && !socket.isClosed()) {
            try {
                socket.leaveGroup(group, networkInterface);
            } catch (IOException ignored) {
            }
            socket.close();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public Object getStatus() {
        return "MulticastReceiver on " + (networkInterface == null ? "?" : networkInterface.getName()) + " " + group
            + (running ? " running" : " stopped");
    }
}
