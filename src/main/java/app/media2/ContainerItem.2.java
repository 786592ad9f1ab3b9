package app.media2;

import app.media.DeviceRecord;

/**
 * Passes all arguments to BaseMediaItem unchanged and adds no state; the entity type comes from
 * the subclass.
 */
public class ContainerItem extends BaseMediaItem {
    public ContainerItem(DeviceRecord deviceId, String internalId, int entityType, String title) {
        super(deviceId, internalId, entityType, title);
    }
}
