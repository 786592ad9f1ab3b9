/*
 * Decides whether an item meets a set of optional constraints, answering PLAYABLE, UNPLAYABLE or
 * UNKNOWN. Any field left at its default, ANY or -1, switches its check off. isPlayable runs the
 * checks in a fixed order and returns on the first that decides. It gives UNKNOWN when a
 * constrained value on the item is not usable or known, and PLAYABLE only when every active check
 * passes.
 */
package app.upnp7;

import app.media.Item2;

import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;

public class PlayabilityFilter {
    public enum Playability {
        PLAYABLE,
        UNPLAYABLE,
        UNKNOWN
    }

    public FileFormat containerType = FileFormat.ANY;
    public Codec codecType = Codec.ANY;
    /**
     * -1 disables a bound; set bounds are inclusive, so a minimum of 128 accepts a bitrate of
     * exactly 128.
     */
    public int minAudioBitrate = -1;
    public int maxAudioBitrate = -1;
    public int minVideoBitrate = -1;
    public int maxVideoBitrate = -1;
    public boolean requireStreamInfo = false;
    public boolean requireSeekable = false;
    public int maxChannelCount = -1;

    public Playability isPlayable(Item2 item) {
        // Checked first, so an item whose isEnabled is false is UNPLAYABLE under this flag even if
        // its other values would be unknown.
        if (this.requireSeekable && !item.isEnabled()) return Playability.UNPLAYABLE;
        if (this.containerType != FileFormat.ANY) {
            // An unusable value on the item gives UNKNOWN rather than UNPLAYABLE, because no
            // comparison can be made.
            if (!item.getCodec().isUsable()) return Playability.UNKNOWN;
            if (this.containerType != item.getCodec()) return Playability.UNPLAYABLE;
        }
        if (this.codecType != Codec.ANY) {
            if (!item.getEncoding().isUsable()) return Playability.UNKNOWN;
            if (this.codecType != item.getEncoding()) return Playability.UNPLAYABLE;
        }
        if (this.maxChannelCount != -1) {
            // -2 means the value is not known
            if (item.getIndex() == -2) return Playability.UNKNOWN;
            if (item.getIndex() > this.maxChannelCount) return Playability.UNPLAYABLE;
        }
        // When either audio bound is set, the quality must be positive before any comparison;
        // otherwise the answer is UNKNOWN.
        if ((this.minAudioBitrate != -1 || this.maxAudioBitrate != -1) && !item.getQuality().isPositive()) return Playability.UNKNOWN;
        int bitrate = item.getQuality().getHz();
        if (this.minAudioBitrate != -1 && bitrate < this.minAudioBitrate) return Playability.UNPLAYABLE;
        // E.g. with min 128 and max 320, a bitrate of 320 passes and 321 returns UNPLAYABLE.
        if (this.maxAudioBitrate != -1 && bitrate > this.maxAudioBitrate) return Playability.UNPLAYABLE;
        // The video bounds follow the same pattern, using getState().getBits() in place of the
        // audio value.
        if ((this.minVideoBitrate != -1 || this.maxVideoBitrate != -1) && !item.getState().isPositive()) return Playability.UNKNOWN;
        int bitrate2 = item.getState().getBits();
        if (this.minVideoBitrate != -1 && bitrate2 < this.minVideoBitrate) return Playability.UNPLAYABLE;
        if (this.maxVideoBitrate != -1 && bitrate2 > this.maxVideoBitrate) return Playability.UNPLAYABLE;
        return Playability.PLAYABLE;
    }
}
