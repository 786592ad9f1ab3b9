package app.ads;

import android.text.TextUtils;

import app.ContentApplication;

/**
 * Packs a pair of values into a single colon-separated string.
 */
public class DelimitedPair {
    
    private final String first;
    private final String second;
    
    public DelimitedPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
    
    /**
     * Joins two values using a single colon
     */
    public static String join(String first, String second) {
        // Not checked: a first value containing a colon will not parse back unchanged.
        return first + ":" + second;
    }

    /**
     * Parses the string back into a delimited pair
     */
    public static DelimitedPair parse(String s) {
        // With a limit of 2 only the first colon splits, so "a:b:c" gives "a" and "b:c". The
        // second value may contain colons, the first may not.
        String[] token = s.split(":", 2);
        if(token.length != 2) {
            ContentApplication.assertFail();
            return null;
        }
        // ":x" and "x:" both fail here and yield null.
        if(TextUtils.isEmpty(token[0]) || TextUtils.isEmpty(token[1])) {
            ContentApplication.assertFail();
            return null;
        }
        return new DelimitedPair(token[0], token[1]);    
    }
    
    public String getSecond() {
        return second;
    }
    
    public String getFirst() {
        return first;
    }
    
    public String serialize() {
        return DelimitedPair.join(first, second);
    }
    
}
