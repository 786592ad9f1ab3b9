/*
 * Round-trips playlists through M3uPlaylist: a header and two entries are written to a byte
 * stream, parsed back and compared field by field, including sources with codecs, an unknown
 * duration and Latin-1 text. It also checks that bare M3U lines and HLS tags are recognised, and
 * that PlsPlaylist groups numbered keys into items.
 */
package app.playlist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import media.format.AudioFormats;

/** Playlist files: what the M3U writer exports reads back, and a PLS file's numbered entries. */
public class PlaylistFilesTest {

    @Test
    public void m3uWrittenEntriesReadBack() throws Exception {
        // The first source carries a container and a codec and the second only a URL, so the
        // read-back can tell a written codec from an absent one.
        Playlist.Source mp4 = new Playlist.Source();
        mp4.url = "http://127.0.0.1:8080/a.m4a";
        mp4.videoCodec = AudioFormats.FileFormat.MP4;
        mp4.audioCodec = AudioFormats.Codec.AAC;
        Playlist.Source plain = new Playlist.Source();
        plain.url = "/music/b.mp3";
        List<Playlist.Source> first = new ArrayList<>();
        first.add(mp4);
        first.add(plain);
        List<Playlist.Source> second = new ArrayList<>();
        second.add(plain);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        M3uPlaylist.writeHeader(out, M3uPlaylist.utf8Charset, "Mix");
        // A duration of 215, a title containing a comma, a subtitle and a logo URL, with two
        // sources that must stay grouped under this one entry.
        M3uPlaylist.writeEntry(out, M3uPlaylist.utf8Charset, 215, "One, live", "Artist", "http://127.0.0.1/logo.png", first);
        // -1 with a null subtitle and logo writes an entry with no known length or extras; the
        // same plain source object is reused.
        M3uPlaylist.writeEntry(out, M3uPlaylist.utf8Charset, -1, "Two", null, null, second);

        Playlist playlist = M3uPlaylist.parse(out.toString("UTF-8"));
        assertEquals("Mix", playlist.getHeader().title);
        assertEquals(2, playlist.getItems().size());
        Playlist.Item2 one = playlist.getItems().get(0);
        assertEquals(215, one.duration);
        assertEquals("One, live", one.title);
        assertEquals("Artist", one.subtitle);
        assertEquals("http://127.0.0.1/logo.png", one.logo);
        assertEquals(2, one.sources.size());
        assertEquals(AudioFormats.FileFormat.MP4, one.sources.get(0).videoCodec);
        assertEquals(AudioFormats.Codec.AAC, one.sources.get(0).audioCodec);
        // The second source was written without codecs and reads back with audioCodec null.
        assertNull(one.sources.get(1).audioCodec);
        Playlist.Item2 two = playlist.getItems().get(1);
        assertEquals(-1, two.duration);
        assertEquals("/music/b.mp3", two.sources.get(0).url);

        // Bare URL lines without #EXTM3U still become items, and the blank line between them is
        // skipped.
        Playlist bare = M3uPlaylist.parse("a.mp3\n\nhttp://127.0.0.1/b.mp3\n");
        assertEquals(2, bare.getItems().size());
        // The #EXT-X-TARGETDURATION tag marks the list as segmented.
        assertTrue(M3uPlaylist.parse("#EXTM3U\n#EXT-X-TARGETDURATION:10\nseg.ts\n").isSegmented());

        // A .m3u file is Latin-1: every line is written in it.
        ByteArrayOutputStream latin1 = new ByteArrayOutputStream();
        M3uPlaylist.writeHeader(latin1, M3uPlaylist.latin1Charset, "Caf\u00e9");
        M3uPlaylist.writeEntry(latin1, M3uPlaylist.latin1Charset, 60, "Zo\u00eb", "L\u00e9a", "/logos/\u00e9.png", second);
        // Written and decoded as ISO-8859-1, the accented title, subtitle and logo path come back
        // unchanged.
        Playlist read = M3uPlaylist.parse(latin1.toString("ISO-8859-1"));
        assertEquals("Caf\u00e9", read.getHeader().title);
        Playlist.Item2 zoe = read.getItems().get(0);
        assertEquals("Zo\u00eb", zoe.title);
        assertEquals("L\u00e9a", zoe.subtitle);
        assertEquals("/logos/\u00e9.png", zoe.logo);
    }

    @Test
    public void plsEntriesGroupedByNumber() throws Exception {
        // Text before [Playlist] is ignored, FILE2 in upper case still counts, Title3 has no File3
        // and makes no item, and Version is not an entry, which leaves two items.
        PlsPlaylist playlist = PlsPlaylist.parse("ignored\n[Playlist]\nNumberOfEntries=2\n"
                + "File1=http://127.0.0.1/s?a=1&b=2\nTitle1=Station\nLength1=-1\n"
                + "FILE2=http://127.0.0.1/2.mp3\nLength2=x\nTitle3=no file\nVersion=2\n");
        assertEquals(2, playlist.getItems().size());
        Playlist.Item2 one = playlist.getItems().get(0);
        assertEquals("http://127.0.0.1/s?a=1&b=2", one.sources.get(0).url);
        assertEquals("Station", one.title);
        assertEquals(-1, one.duration);
        // An item's index is the number in its keys, so the second item reports 2.
        assertEquals(2, playlist.getItems().get(1).index);
        // Without a [Playlist] section no entries are read, even from a well-formed File1 line.
        assertEquals(0, PlsPlaylist.parse("File1=http://127.0.0.1/a.mp3\n").getItems().size());
    }
}
