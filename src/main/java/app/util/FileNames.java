/*
 * Gives the last segment of a path using java.io.File, and returns null for a null path instead of
 * throwing.
 */
package app.util;

import java.io.File;

/**
 * File names taken from paths.
 */
public final class FileNames {
    private FileNames() {
    }

    /** The last segment of the path ("song.mp3" for "/music/song.mp3"), or null for no path. */
    public static String nameFromPath(String path) {
        return path == null ? null : new File(path).getName();
    }
}
