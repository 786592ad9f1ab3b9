// Stand-in for org.fourthline.cling.model.message.UpnpResponse: written for this app from its calls.
package org.fourthline.cling.model.message;

/** A status line: code and message; codes from 300 up are failures. */
public class UpnpResponse extends UpnpOperation {
    public static final int OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int NOT_FOUND = 404;
    public static final int PRECONDITION_FAILED = 412;
    public static final int INTERNAL_SERVER_ERROR = 500;

    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /** Code and message, for logs. */
    public String getResponseDetails() {
        return statusCode + " " + statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isFailed() {
        return statusCode >= 300;
    }

    @Override
    public String toString() {
        return getResponseDetails();
    }
}
