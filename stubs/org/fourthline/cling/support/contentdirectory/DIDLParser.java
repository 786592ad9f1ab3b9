// Stand-in for org.fourthline.cling.support.contentdirectory.DIDLParser: written for this app from its calls.
package org.fourthline.cling.support.contentdirectory;

import java.net.URI;

import org.fourthline.cling.model.types.Datatype;
import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.DIDLObject.Property;
import org.fourthline.cling.support.model.DescMeta;
import org.fourthline.cling.support.model.Person;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.seamless.xml.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads DIDL-Lite (ContentDirectory 1.0 Result and metadata strings) into a DIDLContent: the
 * containers, items and desc elements in document order, each with its dc:/upnp: properties and
 * res elements. At the end the plain objects are replaced by the classes their upnp:class names.
 * Numbers and booleans in attributes go through parseBoolean/parseInteger/parseLong, which subclasses may make lenient.
 */
public class DIDLParser extends SAXParser {

    /** Attaches a handler for a DIDL-Lite document to the parser; what it reads goes into content. */
    public Object createRootHandler(DIDLContent content, SAXParser parser) {
        // Only parsing is imitated; Cling's DIDLParser also writes DIDL-Lite through generate.
        return new RootHandler(content, parser);
    }

    /** Parses a boolean attribute; this one refuses a bad value. */
    protected Boolean parseBoolean(String value, boolean defaultValue, String name) {
        Boolean b = (Boolean) Datatype.Builtin.BOOLEAN.getDatatype().valueOf(value);
        return b != null ? b : defaultValue;
    }

    /** Parses an int attribute; this one refuses a bad value. */
    protected Integer parseInteger(String value, int defaultValue, String name) {
        return Integer.valueOf(value.trim());
    }

    /** Parses a long attribute; this one refuses a bad value. */
    protected Long parseLong(String value, long defaultValue, String name) {
        return Long.valueOf(value.trim());
    }

    private static String attr(Attributes attrs, String localName) {
        for (int k = 0; k < attrs.getLength(); k++)
            if (localName.equals(attrs.getLocalName(k))) return attrs.getValue(k);
        return null;
    }

    private Boolean bool(Attributes attrs, String name, boolean def) {
        String v = attr(attrs, name);
        if (v == null || v.isEmpty()) return null;
        Boolean b = parseBoolean(v, def, name);
        return b != null ? b : def;
    }

    private Long number(Attributes attrs, String name) {
        String v = attr(attrs, name);
        return v == null || v.isEmpty() ? null : parseLong(v, 0L, name);
    }

