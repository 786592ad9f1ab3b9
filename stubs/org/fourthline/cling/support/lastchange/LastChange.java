// Stand-in for org.fourthline.cling.support.lastchange.LastChange: written for this app from its calls.
package org.fourthline.cling.support.lastchange;

import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/** A parsed LastChange event: the evented values of each instance. */
public class LastChange {
    private final String xml;
    private final Map<UnsignedIntegerFourBytes, List<EventedValue>> event;

    public LastChange(LastChangeParser parser, String xml) throws Exception {
        this.xml = xml;
        this.event = parser.parse(xml);
    }

    /** The value of the given variable class in the given instance, or null. */
    public EventedValue getEventedValue(UnsignedIntegerFourBytes instanceId, Class type) {
        List<EventedValue> values = event.get(instanceId);
        if (values != null) for (EventedValue v : values) if (v.getClass() == type) return v;
        return null;
    }

    @Override
    public String toString() {
        // Returns the XML exactly as it was received, whereas Cling's LastChange generates its
        // text from the parsed event.
        return xml;
    }
}
