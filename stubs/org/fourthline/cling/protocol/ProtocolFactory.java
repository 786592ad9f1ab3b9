/* Stand-in for org.fourthline.cling.protocol.ProtocolFactory: written for this app from its calls. */
package org.fourthline.cling.protocol;

import java.net.DatagramPacket;
import java.net.URL;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.protocol.async.ReceivingDiscovery;
import org.fourthline.cling.protocol.async.SendingSearch;
import org.fourthline.cling.protocol.sync.ReceivingEvent;
import org.fourthline.cling.protocol.sync.SendingAction;
import org.fourthline.cling.protocol.sync.SendingRenewal;
import org.fourthline.cling.protocol.sync.SendingSubscribe;
import org.fourthline.cling.protocol.sync.SendingUnsubscribe;

/** Makes the protocol step for what came in and for what this side sends. */
public class ProtocolFactory {
    protected final UpnpService upnpService;

    public ProtocolFactory(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    /** An SSDP datagram (NOTIFY, search response). */
    public Runnable createReceivingAsync(DatagramPacket packet) {
        return new ReceivingDiscovery(upnpService, packet);
    }

    /** An HTTP request to the stream server: GENA events are taken, anything else is not served. */
    public StreamResponseMessage receive(StreamRequestMessage request) {
        // Only event NOTIFYs to a callback path are served; Cling's factory also makes protocols
        // for descriptor GETs, action POSTs and SUBSCRIBE or UNSUBSCRIBE to local devices, while
        // any other request gets 404 here.
        if (request.getOperation().getMethod() == UpnpRequest.Method.NOTIFY
            && upnpService.getConfiguration().getNamespace().isEventCallbackPath(request.getUri().getPath()))
            return new ReceivingEvent(upnpService, request).execute();
        return new StreamResponseMessage(UpnpResponse.NOT_FOUND, "Not Found");
    }

    public SendingAsync createSendingSearch(String searchTarget, int mxSeconds) {
        return new SendingSearch(upnpService, searchTarget, mxSeconds);
    }

    public SendingAction createSendingAction(ActionInvocation actionInvocation, URL controlURL) {
        return new SendingAction(upnpService, actionInvocation, controlURL);
    }

    public SendingAsync createSendingSubscribe(RemoteGENASubscription subscription) throws ProtocolCreationException {
        return new SendingSubscribe(upnpService, subscription);
    }

    public SendingAsync createSendingRenewal(RemoteGENASubscription subscription) {
        return new SendingRenewal(upnpService, subscription);
    }

    public SendingAsync createSendingUnsubscribe(RemoteGENASubscription subscription) {
        return new SendingUnsubscribe(upnpService, subscription);
    }
}
