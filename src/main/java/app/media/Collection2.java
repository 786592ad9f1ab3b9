/*
 * Marker for a browsable listing that adds no members of its own.
 */
package app.media;

public interface Collection2 extends Browsable {
}
