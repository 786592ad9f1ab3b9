// Stand-in for org.fourthline.cling.model.types.UnsignedIntegerOneByte: written for this app from its calls.
package org.fourthline.cling.model.types;

public final class UnsignedIntegerOneByte extends UnsignedVariableInteger {
    public UnsignedIntegerOneByte(long value) throws NumberFormatException {
        super(value);
    }

    public UnsignedIntegerOneByte(String s) throws NumberFormatException {
        super(s);
    }

    @Override
    public long getMaxValue() {
        return 255L;
    }
}
