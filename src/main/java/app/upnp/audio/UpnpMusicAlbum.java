/*
 * Presents a UPnP music album container as a library entry with metadata. Its sort key comes from
 * the creator, falling back to the first artist. The summary comes from the date, the tag from the
 * first genre and the rating from the child count. The creation time is a plain field, 0 until
 * setUpdated stores a value.
 */
package app.upnp.audio;

import app.media.DeviceRecord;
import app.media.MediaLibraryPath;
import app.media.Metadata2;
import app.upnp3.UpnpMediaLibrary;

import android.text.TextUtils;

import java.util.Locale;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.MusicAlbum;

public class UpnpMusicAlbum extends ContainerEntry
        implements Metadata2 {

    private long updateTime = 0L;

    // -- Methods -------------------- //

    public UpnpMusicAlbum(
            final DeviceRecord deviceRecord,
            final MusicAlbum musicAlbum,
            final MediaLibraryPath parentPath,
            final UpnpMediaLibrary.MatchPair matchPair,
            final Boolean isPreloaded) {
        // Passes a fixed 2 to ContainerEntry where UpnpContainer passes 4.
        super(
                deviceRecord,
                musicAlbum,
                parentPath,
                2,
                matchPair,
                isPreloaded);
    }

    // -- Accessors -------------------- //

    private MusicAlbum getAlbum() {
        return (MusicAlbum) getContainer();
    }

    // -- Inherited methods -------------------- //

    @Override
    public String getSortKey() {
        // Check if album name is an "Unknown" name, etc.
        final DIDLObject container = getContainer();
        String title = container.getCreator();
        if (title != null) {
            title = title.trim();
        }
        // Example: a creator of "  Unknown " trims and lowercases to "unknown", so the first
        // artist is used, or "" when there is none.
        if (TextUtils.isEmpty(title) || TextUtils.equals(title.toLowerCase(Locale.US), "unknown")) {
            if (container instanceof MusicAlbum) {
                final MusicAlbum musicAlbum = (MusicAlbum) container;
                if (musicAlbum.getFirstArtist() != null) {
                    return musicAlbum.getFirstArtist().toString();
                }
            }
            return "";
        }
        // A usable creator is returned untrimmed.
        return container.getCreator();
    }

    @Override
    public String getSummary() {
        return getDate();
    }

    @Override
    public String getTag() {
        return getAlbum().getFirstGenre();
    }

    @Override
    public long getCreated() {
        return updateTime;
    }

    @Override
    public void setUpdated(final long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public short getRating() {
        // Example: a child count of 12 gives 12, and null or negative gives -1; shortValue keeps
        // only the low 16 bits, so 40000 would give -25536.
        final Integer rating = getAlbum().getChildCount();
        if (rating == null) {
            return -1;
        }
        if (rating >= 0) {
            return rating.shortValue();
        } else {
            return -1;
        }
    }

}
