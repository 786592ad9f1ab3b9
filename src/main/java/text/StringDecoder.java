/*
 * Replaces XML character references in a single left-to-right pass, looking each one up by the
 * text between an '&' and the next ';' after it.
 */
package text;

/**
 * Decodes the XML character references in tag content and attribute values for XmlTagParser.
 */
public abstract class StringDecoder {

    /**
     * Turns &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric &amp;#...; / &amp;#x...;
     * references into their characters; anything else is left as written. Null stays null.
     */
    public static String decode(String s) {
        // A string with no '&' is returned as the same instance without building a copy.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            // end must lie beyond i + 1 so the reference name is non-empty: "&;" and an '&' with
            // no later ';' are both copied as a plain '&'.
            String decoded = end > i + 1 ? decodeReference(s.substring(i + 1, end)) : null;
            if (decoded == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(decoded);
                // On success the whole reference through its ';' is consumed; on failure only the
                // '&' is, so "&foo;" comes out exactly as written.
                i = end + 1;
            }
        }
        return sb.toString();
    }

    private static String decodeReference(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
        }
        if (name.length() < 2 || name.charAt(0) != '#') {
            return null;
        }
        try {
            boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
            // Example: "#x41" parses "41" in base 16 to 65, giving "A", and "#65" gives the same
            // in base 10; empty digits, bad digits and values past int range throw, and invalid
            // code points are rejected, so each yields null.
            int codePoint = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
            return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
