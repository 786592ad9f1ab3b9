/*
 * Provides string helpers for null-aware comparison, URL-safe Base64 without padding or line
 * breaks, joining, shortening, parsing numbers with a fallback, and formatting bytes as binary,
 * hex or printable text. Most methods return a default, null or an empty string for null or
 * unparsable input instead of throwing.
 */
package app.util;

import android.text.TextUtils;
import android.util.Base64;

import java.util.List;

import app.ContentApplication;
import text.StringMatcher;

public abstract class StringUtils {
    /**
     * Orders null before any non-null string, and two nulls compare equal; e.g. (null, "a") gives
     * -1.
     */
    public static int compareNullable(String s1, String s2) {
        if ((s1 == null) != (s2 == null)) {
            return (s1 == null) ? -1 : 1;
        } else if ((s1 == null) && (s2 == null)) {
            return 0;
        }
        return s1.compareTo(s2);
    }

    /**
     * Turns the decoded bytes into text with the platform default charset.
     */
    public static String decodeBase64String(String s) {
        return new String(decodeBase64(s));
    }

    /**
     * Both Base64 helpers use the URL-safe alphabet ('-' and '_' instead of '+' and '/'), with no
     * line breaks and no '=' padding. Text from an encoder using the standard alphabet may
     * therefore not decode the same way.
     */
    public static byte[] decodeBase64(String s) {
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The three dots count toward length, so "abcdefgh" with length 6 gives "abc...". The
     * assertion requires length above 3 so that at least one character survives.
     */
    public static String ellipsize(String s, int length) {
        ContentApplication.checkAssertion(length > 3);
        if (s.length() <= length) {
            return s;
        }
        return s.substring(0, length - 3) + "...";
    }

    /**
     * getBytes uses the platform default charset.
     */
    public static String encodeBase64String(String s) {
        return encodeBase64(s.getBytes());
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Parses hex digits, with an optional sign, into a long; e.g. "ff" gives 255. Null, empty, a
     * "0x" prefix, non-hex text and values beyond the long range all return def.
     */
    public static long parseHexLong(String s, long def) {
        if (s == null) {
            return def;
        }
        try {
            return Long.valueOf(s, 16);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Character.isDigit also accepts digits from other scripts, not only ASCII 0 to 9.
     */
    public static boolean isDigitsOnly(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String joinList(String delimiter, List elements) {
        if (elements == null) {
            return null;
        }
        Object[] array = elements.toArray();
        return joinObjects(delimiter, array);
    }

    /**
     * d starts as the empty string and becomes null after the first element, so the delimiter goes
     * before every element except the first. Null elements appear as "null": [1, null] with ","
     * gives "1,null", and an empty array gives "".
     */
    public static String joinObjects(String delimiter, Object[] elements) {
        if (elements == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String d = "";
        for (Object o : elements) {
            if (d != null) {
                sb.append(d);
                d = null;
            } else {
                sb.append(delimiter);
            }
            if (o != null) {
                sb.append(o.toString());
            } else {
                sb.append("null");
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same delimiter scheme as joinObjects. StringBuilder.append writes "null" for a null
     * element.
     */
    public static String joinStrings(String delimiter, String[] elements) {
        if (elements == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String d = "";
        for (String s : elements) {
            if (d != null) {
                sb.append(d);
                d = null;
            } else {
                sb.append(delimiter);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Trims each string and skips null or blank ones, returning null instead of "" when nothing
     * remains. For example, (", ", " a ", null, "  ", "b") gives "a, b".
     */
    public static String joinNonBlank(String delimiter, String... strings) {
        if (strings == null) {
            return null;
        }
        if (strings.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : strings) {
            if (s == null) {
                continue;
            }
            s = s.trim();
            if (s.isEmpty()) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(s);
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    public static int countChar(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns "" when StringMatcher.findGroup yields null.
     */
    public static String extractOrEmpty(String source, String pattern, int group) {
        String s = StringMatcher.findGroup(source, pattern, group);
        return (s != null) ? s : "";
    }

    /**
     * Clamps the end to the string's length, so ("hello", 3, 10) gives "lo"; an offset at or past
     * the end gives "".
     */
    public static String safeSubstring(String s, int offset, int count) {
        if (s == null) {
            return "";
        }
        if (offset >= s.length()) {
            return "";
        }
        int end = offset + count;
        if (end > s.length()) {
            end = s.length();
        }
        return s.substring(offset, end);
    }

    /**
     * Returns null for null or empty input, an empty slice, or text that is not a long. start and
     * end must lie within input, because substring runs outside the try.
     */
    public static Long parseLongRange(String input, int start, int end) {
        Long l = null;
        if ((input != null && !TextUtils.isEmpty(input))) {
            String slice = input.substring(start, end);
            try {
                if (slice.length() > 0) {
                    l = Long.parseLong(slice);
                }
            } catch (Exception e) {
                // nop
            }
        }
        return l;
    }

    /**
     * Left-pads with zeros to 16 characters; a value wider than 16 bits, including any negative
     * value, comes back longer.
     */
    public static String toBinary16(int value) {
        String intString = Integer.toBinaryString(value);
        return String.format("%16s", intString).replace(" ", "0");
    }

    /**
     * A negative byte widens to an int whose binary form is 32 characters, so only the last 8 are
     * kept. For example, -1 gives "11111111" and 5 gives "00000101".
     */
    public static String toBinary8(byte value) {
        String intString = Integer.toBinaryString(value);
        String value8 = String.format("%8s", intString).replace(" ", "0");
        String value32;
        if (value8.length() > 8) {
            value32 = value8.substring(value8.length() - 8, value8.length());
        } else {
            value32 = value8;
        }
        return value32;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xf0 before the
     * shift keeps sign extension out, so -1 gives "FF".
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append("0123456789ABCDEF".charAt((b & 0xf0) >> 4));
            sb.append("0123456789ABCDEF".charAt(b & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Bytes in the printable ASCII range 0x20 to 0x7E are kept and all others become a space. The
     * delimiter, when given, follows every byte, including the last.
     */
    public static String toPrintableString(byte[] data, String delimiter) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("");
        for (byte b : data) {
            if ((b >= 0x20) && (b <= 0x7e)) {
                sb.append((char) b);
            } else {
                sb.append(" ");
            }
            if (delimiter != null) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }
}
