// Stand-in for org.fourthline.cling.model.message.header.UpnpHeader: written for this app from its calls.
package org.fourthline.cling.model.message.header;

/** A typed header value; getString() is what goes on the wire. */
public abstract class UpnpHeader<T> {

    /** The headers of UDA 1.0 by their HTTP names. */
    public enum Type {
        /**
         * The enum holds fewer header types than Cling's, and there is no newInstance() that
         * parses a header string into its typed class.
         */
        USN("USN"), NT("NT"), NTS("NTS"), HOST("HOST"), SERVER("SERVER"), LOCATION("LOCATION"),
        MAX_AGE("CACHE-CONTROL"), USER_AGENT("USER-AGENT"), CONTENT_TYPE("CONTENT-TYPE"), MAN("MAN"),
        MX("MX"), ST("ST"), EXT("EXT"), SOAPACTION("SOAPACTION"), TIMEOUT("TIMEOUT"),
        CALLBACK("CALLBACK"), SID("SID"), SEQ("SEQ");

        private final String httpName;

        Type(String httpName) {
            this.httpName = httpName;
        }

        public String getHttpName() {
            return httpName;
        }
    }

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public abstract String getString();

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") '" + getString() + "'";
    }
}
