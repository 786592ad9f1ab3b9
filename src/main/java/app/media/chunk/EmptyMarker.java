/*
 * A marker interface with no methods and one shared anonymous instance.
 */
package app.media.chunk;

public interface EmptyMarker {
  EmptyMarker INSTANCE = new EmptyMarker() { };
}
