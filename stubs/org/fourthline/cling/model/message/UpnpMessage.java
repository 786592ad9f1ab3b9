// Stand-in for org.fourthline.cling.model.message.UpnpMessage: written for this app from its calls.
package org.fourthline.cling.model.message;

/** A message: its first line (the operation), headers and a text body. */
public abstract class UpnpMessage<O extends UpnpOperation> {
    private final O operation;
    private UpnpHeaders headers = new UpnpHeaders();
    /**
     * The body is text only; Cling's UpnpMessage can also hold bytes, marked by a body type.
     */
    private String body;

    protected UpnpMessage(O operation) {
        this.operation = operation;
    }

    protected UpnpMessage(UpnpMessage<O> source) {
        this.operation = source.operation;
        this.headers = source.headers;
        this.body = source.body;
    }

    public UpnpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(UpnpHeaders headers) {
        this.headers = headers;
    }

    public O getOperation() {
        return operation;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean hasBody() {
        return body != null && !body.isEmpty();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + operation;
    }
}
