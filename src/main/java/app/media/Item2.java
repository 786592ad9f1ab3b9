/*
 * Playable media item with an id, album, display name, label, paths, MIME type, size, bitrate,
 * dimensions, checksum and load state. It also carries audio format properties that can be both
 * read and changed.
 */
package app.media;

import media.format.AudioFormats;

public interface Item2 extends Playable {

    public enum LoadState {
        PARTIAL,
        COMPLETE,
        ERROR;

        public static LoadState[] ALL = values();
    }

    AudioFormats.Codec getEncoding();

    LoadState getLoadState();

    AudioFormats.FileFormat getCodec();

    String getId();

    String getAlbum();

    String getUrl2();

    AudioFormats.SampleRate getQuality();

    boolean isEnabled();

    /**
     * Bit depth is read through getState and written through setState. The file format goes
     * through getCodec and setCodec, while getEncoding returns the codec.
     */
    AudioFormats.BitDepth getState();

    int getIndex();

    int getHeight();

    void setQuality(AudioFormats.SampleRate quality);

    String getDisplayName();

    int getWidth();

    String getPath2();

    String getMime();

    void setMimeType(String value);

    void setPriority(int priority);

    long getSize();

    int getBitrate();

    String getChecksum();

    boolean isPlayable();

    void setCodec(AudioFormats.FileFormat codec);

    boolean isFavorite();

    String getLabel();

    void setState(AudioFormats.BitDepth state);

    void setEncoding(AudioFormats.Codec encoding);
}
