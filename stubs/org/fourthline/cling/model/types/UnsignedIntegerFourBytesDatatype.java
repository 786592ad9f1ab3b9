// Stand-in for org.fourthline.cling.model.types.UnsignedIntegerFourBytesDatatype: written for this app from its calls.
package org.fourthline.cling.model.types;

/** The ui4 datatype. */
public class UnsignedIntegerFourBytesDatatype extends AbstractDatatype<UnsignedIntegerFourBytes> {
    public UnsignedIntegerFourBytesDatatype() {
        super(Builtin.UI4);
    }

    @Override
    public UnsignedIntegerFourBytes valueOf(String s) throws InvalidValueException {
        if (s == null || s.isEmpty()) return null;
        try {
            return new UnsignedIntegerFourBytes(s.trim());
        } catch (NumberFormatException ex) {
            throw new InvalidValueException("Invalid ui4 value: " + s, ex);
        }
    }
}
