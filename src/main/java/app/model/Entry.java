/*
 * Declares the basic identity of an entry: a settable id and name, a duration and its owning
 * container.
 */
package app.model;

public interface Entry {
    long getId();

    String getName();

    void setName(String name);

    long getDuration();

    void setId(long id);

    Container2 getContainer();
}
