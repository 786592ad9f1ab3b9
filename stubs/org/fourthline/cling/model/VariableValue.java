// Stand-in for org.fourthline.cling.model.VariableValue: written for this app from its calls.
package org.fourthline.cling.model;

import org.fourthline.cling.model.types.Datatype;
import org.fourthline.cling.model.types.InvalidValueException;

/** A value of a given datatype; a string is converted on the way in. */
public class VariableValue {
    private final Datatype datatype;
    private final Object value;

    @SuppressWarnings("unchecked")
    public VariableValue(Datatype datatype, Object value) throws InvalidValueException {
        this.datatype = datatype;
        // A String value with a null datatype is kept as is, and the value is never checked for
        // validity, whereas Cling's VariableValue rejects a value its datatype finds invalid.
        this.value = value instanceof String && datatype != null ? datatype.valueOf((String) value) : value;
    }

    public Datatype getDatatype() {
        return datatype;
    }

    public Object getValue() {
        return value;
    }

    /** The value as its wire string ("" for null). */
    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        if (value == null) return "";
        return datatype != null ? datatype.getString(value) : value.toString();
    }
}
