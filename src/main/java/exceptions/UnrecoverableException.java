/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package exceptions;

/**
 * A failure that trying again will not mend, so the work is not retried.
 */
public class UnrecoverableException extends Exception {
    public UnrecoverableException(String message) {
        super(message);
    }
}
