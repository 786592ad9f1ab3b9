/*
 * Checks that tag names match in any case, that attribute keys come back lower-case, and that each
 * reference is decoded once: &amp;lt; becomes &lt; and not <, and the unknown &bogus; stays as
 * written.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Links in a description: character references are decoded once, in the text and in attribute values. */
public class XmlTagParserTest {

    @Test
    public void decodesReferencesOnceInContentAndAttributes() {
        List tags = XmlTagParser.parseTags("a",
                "<p><A HREF='http://h/x?a=1&amp;b=2'>Tom &amp; Jerry &#233;&#x21; &amp;lt; &bogus;</a></p>");
        assertEquals(1, tags.size());
        XmlTagParser.XmlTag tag = (XmlTagParser.XmlTag) tags.get(0);
        assertEquals("Tom & Jerry \u00e9! &lt; &bogus;", tag.content);
        assertEquals("http://h/x?a=1&b=2", tag.attributes.get("href"));
    }
}
