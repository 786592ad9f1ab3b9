/*
 * Session describing a track: artist, album, track and genre names, duration, size, play count,
 * year and flags. It also reports download, live and explicit states and has setters for length,
 * timestamp and track number.
 */
package app.media;

public interface TrackInfo extends Session {
    boolean isExplicit();

    void setLength(long length);

    boolean isDownloaded();

    long getTimestamp();

    void setTimestamp(long timestamp);

    long getDurationMs();

    String getGenre();

    long getDateAdded();

    boolean isLive();

    String getArtistName();

    void setTrackNumber(int trackNumber);

    String getAlbumName();

    String getTrackName();

    String getComment();

    long getSizeBytes();

    long getPlayCount();

    byte getFlags();

    int getYear();
}
