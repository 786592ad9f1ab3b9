/*
 * Holds one shared NativeLibraryLoader for the listed native libraries; load() asks it to load
 * them all and passes on its boolean result.
 */
package com.evdelin.ff;

import jni.NativeLibraryLoader;

public abstract class LibraryLoader {
    private static final NativeLibraryLoader libraries = new NativeLibraryLoader(
                "ssl.hfc",
                "crypto.hfc",
                "mp3lame",
                "avutil",
                "avresample",
                "avfilter",
                "swresample",
                "avformat",
                "avcodec",
                "ffglue");
    public static boolean load() {
        return libraries.loadAll();
    }
}
