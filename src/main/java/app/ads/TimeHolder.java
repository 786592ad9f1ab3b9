package app.ads;

/**
 * A mutable time value.
 */
public class TimeHolder {
    
    /**
     * Public, not volatile and unguarded, so threads sharing an instance must coordinate access
     * themselves.
     */
    public long time;
       
}
