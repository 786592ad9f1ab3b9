/* Stand-in for org.fourthline.cling.transport.Router: written for this app from its calls. */
package org.fourthline.cling.transport;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.List;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

/** Owns the sockets and servers of the stack and passes messages between them and the protocols. */
public interface Router {
    UpnpServiceConfiguration getConfiguration();

    ProtocolFactory getProtocolFactory();

    /** The interfaces and addresses in use; null while disabled. */
    NetworkAddressFactory getNetworkAddressFactory();

    /** Opens the sockets and servers; false when there is no usable network. */
    boolean enable() throws RouterException;

    boolean disable() throws RouterException;

    void shutdown() throws RouterException;

    boolean isEnabled() throws RouterException;

    /** Sends a datagram from every bind address. */
    void send(OutgoingDatagramMessage message) throws RouterException;

    /** Sends an HTTP request; null when there was no response. */
    StreamResponseMessage send(StreamRequestMessage message) throws RouterException;

    /** The NetworkAddresses of the stream servers: the one on the given address, else all. */
    List getActiveStreamServers(InetAddress preferredAddress) throws RouterException;

    /** A datagram that came in on a receiver or datagram socket. */
    void received(DatagramPacket packet);

    /** An HTTP request that came in on the stream server; returns the response to write. */
    StreamResponseMessage received(StreamRequestMessage request);

    /** Sends a datagram (an M-SEARCH) from every bind address. */
    void broadcast(DatagramPacket packet) throws RouterException;
}
