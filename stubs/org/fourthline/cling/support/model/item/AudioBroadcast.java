// Stand-in for org.fourthline.cling.support.model.item.AudioBroadcast: written for this app from its calls.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/** A radio or other audio stream. (object.item.audioItem.audioBroadcast) */
public class AudioBroadcast extends AudioItem {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.audioBroadcast");

    public AudioBroadcast() {
        this.clazz = CLASS;
    }

    public AudioBroadcast(Item other) {
        super(other);
    }
}
