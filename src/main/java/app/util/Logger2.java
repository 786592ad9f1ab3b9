/*
 * Routes every call through print, which checks isLoggable, flattens the parts into one message
 * and writes it with Log.println. The tag helpers all return the class's simple name. The level
 * methods differ only in the priority they pass: verbose, debug, info, warn or error. Methods
 * taking a single message and no tag use DEFAULT_TAG, and print also falls back to DEFAULT_TAG
 * when the tag is null.
 */
package app.util;

import android.util.Log;

/**
 * The app's static logging facade over android.util.Log. Callers build one tag per class and
 * pass the message in one or more parts, which are joined; a Throwable among the parts is logged
 * with its stack trace. The many names are the spellings the callers use for the same levels.
 */
public final class Logger2 {
    private static final String DEFAULT_TAG = "UpnpCast";

    private Logger2() {
    }

    /**
     * Always true, so print never returns early, and isDebugEnabled and isEnabled are always true
     * as well.
     */
    public static boolean isLoggable() {
        return true;
    }

    public static boolean isDebugEnabled() {
        return isLoggable();
    }

    public static boolean isEnabled() {
        return isLoggable();
    }

    /**
     * An anonymous class has an empty simple name, so its tag is the empty string.
     */
    public static String getTag(Class cls) {
        return cls.getSimpleName();
    }

    public static String tagFor(Class cls) {
        return getTag(cls);
    }

    public static String makeTag(Class cls) {
        return getTag(cls);
    }

    public static String tag(Class cls) {
        return getTag(cls);
    }

    public static String tagOf(Class cls) {
        return getTag(cls);
    }

    public static String forClass(Class cls) {
        return getTag(cls);
    }

    public static String g(Class cls) {
        return getTag(cls);
    }

    public static void verbose(String tag, Object... parts) {
        print(Log.VERBOSE, tag, parts);
    }

    public static void debug(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    public static void d(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    public static void logDebug(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    /** Logs a label followed by its value under the default tag. */
    public static void debugValue(String label, long value) {
        // The value is boxed and appended right after the label with no separator, so ("count", 3)
        // logs "count3".
        print(Log.DEBUG, DEFAULT_TAG, new Object[]{label, value});
    }

    public static void info(String message) {
        print(Log.INFO, DEFAULT_TAG, new Object[]{message});
    }

    public static void info(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void i(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void log(String message) {
        print(Log.INFO, DEFAULT_TAG, new Object[]{message});
    }

    public static void log(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void logInfo(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void logMessage(String message) {
        print(Log.INFO, DEFAULT_TAG, new Object[]{message});
    }

    public static void logMessage(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void notice(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void warn(String tag, Object... parts) {
        print(Log.WARN, tag, parts);
    }

    public static void logWarn(String tag, Object... parts) {
        print(Log.WARN, tag, parts);
    }

    public static void logWarning(String tag, Object... parts) {
        print(Log.WARN, tag, parts);
    }

    public static void alert(String tag, Object... parts) {
        print(Log.WARN, tag, parts);
    }

    public static void error(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void e(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void c(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void logError(String message) {
        print(Log.ERROR, DEFAULT_TAG, new Object[]{message});
    }

    public static void logError(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void exception(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void logException(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void logThrowable(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void errorWithException(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void errorWithCause(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    private static void print(int priority, String tag, Object[] parts) {
        if (!isLoggable()) {
            return;
        }
        // Parts are joined with StringBuilder.append(Object), so nothing separates them and a null
        // part shows as "null": ("a", 1, "b") gives "a1b".
        StringBuilder message = new StringBuilder();
        Throwable thrown = append(message, parts, null);
        if (thrown != null) {
            // The stack trace goes after a newline, below the joined text.
            message.append('\n').append(Log.getStackTraceString(thrown));
        }
        // The null check matters because each public method passes its tag argument straight
        // through.
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, message.toString());
    }

    /** Joins the parts (an array among them is joined in turn); gives the first Throwable. */
    private static Throwable append(StringBuilder message, Object[] parts, Throwable thrown) {
        for (Object part : parts) {
            // Nested Object[] arrays are flattened recursively, carrying along the Throwable found
            // so far. Primitive arrays such as int[] are not Object[] and are appended through
            // their default toString.
            if (part instanceof Object[]) {
                thrown = append(message, (Object[]) part, thrown);
            } else if (part instanceof Throwable && thrown == null) {
                thrown = (Throwable) part;
            } else {
                message.append(part);
            }
        }
        return thrown;
    }
}
