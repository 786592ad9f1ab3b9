// Stand-in for org.fourthline.cling.support.model.item.Item: written for this app from its calls.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/** A DIDL-Lite item (object.item). */
public class Item extends DIDLObject {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item");

    protected String refID;

    public Item() {
        this.clazz = CLASS;
    }

    public Item(Item other) {
        super(other);
        this.refID = other.refID;
    }

    public Item(String id, String parentID, String title, String creator, DIDLObject.Class clazz, Res... resources) {
        super(id, parentID, title, creator, clazz, resources);
    }

    /** The refID attribute, or null. */
    public String getRefID() {
        return refID;
    }

    public Item setRefID(String refID) {
        this.refID = refID;
        return this;
    }

    public Item addResource(Res resource) {
        resources.add(resource);
        return this;
    }
}
