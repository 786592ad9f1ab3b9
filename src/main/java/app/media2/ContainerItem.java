/*
 * A browsable media item that adds to BaseMediaItem the kind of children it lists, a container id
 * and a searchable flag.
 */
package app.media2;

import app.media.Browsable;
import app.media.DeviceRecord;

public class ContainerItem extends BaseMediaItem implements Browsable {
    private Browsable.BrowseType childType;
    private String parentPath2;
    private boolean expanded;

    /**
     * Passes all arguments to BaseMediaItem unchanged; the entity type comes from the subclass or
     * the caller.
     */
    public ContainerItem(DeviceRecord deviceId, String internalId, int entityType, String title) {
        super(deviceId, internalId, entityType, title);
        this.childType = Browsable.BrowseType.CONTAINER_CHILDREN;
    }

    public ContainerItem(DeviceRecord installation, Browsable.BrowseType browseType, String itemCount, int entryCount, String path) {
        super(installation, itemCount, entryCount, path);
        // Immediately overwritten by the argument, so the stored type is whatever the caller
        // passes.
        this.childType = Browsable.BrowseType.NONE;
        this.childType = browseType;
    }

    @Override
    public Browsable.BrowseType getBrowseType() {
        return this.childType;
    }

    @Override
    public boolean isSearchable() {
        // False until setExpanded(true) is called.
        return this.expanded;
    }

    @Override
    public String getContainerId() {
        // Null until setParentPath2 is called; ListEntry sets it from its container id.
        return this.parentPath2;
    }

    public void setParentPath2(String path) {
        this.parentPath2 = path;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
