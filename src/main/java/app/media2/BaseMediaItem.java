/*
 * Stores a listing entry's fields in volatile variables so that values set on one thread are seen
 * by readers on another, and exposes them through the Listing interface, whose getter names do not
 * map one to one onto the stored fields. It builds identifier strings from the device and internal
 * id, produces debug text, and passes whichever of its three artwork specs are set to a
 * MediaLibraryProvider. The static helpers pick a preferred artwork spec from any Listing and
 * describe any Listing as text.
 */
package app.media2;

import app.http.UriSpec;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media3.MediaLibraryProvider;
import app.util.SyncHolders;

/**
 * Basic listing entry: device, internal id, entity type, descriptive text fields
 * and small, remote small and large artwork URIs.
 */
public class BaseMediaItem implements Listing {
    private volatile DeviceRecord deviceId;
    private volatile String internalId;
    /**
     * Entity type given to the constructor; reported through getCount.
     */
    private volatile int entityType;
    private volatile String title;
    /**
     * Set through setSubtitle but reported through getSortKey, not getSubtitle.
     */
    private volatile String subtitle;
    private volatile String description;
    private volatile UriSpec artSmallUri;
    private volatile UriSpec artRemoteSmallUri;
    private volatile UriSpec artLargeUri;
    /**
     * Reported through getSubtitle.
     */
    private volatile String composer;
    /**
     * Stays null until setParentPath is called; returned by getPathName.
     */
    private volatile String parentPath;
    /**
     * Returned by isLoaded and written by setDirty; starts false.
     */
    private volatile boolean missingMetadata = false;
    private volatile String extraInfo;

    public BaseMediaItem(DeviceRecord deviceId, String internalId, int entityType, String title) {
        this.deviceId = deviceId;
        this.internalId = internalId;
        this.entityType = entityType;
        this.title = title;
    }

    @Override
    public DeviceRecord getParent() {
        return deviceId;
    }

    @Override
    public String getPathName() {
        return parentPath;
    }

    @Override
    public int getCount() {
        return entityType;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return composer;
    }

    @Override
    public String getSortKey() {
        return subtitle;
    }

    @Override
    public UriSpec getImage() {
        return artSmallUri;
    }

    @Override
    public String getKey() {
        return internalId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // falls back to the small artwork when no remote one is set
    @Override
    public UriSpec getIconRef() {
        return (artRemoteSmallUri != null) ? artRemoteSmallUri : getImage();
    }

    @Override
    public UriSpec getCover() {
        return artLargeUri;
    }

    @Override
    public boolean isLoaded() {
        return missingMetadata;
    }

    @Override
    public void setDirty(boolean value) {
        this.missingMetadata = value;
    }

    @Override
    public String getLabel() {
        // Multi-line dump of the entry's fields, one "Name: value" per line; null fields print as
        // null, and the entity type appears twice on either side of a dash.
        StringBuilder o = new StringBuilder();
        o.append("DeviceId: ").append(getParent()).append("\n");
        o.append("InternalId: ").append(getKey()).append("\n");
        o.append("Title: ").append(getTitle()).append("\n");
        o.append("Subtitle: ").append(getSortKey()).append("\n");
        o.append("Desc: ").append(getDescription()).append("\n");
        o.append("ArtSmallUriEx: ").append(getImage()).append("\n");
        o.append("ArtLargeUriEx: ").append(getCover()).append("\n");
        o.append("ArtRemoteSmallUriEx: ").append(getIconRef()).append("\n");
        o.append("Composer: ").append(getSubtitle()).append("\n");
        o.append("EntityType: ").append(getCount()).append(" - ").append(getCount()).append("\n");
        o.append("ParentPath: ").append(getPathName()).append("\n");
        o.append("DebugInfo: ").append(getCategory()).append("\n");
        return o.toString();
    }

    @Override
    public String getDetail() {
        return extraInfo;
    }

    @Override
    public String getNextToken() {
        // For device D, internal id 42 and title Song, this yields "D:S:42 # Song".
        return getFilter() + " # " + getTitle();
    }

    @Override
    public String getCategory() {
        // Starts with the runtime class name, so a PlayableMediaItem with the same ids yields
        // "PlayableMediaItem, D:S:42".
        return getClass().getSimpleName() + ", " + getFilter();
    }

    @Override
    public String getFilter() {
        // Calls toString on deviceId directly, so deviceId must be non-null here, or a
        // NullPointerException is thrown; getNextToken, getCategory and getLabel depend on this
        // method as well.
        return deviceId.toString() + ":S:" + internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setParentPath(String path) {
        this.parentPath = path;
    }

    public void setSubtitle(String album) {
        this.subtitle = album;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public void setArtSmallUri(UriSpec smallUri) {
        this.artSmallUri = smallUri;
    }

    public void setArtRemoteSmallUri(UriSpec remoteUri) {
        this.artRemoteSmallUri = remoteUri;
    }

    public void setArtLargeUri(UriSpec largeUri) {
        this.artLargeUri = largeUri;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }


    public void setDeviceId(DeviceRecord device) {
        this.deviceId = device;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public void load(MediaLibraryProvider provider, SyncHolders.ObjectRef promise) {
        // Each volatile field is read once into a local, so the null check and the call use the
        // same spec even if a setter runs meanwhile; all set specs share the one promise.
        UriSpec artSmall = artSmallUri;
        if (artSmall != null) {
            provider.resolveUriInPlace(artSmall, promise);
        }
        UriSpec remoteSmall = artRemoteSmallUri;
        if (remoteSmall != null) {
            provider.resolveUriInPlace(remoteSmall, promise);
        }
        UriSpec largeUri = artLargeUri;
        if (largeUri != null) {
            provider.resolveUriInPlace(largeUri, promise);
        }
    }

    // prefers the large artwork when first is set, otherwise the small one
    public static UriSpec selectArtUri(Listing media, boolean first) {
        // Null media gives null, and the other size is the fallback: with first=true, no cover and
        // an image present, the image is returned; null comes back only when both are missing.
        if (media == null) {
            return null;
        }
        if (first) {
            UriSpec large = media.getCover();
            if (large == null) {
                large = media.getImage();
            }
            return large;
        }
        UriSpec small = media.getImage();
        if (small == null) {
            small = media.getCover();
        }
        return small;
    }

    public static String describeItem(Listing item) {
        StringBuilder sb = new StringBuilder();
        // Expects a non-null item whose getParent is also non-null, since toString is called on it
        // directly.
        sb.append("DeviceId: ").append(item.getParent().toString()).append(", ");
        sb.append("InternalId: ").append(item.getKey()).append("\n");
        sb.append("ParentPath: ").append(item.getPathName()).append(", ");
        sb.append("UniqueId: ").append(item.getFilter()).append(", ");
        sb.append("EntityType: ").append(item.getCount()).append("\n");
        sb.append("Title: ").append(item.getTitle()).append(", ");
        sb.append("Subtitle: ").append(item.getSortKey()).append(", ");
        sb.append("Composer: ").append(item.getSubtitle()).append("\n");
        sb.append("ArtSmallUri: ").append((item.getImage() == null) ? "null" : item.getImage().toString()).append(", ");
        sb.append("ArtRemoteSmallUri: ").append((item.getIconRef() == null) ? "null" : item.getIconRef().toString()).append("\n");
        sb.append("ArtLargeUri: ").append((item.getCover() != null) ? item.getCover().toString() : "null").append("\n");
        sb.append("MissingMetadata: ").append(item.isLoaded()).append("\n");
        return sb.toString();
    }

}
