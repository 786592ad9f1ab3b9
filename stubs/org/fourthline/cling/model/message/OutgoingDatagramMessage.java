// Stand-in for org.fourthline.cling.model.message.OutgoingDatagramMessage: written for this app from its calls.
package org.fourthline.cling.model.message;

import java.net.InetAddress;

/** A UDP (HTTPU) message to send, with its destination. */
public class OutgoingDatagramMessage<O extends UpnpOperation> extends UpnpMessage<O> {
    private final InetAddress destinationAddress;
    private final int destinationPort;

    public OutgoingDatagramMessage(O operation, InetAddress destinationAddress, int destinationPort) {
        super(operation);
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
    }

    public InetAddress getDestinationAddress() {
        return destinationAddress;
    }

    public int getDestinationPort() {
        return destinationPort;
    }
}
