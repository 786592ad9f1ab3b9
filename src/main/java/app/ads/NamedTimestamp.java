/*
 * Converts a name and a long time to and from the text form name:time. parse splits at the first
 * colon only, so a name containing a colon does not round-trip. On any bad input, parse calls
 * ContentApplication.assertFail and returns null.
 */
package app.ads;

import android.text.TextUtils;

import app.ContentApplication;

public class NamedTimestamp {
    
    private String name;
    private long time;
    
    public NamedTimestamp(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public static NamedTimestamp parse(String s) {
        String[] token = s.split(":", 2);
        if(token.length != 2) {
            ContentApplication.assertFail();
            return null;
        }
        if(TextUtils.isEmpty(token[0]) || TextUtils.isEmpty(token[1])) {
            ContentApplication.assertFail();
            return null;
        }
        long time = 0;
        try {
            // Example: "sync:1500" gives name sync and time 1500, "sync:" was already rejected as
            // an empty tail, and "sync:abc" lands in the catch.
            time = Long.valueOf(token[1]);
        } 
        catch (NumberFormatException e) {
            ContentApplication.assertFail();
            return null;
        }
        return new NamedTimestamp(token[0], time);    
    }
    
    public static String format(String name, long time) {
        return name + ":" + time;
    }
    
    public String getName() {
        return name;
    }
    
    public String serialize() {
        return NamedTimestamp.format(name, time);
    }
    
}
