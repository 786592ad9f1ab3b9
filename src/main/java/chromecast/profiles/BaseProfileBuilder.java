/*
 * Builds the common playability filters for a cast device profile. Each filter comes from
 * newProfile, which drops the seekability requirement, then gets a container and codec pair and is
 * added to a fresh ChromecastProfile. Subclasses call buildProfiles with a firmware version string
 * and append their own device-specific filters. The video builders also add the inner
 * FallbackProfile after their own filters.
 */
package chromecast.profiles;

import app.media.Item2;
import app.upnp7.PlayabilityFilter;
import app.upnp7.RouteDevice;
import media.format.AudioFormats;

public abstract class BaseProfileBuilder {
    public ChromecastProfile buildProfiles(String version, RouteDevice device) {
        ChromecastProfile profile = new ChromecastProfile(version, device);

        // The seven filters accept MP3, ADTS with any codec, AAC in any container, AAC in MP4,
        // OGG, Opus and HLS playlists, and none of them requires stream info.
        PlayabilityFilter supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.MP3;
        supported.codecType = AudioFormats.Codec.MP3;
        supported.requireStreamInfo = false;
        profile.addFilter(supported);

        supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.ADTS;
        supported.codecType = AudioFormats.Codec.ANY;
        supported.requireStreamInfo = false;
        profile.addFilter(supported);

        supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.ANY;
        supported.codecType = AudioFormats.Codec.AAC;
        supported.requireStreamInfo = false;
        profile.addFilter(supported);

        supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.MP4;
        supported.codecType = AudioFormats.Codec.AAC;
        supported.requireStreamInfo = false;
        profile.addFilter(supported);

        supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.OGG;
        supported.codecType = AudioFormats.Codec.ANY;
        supported.requireStreamInfo = false;
        profile.addFilter(supported);

        supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.OPUS;
        supported.codecType = AudioFormats.Codec.ANY;
        supported.requireStreamInfo = false;
        profile.addFilter(supported);

        supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.M3U8_HLS;
        supported.codecType = AudioFormats.Codec.ANY;
        supported.requireStreamInfo = false;
        profile.addFilter(supported);

        return profile;
    }

    /**
     * Shared starting point for the filters built here and in subclasses; FallbackProfile does not
     * go through it and sets requireSeekable itself.
     */
    protected PlayabilityFilter newProfile() {
        PlayabilityFilter profile = new PlayabilityFilter();
        profile.requireSeekable = false;
        return profile;
    }


    /**
     * Rejects items with an unknown encoding but a known sample size.
     */
    public class FallbackProfile extends PlayabilityFilter {
        /**
         * Because this is an inner class, it can only be created through a builder instance, as
         * the subclass builders do.
         */
        public FallbackProfile() {
            containerType = AudioFormats.FileFormat.WAV;
            codecType = AudioFormats.Codec.MP3;
            requireSeekable = false;
            requireStreamInfo = false;
        }

        @Override
        public Playability isPlayable(Item2 item) {
            // Example: an item with an UNKNOWN encoding and a concrete bit depth is rejected at
            // once; an UNKNOWN encoding with an unknown state is passed on to the parent's
            // isPlayable.
            if (item.getEncoding() == AudioFormats.Codec.UNKNOWN &&
                    item.getState() != AudioFormats.BitDepth.SS_UNKNOWN) {
                return Playability.UNPLAYABLE;
            }
            return super.isPlayable(item);
        }
    }
}
