/*
 * A container entry with a header string and a placement, created with entity type 11 and a
 * container id that getContainerId returns.
 */
package app.media2;

import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Headered;

public class ListEntry extends ContainerItem implements Headered {
    private String itemUrl;
    private Headered.Placement itemKind;

    public ListEntry(DeviceRecord installation, Browsable.BrowseType browseType, String containerId, String url) {
        // Passes an empty parent id.
        this(installation, "", browseType, containerId, url);
    }

    public ListEntry(DeviceRecord installation, String parentId, Browsable.BrowseType browseType, String containerId, String url) {
        super(installation, browseType, parentId, 11, url);
        this.setParentPath2(containerId);
    }

    @Override
    public String getHeader() {
        // Null until setItemUrl is called; getPlacement likewise stays null until setItemKind.
        return this.itemUrl;
    }

    @Override
    public Headered.Placement getPlacement() {
        return this.itemKind;
    }

    public void setItemUrl(String value) {
        this.itemUrl = value;
    }

    public void setItemKind(Headered.Placement value) {
        this.itemKind = value;
    }
}
