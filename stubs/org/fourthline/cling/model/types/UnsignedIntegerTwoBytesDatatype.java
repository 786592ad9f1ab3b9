// Stand-in for org.fourthline.cling.model.types.UnsignedIntegerTwoBytesDatatype: written for this app from its calls.
package org.fourthline.cling.model.types;

/** The ui2 datatype. */
public class UnsignedIntegerTwoBytesDatatype extends AbstractDatatype<UnsignedIntegerTwoBytes> {
    public UnsignedIntegerTwoBytesDatatype() {
        super(Builtin.UI2);
    }

    @Override
    public UnsignedIntegerTwoBytes valueOf(String s) throws InvalidValueException {
        if (s == null || s.isEmpty()) return null;
        try {
            return new UnsignedIntegerTwoBytes(s.trim());
        } catch (NumberFormatException ex) {
            throw new InvalidValueException("Invalid ui2 value: " + s, ex);
        }
    }
}
