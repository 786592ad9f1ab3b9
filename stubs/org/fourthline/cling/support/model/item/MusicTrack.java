// Stand-in for org.fourthline.cling.support.model.item.MusicTrack: written for this app from its calls.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Person;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.StorageMedium;

/** A music track (object.item.audioItem.musicTrack). */
public class MusicTrack extends AudioItem {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.musicTrack");

    public MusicTrack() {
        this.clazz = CLASS;
    }

    public MusicTrack(Item other) {
        super(other);
    }

    public MusicTrack(String id, String parentID, String title, String creator, String album, String artist, Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
        if (album != null) addProperty(new Property.UPNP.ALBUM(album));
        if (artist != null) addProperty(new Property.UPNP.ARTIST(new PersonWithRole(artist)));
    }

    /** getAlbum */
    public String L() {
        return getFirstPropertyValue(Property.UPNP.ALBUM.class);
    }

    /** getArtists */
    public PersonWithRole[] M() {
        return getPropertyValues(Property.UPNP.ARTIST.class).toArray(new PersonWithRole[0]);
    }

    /** getContributors */
    public Person[] N() {
        return getPropertyValues(Property.DC.CONTRIBUTOR.class).toArray(new Person[0]);
    }

    /** getDate */
    public String O() {
        return getFirstPropertyValue(Property.DC.DATE.class);
    }

    /** getFirstArtist */
    public PersonWithRole P() {
        return getFirstPropertyValue(Property.UPNP.ARTIST.class);
    }

    /** getOriginalTrackNumber */
    public Integer Q() {
        return getFirstPropertyValue(Property.UPNP.ORIGINAL_TRACK_NUMBER.class);
    }

    /** getPlaylists */
    public String[] R() {
        return getPropertyValues(Property.UPNP.PLAYLIST.class).toArray(new String[0]);
    }

    /** getStorageMedium */
    public StorageMedium S() {
        return getFirstPropertyValue(Property.UPNP.STORAGE_MEDIUM.class);
    }
}
