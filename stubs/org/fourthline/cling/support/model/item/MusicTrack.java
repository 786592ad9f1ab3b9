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

    public String getAlbum() {
        return getFirstPropertyValue(Property.UPNP.ALBUM.class);
    }

    public PersonWithRole[] getArtists() {
        return getPropertyValues(Property.UPNP.ARTIST.class).toArray(new PersonWithRole[0]);
    }

    public Person[] getContributors() {
        return getPropertyValues(Property.DC.CONTRIBUTOR.class).toArray(new Person[0]);
    }

    public String getDate() {
        return getFirstPropertyValue(Property.DC.DATE.class);
    }

    public PersonWithRole getFirstArtist() {
        return getFirstPropertyValue(Property.UPNP.ARTIST.class);
    }

    public Integer getOriginalTrackNumber() {
        return getFirstPropertyValue(Property.UPNP.ORIGINAL_TRACK_NUMBER.class);
    }

    public String[] getPlaylists() {
        return getPropertyValues(Property.UPNP.PLAYLIST.class).toArray(new String[0]);
    }

    public StorageMedium getStorageMedium() {
        return getFirstPropertyValue(Property.UPNP.STORAGE_MEDIUM.class);
    }
}
