/*
 * Describes one audio rendition of a resource: container format, codec, bit depth, sample rate,
 * bitrate, channel count, sizes, load state and the reader that handled it. getAlbum and getUrl2
 * build display text from these values, isPlayable and isFavorite decide whether the format is
 * usable, and getPath2 and getMime dump the fields for debugging. copy and copyWith produce a new
 * instance with replaced artwork. Many Item2 getters read a field under another name, so each
 * mapping is noted at the getter.
 */
package app.media2;

import app.http.UriSpec;
import app.media.Item2;
import media.format.AudioFormats;
import media.format.AudioFormats.BitDepth;
import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;
import media.format.AudioFormats.SampleRate;

public class TranscodedResource extends ArtworkItem implements Item2 {
    private volatile String album;
    private volatile String readerMimeType;
    private volatile String readerPackageName;
    private volatile int channelCount;
    private volatile String mimeType;
    private volatile FileFormat container;
    private volatile Codec encoding;
    private volatile BitDepth sampleSize;
    private volatile SampleRate sampleRate;
    private volatile int bitRate;
    private volatile long sampleCount;
    private volatile long durationMs;
    private volatile long timestamp;
    private volatile int channels;
    private volatile boolean replayGain;
    private volatile LoadState mediaState;

    public TranscodedResource(UriSpec artwork, String url) {
        super(artwork, url, "AUDIO");
        this.container = FileFormat.UNKNOWN;
        this.encoding = Codec.UNKNOWN;
        this.sampleSize = BitDepth.SS_UNKNOWN;
        this.sampleRate = SampleRate.SR_UNKNOWN;
        // Unknown numbers start at -2; getAlbum and isPlayable treat a bitrate below 1 as missing,
        // and getAlbum does the same for a channel count below 1.
        this.bitRate = -2;
        this.sampleCount = -2L;
        this.durationMs = 0L;
        this.timestamp = 0L;
        this.channels = -2;
        this.replayGain = true;
        this.mediaState = LoadState.PARTIAL;
    }

    @Override
    public String getAlbum() {
        // Starts from AudioFormats.describe, or the URL when that returns null, then adds the
        // bitrate for lossy formats and the bit depth and rate otherwise.
        StringBuilder builder = AudioFormats.describe(this.container, this.encoding);
        if (builder == null) {
            builder = new StringBuilder(getUrl());
        }

        if (AudioFormats.isLossy(this.container, this.encoding)) {
            if (this.bitRate > 0) {
                builder.append(" ");
                builder.append(this.bitRate);
                builder.append("kbps");
            }
        } else {
            if (this.sampleSize.isPositive()) {
                builder.append(" ");
                builder.append(this.sampleSize.getBits());
                builder.append("bit");
            }

            if (this.sampleRate.isPositive()) {
                // Turns Hz into kHz and trims the decimal tail: 44100 gives 44.1 and so 44.1kHz,
                // while 48000 gives 48.0, then 48., then 48kHz.
                String value = "" + this.sampleRate.getHz() / 1000.0F;
                value = value.replaceAll("0+$", "");
                value = value.replaceAll("\\.+$", "");
                builder.append(" ");
                builder.append(value);
                builder.append("kHz");
            }
        }

        // 1 gives Mono, 2 Stereo and anything higher Multi-Channel; the -2 default and 0 add
        // nothing.
        if (this.channels != -2 && this.channels > 0) {
            String str =
                this.channels == 1 ?
                    "Mono" :
                    (
                        this.channels == 2 ?
                            "Stereo" :
                            "Multi-Channel"
                    );
            builder.append(" ");
            builder.append(str);
        }

        return builder.toString();
    }

    @Override
    public void setEncoding(Codec value) {
        this.encoding = value;
    }

    @Override
    public String getDisplayName() {
        // Returns the value from setMimeType.
        return this.mimeType;
    }

    public TranscodedResource copy() {
        UriSpec artwork = getArtwork();
        // Builds fresh artwork from the current URI, enabled flag and extra, and leaves the reader
        // mime type and package name out.
        return copyWith(new UriSpec(
                artwork.getUri(),
                artwork.isEnabled(),
                artwork.getExtra()
        ), false);
    }

    /**
     * Copies every format and state field; the reader fields are copied only when readerInfo is
     * true and stay null otherwise.
     */
    public TranscodedResource copyWith(UriSpec artwork, boolean readerInfo) {
        TranscodedResource other = new TranscodedResource(artwork, getUrl());
        other.container = this.container;
        other.encoding = this.encoding;
        other.sampleSize = this.sampleSize;
        other.sampleRate = this.sampleRate;
        other.bitRate = this.bitRate;
        other.sampleCount = this.sampleCount;
        other.durationMs = this.durationMs;
        other.timestamp = this.timestamp;
        other.channels = this.channels;
        other.replayGain = this.replayGain;
        other.album = this.album;
        other.mediaState = this.mediaState;
        other.channelCount = this.channelCount;
        other.mimeType = this.mimeType;
        if (readerInfo) {
            other.readerMimeType = this.readerMimeType;
            other.readerPackageName = this.readerPackageName;
        }

        return other;
    }

