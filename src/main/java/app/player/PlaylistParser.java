/*
 * Picks the PLS or M3U reader from a FileFormat and runs it over a stream, a string or a line
 * reader. The entry points differ in failure handling: parseStream catches and logs everything,
 * parseText lets IOException through, and parseEach hands entries to a filter instead of returning
 * a playlist.
 */
package app.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.ads.LineBufferedReader;
import app.playlist2.M3uPlaylist;
import app.playlist2.PlsPlaylist;
import app.playlist2.Playlist;
import app.util.Logger2;
import media.format.AudioFormats.FileFormat;

public abstract class PlaylistParser {

    /**
     * Returns null for a null stream, an unsupported format or any parse exception. The stream is
     * not closed here, so the caller keeps ownership.
     */
    public static Playlist parseStream(FileFormat format, InputStream stream) {

        if(stream == null) {
            return null;
        }

        try {
            // PLS and both M3U8 kinds are decoded as UTF-8, while plain M3U is decoded as Latin-1.
            // A null format throws NullPointerException at the switch, which the catch turns into
            // a logged null result.
            switch (format) {
                case PLS: {
                    Playlist playlist;
                    LineBufferedReader in = new LineBufferedReader(
                        new InputStreamReader(stream, PlsPlaylist.utf8Charset)
                    );
                    playlist = new PlsPlaylist.PlsReader(in).parse();
                    return playlist;
                }
                case M3U8_HLS:
                case M3U8: {
                    Playlist playlist;
                    LineBufferedReader in = new LineBufferedReader(
                        new InputStreamReader(stream, M3uPlaylist.utf8Charset)
                    );
                    playlist = new M3uPlaylist.M3uReader(in).parse();
                    return playlist;
                }
                case M3U: {
                    Playlist playlist;
                    LineBufferedReader in = new LineBufferedReader(
                        new InputStreamReader(stream, M3uPlaylist.latin1Charset)
                    );
                    playlist = new M3uPlaylist.M3uReader(in).parse();
                    return playlist;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Logger2.logError("a", e);
        }

        return null;
    }

    public static Playlist parseText(FileFormat format, String text) throws IOException {

        if(text == null) {
            return null;
        }

        // Here a null format throws NullPointerException out of the method, unlike parseStream.
        // Text is already decoded, so no charset choice applies.
        switch (format) {
            case PLS:
                return PlsPlaylist.parse(text);
            case M3U8_HLS:
            case M3U8:
            case M3U:
                return M3uPlaylist.parse(text);
            default:
                break;
        }

        return null;
    }

    /**
     * maxCount and flags go straight to the reader. Unsupported formats return without reading
     * anything or calling the filter.
     */
    public static void parseEach(
        FileFormat format, LineBufferedReader reader, int maxCount, int flags, Playlist.Filter filter
    ) throws IOException {

        switch (format) {
            case PLS: {
                new PlsPlaylist.PlsReader(reader, maxCount, flags).parseWith(filter);
                return;
            }
            case M3U8_HLS:
            case M3U8:
            case M3U:
                new M3uPlaylist.M3uReader(reader, maxCount, flags).parseWith(filter);
                return;
            default:
                break;
        }

        return;
    }
}
