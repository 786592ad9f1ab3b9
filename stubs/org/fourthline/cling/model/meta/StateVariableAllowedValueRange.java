// Stand-in for org.fourthline.cling.model.meta.StateVariableAllowedValueRange: written for this app from its calls.
package org.fourthline.cling.model.meta;

public class StateVariableAllowedValueRange {
    private final long minimum;
    private final long maximum;

    public StateVariableAllowedValueRange(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public long getMaximum() {
        return maximum;
    }

    public long getMinimum() {
        return minimum;
    }
}
