// Stand-in for org.fourthline.cling.model.UnsupportedDataException: written for this app from its calls.
package org.fourthline.cling.model;

/** A message whose body (SOAP, GENA property set, description) could not be read. */
public class UnsupportedDataException extends RuntimeException {
    private Object data;

    public UnsupportedDataException(String message) {
        super(message);
    }

    public UnsupportedDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedDataException(String message, Throwable cause, Object data) {
        super(message, cause);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
