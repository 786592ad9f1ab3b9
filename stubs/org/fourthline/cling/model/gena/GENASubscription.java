// Stand-in for org.fourthline.cling.model.gena.GENASubscription: written for this app from its calls.
package org.fourthline.cling.model.gena;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/**
 * The state of one GENA subscription to a service: its SID, the requested and granted
 * durations, the sequence number of the last event and the last value of each evented variable.
 */
public abstract class GENASubscription<S extends Service> {
    protected S service;
    protected String subscriptionId;
    protected int requestedDurationSeconds;
    protected int actualDurationSeconds;
    protected UnsignedIntegerFourBytes currentSequence;
    protected Map<String, StateVariableValue<S>> currentValues = new LinkedHashMap<String, StateVariableValue<S>>();

    protected GENASubscription(S service, int requestedDurationSeconds) {
        this.service = service;
        this.requestedDurationSeconds = requestedDurationSeconds;
    }

    public S getService() {
        return service;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /** The duration as granted by the publisher's TIMEOUT header. */
    public int getActualDurationSeconds() {
        return actualDurationSeconds;
    }

    public void setActualSubscriptionDurationSeconds(int seconds) {
        this.actualDurationSeconds = seconds;
    }

    public int getRequestedDurationSeconds() {
        return requestedDurationSeconds;
    }

    /** The SEQ of the last event taken, or null before the first. */
    public UnsignedIntegerFourBytes getCurrentSequence() {
        return currentSequence;
    }

    /** The last value of each evented variable, by variable name. */
    public Map<String, StateVariableValue<S>> getCurrentValues() {
        return currentValues;
    }

    /** Called once the publisher accepted the subscription. */
    public abstract void established();

    /** Called after an event's values were taken into getCurrentValues(). */
    public abstract void eventReceived();

    @Override
    public String toString() {
        return "(GENASubscription, SID: " + subscriptionId + ", SEQ: " + currentSequence + ") " + service;
    }
}
