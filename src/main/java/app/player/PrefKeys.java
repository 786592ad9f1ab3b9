/*
 * Shared string keys for stream-related values; the fields are public and not final.
 */
package app.player;

import app.util.Logger2;

public abstract class PrefKeys
{
    private static final String TAG = Logger2.makeTag(PrefKeys.class);

    public static String streamPrefix = "miu.strmmd";

    public static String streamType = "st";
    public static String urlExtra = "url";
    public static String cpbExtra = "miu.cpb";
}
