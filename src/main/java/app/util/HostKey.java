/*
 * Holds one public long constant for other classes; the private constructor prevents instances.
 */
package app.util;

/**
 * The numeric piece of the station directory's encoded host name (see HostParts); like the other
 * pieces it is not part of this source and holds nothing.
 */
public final class HostKey {
    public static final long value = 0L;

    private HostKey() {
    }
}
