// Stand-in for org.fourthline.cling.support.model.item.AudioItem: written for this app from its calls.
package org.fourthline.cling.support.model.item;

import java.net.URI;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Person;
import org.fourthline.cling.support.model.Res;

/** An audio item (object.item.audioItem). */
public class AudioItem extends Item {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem");

    public AudioItem() {
        this.clazz = CLASS;
    }

    public AudioItem(Item other) {
        super(other);
    }

    public AudioItem(String id, String parentID, String title, String creator, DIDLObject.Class clazz, Res... resources) {
        super(id, parentID, title, creator, clazz, resources);
    }

    public String getDescription() {
        return getFirstPropertyValue(Property.DC.DESCRIPTION.class);
    }

    public String getFirstGenre() {
        return getFirstPropertyValue(Property.UPNP.GENRE.class);
    }

    public String getFirstRights() {
        return getFirstPropertyValue(Property.DC.RIGHTS.class);
    }

    public String[] getGenres() {
        return getPropertyValues(Property.UPNP.GENRE.class).toArray(new String[0]);
    }

    public String getLanguage() {
        return getFirstPropertyValue(Property.DC.LANGUAGE.class);
    }

    public String getLongDescription() {
        return getFirstPropertyValue(Property.UPNP.LONG_DESCRIPTION.class);
    }

    public Person[] getPublishers() {
        return getPropertyValues(Property.DC.PUBLISHER.class).toArray(new Person[0]);
    }

    public URI[] getRelations() {
        return getPropertyValues(Property.DC.RELATION.class).toArray(new URI[0]);
    }
}
