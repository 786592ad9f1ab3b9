// Stand-in for org.fourthline.cling.support.model.container.PlaylistContainer: written for this app from its calls.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

/** A playlist. (object.container.playlistContainer) */
public class PlaylistContainer extends Container {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.playlistContainer");

    public PlaylistContainer() {
        this.clazz = CLASS;
    }

    public PlaylistContainer(Container other) {
        super(other);
    }
}
