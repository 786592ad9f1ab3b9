// Stand-in for org.fourthline.cling.model.gena.RemoteGENASubscription: written for this app from its calls.
package org.fourthline.cling.model.gena;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fourthline.cling.model.Namespace;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/**
 * A subscription this control point holds on a remote service. The GENA protocol drives it:
 * establish() after SUBSCRIBE succeeded, fail() when it did not, receive() for each NOTIFY, and
 * end() when it is over; each calls the matching callback.
 */
public abstract class RemoteGENASubscription extends GENASubscription<RemoteService> {

    protected RemoteGENASubscription(RemoteService service, int requestedDurationSeconds) {
        super(service, requestedDurationSeconds);
    }

    /** The absolute eventSubURL of the service. */
    public URL getEventSubscriptionURL() {
        return getService().getDevice().normalizeURI(getService().getEventSubscriptionURI());
    }

    /** The CALLBACK URLs: one per local stream server address, on the namespace's event callback path. */
    public List<URL> getEventCallbackURLs(List<NetworkAddress> activeStreamServers, Namespace namespace) {
        List<URL> urls = new ArrayList<URL>();
        for (NetworkAddress address : activeStreamServers) {
            try {
                urls.add(new URL("http", address.getAddress().getHostAddress(), address.getPort(),
                        namespace.getEventCallbackPath(getService())));
            } catch (MalformedURLException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return urls;
    }

    public void establish() {
        established();
    }

    public void fail(UpnpResponse responseStatus) {
        failed(responseStatus);
    }

    public void end(CancelReason reason, UpnpResponse response) {
        ended(reason, response);
    }

    /**
     * Takes one event: reports missed events when SEQ skips ahead of the last one plus one
     * (wrapping to 1), stores the values and calls eventReceived().
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(UnsignedIntegerFourBytes sequence, Collection<StateVariableValue> newValues) {
        // SEQ values at or below the last one are still stored and still raise eventReceived()
        // here, whereas Cling's receive() drops such stale events without storing them.
        if (currentSequence != null && sequence != null) {
            long expected = currentSequence.increment(true).getValue();
            long missed = sequence.getValue() - expected;
            if (missed > 0) eventsMissed((int) missed);
        }
        currentSequence = sequence;
        for (StateVariableValue v : newValues) currentValues.put(v.getStateVariable().getName(), v);
        eventReceived();
    }

    public abstract void invalidMessage(UnsupportedDataException ex);

    public abstract void failed(UpnpResponse responseStatus);

    public abstract void ended(CancelReason reason, UpnpResponse responseStatus);

    public abstract void eventsMissed(int numberOfMissedEvents);
}
