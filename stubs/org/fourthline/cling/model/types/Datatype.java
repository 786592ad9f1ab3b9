// Stand-in for org.fourthline.cling.model.types.Datatype: written for this app from its calls.
package org.fourthline.cling.model.types;

import java.util.Locale;

/** A UPnP state variable datatype: converts between the wire string and a Java value. */
public interface Datatype<V> {

    V valueOf(String s) throws InvalidValueException;

    String getString(V value) throws InvalidValueException;

    Builtin getBuiltin();

    /** The datatypes of UDA 1.0; those without their own conversion keep their values as strings. */
    enum Builtin {
        UI1("ui1"), UI2("ui2"), UI4("ui4"), I1("i1"), I2("i2"), I4("i4"), INT("int"),
        R4("r4"), R8("r8"), NUMBER("number"), FLOAT("float"), FIXED144("fixed.14.4"), CHAR("char"),
        STRING("string"), DATE("date"), DATETIME("dateTime"), DATETIME_TZ("dateTime.tz"),
        TIME("time"), TIME_TZ("time.tz"), BOOLEAN("boolean"), BIN_BASE64("bin.base64"),
        BIN_HEX("bin.hex"), URI("uri"), UUID("uuid");

        private final String descriptorName;
        private Datatype datatype;

        Builtin(String descriptorName) {
            this.descriptorName = descriptorName;
        }

        public synchronized Datatype getDatatype() {
            if (datatype == null) {
                switch (this) {
                    case UI1: datatype = new UnsignedIntegerOneByteDatatype(); break;
                    case UI2: datatype = new UnsignedIntegerTwoBytesDatatype(); break;
                    case UI4: datatype = new UnsignedIntegerFourBytesDatatype(); break;
                    case I1: datatype = new IntegerDatatype(this, 1); break;
                    case I2: datatype = new IntegerDatatype(this, 2); break;
                    case I4: case INT: datatype = new IntegerDatatype(this, 4); break;
                    case BOOLEAN: datatype = new AbstractDatatype.BooleanDatatype(); break;
                    case URI: datatype = new AbstractDatatype.URIDatatype(); break;
                    // Every other builtin keeps its value as a plain String here, including the
                    // fractional numbers, char, dates, times and binary types, whereas Cling gives
                    // each of these its own datatype.
                    default: datatype = new AbstractDatatype.StringDatatype(this); break;
                }
            }
            return datatype;
        }

        /** The builtin named by a descriptor's dataType, or null for a vendor type. */
        public static Builtin getByDescriptorName(String name) {
            if (name == null) return null;
            for (Builtin b : values()) if (b.descriptorName.equalsIgnoreCase(name.trim())) return b;
            return null;
        }

        @Override
        public String toString() {
            return descriptorName.toLowerCase(Locale.ROOT);
        }
    }
}
