// Stand-in for org.fourthline.cling.support.model.PersonWithRole: written for this app from its calls.
package org.fourthline.cling.support.model;

/** A upnp:artist, upnp:author and the like: a name and its role attribute. */
public class PersonWithRole extends Person {
    private final String role;

    public PersonWithRole(String name, String role) {
        super(name);
        this.role = role;
    }

    public PersonWithRole(String name) {
        this(name, null);
    }

    /** The role attribute, or null */
    public String getRole() {
        return role;
    }
}
