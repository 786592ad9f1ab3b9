// Stand-in for org.fourthline.cling.support.model.container.PersonContainer: written for this app from its calls.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

/** A person container. (object.container.person) */
public class PersonContainer extends Container {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.person");

    public PersonContainer() {
        this.clazz = CLASS;
    }

    public PersonContainer(Container other) {
        super(other);
    }
}
