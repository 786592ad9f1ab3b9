// Stand-in for org.fourthline.cling.model.ValidationException: written for this app from its calls.
package org.fourthline.cling.model;

/** A device or service description that is not usable (missing UDN, type, URLs...). */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
