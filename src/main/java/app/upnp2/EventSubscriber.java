/*
 * Subscribes to GENA events for one service of a renderer and hands each LastChange event to a
 * listener, parsed and tagged with the instance id. startMonitoring builds a LastChangeCallback
 * and subscribeWithRetries executes it, blocking on a latch that the callback's established, ended
 * and failed methods release. Events reach the listener in tasks scheduled through ThreadUtils.
 * stopMonitoring ends the subscription and clears the listener, which those tasks check first.
 */
package app.upnp2;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.LastChangeParser;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.upnp.GenaSubscriptionCallback;
import app.upnp.InstanceLastChange;
import app.util.Logger2;
import app.util.ThreadUtils;
import app.util.ValueCallback;

public abstract class EventSubscriber extends DeviceServiceBase {
    private static final String TAG =  Logger2.tagFor(EventSubscriber.class);
    private static final boolean DEBUG =  ContentApplication.assertionsEnabled();
    /**
     * Non-null only while monitoring; startMonitoring and stopMonitoring use it as the on/off
     * flag.
     */
    private LastChangeCallback subscription;
    /**
     * Replaced before each subscription attempt and counted down by the callback; null until the
     * first attempt.
     */
    private CountDownLatch latch = null;
    /**
     * Set by failed() so the retry loop can read why the last attempt failed; cleared before each
     * attempt.
     */
    private UpnpResponse lastResponse = null;
    private ValueCallback<InstanceLastChange> listener;
    private UnsignedIntegerFourBytes instanceId;

    public EventSubscriber(Context context, AndroidUpnpService upnpService, DeviceRecord descriptor, UnsignedIntegerFourBytes instanceId) {
        super(context, upnpService, descriptor);
        this.instanceId = instanceId;
    }

    /**
     * Makes at most three attempts, each waiting up to five seconds for a callback. Only a failure
     * whose status message contains "No response received" is retried, after a pause of 200 times
     * the attempt count (200, 400, then 600). A timeout with no callback leaves lastResponse null
     * and also ends the loop, so success is judged afterwards by whether the callback holds a
     * subscription.
     */
    private void subscribeWithRetries() {
        if(subscription == null) return;
        String name = getServiceName();
        int i = 0;
        while(i < 3) {
            lastResponse = null;
            latch = new CountDownLatch(1);
            upnpService.getControlPoint().execute(subscription);
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger2.error("EVENTING", name + ": Subscribe latch interrupted");
            }

            if (lastResponse != null && (lastResponse.getStatusMessage().contains("No response received"))) {
                Logger2.error("EVENTING", name + ": Subscription connection error: code=" + i + ", msg" + lastResponse.getStatusMessage() + ", details=" + lastResponse.getResponseDetails());
                // do retries
            } else {
                // succeeded.
                break;
            }

            ++i;
            ThreadUtils.sleepQuietly(200 * i);
        }

