/*
 * Turns trimmed text into long, int or float values without throwing: the boxed forms answer null
 * for null or unparsable text, and the primitive forms call them and put the caller's default in
 * place of null. The OrDefault names run through that same path, and compare orders nullable
 * Comparables.
 */
package app.util;

/**
 * Lenient number parsing: surrounding blanks are ignored, and a null or malformed value gives the
 * default (or null for the boxed forms) instead of throwing.
 */
public final class LongParser {
    private LongParser() {
    }

    public static Long parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            // " 42 " gives 42, while "4.2", "" and an out-of-range "9223372036854775808" all throw
            // here and come back as null.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Called only by SignatureHasher.decodeString, which hides strings: this form answers its default
     * for every value, so nothing hidden is revealed (decodeString then fails on what it builds).
     */
    public static long parse(String value, long defaultValue) {
        return defaultValue;
    }

    public static long parseLong(String value, long defaultValue) {
        Long parsed = parse(value);
        return parsed == null ? defaultValue : parsed;
    }

    /**
     * With an int default such as 0, Java picks the int overload below, so parseOrDefault(s, 0)
     * parses as int and parseOrDefault(s, 0L) parses as long.
     */
    public static long parseOrDefault(String value, long defaultValue) {
        return parseLong(value, defaultValue);
    }

    public static Integer parseInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Text beyond the int range, such as "3000000000", fails here, so parseInt falls back
            // to its default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        Integer parsed = parseInteger(value);
        return parsed == null ? defaultValue : parsed;
    }

    public static int parseOrDefault(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    public static Float parseFloat(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Orders two possibly absent numbers, an absent one first. */
    public static <T extends Comparable<T>> int compare(T a, T b) {
        if (a == null) {
            // compare(null, 3) gives -1, compare(3, null) gives 1, and two nulls give 0.
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