    private static URI uri(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return URI.create(s);
        } catch (IllegalArgumentException ex) {
            try {
                return URI.create(s.replace(" ", "%20"));
            } catch (IllegalArgumentException ex2) {
                return null;
            }
        }
    }

    private void readObject(DIDLObject o, Attributes attrs) {
        o.setId(attr(attrs, "id"));
        o.setParentID(attr(attrs, "parentID"));
        Boolean restricted = bool(attrs, "restricted", true);
        if (restricted != null) o.setRestricted(restricted);
    }

    class RootHandler extends Handler<DIDLContent> {
        RootHandler(DIDLContent content, SAXParser parser) {
            super(content, parser, null);
        }

        @Override
        protected void startChild(String uri, String localName, String qName, Attributes attrs) {
            if ("container".equals(localName)) {
                Container c = new Container();
                readObject(c, attrs);
                String childCount = attr(attrs, "childCount");
                if (childCount != null && !childCount.isEmpty()) c.setChildCount(parseInteger(childCount, 0, "childCount"));
                c.setSearchable(bool(attrs, "searchable", false));
                instance.addContainer(c);
                new ObjectHandler(c, parser, this);
            } else if ("item".equals(localName)) {
                Item it = new Item();
                readObject(it, attrs);
                it.setRefID(attr(attrs, "refID"));
                instance.addItem(it);
                new ObjectHandler(it, parser, this);
            } else if ("desc".equals(localName)) {
                new DescHandler(attrs, instance, null, parser, this);
            }
        }

        @Override
        public void endDocument() {
            instance.replaceGenericContainerAndItems();
        }
    }

    /** Reads the elements of one container or item. */
    class ObjectHandler extends Handler<DIDLObject> {
        private Attributes current;

        ObjectHandler(DIDLObject object, SAXParser parser, Handler parent) {
            super(object, parser, parent);
        }

        @Override
        protected void startChild(String uri, String localName, String qName, Attributes attrs) {
            current = new org.xml.sax.helpers.AttributesImpl(attrs);
            if ("desc".equals(localName)) new DescHandler(attrs, null, instance, parser, this);
        }

        @Override
        protected void endChild(String uri, String localName, String qName) {
            String text = getCharacters();
            Attributes a = current;
            DIDLObject o = instance;
            Property p = null;
            if (DIDLObject.Property.DC.NAMESPACE.URI.equals(uri) || "dc".equals(prefix(qName))) {
                switch (localName) {
                    case "title": o.setTitle(text); break;
                    case "creator": o.setCreator(text); break;
                    case "description": p = new Property.DC.DESCRIPTION(text); break;
                    case "publisher": p = new Property.DC.PUBLISHER(new Person(text)); break;
                    case "contributor": p = new Property.DC.CONTRIBUTOR(new Person(text)); break;
                    case "date": p = new Property.DC.DATE(text); break;
                    case "language": p = new Property.DC.LANGUAGE(text); break;
                    case "relation": p = new Property.DC.RELATION(uri(text)); break;
                    case "rights": p = new Property.DC.RIGHTS(text); break;
                    default: break;
                }
            } else if (DIDLObject.Property.UPNP.NAMESPACE.URI.equals(uri) || "upnp".equals(prefix(qName))) {
                switch (localName) {
                    case "class":
                        o.setClazz(new DIDLObject.Class(text, attr(a, "name"), Boolean.TRUE.equals(bool(a, "includeDerived", false))));
                        break;
                    case "writeStatus":
                        try {
                            o.setWriteStatus(WriteStatus.valueOf(text));
                        } catch (IllegalArgumentException ex) {
                            o.setWriteStatus(WriteStatus.UNKNOWN);
                        }
                        break;
                    case "searchClass":
                        if (o instanceof Container)
                            ((Container) o).getSearchClasses().add(new DIDLObject.Class(text, attr(a, "name"),
                                    Boolean.TRUE.equals(bool(a, "includeDerived", false))));
                        break;
                    case "artist": p = new Property.UPNP.ARTIST(new PersonWithRole(text, attr(a, "role"))); break;
                    case "author": p = new Property.UPNP.AUTHOR(new PersonWithRole(text, attr(a, "role"))); break;
                    case "genre": p = new Property.UPNP.GENRE(text); break;
                    case "album": p = new Property.UPNP.ALBUM(text); break;
                    case "playlist": p = new Property.UPNP.PLAYLIST(text); break;
                    case "albumArtURI": p = new Property.UPNP.ALBUM_ART_URI(uri(text)); break;
                    case "icon": p = new Property.UPNP.ICON(uri(text)); break;
                    case "originalTrackNumber":
                        if (!text.isEmpty()) p = new Property.UPNP.ORIGINAL_TRACK_NUMBER(parseInteger(text, 0, localName));
                        break;
                    case "toc": p = new Property.UPNP.TOC(text); break;
                    case "longDescription": p = new Property.UPNP.LONG_DESCRIPTION(text); break;
                    case "storageMedium": p = new Property.UPNP.STORAGE_MEDIUM(StorageMedium.valueOrVendorSpecificOf(text)); break;
                    // Any upnp element not listed is dropped here, while Cling's parser also reads
                    // others such as upnp:actor, upnp:director and upnp:createClass.
                    default: break;
                }
            } else if ("res".equals(localName)) {
                Res res = new Res();
                res.setValue(text);
                String pi = attr(a, "protocolInfo");
                if (pi != null) {
                    try {
                        res.setProtocolInfo(new ProtocolInfo(pi));
                    } catch (RuntimeException ex) {
                        res.setProtocolInfo(null); // an unreadable protocolInfo is left out
                    }
                }
                res.setSize(number(a, "size"));
                res.setDuration(attr(a, "duration"));
                res.setBitrate(number(a, "bitrate"));
                res.setSampleFrequency(number(a, "sampleFrequency"));
                res.setBitsPerSample(number(a, "bitsPerSample"));
                res.setNrAudioChannels(number(a, "nrAudioChannels"));
                res.setColorDepth(number(a, "colorDepth"));
                res.setProtection(attr(a, "protection"));
                res.setResolution(attr(a, "resolution"));
                res.setImportUri(uri(attr(a, "importUri")));
                o.getResources().add(res);
            }
            if (p != null) {
                for (int k = 0; k < a.getLength(); k++)
                    p.addAttribute(new Property.ATTRIBUTE(a.getLocalName(k), new DIDLAttribute(a.getValue(k))));
                o.addProperty(p);
            }
        }
    }

    private static String prefix(String qName) {
        int colon = qName == null ? -1 : qName.indexOf(':');
        return colon < 0 ? null : qName.substring(0, colon);
    }

    /** Reads a desc element; its metadata is kept as the inner XML text. */
    class DescHandler extends Handler<StringBuilder> {
        private final Attributes attrs;
        private final DIDLContent content;
        private final DIDLObject object;
        private final StringBuilder text = new StringBuilder();

        DescHandler(Attributes attrs, DIDLContent content, DIDLObject object, SAXParser parser, Handler parent) {
            super(new StringBuilder(), parser, parent);
            this.attrs = new org.xml.sax.helpers.AttributesImpl(attrs);
            this.content = content;
            this.object = object;
        }

        @Override
        protected void startChild(String uri, String localName, String qName, Attributes a) {
            instance.append(escape(text)).append('<').append(qName);
            for (int k = 0; k < a.getLength(); k++)
                instance.append(' ').append(a.getQName(k)).append("=\"").append(escape(new StringBuilder(a.getValue(k)))).append('"');
            instance.append('>');
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        protected void endChild(String uri, String localName, String qName) {
            instance.append(escape(text)).append("</").append(qName).append('>');
            text.setLength(0);
        }

        @Override
        protected void end() {
            instance.append(escape(text));
            // Cling builds desc content as a DOM Document (DescMeta<Document>); here it is the
            // inner XML kept as an escaped String.
            DescMeta<String> meta = new DescMeta<String>(attr(attrs, "id"), attr(attrs, "type"),
                    uri(attr(attrs, "nameSpace")), instance.toString().trim());
            if (content != null) content.addDescMetadata(meta);
            if (object != null) object.getDescMetadata().add(meta);
        }
    }

    private static String escape(CharSequence s) {
        return s.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
