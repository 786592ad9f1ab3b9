// Stand-in for org.fourthline.cling.model.types.UnsignedIntegerTwoBytes: written for this app from its calls.
package org.fourthline.cling.model.types;

public final class UnsignedIntegerTwoBytes extends UnsignedVariableInteger {
    public UnsignedIntegerTwoBytes(long value) throws NumberFormatException {
        super(value);
    }

    public UnsignedIntegerTwoBytes(String s) throws NumberFormatException {
        super(s);
    }

    @Override
    public long getMaxValue() {
        return 65535L;
    }
}
