// Stand-in for org.fourthline.cling.model.meta.StateVariableTypeDetails: written for this app from its calls.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.Datatype;

public class StateVariableTypeDetails {
    private final Datatype datatype;
    private final String defaultValue;
    private final String[] allowedValues;
    private final StateVariableAllowedValueRange allowedValueRange;

    public StateVariableTypeDetails(Datatype datatype) {
        this(datatype, null, null, null);
    }

    public StateVariableTypeDetails(Datatype datatype, String defaultValue, String[] allowedValues,
                                    StateVariableAllowedValueRange allowedValueRange) {
        this.datatype = datatype;
        this.defaultValue = defaultValue;
        this.allowedValues = allowedValues;
        this.allowedValueRange = allowedValueRange;
    }

    public Datatype getDatatype() {
        return datatype;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** The allowedValueList entries, or null. */
    public String[] getAllowedValues() {
        return allowedValues;
    }

    /** getAllowedValueRange, or null */
    public StateVariableAllowedValueRange b() {
        return allowedValueRange;
    }
}
