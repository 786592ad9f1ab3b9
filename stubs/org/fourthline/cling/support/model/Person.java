// Stand-in for org.fourthline.cling.support.model.Person: written for this app from its calls.
package org.fourthline.cling.support.model;

/** A dc:publisher, dc:contributor or the like: a name. */
public class Person {
    private final String name;

    public Person(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