    public void setBitRate(int value) {
        this.bitRate = value;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }

    public void setReplayGain(boolean value) {
        this.replayGain = value;
    }

    /**
     * Stored in channelCount, which getBitrate returns.
     */
    public void setMdErc(int value) {
        this.channelCount = value;
    }

    public void setMediaState(LoadState value) {
        this.mediaState = value;
    }

    public void setTimestamp(long value) {
        this.timestamp = value;
    }

    public void setDurationMs(long value) {
        this.durationMs = value;
    }

    public void setSampleCount(long value) {
        this.sampleCount = value;
    }

    public void setAlbum(String value) {
        this.album = value;
    }

    public void setReaderPackageName(String value) {
        this.readerPackageName = value;
    }

    public void setReaderMimeType(String value) {
        this.readerMimeType = value;
    }

    @Override
    public boolean isFavorite() {
        // Needs both the container format from getCodec and the codec from getEncoding to be
        // supported; rate, depth and bitrate are not checked.
        return this.getCodec().isSupported() && this.getEncoding().isSupported();
    }

    @Override
    public String getId() {
        // Returns the value from setAlbum; getIndex returns the channel count set by setPriority.
        return this.album;
    }

    @Override
    public int getIndex() {
        return this.channels;
    }

    @Override
    public boolean isEnabled() {
        return this.replayGain;
    }

    @Override
    public String getPath2() {
        // Shorter debug line; it calls getBits and getHz even when depth and rate are unknown.
        return this.container + "/" + this.encoding + " - " + this.sampleSize.getBits() + "/" + this.sampleRate.getHz() + ",MT=" + getUrl() + ",NC=" + this.channels + ",Rng=" + this.replayGain + ",Stat=" + this.mediaState.name();
    }

    @Override
    public String getUrl2() {
        // Same base text as getAlbum, without bitrate, depth, rate or channels.
        StringBuilder builder = AudioFormats.describe(this.container, this.encoding);
        if (builder == null) {
            builder = new StringBuilder(getUrl());
        }

        return builder.toString();
    }

    @Override
    public void setState(BitDepth bitDepth) {
        this.sampleSize = bitDepth;
    }

    @Override
    public Codec getEncoding() {
        return this.encoding;
    }

    @Override
    public LoadState getLoadState() {
        return this.mediaState;
    }

    @Override
    public SampleRate getQuality() {
        return this.sampleRate;
    }

    @Override
    public String getMime() {
        // Debug dump of all fields; Sz comes from getLength and 4thFld from getId.
        return "Cont=" + this.container + ",Enc=" + this.encoding + ",SS=" + this.sampleSize + ",SR=" + this.sampleRate + ",Smpls=" + this.sampleCount + ":" + this.durationMs + ":" + this.timestamp + ",Chnls=" + this.channels + ",BR=" + this.bitRate + ",Rng=" + this.replayGain + ",Sz=" + getLength() + ",MT=" + this.getUrl() + ",4thFld=" + this.getId() + ",RdrMT=" + this.readerMimeType + ",RdrPN=" + this.readerPackageName + ",MdStat=" + this.mediaState + ",MdERC=" + this.channelCount + ",DbgMsg=" + this.mimeType;
    }

    @Override
    public void setQuality(SampleRate value) {
        this.sampleRate = value;
    }

    @Override
    public void setPriority(int value) {
        // Sets channels, read by getIndex, getHeight and the channel text in getAlbum.
        this.channels = value;
    }

    @Override
    public FileFormat getCodec() {
        return this.container;
    }

    @Override
    public BitDepth getState() {
        return this.sampleSize;
    }

    @Override
    public long getSize() {
        // Sample count, -2 until setSampleCount is called.
        return this.sampleCount;
    }

    @Override
    public int getBitrate() {
        // Returns the value from setMdErc, not bitRate; getWidth returns bitRate.
        return this.channelCount;
    }

    @Override
    public String getChecksum() {
        // The reader mime type; getLabel returns the reader package name.
        return this.readerMimeType;
    }

    @Override
    public String getLabel() {
        return this.readerPackageName;
    }

    @Override
    public boolean isPlayable() {
        // Rejects an unsupported container or codec first; lossy formats then need a positive
        // bitrate, and the others need a positive sample rate and bit depth. A lossy entry left at
        // bitrate -2 is not playable, nor is a lossless one whose bit depth is not positive.
        if (!this.getCodec().isSupported()) {
            return false;
        } else if (!this.getEncoding().isSupported()) {
            return false;
        } else if (AudioFormats.isLossy(this.getCodec(), this.getEncoding())) {
            return this.getWidth() > 0;
        } else if (!this.getQuality().isPositive()) {
            return false;
        } else {
            return this.getState().isPositive();
        }
    }

    @Override
    public int getWidth() {
        return this.bitRate;
    }

    @Override
    public void setCodec(FileFormat value) {
        this.container = value;
    }


    @Override
    public int getHeight() {
        // Counts below 1, including the -2 default, report as 2 channels.
        return this.channels < 1 ? 2 : this.channels;
    }

}
