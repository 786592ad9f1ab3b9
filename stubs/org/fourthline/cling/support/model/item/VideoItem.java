// Stand-in for org.fourthline.cling.support.model.item.VideoItem: written for this app from its calls.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/** A video. (object.item.videoItem) */
public class VideoItem extends Item {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.videoItem");

    public VideoItem() {
        this.clazz = CLASS;
    }

    public VideoItem(Item other) {
        super(other);
    }

    public VideoItem(String id, String parentID, String title, String creator, Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
    }
}
