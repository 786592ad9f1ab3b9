/* Stand-in for org.fourthline.cling.protocol.async.SendingSearch: written for this app from its calls. */
package org.fourthline.cling.protocol.async;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.protocol.SendingAsync;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

/** SSDP M-SEARCH to the multicast group, sent twice; the answers come to the datagram sockets. */
public class SendingSearch extends SendingAsync {
    protected final String searchTarget;
    protected final int mxSeconds;

    public SendingSearch(UpnpService upnpService, String searchTarget, int mxSeconds) {
        super(upnpService);
        this.searchTarget = searchTarget;
        this.mxSeconds = mxSeconds;
    }

    @Override
    protected void execute() throws RouterException {
        NetworkAddressFactory factory = upnpService.getRouter().getNetworkAddressFactory();
        if (factory == null)
            return;
        OutgoingDatagramMessage<UpnpRequest> message = new OutgoingDatagramMessage<>(
            new UpnpRequest(UpnpRequest.Method.MSEARCH), factory.getMulticastGroup(), factory.getMulticastPort());
        message.getHeaders().add("HOST", NetworkAddressFactory.MULTICAST_GROUP + ":" + factory.getMulticastPort());
        message.getHeaders().add("MAN", "\"ssdp:discover\"");
        message.getHeaders().add("MX", String.valueOf(mxSeconds));
        message.getHeaders().add("ST", searchTarget);
        // Two sends here; Cling's SendingSearch repeats the M-SEARCH five times, 500 ms apart.
        for (int i = 0; i < 2; i++) {
            upnpService.getRouter().send(message);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
