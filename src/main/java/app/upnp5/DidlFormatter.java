/*
 * Builds multi-line debug text for Cling DIDL content objects, using only static methods and no
 * shared state. describeItem and describeContainer are the entry points. Each checks the runtime
 * type and adds describeAudioItem (plus describeMusicTrack) or describeMusicAlbum. Both also call
 * describeResources, which runs describeResource and describeProtocolInfo for each Res. The array
 * helpers (joinStrings, joinObjects, describePersons, describePersonsWithRole) share one
 * "prefix=a, b" pattern. formatXml stands alone and only breaks an XML string into lines.
 */
package app.upnp5;

import java.net.URI;
import java.util.List;

import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.DescMeta;
import org.fourthline.cling.support.model.Person;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Debug descriptions of DIDL objects.
 */
public abstract class DidlFormatter {

    /**
     * Writes the general audio fields on one line, separated by ", " and "; ", and ends the line
     * before any track section. The genre, publisher and relation arrays are iterated with
     * for-each, so a null array throws NullPointerException.
     */
    public static String describeAudioItem(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append("AudioItem:\n");
        sb.append("   description=").append(item.getDescription()).append(", ");
        sb.append("   longDescription=").append(item.getLongDescription()).append(", ");
        sb.append("   language=").append(item.getLanguage()).append(", ");
        sb.append("   writeStatus=").append(item.getWriteStatus()).append(", ");
        sb.append("   firstRights=").append(item.getFirstRights()).append(", ");
        sb.append(joinStrings("   genres", item.getGenres()));
        sb.append("; ").append(describePersons("   publishers", item.getPublishers()));
        sb.append("; ").append(joinObjects("   relations", item.getRelations()));
        sb.append("\n");

        // describeItem reaches this method for every AudioItem, so a MusicTrack gets both the
        // audio section and the track section.
        if (item instanceof MusicTrack) {
            MusicTrack musicTrack = (MusicTrack) item;
            sb.append(describeMusicTrack(musicTrack));
        }
        return sb.toString();
    }

    /**
     * Lists the container fields one per line, then its resources, then album fields when the
     * container is a MusicAlbum.
     */
    public static String describeContainer(Container container) {
        String string = " Container:\n";
        string += "  container.getClass()=" + container.getClass() + "\n";
        string += "  container.getTitle()=" + container.getTitle() + "\n";
        string += "  container.getCreator()=" + container.getCreator() + "\n";
        string += "  container.getChildCount()=" + container.getChildCount() + "\n";
        string += "  container.isSearchable()=" + container.isSearchable() + "\n"; // boolean
        string += "  container.isRestricted()=" + container.isRestricted() + "\n"; // boolean
        string += "  cls.getSearchClasses():\n";
        // Iterating a null list throws NullPointerException. An empty list leaves only the
        // "cls.getSearchClasses():" header.
        List<DIDLObject.Class> classes = container.getSearchClasses();
        for (DIDLObject.Class cls : classes) {
            string += "    cls.getFriendlyName()=" + cls.getFriendlyName() + "\n";
            string += "      cls.getValue()=" + cls.getValue() + "\n";
            string += "      cls=isIncludeDerived()=" + cls.isIncludeDerived() + "\n"; // boolean
        }
        // metadata
        string += "  Metadata:\n";
        String metaIndent = "  ";
        // Passing false makes describeResource include importUri, protection, colorDepth and the
        // resolution fields.
        string += describeResources(container.getResources(), metaIndent, false);
        if (container instanceof MusicAlbum) {
            string += describeMusicAlbum((MusicAlbum) container);
        }
        return string;
    }

    /**
     * Every entry's getMetadata() is dereferenced for getClass() and toString(), so a null there throws
     * NullPointerException. An empty list yields only the header line.
     */
    public static String describeDescMetas(List<DescMeta> descMetas) {
        String string = "  DescMeta\n";
        for (DescMeta dm : descMetas) {
            string += "    descMeta.toString()" + dm.toString() + "\n";
            string += "    descMeta.getNameSpace()" + dm.getNameSpace() + "\n";
            string += "    descMeta.getType()" + dm.getType() + "\n";
            string += "    descMeta.getId()" + dm.getId() + "\n";
            string += "    descMeta.getMetadata().getClass()" + dm.getMetadata().getClass() + "\n";
            string += "    descMeta.getMetadata().toString()" + dm.getMetadata().toString() + "\n";
        }
        return string;
    }

