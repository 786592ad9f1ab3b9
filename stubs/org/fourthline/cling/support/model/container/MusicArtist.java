// Stand-in for org.fourthline.cling.support.model.container.MusicArtist: written for this app from its calls.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

/** A music artist container. (object.container.person.musicArtist) */
public class MusicArtist extends PersonContainer {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.person.musicArtist");

    public MusicArtist() {
        this.clazz = CLASS;
    }

    public MusicArtist(Container other) {
        super(other);
    }
}
