/* Stand-in for org.fourthline.cling.transport.spi.DatagramIO: written for this app from its calls. */
package org.fourthline.cling.transport.spi;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.transport.Router;

/** Sends SSDP datagrams from one bind address and receives the unicast replies to them. */
public interface DatagramIO extends Runnable {
    void init(InetAddress bindAddress, Router router) throws InitializationException;

    void stop();

    void send(OutgoingDatagramMessage message);

    void send(DatagramPacket packet);

    boolean isRunning();

    /** A line telling the socket and state. */
    Object getStatus();
}
