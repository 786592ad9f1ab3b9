/*
 * Playable leaf entry created with entity type 2 that adds a track number, a duration and two URI
 * strings, exposed through Metadata2 under getter names that differ from the field names.
 */
package app.media2;

import app.media.DeviceRecord;
import app.media.Metadata2;

public class PlayableMediaItem extends ContainerItem implements Metadata2 {
    /**
     * getRating returns -1 until setTrackNumber is called.
     */
    private volatile short trackNumber = -1;
    /**
     * Read by getCreated and written by setUpdated; starts at 0.
     */
    private volatile long duration = 0;
    /**
     * Returned by getTag, while secondaryUri is returned by getSummary.
     */
    private String primaryUri;
    private String secondaryUri;

    public PlayableMediaItem(DeviceRecord deviceId, String internalId, String title) {
        super(deviceId, internalId, 2, title);
    }

    @Override
    public long getCreated() {
        return duration;
    }

    @Override
    public void setUpdated(long duration) {
        this.duration = duration;
    }

    @Override
    public String getTag() {
        return primaryUri;
    }

    @Override
    public String getSummary() {
        return secondaryUri;
    }

    @Override
    public short getRating() {
        return trackNumber;
    }

    public void setPrimaryUri(String uri) {
        this.primaryUri = uri;
    }

    public void setSecondaryUri(String uri) {
        this.secondaryUri = uri;
    }

    public void setTrackNumber(short trackNumber) {
        this.trackNumber = trackNumber;
    }
}
