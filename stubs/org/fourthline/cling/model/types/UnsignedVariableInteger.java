// Stand-in for org.fourthline.cling.model.types.UnsignedVariableInteger: written for this app from its calls.
package org.fourthline.cling.model.types;

/** An unsigned integer of a fixed size; out-of-range values are refused. */
public abstract class UnsignedVariableInteger {
    protected long value;

    protected UnsignedVariableInteger(long value) throws NumberFormatException {
        if (value < 0 || value > getMaxValue())
            throw new NumberFormatException("Value " + value + " out of range 0.." + getMaxValue());
        this.value = value;
    }

    /**
     * A negative string throws here, unlike Cling, which logs a warning and reads it as 0.
     */
    protected UnsignedVariableInteger(String s) throws NumberFormatException {
        this(Long.parseLong(s.trim()));
    }

    public abstract long getMaxValue();

    public Long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((UnsignedVariableInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
