// Stand-in for org.fourthline.cling.model.types.IntegerDatatype: written for this app from its calls.
package org.fourthline.cling.model.types;

/** The signed integer types i1, i2, i4 and int, held as Integer. */
public class IntegerDatatype extends AbstractDatatype<Integer> {
    private final int byteSize;

    public IntegerDatatype(Builtin builtin, int byteSize) {
        super(builtin);
        this.byteSize = byteSize;
    }

    public long getMinValue() {
        return -(1L << (8 * byteSize - 1));
    }

    public long getMaxValue() {
        return (1L << (8 * byteSize - 1)) - 1;
    }

    @Override
    public Integer valueOf(String s) throws InvalidValueException {
        if (s == null || s.isEmpty()) return null;
        try {
            long v = Long.parseLong(s.trim());
            if (v < getMinValue() || v > getMaxValue())
                throw new InvalidValueException("Out of range for " + getBuiltin() + ": " + s);
            return (int) v;
        } catch (NumberFormatException ex) {
            throw new InvalidValueException("Not an integer: " + s, ex);
        }
    }
}
