/* Stand-in for org.fourthline.cling.controlpoint.SubscriptionCallback: written for this app from its calls. */
package org.fourthline.cling.controlpoint;

import java.util.logging.Logger;

import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.protocol.ProtocolCreationException;

/**
 * Subscribes to the events of a remote service (run, through ControlPoint.execute) and reports the
 * subscription's life: established, events, missed events, failure and end.
 */
public abstract class SubscriptionCallback implements Runnable {
    private static final Logger log = Logger.getLogger(SubscriptionCallback.class.getName());

    protected final Service service;
    protected final Integer requestedDurationSeconds;
    private volatile ControlPoint controlPoint;
    private volatile GENASubscription subscription;

    protected SubscriptionCallback(Service service) {
        this(service, 1800);
    }

    protected SubscriptionCallback(Service service, int requestedDurationSeconds) {
        this.service = service;
        this.requestedDurationSeconds = requestedDurationSeconds;
    }

    public Service getService() {
        return service;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    public GENASubscription getSubscription() {
        return subscription;
    }

    public void setSubscription(GENASubscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void run() {
        if (getControlPoint() == null)
            throw new IllegalStateException("Callback must be executed through ControlPoint");
        // A local service is only logged and skipped in this stub, with no callback, unlike Cling,
        // which sets up a local subscription for it.
        if (!(service instanceof RemoteService)) {
            log.warning("Only remote services can be subscribed to: " + service);
            return;
        }
        RemoteGENASubscription remoteSubscription = new RemoteGENASubscription((RemoteService) service, requestedDurationSeconds) {
            @Override
            public void established() {
                setSubscription(this);
                SubscriptionCallback.this.established(this);
            }

            @Override
            public void failed(UpnpResponse responseStatus) {
                setSubscription(null);
                SubscriptionCallback.this.failed(this, responseStatus, null);
            }

            @Override
            public void ended(CancelReason reason, UpnpResponse responseStatus) {
                setSubscription(null);
                SubscriptionCallback.this.ended(this, reason, responseStatus);
            }

            @Override
            public void eventReceived() {
                SubscriptionCallback.this.eventReceived(this);
            }

            @Override
            public void eventsMissed(int numberOfMissedEvents) {
                SubscriptionCallback.this.eventsMissed(this, numberOfMissedEvents);
            }

            @Override
            public void invalidMessage(UnsupportedDataException ex) {
                SubscriptionCallback.this.invalidMessage(this, ex);
            }
        };
        try {
            getControlPoint().getProtocolFactory().createSendingSubscribe(remoteSubscription).run();
        } catch (ProtocolCreationException ex) {
            failed(getSubscription(), null, ex);
        }
    }

    /** Ends the subscription with an UNSUBSCRIBE in the background; ended follows. */
    public void end() {
        if (subscription instanceof RemoteGENASubscription && controlPoint != null)
            controlPoint.getConfiguration().getExecutor().execute(
                controlPoint.getProtocolFactory().createSendingUnsubscribe((RemoteGENASubscription) subscription));
    }

    protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception) {
        failed(subscription, responseStatus, exception, createDefaultFailureMessage(responseStatus, exception));
    }

    public static String createDefaultFailureMessage(UpnpResponse responseStatus, Exception exception) {
        String message = "Subscription failed: ";
        if (responseStatus != null)
            message += " HTTP response was: " + responseStatus.getStatusCode() + " " + responseStatus.getStatusMessage();
        else if (exception != null)
            message += " Exception occured: " + exception;
        else
            message += " No response received.";
        return message;
    }

    protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg);

    protected abstract void established(GENASubscription subscription);

    protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

    protected abstract void eventReceived(GENASubscription subscription);

    protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);

    protected void invalidMessage(RemoteGENASubscription remoteGENASubscription, UnsupportedDataException ex) {
        log.warning("Invalid event message: " + ex);
    }
}
