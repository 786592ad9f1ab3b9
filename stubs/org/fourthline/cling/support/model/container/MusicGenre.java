// Stand-in for org.fourthline.cling.support.model.container.MusicGenre: written for this app from its calls.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

/** A music genre container. (object.container.genre.musicGenre) */
public class MusicGenre extends Container {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.genre.musicGenre");

    public MusicGenre() {
        this.clazz = CLASS;
    }

    public MusicGenre(Container other) {
        super(other);
    }
}
