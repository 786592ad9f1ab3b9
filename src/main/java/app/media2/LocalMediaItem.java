/*
 * A local track item that keeps its metadata in volatile fields and exposes it through the
 * TrackInfo getters, plus a static describe that renders any TrackInfo as debug text. Several
 * getters read a field under another name, so a value is read back through the getter paired with
 * its setter rather than the one with the matching name. Each field is volatile on its own, so
 * readers can see a two-field write such as setTimestamp half done.
 */
package app.media2;

import java.util.concurrent.CopyOnWriteArrayList;

import app.media.DeviceRecord;
import app.media.Item2;
import app.media.TrackInfo;
import app.util.TimeUtils;

public class LocalMediaItem extends ParentMediaItem implements TrackInfo {

    private volatile String albumName;
    private volatile String artistName;
    private volatile String genre;
    private volatile String coverUrl;
    private volatile long durationMs;
    private volatile String dateText;
    private volatile long timestamp;
    private volatile long playCount;
    private volatile int trackNumber;
    /**
     * Flag code read by the predicates: 1 downloaded, 2 explicit, 3 live, and 0 none of these.
     */
    private volatile byte subType = 0;
    private volatile long albumId;
    private volatile long artistId;

    public LocalMediaItem(DeviceRecord installation, String parentId, String url) {
        // Entity type 102; the ids, the play count field and the track number start at -1 to mean
        // unset.
        super(installation, parentId, 102, url);
        this.playCount = -1L;
        this.trackNumber = -1;
        this.subType = 0;
        this.albumId = -1L;
        this.artistId = -1L;
    }

    /**
     * Lists the selected media's artwork URI and mime, or null, then every child that is not that
     * same object, then the values labelled DSEC, DSTR and TN. It expects getChildren to return a
     * CopyOnWriteArrayList or null.
     */
    public static String describe(TrackInfo item) {
        StringBuilder builder = new StringBuilder(BaseMediaItem.describeItem(item));
        builder.append("Selected Media URL: ");
        Item2 media = item.getCurrent();
        if (null != media) {
            builder.append(media.getArtwork().getUri().toString());
            builder.append("\n");
            builder.append("  ");
            builder.append(media.getMime());
            builder.append("\n");
        } else {
            builder.append("null\n");
        }

        CopyOnWriteArrayList<Item2> alternateList = (CopyOnWriteArrayList<Item2>) item.getChildren();
        if (alternateList != null) {
            for (Item2 alternate : alternateList) {
                if (alternate != media) {
                    builder.append("Other Media URL: ");
                    builder.append(alternate.getArtwork().getUri().toString());
                    builder.append("\n");
                    builder.append("    ");
                    builder.append(alternate.getMime());
                    builder.append("\n");
                }
            }
        }

        builder.append("DSEC=").append(item.getTimestamp());
        builder.append(", DSTR=").append(item.getTrackName());
        builder.append(", TN=").append(item.getDurationMs());
        builder.append("\n");
        return builder.toString();
    }

    public void setArtistId(long value) {
        this.artistId = value;
    }

    @Override
    public boolean isExplicit() {
        return this.subType == 2;
    }

    public void setDateText(String value) {
        this.dateText = value;
    }

    public void setGenre(String value) {
        this.genre = value;
    }

    public void setSubType(byte value) {
        this.subType = value;
    }

    public void setTimestamp2(long value) {
        this.timestamp = value;
    }

    public void setCoverUrl(String url) {
        this.coverUrl = url;
    }

    @Override
    public long getDurationMs() {
        // Reads the field written by setTimestamp2.
        return this.timestamp;
    }

    @Override
    public void setTrackNumber(int value) {
        this.trackNumber = value;
    }

    @Override
    public boolean isLive() {
        return this.subType == 3;
    }

    @Override
    public String getTrackName() {
        // Written by setDateText and also by setTimestamp, whichever runs last.
        return this.dateText;
    }

    @Override
    public byte getFlags() {
        return this.subType;
    }

    @Override
    public String getAlbumName() {
        // Returns the value set by setGenre; getArtistName returns setCoverUrl's, getGenre
        // setAlbumName's and getComment setArtistName's.
        return this.genre;
    }

    @Override
    public String getArtistName() {
        return this.coverUrl;
    }

    @Override
    public boolean isDownloaded() {
        return this.subType == 1;
    }

    @Override
    public long getTimestamp() {
        return this.durationMs;
    }

    @Override
    public void setTimestamp(long value) {
        // Stores the value and its text form from TimeUtils.formatDuration, which getTrackName
        // then returns.
        this.durationMs = value;
        this.dateText = TimeUtils.formatDuration(value);
    }

    @Override
    public String getGenre() {
        return this.albumName;
    }

    /**
     * Reads the field written by setTrackNumber, -1 when unset.
     */
    @Override
    public int getYear() {
        return this.trackNumber;
    }

    @Override
    public long getSizeBytes() {
        return this.artistId;
    }

    @Override
    public long getDateAdded() {
        return this.playCount;
    }

    @Override
    public String getComment() {
        return this.artistName;
    }

    @Override
    public void setLength(long value) {
        this.playCount = value;
    }

    @Override
    public long getPlayCount() {
        // Reads the album id set by setAlbumId; getSizeBytes likewise reads the value from
        // setArtistId.
        return this.albumId;
    }

    public void setAlbumName(String value) {
        this.albumName = value;
    }

    public void setAlbumId(long value) {
        this.albumId = value;
    }

    public void setArtistName(String value) {
        this.artistName = value;
    }

    @Override
    public String getCategory() {
        // Adds subtype, album id and artist id; subtype 2, album 7 and no artist id give SubType:
        // 2,AlbumID: 7,ArtistID: -1.
        return super.getCategory() + "\n" +
                "SubType: " + (int) this.getFlags() +
                ",AlbumID: " + this.getPlayCount() +
                ",ArtistID: " + this.getSizeBytes();
    }

    public LocalMediaItem(DeviceRecord installation, String parentId, int type, String url) {
        // Same defaults as the other constructor, but the caller chooses the entity type.
        super(installation, parentId, type, url);
        this.playCount = -1L;
        this.trackNumber = -1;
        this.subType = 0;
        this.albumId = -1L;
        this.artistId = -1L;
    }

}
