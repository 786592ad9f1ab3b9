// Stand-in for org.fourthline.cling.support.model.container.Container: written for this app from its calls.
package org.fourthline.cling.support.model.container;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;

/** A DIDL-Lite container (object.container). */
public class Container extends DIDLObject {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container");

    protected Integer childCount;
    protected Boolean searchable;
    protected List<DIDLObject.Class> searchClasses = new ArrayList<DIDLObject.Class>();

    public Container() {
        this.clazz = CLASS;
    }

    public Container(Container other) {
        super(other);
        this.childCount = other.childCount;
        this.searchable = other.searchable;
        this.searchClasses = other.searchClasses;
    }

    /** The childCount attribute, or null. */
    public Integer getChildCount() {
        return childCount;
    }

    public Container setChildCount(Integer childCount) {
        this.childCount = childCount;
        return this;
    }

    public List<DIDLObject.Class> getSearchClasses() {
        return searchClasses;
    }

    /** The searchable attribute, or null when it is absent. */
    public Boolean isSearchable() {
        return searchable;
    }

    public Container setSearchable(Boolean searchable) {
        this.searchable = searchable;
        return this;
    }
}
