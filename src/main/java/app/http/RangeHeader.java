/*
 * Parses an HTTP Range request header such as "bytes=10-20,-5" into a list of start/end pairs, and
 * writes one pair back as a header value. A null start marks a suffix range and a null end an
 * open-ended one. parse returns null for an empty or malformed header, and can return an empty
 * list when no entry yields a number.
 */
package app.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.util.StringUtils;

public class RangeHeader {
    public Long start;
    public Long end;

    public RangeHeader(Long start, Long end) {
        this.start = start;
        this.end = end;
    }

    // Format: bytes=(0-9*)-(0-9*)(,(0-9*)-(0-9*))*
    // E.g. "bytes=10-20" - meaning bytes 10-20
    // E.g. "bytes=10-" - meaning bytes 10 - onwards
    // E.g. "bytes=-10" - meaning the last 10 bytes
    // E.g. "bytes=10-20,100-110" - meaning bytes 10-20 and 100-110
    // bytes-unit       = "bytes"
    // byte-range-set  = 1#( byte-range-spec | suffix-byte-range-spec )
    // byte-range-spec = first-byte-pos "-" [last-byte-pos]
    // suffix-byte-range-spec = "-" suffix-length
    // first-byte-pos  = 1*DIGIT
    // last-byte-pos   = 1*DIGIT
    // suffix-length   = 1*DIGIT
    public static List parse(String str) {
        if (TextUtils.isEmpty(str))
            return null;

        {
            // Checked first, so the substring(6) below is known to strip exactly "bytes=".
            boolean correct_format = str.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$");
            if (!correct_format)
                return null;
        }

        List ranges = new ArrayList();

        str = str.substring(6);

        for (String range : str.split(",")) {
            Long range_start = null;
            Long range_end = null;

            // Suffix form: "-5" gives start null and end 5. A digit run too long for a long makes
            // parseLong throw, which leaves both null, so the entry is skipped below.
            if (range.matches("^-\\d+$")) {
                try {
                    range_end = Long.parseLong(range.substring(1));
                } catch (Exception e) {}

            } else {
                range_start = StringUtils.parseLongRange(range, 0, range.indexOf("-"));
                range_end   = StringUtils.parseLongRange(range, range.indexOf("-")+1, range.length());
            }

            if (range_start == null && range_end == null)
                continue;

            ranges.add(new RangeHeader(range_start, range_end));
        }

        return ranges;
    }

    public static String headerName() {
        return "Range";
    }

    public String getHeaderName() {
        return "Range";
    }

    /**
     * Writes only this one range: (10, null) gives "bytes=10-" and (null, 5) gives "bytes=-5".
     */
    public String toHeaderValue() {
        StringBuilder s = new StringBuilder("bytes=");
        if (start != null)
            s.append(start);
        s.append("-");
        if (end != null)
            s.append(end);
        return s.toString();
    }
}
