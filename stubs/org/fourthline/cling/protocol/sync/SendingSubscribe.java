/* Stand-in for org.fourthline.cling.protocol.sync.SendingSubscribe: written for this app from its calls. */
package org.fourthline.cling.protocol.sync;

import java.net.URL;
import java.util.List;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.protocol.SendingAsync;
import org.fourthline.cling.transport.RouterException;

/**
 * GENA SUBSCRIBE: asks the service's eventSubURL to send events to this side's stream servers; on
 * success the subscription gets its SID and duration, joins the registry and is established.
 */
public class SendingSubscribe extends SendingAsync {
    protected final RemoteGENASubscription subscription;

    public SendingSubscribe(UpnpService upnpService, RemoteGENASubscription subscription) {
        super(upnpService);
        this.subscription = subscription;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void execute() throws RouterException {
        List<NetworkAddress> servers = upnpService.getRouter().getActiveStreamServers(subscription.getService().getDevice().getIdentity().getDiscoveredOnLocalAddress());
        List<URL> callbackURLs = subscription.getEventCallbackURLs(servers, upnpService.getConfiguration().getNamespace());
        if (callbackURLs.isEmpty()) {
            // Cling reports this case with fail(null); this stub passes a made-up 500 response
            // instead.
            subscription.fail(new UpnpResponse(UpnpResponse.INTERNAL_SERVER_ERROR, "No local stream server to receive events"));
            return;
        }
        StringBuilder callback = new StringBuilder();
        for (URL url : callbackURLs)
            callback.append('<').append(url).append('>');
        StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.SUBSCRIBE, subscription.getEventSubscriptionURL(), null);
        request.getHeaders().add("CALLBACK", callback.toString());
        request.getHeaders().add("NT", "upnp:event");
        request.getHeaders().add("TIMEOUT", "Second-" + subscription.getRequestedDurationSeconds());

        StreamResponseMessage response = send(request);
        if (response == null) {
            // Here a made-up 408 response; Cling calls fail(null) when nothing came back.
            subscription.fail(new UpnpResponse(408, "No response received"));
            return;
        }
        String sid = response.getHeaders().getFirstHeader("SID");
        if (response.getOperation().isFailed() || sid == null) {
            subscription.fail(response.getOperation());
            return;
        }
        subscription.setSubscriptionId(sid);
        subscription.setActualSubscriptionDurationSeconds(timeoutSeconds(response, subscription.getRequestedDurationSeconds()));
        upnpService.getRegistry().addRemoteSubscription(subscription);
        // establish, fail and end run on the calling thread here; Cling hands them to its registry
        // listener executor.
        subscription.establish();
    }

    /** The seconds of a TIMEOUT: Second-N header, the given default for Second-infinite or none. */
    static int timeoutSeconds(StreamResponseMessage response, int otherwise) {
        String timeout = response.getHeaders().getFirstHeader("TIMEOUT");
        if (timeout != null && timeout.trim().toLowerCase().startsWith("second-")) {
            try {
                return Integer.parseInt(timeout.trim().substring(7));
            } catch (NumberFormatException ignored) {
            }
        }
        return otherwise;
    }
}
