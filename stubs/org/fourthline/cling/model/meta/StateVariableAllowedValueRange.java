// Stand-in for org.fourthline.cling.model.meta.StateVariableAllowedValueRange: written for this app from its calls.
package org.fourthline.cling.model.meta;

public class StateVariableAllowedValueRange {
    private final long minimum;
    private final long maximum;
    private final long step;

    public StateVariableAllowedValueRange(long minimum, long maximum, long step) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
    }

    /** getMaximum */
    public long a() {
        return maximum;
    }

    /** getMinimum */
    public long b() {
        return minimum;
    }

    public long getStep() {
        return step;
    }
}
