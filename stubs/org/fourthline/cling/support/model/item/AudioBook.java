// Stand-in for org.fourthline.cling.support.model.item.AudioBook: written for this app from its calls.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/** An audio book. (object.item.audioItem.audioBook) */
public class AudioBook extends AudioItem {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.audioBook");

    public AudioBook() {
        this.clazz = CLASS;
    }

    public AudioBook(Item other) {
        super(other);
    }
}
