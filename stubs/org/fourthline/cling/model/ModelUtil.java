// Stand-in for org.fourthline.cling.model.ModelUtil: written for this app from its calls.
package org.fourthline.cling.model;

import java.util.ArrayList;
import java.util.List;

public class ModelUtil {

    /** Splits a UPnP CSV value; "\," is a comma inside an entry. Empty input gives no entries. */
    public static String[] fromCommaSeparatedList(String s) {
        // Null or empty input gives an empty array in this stub, unlike Cling's ModelUtil, which
        // returns null there.
        if (s == null || s.isEmpty()) return new String[0];
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next == ',' || next == '\\') {
                    cur.append(next);
                    i++;
                    continue;
                }
            }
            if (ch == ',') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /** Seconds as H:MM:SS, the form of AVTransport's time values. */
    public static String toTimeString(long seconds) {
        long h = seconds / 3600, m = (seconds % 3600) / 60, sec = seconds % 60;
        return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", h, m, sec);
    }
}
