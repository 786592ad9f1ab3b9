// Stand-in for org.fourthline.cling.support.model.PositionInfo: written for this app from its calls.
package org.fourthline.cling.support.model;

import java.util.Map;

import org.fourthline.cling.model.action.ActionArgumentValue;

/** The outputs of AVTransport GetPositionInfo; a missing output reads as null. */
public class PositionInfo {
    private final Map<String, ActionArgumentValue> outputs;

    public PositionInfo(Map<String, ActionArgumentValue> outputs) {
        this.outputs = outputs;
    }

    private String string(String name) {
        ActionArgumentValue v = outputs.get(name);
        return v == null || v.getValue() == null ? null : v.toString();
    }

    public String getAbsTime() {
        return string("AbsTime");
    }

    public String getRelTime() {
        return string("RelTime");
    }

    public String getTrackURI() {
        return string("TrackURI");
    }
}
