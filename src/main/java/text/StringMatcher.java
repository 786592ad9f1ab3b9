/*
 * Builds a separator-joined repetition by starting from one copy of item and appending separator
 * plus item count - 1 times; a count below 1 gives null, not an empty string.
 */
package text;

/**
 * String helpers for StringUtils.
 */
public abstract class StringMatcher {

    /**
     * Joins count copies of item with separator between them, e.g. ("?", ", ", 3) gives "?, ?, ?"
     * for an SQL placeholder list. Null when count is below 1.
     */
    public static String findGroup(String item, String separator, int count) {
        if (count < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder(item);
        for (int i = 1; i < count; i++) {
            sb.append(separator).append(item);
        }
        return sb.toString();
    }
}
