package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Range requests from players and the Content-Range the media proxy reads from servers and writes back. */
public class ContentRangeTest {

    @Test
    public void parsesAndWritesContentRange() {
        ContentRange range = ContentRange.parse(" bytes 100-199/200 ");
        assertEquals(100, range.start);
        assertEquals(199, range.end);
        assertTrue(range.isComplete());
        assertEquals("bytes 100-199/200", range.toHeaderValue());

        ContentRange open = ContentRange.parse("bytes 0-9/*");
        assertNull(open.length);
        assertFalse(open.isComplete());
        assertEquals("bytes 0-9/*", open.toHeaderValue());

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
        assertNull(((RangeHeader) ranges.get(2)).start);
        assertNull(RangeHeader.parse("items=0-1"));
        assertEquals(0, RangeHeader.parse("bytes=-").size());
    }
}
