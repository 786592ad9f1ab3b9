package app.util;

/**
 * Receives one value of any type.
 */
public interface ObjectCallback {
    void accept(Object object);
}
