// Stand-in for org.fourthline.cling.model.meta.Icon: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.net.URI;

/** An icon entry of a device description; the URI is as written there, relative to the device. */
public class Icon {
    private final String mimeType;
    private final int width;
    private final int height;
    private final int depth;
    private final URI uri;

    public Icon(String mimeType, int width, int height, int depth, URI uri) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.uri = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    public URI getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }
}
