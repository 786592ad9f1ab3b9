// Stand-in for org.fourthline.cling.support.model.container.MusicAlbum: written for this app from its calls.
package org.fourthline.cling.support.model.container;

import java.net.URI;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;

/** A music album (object.container.album.musicAlbum). */
public class MusicAlbum extends Container {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.album.musicAlbum");

    public MusicAlbum() {
        this.clazz = CLASS;
    }

    public MusicAlbum(Container other) {
        super(other);
    }

    public String getDate() {
        return getFirstPropertyValue(Property.DC.DATE.class);
    }

    public String getDescription() {
        return getFirstPropertyValue(Property.DC.DESCRIPTION.class);
    }

    public String getFirstRights() {
        return getFirstPropertyValue(Property.DC.RIGHTS.class);
    }

    public String getLongDescription() {
        return getFirstPropertyValue(Property.UPNP.LONG_DESCRIPTION.class);
    }

    public URI[] getAlbumArtURIs() {
        return getPropertyValues(Property.UPNP.ALBUM_ART_URI.class).toArray(new URI[0]);
    }

    public PersonWithRole getFirstArtist() {
        return getFirstPropertyValue(Property.UPNP.ARTIST.class);
    }

    public String getFirstGenre() {
        return getFirstPropertyValue(Property.UPNP.GENRE.class);
    }

    public String getToc() {
        return getFirstPropertyValue(Property.UPNP.TOC.class);
    }
}
