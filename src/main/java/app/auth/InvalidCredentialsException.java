/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package app.auth;

/**
 * A service rejected the user name or password it was given.
 */
public class InvalidCredentialsException extends RuntimeException {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
