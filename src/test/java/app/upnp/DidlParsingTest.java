/*
 * Feeds fixed DIDL-Lite Browse XML to cling's DIDLParser and inspects the DidlContentList it
 * fills. parse() sets the content list up as the root handler before parsing, so every object
 * lands in it in document order. Two parsers are compared: a lenient subclass whose parseInteger
 * turns a bad number into the default, and the stock parser, which fails on the same input with
 * ParserException. The last test removes the dlna namespace declaration and checks that the error
 * message names the missing prefix.
 */
package app.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;

import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.seamless.xml.ParserException;
import org.xml.sax.InputSource;

/** DIDL-Lite Browse results as media servers send them, read into the app's DidlContentList. */
@RunWith(RobolectricTestRunner.class)
public class DidlParsingTest {

    /**
     * The leading CRLF before the XML declaration, and the dc, upnp and dlna namespace
     * declarations, form the document head shared by every test.
     */
    private static final String HEAD = "\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?><DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";

    /**
     * Three objects: an album with a childCount of 12 and a dlna:profileID attribute, a track
     * whose title holds an escaped ampersand, and a folder whose childCount abc is not a number.
     */
    private static final String BROWSE = HEAD
            + "<container id=\"64$1\" parentID=\"64\" restricted=\"1\" searchable=\"1\" childCount=\"12\">"
            + "<dc:title>Kind of Blue</dc:title><upnp:class>object.container.album.musicAlbum</upnp:class>"
            + "<upnp:artist>Miles Davis</upnp:artist><upnp:genre>Jazz</upnp:genre>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://192.0.2.7:8200/AlbumArt/31-1.jpg</upnp:albumArtURI>"
            + "</container>"
            + "<item id=\"64$1$0\" parentID=\"64$1\" restricted=\"1\"><dc:title>So What &amp; More</dc:title>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><dc:creator>Miles Davis</dc:creator>"
            + "<upnp:artist role=\"Performer\">Miles Davis</upnp:artist><upnp:album>Kind of Blue</upnp:album>"
            + "<upnp:originalTrackNumber>1</upnp:originalTrackNumber><dc:date>1959-01-01</dc:date>"
            + "<res size=\"22124361\" duration=\"0:09:22.000\" bitrate=\"40000\" sampleFrequency=\"44100\" nrAudioChannels=\"2\""
            + " protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01\">http://192.0.2.7:8200/MediaItems/22.mp3</res>"
            + "</item>"
            + "<container id=\"64$2\" parentID=\"64\" restricted=\"1\" childCount=\"abc\">"
            + "<dc:title>Singles</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>"
            + "</DIDL-Lite>";

    private static DidlContentList parse(DIDLParser parser, String xml) throws ParserException {
        DidlContentList content = new DidlContentList();
        // The root handler is created on this parser with the content list before parse runs,
        // which ties the parsed objects to that list.
        parser.createRootHandler(content, parser);
        parser.parse(new InputSource(new StringReader(xml)));
        return content;
    }

    /** A parser as lenient as the app's: a bad number reads as the default. */
    private static DIDLParser lenient() {
        return new DIDLParser() {
            @Override
            protected Integer parseInteger(String val, int defaultVal, String name) {
                try {
                    // Integer.valueOf throws on abc, so that attribute reads as defaultVal instead
                    // of aborting the whole parse.
                    return Integer.valueOf(val);
                } catch (NumberFormatException e) {
                    return defaultVal;
                }
            }
        };
    }

    @Test
    public void browseResultKeepsDocumentOrderAndTypesByUpnpClass() throws Exception {
        // Containers and items share one list in document order, so indexes 0, 1 and 2 are the
        // album, the track and the folder.
        List all = parse(lenient(), BROWSE).getAllObjects();
        assertEquals(3, all.size());

        MusicAlbum album = (MusicAlbum) all.get(0);
        assertEquals("64$1", album.getId());
        assertEquals(Integer.valueOf(12), album.getChildCount());
        assertEquals(Boolean.TRUE, album.isSearchable());
        assertEquals("Jazz", album.getFirstGenre());
        // Index 2 is the album art, after artist and genre; title and class are held as fields
        // rather than properties.
        DIDLObject.Property art = album.getProperties().get(2);
        assertEquals("albumArtURI", art.getDescriptorName());
        assertEquals("JPEG_TN", ((DIDLAttribute) art.getAttribute("profileID").getValue()).getValue());

        MusicTrack track = (MusicTrack) all.get(1);
        // The &amp; entity reads back as a single ampersand.
        assertEquals("So What & More", track.getTitle());
        assertEquals("64$1", track.getParentID());
        assertEquals("Kind of Blue", track.getAlbum());
        assertEquals("Performer", track.getFirstArtist().getRole());
        assertEquals(Integer.valueOf(1), track.getOriginalTrackNumber());
        Res res = track.getFirstResource();
        assertEquals("http://192.0.2.7:8200/MediaItems/22.mp3", res.getValue());
        // The content format is the third field of protocolInfo, here audio/mpeg.
        assertEquals("audio/mpeg", res.getProtocolInfo().getContentFormat());
        assertEquals(Long.valueOf(22124361), res.getSize());
        assertEquals("0:09:22.000", res.getDuration());
        assertEquals(Long.valueOf(44100), res.getSampleFrequency());

        StorageFolder folder = (StorageFolder) all.get(2);
        // childCount abc fell back to the lenient default of 0, and an absent searchable attribute
        // stays null rather than false.
        assertEquals(Integer.valueOf(0), folder.getChildCount());
        assertNull(folder.isSearchable());
    }

    @Test
    public void badNumberFailsThePlainParser() {
        try {
            // The same XML through an unmodified DIDLParser must throw ParserException on
            // childCount abc; reaching fail means it did not.
            parse(new DIDLParser(), BROWSE);
            fail("childCount=abc must fail without a lenient hook");
        } catch (ParserException expected) {
        }
    }

    /** DidlParseRecovery reads the prefix from the message "undefined prefix: X". */
    @Test
    public void undeclaredPrefixIsReportedByName() {
        // Removing only the dlna declaration leaves the album art's dlna:profileID with an unbound
        // prefix.
        String xml = BROWSE.replace(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"", "");
        try {
            parse(lenient(), xml);
            fail("undeclared dlna prefix must fail");
        } catch (ParserException e) {
            // (?is) makes the match case-insensitive and lets .* cross line breaks, and \b
            // requires dlna to end as a whole word.
            assertTrue(e.getMessage(), e.getMessage().matches("(?is).*undefined prefix: dlna\\b.*"));
        }
    }
}
