// Stand-in for org.fourthline.cling.model.action.ActionException: written for this app from its calls.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.types.ErrorCode;

/** A failed action call: a UPnP error code (a SOAP fault's errorCode, or an HTTP status) and its text. */
public class ActionException extends Exception {
    private final int errorCode;

    public ActionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ActionException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ActionException(ErrorCode errorCode, String message) {
        this(errorCode.getCode(), errorCode.getDescription() + ". " + message + ".");
    }

    public ActionException(ErrorCode errorCode, String message, Throwable cause) {
        this(errorCode.getCode(), errorCode.getDescription() + ". " + message + ".", cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
