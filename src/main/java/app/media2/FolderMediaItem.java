/*
 * Folder collection entry: a ContainerItem created with entity type 4 that adds no state of its
 * own.
 */
package app.media2;

import app.media.Collection2;
import app.media.DeviceRecord;

public class FolderMediaItem extends ContainerItem implements Collection2 {
    public FolderMediaItem(DeviceRecord deviceId, String internalId, String title) {
        super(deviceId, internalId, 4, title);
    }
}
