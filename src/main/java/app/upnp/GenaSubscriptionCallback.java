/*
 * Subscribes to a remote UPnP service's GENA events, adding its own locking around the library's
 * subscription flow. Getters, setters and protocol steps on both the callback and the
 * RemoteGENASubscription it builds run under a private lock object. Notifications to the subclass
 * (established, eventReceived, ended, failed, eventsMissed, invalidMessage) are synchronized on
 * the callback instance instead. run must be executed with a control point set. It builds a
 * subscribe protocol for a remote service and runs it on the calling thread. The current
 * subscription is stored when established and cleared to null on ended or failed.
 */
package app.upnp;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.Namespace;
import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.protocol.ProtocolCreationException;
import org.fourthline.cling.protocol.SendingAsync;

import app.ContentApplication;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class GenaSubscriptionCallback extends SubscriptionCallback {

    // A private monitor for callback and subscription state, kept separate from the instance
    // monitor that serializes the notifications to the subclass.
    private final Object lock = new Object();

    public GenaSubscriptionCallback(Service service) {
        super(service);
    }

    // not supported
    private void handleLocalService(LocalService service) {
        // Local services are not subscribed, and run does nothing further for them.
        ContentApplication.assertFail();
    }

    private void subscribeRemote(RemoteService service) {
        // The subscription asks for requestedDurationSeconds, a field inherited from
        // SubscriptionCallback. Each override below wraps the parent method in one of the two
        // monitors.
        final RemoteGENASubscription subscription = new RemoteGENASubscription(service, requestedDurationSeconds) {
            @Override
            public int getActualDurationSeconds() {
                synchronized (lock) {
                    return super.getActualDurationSeconds();
                }
            }

            @Override
            public int getRequestedDurationSeconds() {
                synchronized (lock) {
                    return super.getRequestedDurationSeconds();
                }
            }

            @Override
            public RemoteService getService() {
                synchronized (lock) {
                    return (RemoteService) super.getService();
                }
            }

            @Override
            public void setActualSubscriptionDurationSeconds(int numberOfFailures) {
                synchronized (lock) {
                    super.setActualSubscriptionDurationSeconds(numberOfFailures);
                }
            }

            @Override
            public Map getCurrentValues() {
                synchronized (lock) {
                    return super.getCurrentValues();
                }
            }

            @Override
            public URL getEventSubscriptionURL() {
                synchronized (lock) {
                    return super.getEventSubscriptionURL();
                }
            }

            @Override
            public String getSubscriptionId() {
                synchronized (lock) {
                    return super.getSubscriptionId();
                }
            }

            @Override
            public UnsignedIntegerFourBytes getCurrentSequence() {
                synchronized (lock) {
                    return super.getCurrentSequence();
                }
            }

            @Override
            public void setSubscriptionId(String csvString) {
                synchronized (lock) {
                    super.setSubscriptionId(csvString);
                }
            }

            @Override
            public void end(CancelReason reason, UpnpResponse operation) {
                synchronized (lock) {
                    super.end(reason, operation);
                }
            }

            @Override
            public void ended(CancelReason reason, UpnpResponse operation) {
                // The stored subscription is cleared before the subclass is notified, so
                // getSubscription returns null inside the subclass's ended handler. The
                // subscription itself still arrives as the argument.
                synchronized (GenaSubscriptionCallback.this) {
                    GenaSubscriptionCallback.this.setSubscription(null);
                    GenaSubscriptionCallback.this.ended(this, reason, operation);
                }
            }

            @Override
            public void establish() {
                synchronized (lock) {
                    super.establish();
                }
            }

            @Override
            public void eventsMissed(int durationSeconds) {
                synchronized (lock) {
                    // Takes lock first and then the callback's monitor before forwarding.
                    // invalidMessage below uses the same order.
                    synchronized (GenaSubscriptionCallback.this) {
                        GenaSubscriptionCallback.this.eventsMissed(this, durationSeconds);
                    }
                }
            }

            @Override
            public void fail(UpnpResponse responseStatus) {
                synchronized (lock) {
                    super.fail(responseStatus);
                }
            }

            @Override
            public void failed(UpnpResponse operation) {
                synchronized (GenaSubscriptionCallback.this) {
                    GenaSubscriptionCallback.this.setSubscription(null);
                    GenaSubscriptionCallback.this.failed(this, operation, null);
                }
            }

            @Override
            public List getEventCallbackURLs(List activeStreamServers, Namespace namespace) {
                synchronized (lock) {
                    return super.getEventCallbackURLs(activeStreamServers, namespace);
                }
            }

            @Override
            public void invalidMessage(UnsupportedDataException ex) {
                synchronized (lock) {
                    synchronized (GenaSubscriptionCallback.this) {
                        GenaSubscriptionCallback.this.invalidMessage(this, ex);
                    }
                }
            }

            @Override
            public void receive(UnsignedIntegerFourBytes sequence, Collection values) {
                synchronized (lock) {
                    super.receive(sequence, values);
                }
            }

            // Override GENASubscription methods

            @Override
            public void established() {
                synchronized (GenaSubscriptionCallback.this) {
                    // The subscription is stored before the subclass is notified, so the
                    // subclass's established handler can already read it through getSubscription.
                    GenaSubscriptionCallback.this.setSubscription(this);
                    GenaSubscriptionCallback.this.established(this);
                }
            }

            @Override
            public void eventReceived() {
                synchronized (GenaSubscriptionCallback.this) {
                    GenaSubscriptionCallback.this.eventReceived(this);
                }
            }

        };

        // Begin send..
        SendingAsync protocol;
        try {
            // If the protocol cannot be created, the new subscription has not been stored yet.
            // failed therefore receives whatever getSubscription holds at that moment, along with
            // the exception.
            protocol = getControlPoint().getProtocolFactory().createSendingSubscribe(subscription);
        } catch (ProtocolCreationException ex) {
            // Pass the exception over to failed
            failed(getSubscription(), null, ex);
            return;
        }

        // Runs the subscribe exchange on the current thread. This call happens inside run's lock,
        // and Java monitors are reentrant, so the subscription methods called here from the same
        // thread do not block.
        protocol.run(); 
    }

    @Override
    public void end() {
        synchronized (lock) {
            super.end();
        }
    }

    @Override
    public Service getService() {
        synchronized (lock) {
            return super.getService();
        }
    }

    @Override
    public ControlPoint getControlPoint() {
        synchronized (lock) {
            return super.getControlPoint();
        }
    }

    @Override
    public GENASubscription getSubscription() {
        synchronized (lock) {
            return super.getSubscription();
        }
    }

    @Override
    public void setControlPoint(ControlPoint controlPoint) {
        synchronized (lock) {
            super.setControlPoint(controlPoint);
        }
    }

    @Override
    public void setSubscription(GENASubscription subscription) {
        synchronized (lock) {
            super.setSubscription(subscription);
        }
    }

    @Override
    public void run() {
        // The lock is held for the whole subscribe, so other threads calling the locked getters or
        // setters wait until it finishes.
        synchronized (lock) {
            // The control point must be set through setControlPoint before run is called.
            if (getControlPoint() == null) {
                throw new IllegalStateException("Callback must be executed through ControlPoint");
            }

            // A service that is neither local nor remote is skipped without an error.
            if (getService() instanceof LocalService) {
                handleLocalService((LocalService) service);
            } else if (getService() instanceof RemoteService) {
                subscribeRemote((RemoteService) service);
            }
        }
    }
}
