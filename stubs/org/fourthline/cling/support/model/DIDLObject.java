// Stand-in for org.fourthline.cling.support.model.DIDLObject: written for this app from its calls.
package org.fourthline.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An object of a DIDL-Lite document (ContentDirectory 1.0, annex C): id, parent, title,
 * creator, class, resources and the other dc:/upnp: properties in document order.
 */
public abstract class DIDLObject {
    protected String id;
    protected String parentID;
    protected String title;
    protected String creator;
    protected boolean restricted = true;
    protected WriteStatus writeStatus;
    protected Class clazz;
    protected List<Res> resources = new ArrayList<Res>();
    protected List<Property> properties = new ArrayList<Property>();
    protected List<DescMeta> descMetadata = new ArrayList<DescMeta>();

    protected DIDLObject() {
    }

    protected DIDLObject(DIDLObject other) {
        this.id = other.id;
        this.parentID = other.parentID;
        this.title = other.title;
        this.creator = other.creator;
        this.restricted = other.restricted;
        this.writeStatus = other.writeStatus;
        this.clazz = other.clazz;
        this.resources = other.resources;
        this.properties = other.properties;
        this.descMetadata = other.descMetadata;
    }

    protected DIDLObject(String id, String parentID, String title, String creator, Class clazz, Res... resources) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.clazz = clazz;
        if (resources != null) for (Res r : resources) if (r != null) this.resources.add(r);
    }

    public DIDLObject addProperty(Property property) {
        if (property != null) properties.add(property);
        return this;
    }

    public Class getClazz() {
        return clazz;
    }

    public DIDLObject setClazz(Class clazz) {
        this.clazz = clazz;
        return this;
    }

    public String getCreator() {
        return creator;
    }

    @SuppressWarnings("unchecked")
    public <V> V getFirstPropertyValue(java.lang.Class<? extends Property<V>> type) {
        for (Property p : properties) if (type.isInstance(p)) return (V) p.getValue();
        return null;
    }

    public Res getFirstResource() {
        return resources.isEmpty() ? null : resources.get(0);
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** The properties that are of the given namespace marker type. */
    public Property[] getPropertiesByNamespace(java.lang.Class<?> namespace) {
        List<Property> out = new ArrayList<Property>();
        for (Property p : properties) if (namespace.isInstance(p)) out.add(p);
        return out.toArray(new Property[0]);
    }

    @SuppressWarnings("unchecked")
    public <V> List<V> getPropertyValues(java.lang.Class<? extends Property<V>> type) {
        List<V> out = new ArrayList<V>();
        for (Property p : properties) if (type.isInstance(p)) out.add((V) p.getValue());
        return out;
    }

    /** The live list of resources. */
    public List<Res> getResources() {
        return resources;
    }

    public String getTitle() {
        return title;
    }

    public WriteStatus getWriteStatus() {
        return writeStatus;
    }

    public DIDLObject setWriteStatus(WriteStatus writeStatus) {
        this.writeStatus = writeStatus;
        return this;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public DIDLObject setRestricted(boolean restricted) {
        this.restricted = restricted;
        return this;
    }

    public DIDLObject setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    public DIDLObject setId(String id) {
        this.id = id;
        return this;
    }

    public DIDLObject setParentID(String parentID) {
        this.parentID = parentID;
        return this;
    }

    public DIDLObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public List<DescMeta> getDescMetadata() {
        return descMetadata;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") id: " + id + ", title: " + title;
    }

    /** A upnp:class value, e.g. object.item.audioItem.musicTrack. */
    public static class Class {
        private final String value;
        private final String friendlyName;
        private final boolean includeDerived;

        public Class(String value) {
            this(value, null, false);
        }

        public Class(String value, String friendlyName, boolean includeDerived) {
            this.value = value;
            this.friendlyName = friendlyName;
            this.includeDerived = includeDerived;
        }

        /** The name attribute of the class element. */
        public String getFriendlyName() {
            return friendlyName;
        }

        public String getValue() {
            return value;
        }

        public boolean isIncludeDerived() {
            return includeDerived;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Class && String.valueOf(value).equals(String.valueOf(((Class) o).value));
        }

        @Override
        public int hashCode() {
            return String.valueOf(value).hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * A dc: or upnp: property with its value and the attributes of its element. Each property
     * type is a nested class; DC.NAMESPACE and UPNP.NAMESPACE mark which namespace it is in.
     */
    public static abstract class Property<V> {
        /**
         * This stub's Property only holds a value, a descriptor name and its attributes; Cling's
         * Property can also write itself onto a DOM element through setOnElement, which has no
         * counterpart here.
         */
        private V value;
        private final String descriptorName;
        private final List<Property<DIDLAttribute>> attributes = new ArrayList<Property<DIDLAttribute>>();

        protected Property(V value, String descriptorName) {
            this.value = value;
            this.descriptorName = descriptorName;
        }

        /** The attribute of that name, or null. */
        public Property<DIDLAttribute> getAttribute(String name) {
            for (Property<DIDLAttribute> a : attributes) if (a.getDescriptorName().equals(name)) return a;
            return null;
        }

        public void addAttribute(Property<DIDLAttribute> attribute) {
            attributes.add(attribute);
        }

        /** The element or attribute name, e.g. "albumArtURI". */
        public String getDescriptorName() {
            return descriptorName;
        }

        public V getValue() {
            return value;
        }

        public void setValue(V value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return descriptorName + "=" + value;
        }

        /** An attribute of a property's element, e.g. dlna:profileID of upnp:albumArtURI. */
        public static class ATTRIBUTE extends Property<DIDLAttribute> {
            public ATTRIBUTE(String name, DIDLAttribute value) {
                super(value, name);
            }
        }

        public static class DC {
            public interface NAMESPACE {
                String URI = "http://purl.org/dc/elements/1.1/";
            }

            public static class DESCRIPTION extends Property<String> implements NAMESPACE {
                public DESCRIPTION(String v) { super(v, "description"); }
            }

            public static class PUBLISHER extends Property<Person> implements NAMESPACE {
                public PUBLISHER(Person v) { super(v, "publisher"); }
            }

            public static class CONTRIBUTOR extends Property<Person> implements NAMESPACE {
                public CONTRIBUTOR(Person v) { super(v, "contributor"); }
            }

            public static class DATE extends Property<String> implements NAMESPACE {
                public DATE(String v) { super(v, "date"); }
            }

            public static class LANGUAGE extends Property<String> implements NAMESPACE {
                public LANGUAGE(String v) { super(v, "language"); }
            }

            public static class RELATION extends Property<URI> implements NAMESPACE {
                public RELATION(URI v) { super(v, "relation"); }
            }

            public static class RIGHTS extends Property<String> implements NAMESPACE {
                public RIGHTS(String v) { super(v, "rights"); }
            }
        }

        public static class UPNP {
            public interface NAMESPACE {
                String URI = "urn:schemas-upnp-org:metadata-1-0/upnp/";
            }

            public static class ARTIST extends Property<PersonWithRole> implements NAMESPACE {
                public ARTIST(PersonWithRole v) { super(v, "artist"); }
            }

            public static class AUTHOR extends Property<PersonWithRole> implements NAMESPACE {
                public AUTHOR(PersonWithRole v) { super(v, "author"); }
            }

            public static class GENRE extends Property<String> implements NAMESPACE {
                public GENRE(String v) { super(v, "genre"); }
            }

            public static class ALBUM extends Property<String> implements NAMESPACE {
                public ALBUM(String v) { super(v, "album"); }
            }

            public static class PLAYLIST extends Property<String> implements NAMESPACE {
                public PLAYLIST(String v) { super(v, "playlist"); }
            }

            public static class ALBUM_ART_URI extends Property<URI> implements NAMESPACE {
                public ALBUM_ART_URI(URI v) { super(v, "albumArtURI"); }
            }

            public static class ICON extends Property<URI> implements NAMESPACE {
                public ICON(URI v) { super(v, "icon"); }
            }

            public static class ORIGINAL_TRACK_NUMBER extends Property<Integer> implements NAMESPACE {
                public ORIGINAL_TRACK_NUMBER(Integer v) { super(v, "originalTrackNumber"); }
            }

            public static class TOC extends Property<String> implements NAMESPACE {
                public TOC(String v) { super(v, "toc"); }
            }

            public static class LONG_DESCRIPTION extends Property<String> implements NAMESPACE {
                public LONG_DESCRIPTION(String v) { super(v, "longDescription"); }
            }

            public static class STORAGE_MEDIUM extends Property<StorageMedium> implements NAMESPACE {
                public STORAGE_MEDIUM(StorageMedium v) { super(v, "storageMedium"); }
            }

            /** upnp:searchClass of a container; the value is the class with its attributes. */
            public static class SEARCH_CLASS extends Property<Class> implements NAMESPACE {
                public SEARCH_CLASS(Class v) { super(v, "searchClass"); }
            }
        }
    }
}
