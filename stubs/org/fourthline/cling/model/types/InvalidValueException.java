// Stand-in for org.fourthline.cling.model.types.InvalidValueException: written for this app from its calls.
package org.fourthline.cling.model.types;

/** A string that does not convert to a value of the expected UPnP datatype. */
public class InvalidValueException extends RuntimeException {
    /**
     * Unchecked here, whereas Cling's InvalidValueException is a checked Exception.
     */
    public InvalidValueException(String message) {
        super(message);
    }

    public InvalidValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
