/*
 * Adapts a UPnP Container into the app's Collection2 by handing the device record, container,
 * path, match pair and preload flag to ContainerEntry together with a fixed value of 4; it adds no
 * members of its own.
 */
package app.upnp.audio;

import app.media.Collection2;
import app.media.DeviceRecord;
import app.media.MediaLibraryPath;
import app.upnp3.UpnpMediaLibrary;

import org.fourthline.cling.support.model.container.Container;

public class UpnpContainer extends ContainerEntry
        implements Collection2 {

    public UpnpContainer(
            final DeviceRecord record,
            final Container container,
            final MediaLibraryPath path,
            final UpnpMediaLibrary.MatchPair matchPair,
            final Boolean isPreloaded) {
        super(
                record,
                container,
                path,
                4,
                matchPair,
                isPreloaded);
    }

}
