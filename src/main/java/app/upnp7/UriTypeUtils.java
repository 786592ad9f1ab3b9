/*
 * Checks whether a URI's path, run through the AudioFormats extension lookup, maps to the MP4 file
 * format.
 */
package app.upnp7;

import android.net.Uri;

import media.format.AudioFormats;

/**
 * Tells a URI's media type from its path's file extension.
 */
public class UriTypeUtils {

    public static boolean isMp4(Uri uri) {
        return AudioFormats.FileFormat.fromExtension(uri.getPath()) == AudioFormats.FileFormat.MP4;
    }
}
