// Stand-in for org.fourthline.cling.model.meta.StateVariableEventDetails: written for this app from its calls.
package org.fourthline.cling.model.meta;

public class StateVariableEventDetails {
    private final boolean sendEvents;

    public StateVariableEventDetails(boolean sendEvents) {
        this.sendEvents = sendEvents;
    }

    public boolean isSendEvents() {
        return sendEvents;
    }
}
