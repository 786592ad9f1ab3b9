/* Stand-in for org.fourthline.cling.protocol.sync.SendingUnsubscribe: written for this app from its calls. */
package org.fourthline.cling.protocol.sync;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.protocol.SendingAsync;
import org.fourthline.cling.transport.RouterException;

/** GENA UNSUBSCRIBE; the subscription leaves the registry and ends whatever the answer. */
public class SendingUnsubscribe extends SendingAsync {
    protected final RemoteGENASubscription subscription;

    public SendingUnsubscribe(UpnpService upnpService, RemoteGENASubscription subscription) {
        super(upnpService);
        this.subscription = subscription;
    }

    @Override
    protected void execute() throws RouterException {
        upnpService.getRegistry().removeRemoteSubscription(subscription);
        StreamResponseMessage response = null;
        try {
            StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.UNSUBSCRIBE, subscription.getEventSubscriptionURL(), null);
            request.getHeaders().add("SID", subscription.getSubscriptionId());
            response = send(request);
        } finally {
            // Here end runs on the calling thread after an earlier removal; Cling removes after
            // sending and runs end on its registry listener executor.
            subscription.end(null, response == null ? null : response.getOperation());
        }
    }
}
