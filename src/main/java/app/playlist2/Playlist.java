/*
 * Base type for the playlist parsers: a header holding a title and a list of Item2 entries. Each
 * entry has a duration, index, title, subtitle, logo and one or more Source URLs with optional
 * codec and file format. Readers call Filter.accept after adding each finished item, and a false
 * result stops parsing while keeping that item.
 */
package app.playlist2;

import java.util.ArrayList;
import java.util.List;

import media.format.AudioFormats;

public abstract class Playlist {
    public static class Header {
        public String title;
    }

    public interface Filter {
        boolean accept(Playlist playlist, Item2 item);
    }

    public static abstract class BaseReader {
    }

    public static class Source {
        public String url;
        public AudioFormats.Codec audioCodec;
        public AudioFormats.FileFormat videoCodec;
    }

    public static class Item2 {
        /**
         * Both stay -1 when unknown; the PLS reader uses index to group keys that share a number.
         */
        public int duration = -1;
        public long index = -1;
        public String subtitle;
        public String logo;
        public String title;
        public List<Source> sources = new ArrayList<>();
    }

    protected final Header header;
    protected final List<Item2> items;

    public Playlist() {
        header = new Header();
        items = new ArrayList<>();
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<Item2> getItems() {
        return items;
    }

    public Header getHeader() {
        return header;
    }

    /**
     * Plain playlists are never segmented; M3uPlaylist overrides this.
     */
    public boolean isSegmented() {
        return false;
    }
}
