// Stand-in for org.fourthline.cling.support.model.container.StorageFolder: written for this app from its calls.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

/** A storage folder. (object.container.storageFolder) */
public class StorageFolder extends Container {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.storageFolder");

    public StorageFolder() {
        this.clazz = CLASS;
    }

    public StorageFolder(Container other) {
        super(other);
    }
}
