// Stand-in for org.fourthline.cling.model.types.UDN: written for this app from its calls.
package org.fourthline.cling.model.types;

/** A unique device name; the identifier is held without its "uuid:" prefix. */
public class UDN {
    public static final String PREFIX = "uuid:";
    private final String identifier;

    public UDN(String identifier) {
        this.identifier = identifier;
    }

    /** Parses "uuid:xxx" (or a bare identifier). */
    public static UDN valueOf(String udn) {
        String s = udn.trim();
        // Trims and matches the prefix in any case; Cling's UDN.valueOf does neither.
        return new UDN(s.regionMatches(true, 0, PREFIX, 0, PREFIX.length()) ? s.substring(PREFIX.length()) : s);
    }

    public String getIdentifierString() {
        return identifier;
    }

    @Override
    public String toString() {
        return PREFIX + identifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifier.equals(((UDN) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
