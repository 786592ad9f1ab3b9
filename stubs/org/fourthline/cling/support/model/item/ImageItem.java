// Stand-in for org.fourthline.cling.support.model.item.ImageItem: written for this app from its calls.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/** An image. (object.item.imageItem) */
public class ImageItem extends Item {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.imageItem");

    public ImageItem() {
        this.clazz = CLASS;
    }

    public ImageItem(Item other) {
        super(other);
    }

    public ImageItem(String id, String parentID, String title, String creator, Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
    }
}
