// Stand-in for org.fourthline.cling.model.meta.ModelDetails: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.net.URI;

public class ModelDetails {
    private final String modelName;
    private final String modelDescription;
    private final String modelNumber;
    private final URI modelURI;

    public ModelDetails(String modelName, String modelDescription, String modelNumber, URI modelURI) {
        this.modelName = modelName;
        this.modelDescription = modelDescription;
        this.modelNumber = modelNumber;
        this.modelURI = modelURI;
    }

    /** getModelName */
    public String b() {
        return modelName;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public URI getModelURI() {
        return modelURI;
    }
}
