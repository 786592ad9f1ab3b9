// Stand-in for org.seamless.util.Exceptions: written for this app from its calls.
package org.seamless.util;

public class Exceptions {
    /** The innermost cause of a chain of wrapped exceptions. */
    public static Throwable unwrap(Throwable throwable) {
        Throwable t = throwable;
        while (t != null && t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t;
    }
}
