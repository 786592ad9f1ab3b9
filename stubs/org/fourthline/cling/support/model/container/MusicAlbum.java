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

    /** getDate */
    public String M() {
        return getFirstPropertyValue(Property.DC.DATE.class);
    }

    /** getDescription */
    public String N() {
        return getFirstPropertyValue(Property.DC.DESCRIPTION.class);
    }

    /** getFirstRights */
    public String O() {
        return getFirstPropertyValue(Property.DC.RIGHTS.class);
    }

    /** getLongDescription */
    public String P() {
        return getFirstPropertyValue(Property.UPNP.LONG_DESCRIPTION.class);
    }

    /** getAlbumArtURIs */
    public URI[] Q() {
        return getPropertyValues(Property.UPNP.ALBUM_ART_URI.class).toArray(new URI[0]);
    }

    /** getFirstArtist */
    public PersonWithRole R() {
        return getFirstPropertyValue(Property.UPNP.ARTIST.class);
    }

    /** getFirstGenre */
    public String S() {
        return getFirstPropertyValue(Property.UPNP.GENRE.class);
    }

    /** getToc */
    public String T() {
        return getFirstPropertyValue(Property.UPNP.TOC.class);
    }
}
