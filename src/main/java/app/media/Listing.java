/*
 * Common contract for browsable entries. It covers count, filter, titles and labels, and icon,
 * image and cover references. It also covers the parent device record, paging token, sort key,
 * dirty flag and loading through a media library provider.
 */
package app.media;

import app.http.UriSpec;
import app.media3.MediaLibraryProvider;
import app.util.SyncHolders;

public interface Listing {
    int getCount();

    String getFilter();

    UriSpec getIconRef();

    String getLabel();

    boolean isLoaded();

    String getSubtitle();

    String getSortKey();

    String getTitle();

    DeviceRecord getParent();

    UriSpec getImage();

    String getDescription();

    String getCategory();

    String getNextToken();

    void load(MediaLibraryProvider xp, SyncHolders.ObjectRef so);

    void setDirty(boolean dirty);

    String getDetail();

    String getKey();

    UriSpec getCover();

    String getPathName();
}