    /**
     * Writes class, ids and titles, then the albumArtURI properties, then the audio section if the
     * item is an AudioItem, and finally its resources.
     */
    public static String describeItem(Item item) {
        String string = "Item:\n";
        String indent = "  ";
        string += indent + "class=" + item.getClass().getName() + "\n";
        string += "  title=" + item.getTitle() + ", ";
        string += "  creator=" + item.getCreator() + "\n";
        string += "  refID=" + item.getRefID() + ", ";
        string += "  ID=" + item.getId() + ", ";
        string += "  parentID=" + item.getParentID() + "\n";
        // describeProperties drops every property except albumArtURI, so other properties never
        // appear here.
        string += describeProperties(item.getProperties());  // AlbumART
        string += "\n";

        if (item instanceof AudioItem) {
            string += describeAudioItem((AudioItem) item);
        }

        string += "\n";  // separate from resources

        // describeResources adds two more spaces for each resource, so resources here are indented
        // by three spaces.
        String metaIndent = " ";
        string += describeResources(item.getResources(), metaIndent, false);

        return string;
    }


    /**
     * getFirstGenre, getFirstRights and getFirstArtist print only the first entry of each
     * list-valued field.
     */
    public static String describeMusicAlbum(MusicAlbum ma) {

        String string = "";
        string += "  Music Album:\n";
        string += "   ma.getTitle()=" + ma.getTitle() + "\n";
        string += "   ma.getId()=" + ma.getId() + "\n";
        string += "   ma.getFirstGenre()=" + ma.getFirstGenre() + "\n";
        string += "   ma.getToc()=" + ma.getToc() + "\n";
        string += "   ma.getCreator()=" + ma.getCreator() + "\n";
        string += "   ma.getDate()=" + ma.getDate() + "\n";
        string += "   ma.getDescription()=" + ma.getDescription() + "\n";
        string += "   ma.getLongDescription()=" + ma.getLongDescription() + "\n";
        string += "   ma.getFirstRights()=" + ma.getFirstRights() + "\n";
        string += "   ma.getParentID()=" + ma.getParentID() + "\n";
        // getFirstArtist() is called twice. The guard prints "NULL" instead of throwing when it returns null.
        string += "   ma.getFirstArtist().toString()=" + (ma.getFirstArtist() == null ? "NULL" : ma.getFirstArtist().toString()) + "\n";
        string += describeUris("AlbumArtURIs", ma.getAlbumArtURIs());
        return string;
    }

    /**
     * MusicTrack extends AudioItem
     */
    public static String describeMusicTrack(MusicTrack mt) {
        // The whole track section is a single line. Each array helper returns text without a
        // newline, and ", " joins them.
        String string = "Music Track:\n   album()=" + mt.getAlbum() + ",    date()=" + mt.getDate() + ", ";
        string += describePersonsWithRole("   artists()", mt.getArtists()) + ", ";
        string += describePersons("   contributors()", mt.getContributors()) + ", ";
        string += joinStrings("   ma.getPlaylists()", mt.getPlaylists()) + ", ";
        string += "   ma.getOriginalTrackNumber()=" + mt.getOriginalTrackNumber() + ",    ma.getStorageMedium()=" + mt.getStorageMedium() + "\n";
        return string;
    }

