/*
 * Builds a renderer's capability set from the objects it is given, keeping only ProtocolInfo
 * entries. findSink returns the first entry that matches a resource. attachResource relabels a
 * resource with the content format of its matching entry, and tryStart selects the first allowed
 * child of a session that some entry matches.
 */
package chromecast.profiles;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.ProtocolInfo;

import app.media.Item2;
import app.media.Session;
import app.media.TrackInfo;
import app.upnp7.DeviceCaps;
import app.upnp7.RouteDevice;
import media.format.AudioFormats.FileFormat;

/**
 * The capabilities of a UPnP renderer, read from the sink ProtocolInfo entries its ConnectionManager
 * reports. Like createHttpOnly it takes only remote URIs. A resource is playable when one entry's
 * content format is its MIME type, names the same file format, or is "*".
 */
public class TranscodingRequest extends DeviceCaps {

    /**
     * Entries are kept in the order given and the first match wins, so an early "*" entry matches
     * every resource.
     */
    private final List<ProtocolInfo> sinks = new ArrayList<>();

    public TranscodingRequest(List sources, RouteDevice device) {
        super("TranscodingRequest", device, true);
        // A null list leaves no entries, so findSink always returns null and tryStart never
        // selects anything.
        if (sources != null) {
            for (Object o : sources) {
                if (o instanceof ProtocolInfo) {
                    sinks.add((ProtocolInfo) o);
                }
            }
        }
    }

    /** The first sink entry that takes the resource, or null. */
    private ProtocolInfo findSink(Item2 resource) {
        String mime = resource.getUrl();
        for (ProtocolInfo sink : sinks) {
            String format = sink.getContentFormat();
            // A wildcard, or a format equal when case is ignored, matches directly; a null format
            // fails this test.
            if ("*".equals(format) || (format != null && format.equalsIgnoreCase(mime))) {
                return sink;
            }
            FileFormat fileFormat = FileFormat.fromMimeString(format);
            // UNKNOWN is excluded so that an unrecognised format never pairs with a resource whose
            // codec is also unknown.
            if (fileFormat != FileFormat.UNKNOWN && fileFormat == resource.getCodec()) {
                return sink;
            }
        }
        return null;
    }

    /**
     * A transcoded resource is labelled with the MIME type the renderer announced for its format
     * (e.g. audio/x-wav for audio/wav), so the DIDL and the stream answer in the renderer's terms.
     */
    public void attachResource(TrackInfo track, Item2 resource) {
        ProtocolInfo sink = findSink(resource);
        // A wildcard gives no concrete type, so in that case the resource keeps its label, just as
        // it does when nothing matches.
        if (sink != null && !"*".equals(sink.getContentFormat())) {
            resource.setLabel(sink.getContentFormat());
        }
    }

    /**
     * Makes the first allowed child that a sink entry takes the current resource. Returns false
     * when none is taken.
     */
    public boolean tryStart(Session session) {
        List<Item2> candidates = session.getChildren();
        if (candidates == null) {
            return false;
        }
        for (Item2 candidate : candidates) {
            if (isAllowed(candidate) && findSink(candidate) != null) {
                session.notifyChange(candidate, Session.SelectionStatus.OK, "OK", getLabel());
                return true;
            }
        }
        return false;
    }
}
