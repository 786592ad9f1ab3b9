/*
 * Supplies a name and a type string.
 */
package app.media;

public interface Named {
    String getName();
    String getType();
}