    /**
     * The separator starts empty and becomes ", " after the first element, so no comma leads. For
     * example, prefix "x" with ["a", "b"] gives "x=a, b", and an empty array gives "x=". A null
     * element throws on toString().
     */
    public static String joinObjects(String prefix, Object[] things) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append("=");
        String seperator = "";
        for (Object o : things) {
            sb.append(seperator);
            sb.append(o.toString());
            seperator = ", ";
        }
        return sb.toString();
    }

    /**
     * Prints only getName() for each person, so roles or other person fields are not shown.
     */
    public static String describePersons(String prefix, Person[] persons) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append("=");
        String seperator = "";
        for (Person person : persons) {
            sb.append(seperator);
            sb.append(person.getName());
            seperator = ", ";
        }
        return sb.toString();
    }

    /**
     * Each element prints as getName() followed by getRole() in parentheses. Two elements give "prefix=x (y),
     * z (w)".
     */
    public static String describePersonsWithRole(String prefix, PersonWithRole[] persons) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append("=");
        String seperator = "";
        for (PersonWithRole person : persons) {
            sb.append(seperator);
            sb.append(person.getName());
            sb.append(" (");
            sb.append(person.getRole());
            sb.append(")");
            seperator = ", ";
        }
        return sb.toString();
    }

    /**
     * Only properties whose getDescriptorName() equals "albumArtURI" are printed, each with its profileID
     * attribute. The header is printed even when none match. A null getDescriptorName() throws on equals().
     */
    public static String describeProperties(List<DIDLObject.Property> properties) {
        String string = "  Properties:\n";
        for (DIDLObject.Property property : properties) {
            if (property.getDescriptorName().equals("albumArtURI")) { // upnp:albumArtURI:dlna:profileID
                string += describeProperty(property, "profileID");
            }
        }
        return string;
    }

    /**
     * Each requested attribute is either written on its own line as "=null" or written as
     * ".value=X," without a newline. For example, "profileID" present with value P gives "
     * Property: name=albumArtURI, value=V\n      attribute(profileID).value=P,\n".
     */
    public static String describeProperty(DIDLObject.Property property, String... attributeName) {
        String string = "    Property: ";
        string += "name=" + property.getDescriptorName() + ", ";
        string += "value=" + property.getValue() + "\n";
        for (String name : attributeName) {

            DIDLObject.Property ap = property.getAttribute(name);
            if (ap == null) {
                string += "      attribute(" + name + ")=null\n";
            } else {
                // This cast assumes the attribute's getValue() holds a DIDLAttribute. Any other type
                // throws ClassCastException.
                string += "      attribute(" + name + ").value=" + ((DIDLAttribute) ap.getValue()).getValue() + ",";
            }
        }
        // Ends the line that a found attribute leaves open. When the attribute was null, its text
        // already ended the line, so this adds an empty line.
        if (attributeName.length > 0) {
            string += "\n";
        }
        return string;
    }

    /**
     * The ProtocolInfo is turned into text by string concatenation, so a null one is shown as
     * "null".
     */
    public static String describeProtocolInfo(ProtocolInfo protocolInfo, String indent) {
        String string = indent + "ProtocolInfo: " + protocolInfo + "\n";
        return string;
    }


    /**
     * Every field carries the indent, even fields that share a line. With indent "   ", the first
     * line reads "   Resource:" and the next line starts "    bitrate=".
     */
    public static String describeResource(Res res, String indent, boolean showProtocolInfo) {
        StringBuilder string = new StringBuilder("");
        string.append(indent).append("Resource:\n");
        string.append(indent).append(" bitrate=").append(res.getBitrate()).append(", ");
        string.append(indent).append(" bitsPerSample=").append(res.getBitsPerSample()).append(", ");
        string.append(indent).append(" sampleFrequency=").append(res.getSampleFrequency()).append(", ");
        string.append(indent).append(" duration=").append(res.getDuration()).append(", ");
        string.append(indent).append(" nrAudioChannels=").append(res.getNrAudioChannels()).append("\n");
        // The extra fields appear only when the flag is false. The ProtocolInfo line below is
        // written in both cases.
        if (!showProtocolInfo) {
            string.append(indent).append(" importUri=").append(res.getImportUri()).append(", ");
            string.append(indent).append(" protection=").append(res.getProtection()).append(", ");
            string.append(indent).append(" colorDepth=").append(res.getColorDepth()).append(", ");
            string.append(indent).append(" resolution=").append(res.getResolution()).append(", ");
            string.append(indent).append(" resolutionX=").append(res.getResolutionX()).append(", ");
            string.append(indent).append(" resolutionY=").append(res.getResolutionY()).append(", ");
        }
        string.append(indent).append(" size=").append(res.getSize()).append(", ");
        string.append(indent).append(" value=").append(res.getValue()).append("\n");

        // Runs regardless of the flag. A null getProtocolInfo() is shown as "null".
        string.append(describeProtocolInfo(res.getProtocolInfo(), indent + "  "));
        return string.toString();
    }

    /**
     * The header has no newline, so the first resource's "Resource:" line follows it on the same
     * line. With indent " ", this gives " Resources:   Resource:". A blank line follows each
     * resource.
     */
    public static String describeResources(List<Res> resources, String indent, boolean showProtocolInfo) {
        String string = indent + "Resources:";
        for (Res res : resources) {
            string += describeResource(res, indent + "  ", showProtocolInfo);
            string += "\n";
        }
        // With no resources, the header line would otherwise be left unterminated.
        if (resources.size() == 0) {
            string += "\n";
        }
        return string;
    }

    /**
     * StringBuilder.append writes a null element as "null" instead of throwing. For example,
     * prefix "g" with ["rock", null] gives "g=rock, null".
     */
    public static String joinStrings(String prefix, String[] strings) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append("=");
        String seperator = "";
        for (String s : strings) {
            sb.append(seperator);
            sb.append(s);
            seperator = ", ";
        }
        return sb.toString();
    }

    /**
     * Writes a header line and then one indented line per URI. A null URI element throws on
     * toString().
     */
    public static String describeUris(String name, URI[] uris) {
        String string = "   " + name + ":\n";
        for (URI uri : uris) {
            string += "    uri.toString()=" + uri.toString() + "\n";
        }
        return string;
    }

    public static String formatXml(String metadata) {
        if (metadata == null) {
            return "XML: null\n";
        }

        // The pattern matches ">" followed by any run of whitespace, even none, and then "<", so
        // "<a> <b/><c/>" becomes "<a>\n<b/>\n<c/>". No indentation is added for nesting.
        String mdFormatted = metadata.replaceAll(">\\s*<", ">\n<");
        return "XML:\n" + mdFormatted + "\n";
    }
}
