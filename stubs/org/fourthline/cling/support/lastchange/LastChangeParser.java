// Stand-in for org.fourthline.cling.support.lastchange.LastChangeParser: written for this app from its calls.
package org.fourthline.cling.support.lastchange;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.seamless.xml.SAXParser;
import org.xml.sax.Attributes;

/**
 * Reads a LastChange document, Event / InstanceID val=N / VARIABLE attrs..., into the evented
 * values of each instance. Only variables whose class (by simple name) is in
 * getEventedVariables() are read, each through createValue.
 */
public abstract class LastChangeParser extends SAXParser {

    /** The variable classes to read; by default none. */
    protected Set<Class> getEventedVariables() {
        // Cling declares this abstract, but here a parser that does not override it reads no
        // variables at all.
        return Collections.emptySet();
    }

    /** The value of the named variable; by default null. */
    protected EventedValue createValue(String name, Map.Entry<String, String>[] attributes) {
        // Returns null unless overridden, so nothing is stored; Cling's version builds the listed
        // class whose simple name matches, through that class's Map.Entry[] constructor.
        return null;
    }

    /** Parses a LastChange XML string. */
    public Map<UnsignedIntegerFourBytes, List<EventedValue>> parse(String xml) throws Exception {
        if (xml == null || xml.trim().isEmpty()) throw new IllegalArgumentException("Empty LastChange");
        Map<UnsignedIntegerFourBytes, List<EventedValue>> event = new java.util.LinkedHashMap<UnsignedIntegerFourBytes, List<EventedValue>>();
        new EventHandler(event, this);
        parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        return event;
    }

    class EventHandler extends Handler<Map<UnsignedIntegerFourBytes, List<EventedValue>>> {
        private List<EventedValue> instance;

        EventHandler(Map<UnsignedIntegerFourBytes, List<EventedValue>> event, SAXParser parser) {
            super(event, parser, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void startChild(String uri, String localName, String qName, Attributes attrs) {
            if ("InstanceID".equals(localName)) {
                String val = attrs.getValue("val");
                instance = new ArrayList<EventedValue>();
                getInstance().put(new UnsignedIntegerFourBytes(val == null ? "0" : val.trim()), instance);
                return;
            }
            if (instance == null) return;
            for (Class variable : getEventedVariables()) {
                if (!variable.getSimpleName().equals(localName)) continue;
                Map.Entry<String, String>[] entries = new Map.Entry[attrs.getLength()];
                for (int k = 0; k < attrs.getLength(); k++)
                    entries[k] = new AbstractMap.SimpleEntry<String, String>(attrs.getLocalName(k), attrs.getValue(k));
                EventedValue value = createValue(localName, entries);
                if (value != null) instance.add(value);
                break;
            }
        }

        @Override
        protected void endChild(String uri, String localName, String qName) {
            if ("InstanceID".equals(localName)) instance = null;
        }
    }
}
