// Stand-in for org.seamless.xml.ParserException: written for this app from its calls.
package org.seamless.xml;

/** An XML document could not be parsed; the cause is the parser's own exception. */
public class ParserException extends Exception {
    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
