// Stand-in for org.fourthline.cling.model.meta.RemoteDevice: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.fourthline.cling.model.ValidationException;

/** A device on the network, described by the XML at its identity's descriptor URL. */
public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, RemoteService> {

    /** @throws ValidationException when the identity has no descriptor URL to reach the device by */
    public RemoteDevice(RemoteDeviceIdentity identity) throws ValidationException {
        super(identity);
        if (identity.getDescriptorURL() == null) throw new ValidationException("Remote device without descriptor URL: " + identity);
    }

    /**
     * normalizeURI: a URI of the description made absolute against the root's URLBase, or
     * against the descriptor URL when there is none.
     *
     * @throws IllegalArgumentException when it cannot be made into a URL
     */
    public URL normalizeURI(URI relative) {
        if (relative == null) throw new IllegalArgumentException("No URI");
        try {
            if (relative.isAbsolute()) return relative.toURL();
            RemoteDevice root = getRoot();
            URL base = root.getDetails() != null && root.getDetails().getBaseURL() != null
                    ? root.getDetails().getBaseURL() : root.getIdentity().getDescriptorURL();
            if (base == null) throw new IllegalArgumentException("No base URL to resolve " + relative);
            return new URL(base, relative.toString());
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Bad URI " + relative + ": " + ex.getMessage(), ex);
        }
    }

    @Override
    protected RemoteDevice[] newDeviceArray(int size) {
        return new RemoteDevice[size];
    }

    @Override
    protected RemoteService[] newServiceArray(int size) {
        return new RemoteService[size];
    }
}
