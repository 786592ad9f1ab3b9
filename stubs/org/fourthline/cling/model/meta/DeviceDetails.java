// Stand-in for org.fourthline.cling.model.meta.DeviceDetails: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.net.URI;
import java.net.URL;

import org.fourthline.cling.model.types.DLNADoc;

/** The descriptive part of a device description. */
public class DeviceDetails {
    private final URL baseURL;
    private final String friendlyName;
    private final ManufacturerDetails manufacturerDetails;
    private final ModelDetails modelDetails;
    private final URI presentationURI;
    private final DLNADoc[] dlnaDocs;

    public DeviceDetails(URL baseURL, String friendlyName, ManufacturerDetails manufacturerDetails,
                         ModelDetails modelDetails, URI presentationURI, DLNADoc[] dlnaDocs) {
        this.baseURL = baseURL;
        this.friendlyName = friendlyName;
        this.manufacturerDetails = manufacturerDetails != null ? manufacturerDetails : new ManufacturerDetails(null);
        this.modelDetails = modelDetails != null ? modelDetails : new ModelDetails(null, null);
        this.presentationURI = presentationURI;
        this.dlnaDocs = dlnaDocs != null ? dlnaDocs : new DLNADoc[0];
    }

    /** The description's URLBase, or null when it has none. */
    public URL getBaseURL() {
        return baseURL;
    }

    public DLNADoc[] getDlnaDocs() {
        return dlnaDocs;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public ManufacturerDetails getManufacturerDetails() {
        return manufacturerDetails;
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }

    public URI getPresentationURI() {
        return presentationURI;
    }
}
