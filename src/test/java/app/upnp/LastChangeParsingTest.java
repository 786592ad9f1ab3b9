/*
 * Checks that the app's AVTransport and RenderingControl LastChange parsers turn raw renderer
 * event XML into typed values, read through an InstanceLastChange bound to instance 0. Each test
 * builds a LastChange from one parser and an event string, wraps it for the instance, and asks it
 * for single variables by class.
 */
package app.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URI;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.renderingcontrol.lastchange.ChannelVolume;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LastChange events as renderers send them, read through the app's two parsers. */
@RunWith(RobolectricTestRunner.class)
public class LastChangeParsingTest {

    @Test
    public void avTransportEventGivesTheValuesOfTheSubscribedInstance() throws Exception {
        // The event carries two instances on purpose: instance 1 reports STOPPED and instance 0
        // reports PLAYING, so a PLAYING result shows the values come from the subscribed instance
        // only; the track URI holds a raw space and an escaped ampersand, and the metadata is
        // escaped DIDL-Lite text.
        String xml = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\">"
                + "<InstanceID val=\"1\"><TransportState val=\"STOPPED\"/></InstanceID>"
                + "<InstanceID val=\"0\"><TransportState val=\"PLAYING\"/><TransportStatus val=\"OK\"/>"
                + "<CurrentTrackURI val=\"http://127.0.0.1:8080/msp/track 1.mp3?x=1&amp;y=2\"/>"
                + "<RelativeTimePosition val=\"0:01:07\"/><CurrentTrackMetaData val=\"&lt;DIDL-Lite/&gt;\"/>"
                + "</InstanceID></Event>";
        // Instance 0 is the one read here, so instance 1's STOPPED must not leak into the results
        // below.
        InstanceLastChange change = new InstanceLastChange(new UnsignedIntegerFourBytes(0),
                new LastChange(new AvTransportEventParser(), xml));

        assertEquals(TransportState.PLAYING, change.getEventedValue(AVTransportVariable.TransportState.class).getValue());
        // The expected URI spells the space as %20 and the ampersand unescaped, because URI.create
        // rejects a raw space.
        assertEquals(URI.create("http://127.0.0.1:8080/msp/track%201.mp3?x=1&y=2"),
                change.getEventedValue(AVTransportVariable.CurrentTrackURI.class).getValue());
        assertEquals("0:01:07", change.getEventedValue(AVTransportVariable.RelativeTimePosition.class).getValue());
        // AVTransportURI never appears in the event, so asking for it gives null rather than an
        // empty value.
        assertNull(change.getEventedValue(AVTransportVariable.AVTransportURI.class));
    }

    @Test
    public void renderingControlEventGivesEachChannelsVolume() throws Exception {
        // Mute is sent alongside Volume but only the Master channel's Volume is checked.
        String xml = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                + "<Volume channel=\"Master\" val=\"24\"/><Mute channel=\"Master\" val=\"0\"/></InstanceID></Event>";
        InstanceLastChange change = new InstanceLastChange(new UnsignedIntegerFourBytes(0),
                new LastChange(new RenderingControlParser(), xml));

        // The Volume variable's value pairs a channel with its level, so one read yields both the
        // channel and the 24.
        ChannelVolume volume = (ChannelVolume) change.getEventedValue(RenderingControlVariable.Volume.class).getValue();
        assertEquals(Channel.Master, volume.getChannel());
        assertEquals(Integer.valueOf(24), volume.getVolume());
    }
}
