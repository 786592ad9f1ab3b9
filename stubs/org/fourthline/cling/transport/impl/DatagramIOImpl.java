/* Stand-in for org.fourthline.cling.transport.impl.DatagramIOImpl: written for this app from its calls. */
package org.fourthline.cling.transport.impl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.spi.DatagramIO;
import org.fourthline.cling.transport.spi.InitializationException;

/** A socket on one bind address that sends SSDP datagrams and receives the unicast answers. */
public class DatagramIOImpl implements DatagramIO {
    private static final Logger log = Logger.getLogger(DatagramIO.class.getName());

    private Router router;
    private InetSocketAddress localAddress;
    private MulticastSocket socket;
    private volatile boolean running;

    @Override
    public synchronized void init(InetAddress bindAddress, Router router) {
        this.router = router;
        try {
            localAddress = new InetSocketAddress(bindAddress, 0);
            socket = new MulticastSocket(localAddress);
            // The TTL is fixed at 4 here; Cling reads it from the DatagramIO configuration, whose
            // default is also 4.
            socket.setTimeToLive(4);
            socket.setNetworkInterface(java.net.NetworkInterface.getByInetAddress(bindAddress));
            socket.setReceiveBufferSize(32768);
            running = true;
        } catch (IOException e) {
            throw new InitializationException("Could not open datagram socket on " + bindAddress, e);
        }
    }

    @Override
    public void run() {
        receiveAll(socket, router, () -> running, log, "Datagram");
        running = false;
    }

    /** Hands each datagram the socket receives to the router while running says so, until the socket closes. */
    static void receiveAll(DatagramSocket socket, Router router, BooleanSupplier running, Logger log, String what) {
        // The buffer is a fixed 8192 bytes, and the raw packet goes to the router; Cling sizes the
        // buffer from the configured maximum datagram size, 640 by default, and parses each packet
        // with its datagram processor before passing it on.
        byte[] buffer = new byte[8192];
        while (running.getAsBoolean()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                router.received(new DatagramPacket(packet.getData().clone(), packet.getLength(), packet.getSocketAddress()));
            } catch (SocketException e) {
                break;
            } catch (IOException e) {
                log.warning(what + " receive failed: " + e);
            }
        }
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (socket != null)
            socket.close();
    }

    @Override
    public void send(OutgoingDatagramMessage message) {
        send(toPacket(message));
    }

    /** The message as HTTPU text: its first line, its headers and its body. */
    public static DatagramPacket toPacket(OutgoingDatagramMessage<?> message) {
        StringBuilder text = new StringBuilder();
        if (message.getOperation() instanceof UpnpRequest)
            text.append(((UpnpRequest) message.getOperation()).getHttpMethodName()).append(" * HTTP/1.1\r\n");
        else
            text.append("HTTP/1.1 ").append(((UpnpResponse) message.getOperation()).getResponseDetails()).append("\r\n");
        for (Map.Entry<String, List<String>> header : message.getHeaders().entrySet())
            for (String value : header.getValue())
                text.append(header.getKey().toUpperCase(Locale.ROOT)).append(": ").append(value).append("\r\n");
        text.append("\r\n");
        if (message.hasBody())
            text.append(message.getBody());
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        return new DatagramPacket(data, data.length, message.getDestinationAddress(), message.getDestinationPort());
    }

    @Override
    public synchronized void send(DatagramPacket packet) {
        try {
            socket.send(packet);
        } catch (IOException e) {
            log.warning("Could not send datagram to " + packet.getSocketAddress() + ": " + e);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public Object getStatus() {
        return "DatagramIO on " + (socket == null ? localAddress : socket.getLocalSocketAddress()) + (running ? " running" : " stopped");
    }
}
