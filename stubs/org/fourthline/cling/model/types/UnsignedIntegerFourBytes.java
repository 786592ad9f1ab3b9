// Stand-in for org.fourthline.cling.model.types.UnsignedIntegerFourBytes: written for this app from its calls.
package org.fourthline.cling.model.types;

public final class UnsignedIntegerFourBytes extends UnsignedVariableInteger {
    public UnsignedIntegerFourBytes(long value) throws NumberFormatException {
        super(value);
    }

    public UnsignedIntegerFourBytes(String s) throws NumberFormatException {
        super(s);
    }

    @Override
    public long getMaxValue() {
        return 4294967295L;
    }

    /** The next value, wrapping past the maximum to 0, or to 1 when rolloverToOne (GENA SEQ). */
    public UnsignedIntegerFourBytes increment(boolean rolloverToOne) {
        // Returns a new object; Cling's increment changes this one in place and returns it.
        return new UnsignedIntegerFourBytes(value < getMaxValue() ? value + 1 : rolloverToOne ? 1 : 0);
    }
}
