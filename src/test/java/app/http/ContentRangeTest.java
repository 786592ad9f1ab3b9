/*
 * Checks three media-proxy pieces without any network: ContentRange parsing and formatting,
 * RangeHeader parsing of a multi-range request, and GainWriter scaling 16-bit little-endian PCM on
 * its way to a sink.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;

import audio.output.GainWriter;

/** The media proxy's pieces: range requests from players, the Content-Range it reads from servers and writes back, the gain it applies to PCM. */
public class ContentRangeTest {

    @Test
    public void parsesAndWritesContentRange() {
        ContentRange range = ContentRange.parse(" bytes 100-199/200 ");
        assertEquals(100, range.start);
        assertEquals(199, range.end);
        // isComplete holds here, where the end reaches the last byte of a known length, but not
        // for an unknown length written as '*'.
        assertTrue(range.isComplete());
        assertEquals("bytes 100-199/200", range.toHeaderValue());

        ContentRange open = ContentRange.parse("bytes 0-9/*");
        assertNull(open.length);
        assertFalse(open.isComplete());
        assertEquals("bytes 0-9/*", open.toHeaderValue());

        // The request form with '=' is rejected, and a start too large for a long parses to null
        // rather than throwing.
        assertNull(ContentRange.parse("bytes=0-9"));
        assertNull(ContentRange.parse("bytes 99999999999999999999-1/2"));
    }

    @Test
    public void parsesRangeRequests() {
        List ranges = RangeHeader.parse("bytes=10-20,100-,-5");
        assertEquals(3, ranges.size());
        RangeHeader first = (RangeHeader) ranges.get(0);
        assertEquals(Long.valueOf(10), first.start);
        assertEquals(Long.valueOf(20), first.end);
        RangeHeader open = (RangeHeader) ranges.get(1);
        assertEquals(Long.valueOf(100), open.start);
        assertNull(open.end);
        assertEquals("bytes=100-", open.toHeaderValue());
        RangeHeader suffix = (RangeHeader) ranges.get(2);  // the last 5 bytes
        assertNull(suffix.start);
        assertEquals(Long.valueOf(5), suffix.end);
        assertEquals("bytes=-5", suffix.toHeaderValue());
        assertNull(RangeHeader.parse("items=0-1"));
        // A bare "bytes=-" names no range and yields an empty list, whereas a unit other than
        // bytes yields null.
        assertEquals(0, RangeHeader.parse("bytes=-").size());
    }

    @Test
    public void gainAppliesToTheSamplesWrittenFromAnOffset() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // -6.0206 dB is 20·log10(0.5), a factor of one half on each sample.
        GainWriter.GainSettings halve = GainWriter.create(16, "-6.0206 dB", null, null, null, false, false, -15, 15);
        GainWriter gain = new GainWriter(halve, (buffer, start, len) -> sent.write(buffer, start, len));
        ByteBuffer samples = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        samples.putShort((short) 1111).putShort((short) 2222).putShort((short) 4000).putShort((short) 8000);
        // Offset 4 skips the first two shorts, so only 4000 and 8000 reach the sink, halved to
        // 2000 and 4000 in the same 4 bytes.
        gain.write(samples.array(), 4, 4);
        ByteBuffer out = ByteBuffer.wrap(sent.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4, out.remaining());
        assertEquals(2000, out.getShort());
        assertEquals(4000, out.getShort());
    }
}
