// Stand-in for org.fourthline.cling.model.types.AbstractDatatype: written for this app from its calls.
package org.fourthline.cling.model.types;

import java.net.URI;
import java.util.Locale;

/** Shared base of the datatypes; the plain ones are nested here. */
public abstract class AbstractDatatype<V> implements Datatype<V> {
    private final Builtin builtin;

    protected AbstractDatatype(Builtin builtin) {
        this.builtin = builtin;
    }

    @Override
    public Builtin getBuiltin() {
        return builtin;
    }

    @Override
    public String getString(V value) throws InvalidValueException {
        return value == null ? "" : value.toString();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ")";
    }

    /** Text kept as it is; also used for the builtins without their own conversion. */
    public static class StringDatatype extends AbstractDatatype<String> {
        public StringDatatype(Builtin builtin) {
            super(builtin);
        }

        @Override
        public String valueOf(String s) {
            return s;
        }
    }

    /** "1"/"true"/"yes" and "0"/"false"/"no", in any letter case; written as "1" or "0". */
    public static class BooleanDatatype extends AbstractDatatype<Boolean> {
        public BooleanDatatype() {
            super(Builtin.BOOLEAN);
        }

        @Override
        public Boolean valueOf(String s) throws InvalidValueException {
            if (s == null || s.isEmpty()) return null;
            String v = s.trim().toLowerCase(Locale.ROOT);
            if (v.equals("1") || v.equals("true") || v.equals("yes")) return true;
            if (v.equals("0") || v.equals("false") || v.equals("no")) return false;
            throw new InvalidValueException("Invalid boolean value: " + s);
        }

        @Override
        public String getString(Boolean value) {
            return value == null ? "" : value ? "1" : "0";
        }
    }

    public static class URIDatatype extends AbstractDatatype<URI> {
        public URIDatatype() {
            super(Builtin.URI);
        }

        @Override
        public URI valueOf(String s) throws InvalidValueException {
            if (s == null || s.isEmpty()) return null;
            try {
                return URI.create(s.trim());
            } catch (IllegalArgumentException ex) {
                throw new InvalidValueException("Invalid URI: " + s, ex);
            }
        }
    }
}
