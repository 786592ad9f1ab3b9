// Stand-in for org.fourthline.cling.model.types.UnsignedIntegerOneByteDatatype: written for this app from its calls.
package org.fourthline.cling.model.types;

/** The ui1 datatype. */
public class UnsignedIntegerOneByteDatatype extends AbstractDatatype<UnsignedIntegerOneByte> {
    public UnsignedIntegerOneByteDatatype() {
        super(Builtin.UI1);
    }

    @Override
    public UnsignedIntegerOneByte valueOf(String s) throws InvalidValueException {
        if (s == null || s.isEmpty()) return null;
        try {
            return new UnsignedIntegerOneByte(s.trim());
        } catch (NumberFormatException ex) {
            throw new InvalidValueException("Invalid ui1 value: " + s, ex);
        }
    }
}
