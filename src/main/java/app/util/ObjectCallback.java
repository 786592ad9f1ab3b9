/*
 * Generic callback that is handed a single object of type T to act on.
 */
package app.util;

public interface ObjectCallback<T> {
    void handle(T object);
}
