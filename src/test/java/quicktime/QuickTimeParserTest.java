/*
 * Builds a small MP4 in memory and checks the values QuickTimeParser.parseJava reports for its
 * sound track. The file has a brand, a media data atom ahead of the movie, and a video track
 * before the sound track. atom writes the size-and-type header around its parts, ints writes
 * big-endian words, and track nests a sample entry and sample tables inside trak, mdia and minf.
 */
package quicktime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** MP4 probing for the renderer's format check: the audio track's values behind a video track. */
public class QuickTimeParserTest {

    private static byte[] atom(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.write(p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The size counts the 8-byte header itself, so an atom with no parts has size 8.
        d.writeInt(8 + body.size());
        d.writeBytes(type);
        body.writeTo(d);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        for (int v : values) d.writeInt(v);
        return out.toByteArray();
    }

    private static byte[] track(String handler, String format, byte[] codec) throws IOException {
        // sample entry: reserved/data ref, version 0, revision/vendor, 2 channels, 16 bits, 44100 Hz
        byte[] entry = atom(format, ints(0, 1, 0, 0, 0x00020010, 0, 44100 << 16), codec);
        // stts holds two runs, 3 samples of 1024 and 1 of 512, for a duration of 3584; stsz has
        // sample size 0 and then four listed sizes.
        byte[] stbl = atom("stbl",
                atom("stsd", ints(0, 1), entry),
                atom("stts", ints(0, 2, 3, 1024, 1, 512)),
                atom("stsz", ints(0, 0, 4, 300, 310, 290, 200)));
        return atom("trak", atom("mdia",
                atom("hdlr", ints(0, 0), handler.getBytes("US-ASCII"), ints(0, 0, 0)),
                atom("minf", stbl)));
    }

    @Test
    public void readsSoundTrackAfterVideoAndMediaData() throws IOException {
        byte[] esds = atom("esds", ints(0), new byte[] {3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0},
                ints(192000, 128000), new byte[] {5, 2, 0x12, 0x10, 6, 1, 2});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(atom("ftyp", "M4A ".getBytes("US-ASCII"), ints(0)));
        // 1100 bytes of media data sit before moov, so the parser must step over them; timescale
        // is expected to report that size.
        file.write(atom("mdat", new byte[1100]));
        // The video track comes first, so the parser must pass over it to reach the mp4a track.
        file.write(atom("moov", track("vide", "avc1", new byte[0]), track("soun", "mp4a", esds)));

        MovieInfo movie = QuickTimeParser.parseJava(new ByteArrayInputStream(file.toByteArray()));

        assertEquals(1, movie.status);
        assertEquals("M4A ", BillingManager.fileTypeName(movie.fileType));
        assertEquals("mp4a", movie.format);
        // The sample entry's channels, bits and rate come back in width, height and depth.
        assertEquals(2, movie.width);
        assertEquals(16, movie.height);
        assertEquals(44100, movie.depth);
        assertEquals(3 * 1024 + 512, movie.duration);
        assertArrayEquals(new int[] {300, 310, 290, 200}, movie.sampleSizesTable);
        // The smallest and largest of the four sample sizes.
        assertEquals(200, movie.startTime);
        assertEquals(310, movie.endTime);
        // The second of the two bitrate words in the esds atom.
        assertEquals(128000, movie.selectedTrack);
        assertEquals(1100, movie.timescale);
    }
}
