// Stand-in for org.fourthline.cling.binding.xml.DescriptorBindingException: written for this app from its calls.
package org.fourthline.cling.binding.xml;

/** A device or service description that could not be read. */
public class DescriptorBindingException extends Exception {
    public DescriptorBindingException(String message) {
        super(message);
    }

    public DescriptorBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
