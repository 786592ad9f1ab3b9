/* Stand-in for org.fourthline.cling.protocol.sync.SendingRenewal: written for this app from its calls. */
package org.fourthline.cling.protocol.sync;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.protocol.SendingAsync;
import org.fourthline.cling.transport.RouterException;

/** GENA renewal: SUBSCRIBE with the SID; a refused or unanswered renewal ends the subscription. */
public class SendingRenewal extends SendingAsync {
    protected final RemoteGENASubscription subscription;

    public SendingRenewal(UpnpService upnpService, RemoteGENASubscription subscription) {
        super(upnpService);
        this.subscription = subscription;
    }

    @Override
    protected void execute() throws RouterException {
        StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.SUBSCRIBE, subscription.getEventSubscriptionURL(), null);
        request.getHeaders().add("SID", subscription.getSubscriptionId());
        request.getHeaders().add("TIMEOUT", "Second-" + subscription.getRequestedDurationSeconds());
        // A RouterException from send leaves the subscription registered and not ended here;
        // Cling's SendingRenewal ends it with RENEWAL_FAILED before rethrowing.
        StreamResponseMessage response = send(request);
        if (response == null || response.getOperation().isFailed()) {
            upnpService.getRegistry().removeRemoteSubscription(subscription);
            subscription.end(CancelReason.RENEWAL_FAILED, response == null ? null : response.getOperation());
            return;
        }
        subscription.setActualSubscriptionDurationSeconds(SendingSubscribe.timeoutSeconds(response, subscription.getRequestedDurationSeconds()));
        upnpService.getRegistry().addRemoteSubscription(subscription);
    }
}
