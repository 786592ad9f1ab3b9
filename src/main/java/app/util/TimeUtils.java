/*
 * Extracts a year from a date-like string, converts minutes to milliseconds, and formats a count
 * of seconds as a clock-style duration.
 */
package app.util;

public abstract class TimeUtils {
    /**
     * Takes the text before the first '-', trimmed, and accepts it only if it is exactly four
     * digits; e.g. " 1999-05-01" gives "1999" and "99-05" gives null. A string of only dashes
     * splits into no parts and returns null.
     */
    public static String parseYear(String s) {
        if (s == null) {
            return null;
        }
        String[] split = s.split("-");
        if (split.length < 1) {
            return null;
        }
        String result = split[0].trim().toLowerCase();
        boolean validYear =
                result.matches("^\\d{4}$");
        if (!validYear) {
            return null;
        }
        return result;
    }

    public static long minutesToMillis(long minutes) {
        return minutes * 60 * 1000;
    }

    /**
     * duration is in seconds, and minutes holds the seconds left after whole hours. Hours appear
     * only when nonzero, and minutes are zero-padded only after hours, while seconds always are;
     * e.g. 3725 gives "1:02:05" and 65 gives "1:05".
     */
    public static String formatDuration(long duration) {
        StringBuilder sb = new StringBuilder();
        long hours = duration / 3600;
        long minutes = duration - (hours * 3600);
        if (hours > 0) {
            sb.append(hours);
            sb.append(':');
        }
        long minutes2 = minutes / 60;
        if (hours > 0 && minutes2 < 10) {
            sb.append('0');
        }
        sb.append(minutes2);
        sb.append(':');

        long seconds2 = minutes - (minutes2 * 60);
        if (seconds2 < 10) {
            sb.append('0');
        }
        sb.append(seconds2);
        return sb.toString();
    }
}
