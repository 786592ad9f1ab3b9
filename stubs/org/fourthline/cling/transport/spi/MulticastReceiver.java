/* Stand-in for org.fourthline.cling.transport.spi.MulticastReceiver: written for this app from its calls. */
package org.fourthline.cling.transport.spi;

import org.fourthline.cling.transport.Router;

/** Listens for SSDP NOTIFY and M-SEARCH datagrams on the multicast group of one interface. */
public interface MulticastReceiver extends Runnable {
    void init(java.net.NetworkInterface networkInterface, Router router, NetworkAddressFactory factory) throws InitializationException;

    void stop();

    boolean isRunning();

    /** A line telling the receiver's socket and state. */
    Object getStatus();
}
