// Stand-in for org.fourthline.cling.model.meta.StateVariableTypeDetails: written for this app from its calls.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.Datatype;

public class StateVariableTypeDetails {
    private final Datatype datatype;
    private final StateVariableAllowedValueRange allowedValueRange;

    public StateVariableTypeDetails(Datatype datatype) {
        this(datatype, null);
    }

    public StateVariableTypeDetails(Datatype datatype, StateVariableAllowedValueRange allowedValueRange) {
        this.datatype = datatype;
        this.allowedValueRange = allowedValueRange;
    }

    public Datatype getDatatype() {
        return datatype;
    }

    /** The allowed value range, or null */
    public StateVariableAllowedValueRange getAllowedValueRange() {
        return allowedValueRange;
    }
}
