package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Content-Range header the media proxy reads from servers and writes back to players. */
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
}
