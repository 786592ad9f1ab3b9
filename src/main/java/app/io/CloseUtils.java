/*
 * A static-only helper with a private constructor. closeQuietly swallows only IOException, so a
 * RuntimeException thrown by close still reaches the caller.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes a stream or channel where a failure to close changes nothing for the caller.
 */
public final class CloseUtils {
    private CloseUtils() {
    }

    /** Closes the resource if there is one, ignoring an IOException from close. */
    public static void closeQuietly(Closeable closeable) {
        // Null is accepted, so callers can pass a resource that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