        // i counts the attempts that were retried: success on the first try leaves 0, one retry
        // then success leaves 1, and three failures leave 3.
        if (i > 0) {
            if(subscription.getSubscription() == null) {
                if(DEBUG) ContentApplication.setUserId("EVENTING: "+name+" subs failed after retries: i=" + i);

                Logger2.error("EVENTING", name+" subs failed after retries: i=" + i);
            } else {
                if(DEBUG) ContentApplication.setUserId("EVENTING: "+name+" subs succeeded after retries: i=" + i);
                if(DEBUG) Logger2.warn("EVENTING", name+" subs suceeded after retries: i=" + i);
            }
        } else {
            if(subscription.getSubscription() == null) {
                if (DEBUG) ContentApplication.setUserId("EVENTING: " + name + " subs failed: " + lastResponse);
            } else {
                if(DEBUG) Logger2.warn("EVENTING", name+" subs succeeded on the first try: i=" + i);
            }
        }
    }

    /**
     * Does nothing while a subscription exists. It holds the instance lock through the whole retry
     * loop, up to about sixteen seconds, so stopMonitoring waits meanwhile. Any exception, such as
     * a missing device or service, resets the callback and listener so a later call can try again.
     */
    protected synchronized void startMonitoring(ValueCallback<InstanceLastChange> listener, LastChangeParser parser) {
        if(subscription != null) return;
        String name = getServiceName();

        try {
            if(DEBUG) Logger2.verbose("EVENTING", name+": startMonitoringDeviceState()");
            this.listener = listener;
            subscription = new LastChangeCallback(getServiceFor(getDescriptor()), parser, name);
            subscribeWithRetries();
            if(DEBUG) Logger2.verbose("EVENTING", name+": startedMonitoringDeviceState()");
        } catch(Exception e) {
            Logger2.error("EVENTING", name + ": exception in startMonitoringDeviceState(): " + e.toString());
            subscription = null;
            this.listener = null;
        }
    }

    public synchronized void stopMonitoring() {
        if(subscription == null) return;
        String name = getServiceName();

        try {
            if(DEBUG) Logger2.verbose("EVENTING", "stopMonitoringDeviceState()");
            subscription.end();
        } catch(Exception e) {
            Logger2.error("EVENTING", name+": exception in stopMonitoringDeviceState(): " + e.toString());
        } finally {
            // Cleared even if ending fails, so monitoring can be started again and queued
            // deliveries see a null listener and drop their event.
            subscription = null;
            this.listener = null;
        }
    }

    //! gets the prefix for naming the service.
    protected abstract String getServiceName();

    /**
     * Inner callback that reads and writes the outer latch, lastResponse, listener and instanceId
     * directly.
     */
    public class LastChangeCallback extends GenaSubscriptionCallback {
        private final LastChangeParser parser;
        private final String name;

        public LastChangeCallback(Service<?, ?> service, LastChangeParser parser, String name) {
            super(service);
            this.parser = parser;
            this.name = name;
        }

        private void releaseLatch() {
            CountDownLatch latch = EventSubscriber.this.latch;
            if(latch != null) {
                latch.countDown();
            }
        }
        @Override
        protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {
            if (EventSubscriber.DEBUG) Logger2.info("EVENTING", name+" subs ended: " + subscription);
            // Ending also wakes the retry loop so it does not wait out the five seconds.
            releaseLatch();
        }

        @Override
        protected void established(GENASubscription subscription) {
            if(EventSubscriber.DEBUG) Logger2.debug("EVENTING", name+" subs established: " + subscription + ", reqDuration=" + subscription.getRequestedDurationSeconds() + "realDuration=" + subscription.getActualDurationSeconds());
            releaseLatch();
        }

        @Override
        protected void eventReceived(GENASubscription subscription) {
            if(EventSubscriber.DEBUG) Logger2.info("EVENTING", name+" subs eventReceived: " + subscription);
            if(listener != null) {
                // The value is captured now, on the callback's thread; the parse runs later in the
                // scheduled task.
                final StateVariableValue lastChange = (StateVariableValue) subscription.getCurrentValues().get("LastChange");
                ThreadUtils.scheduleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again because stopMonitoring may have cleared the listener
                            // after this task was scheduled.
                            if (listener != null) {
                                // If the event had no LastChange value, this throws and the catch
                                // below only logs it.
                                String changeStr = lastChange.toString();
                                if (EventSubscriber.DEBUG) Logger2.info("EVENTING", name + ":LastChange=" + changeStr);

                                // The parser turns the raw string into a LastChange, and the
                                // instance id tells the listener which renderer instance it
                                // belongs to.
                                InstanceLastChange ilc = new InstanceLastChange(instanceId, new LastChange(parser, changeStr));
                                listener.onResult(ilc);
                            }
                        } catch(Exception e) {
                            Logger2.error("EVENTING", name+" eventReceived exception: " + e.toString());
                        }
                    }
                }, 10);
            }
        }

        @Override
        protected void eventsMissed(GENASubscription subscription, final int numberOfMissedEvents) {
            if(EventSubscriber.DEBUG) Logger2.info(EventSubscriber.TAG, name+" subs eventsMissed: " + numberOfMissedEvents);

            if(listener != null) {
                ThreadUtils.scheduleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onStatus(numberOfMissedEvents);
                        }
                    }
                }, 10);
            }
        }

        @Override
        protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
            Logger2.error("EVENTING", name+" subs failed: " + subscription + "," +
                    "resp="+responseStatus+",msg="+defaultMsg+",ex="+exception);
            // Stored before the latch is released so the waiting loop sees this response when it
            // decides whether to retry.
            lastResponse = responseStatus;
            releaseLatch();
        }
    }
}
