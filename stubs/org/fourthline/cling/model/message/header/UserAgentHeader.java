// Stand-in for org.fourthline.cling.model.message.header.UserAgentHeader: written for this app from its calls.
package org.fourthline.cling.model.message.header;

/** The USER-AGENT header. */
public class UserAgentHeader extends UpnpHeader<String> {
    public UserAgentHeader(String value) {
        setValue(value);
    }

    @Override
    public String getString() {
        return getValue().toString();
    }
}
