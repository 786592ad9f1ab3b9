/*
 * Parses, copies and re-serialises an HTTP Content-Range value such as "bytes 0-99/100", holding
 * an unknown total length ("*") as null. parse returns null rather than throwing. toHeaderValue
 * writes the same format back, so parse(x.toHeaderValue()) rebuilds x.
 */
package app.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentRange {
    public long start;
    public long end;
    public Long length;

    public ContentRange(long start, long end, Long length) {
        this.start = start;
        this.end = end;
        this.length = length;
    }

    // Format: bytes ([0-9]+)-([0-9]+)/([0-9]+|*)
    // E.g. "bytes 162-162/13371337"
    public static ContentRange parse(String str) {
        if (str == null)
            return null;

        // The whole string must match, with surrounding whitespace allowed. A digit run too long
        // for a long makes parseLong throw, and the catch below then returns null.
        Pattern rfc2616_range_pattern = Pattern.compile("\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)\\s*");
        Matcher m = rfc2616_range_pattern.matcher(str);

        if (!m.matches())
            return null;

        long start;
        long end;
        Long length;

        try {
            start = Long.parseLong(m.group(1));
            end = Long.parseLong(m.group(2));

            String str_length = m.group(3);
            if (str_length.equals("*"))
                length = null;
            else
                length = Long.parseLong(str_length);
        } catch (Exception e) {
            return null;
        }

        ContentRange contentRange = new ContentRange(start, end, length);

        return contentRange;
    }

    public ContentRange copy() {
        return new ContentRange(
            this.start,
            this.end,
            this.length
        );
    }

    /**
     * Looks only at end and length: "bytes 0-99/100" gives 100 == 99+1, true, and so does "bytes
     * 50-99/100". A "*" length is never complete.
     */
    public boolean isComplete() {
        if (this.length == null)
            return false;
        return this.length == (this.end+1);
    }

    public String toHeaderValue() {
        String value = "bytes "+start+"-"+end+"/";
        if (length == null) {
            value += "*";
        } else {
            value += length;
        }
        return value;
    }
}
