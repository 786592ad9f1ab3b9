// Stand-in for org.fourthline.cling.support.model.DescMeta: written for this app from its calls.
package org.fourthline.cling.support.model;

import java.net.URI;

/** A desc element of DIDL-Lite: vendor metadata; the metadata is the element's inner XML. */
public class DescMeta<M> {
    private final String id;
    private final String type;
    private final URI nameSpace;
    private final M metadata;

    public DescMeta(String id, String type, URI nameSpace, M metadata) {
        this.id = id;
        this.type = type;
        this.nameSpace = nameSpace;
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public M getMetadata() {
        return metadata;
    }

    public URI getNameSpace() {
        return nameSpace;
    }

    public String getType() {
        return type;
    }
}
