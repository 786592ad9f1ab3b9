/*
 * Checked exception that carries the underlying failure as its cause.
 */
package app.provider;

/**
 * A media provider could not read its content, for example when the permission is missing.
 */
public class ProviderException extends Exception {
    public ProviderException(Throwable cause) {
        super(cause);
    }
}
