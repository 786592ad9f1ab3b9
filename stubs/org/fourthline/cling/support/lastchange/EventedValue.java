// Stand-in for org.fourthline.cling.support.lastchange.EventedValue: written for this app from its calls.
package org.fourthline.cling.support.lastchange;

import java.util.Map;

/**
 * One variable of a LastChange event, read from its element's attributes (usually "val").
 * Subclasses are named after the variable they hold.
 */
public abstract class EventedValue<V> {
    protected final V value;

    protected EventedValue(Map.Entry<String, String>[] attributes) {
        this.value = valueOf(attributes);
    }

    /** The value from the element's attributes; by default the "val" attribute read by valueOf(String). */
    protected V valueOf(Map.Entry<String, String>[] attributes) {
        String val = attribute(attributes, "val");
        return val == null || val.isEmpty() ? null : valueOf(val);
    }

    protected abstract V valueOf(String s);

    protected static String attribute(Map.Entry<String, String>[] attributes, String name) {
        for (Map.Entry<String, String> a : attributes) if (a.getKey().equals(name)) return a.getValue();
        return null;
    }

    /** The value, or null */
    public V getValue() {
        return value;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return "(" + getName() + ") " + value;
    }
}
