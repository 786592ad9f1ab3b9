/*
 * Library factory that builds a UPnP media library for sources whose root item matches type "UPNP"
 * and hands every other source to the base factory.
 */
package app.settings2;

import app.media.MediaSource;
import app.media3.MediaLibraryFactory;
import app.media3.MediaLibraryProvider;
import app.upnp3.UpnpMediaLibrary;

public class MediaRendererFactory extends MediaLibraryFactory {
    @Override
    public MediaLibraryProvider createLibrary(MediaSource source) {
        if (source.getRootItem().matchesType("UPNP")) {
            return UpnpMediaLibrary.create(source);
        } else {
            return super.createLibrary(source);
        }
    }
}
