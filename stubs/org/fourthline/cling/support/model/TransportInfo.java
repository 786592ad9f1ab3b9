// Stand-in for org.fourthline.cling.support.model.TransportInfo: written for this app from its calls.
package org.fourthline.cling.support.model;

import java.util.Map;

import org.fourthline.cling.model.action.ActionArgumentValue;

/** The outputs of AVTransport GetTransportInfo. */
public class TransportInfo {
    private final TransportState currentTransportState;
    private final TransportStatus currentTransportStatus;
    private final String currentSpeed;

    public TransportInfo(Map<String, ActionArgumentValue> outputs) {
        this(TransportState.valueOrCustomOf(string(outputs, "CurrentTransportState")),
                TransportStatus.valueOrCustomOf(string(outputs, "CurrentTransportStatus")),
                string(outputs, "CurrentSpeed"));
    }

    public TransportInfo(TransportState state, TransportStatus status, String speed) {
        this.currentTransportState = state;
        this.currentTransportStatus = status;
        this.currentSpeed = speed;
    }

    private static String string(Map<String, ActionArgumentValue> outputs, String name) {
        ActionArgumentValue v = outputs.get(name);
        return v == null ? "" : v.toString();
    }

    public String getCurrentSpeed() {
        return currentSpeed;
    }

    public TransportState getCurrentTransportState() {
        return currentTransportState;
    }

    public TransportStatus getCurrentTransportStatus() {
        return currentTransportStatus;
    }
}
