/*
 * Builds the first-generation video device profile: the shared filters, then three WAV and FLAC
 * filters with channel, sample-size and rate limits, and finally the FallbackProfile.
 */
package chromecast.profiles;

import app.upnp7.PlayabilityFilter;
import app.upnp7.RouteDevice;
import media.format.AudioFormats;

public class ChromecastVideoGen1Profiles extends BaseProfileBuilder {

    public ChromecastProfile buildProfiles(RouteDevice device) {
        ChromecastProfile profile =
                buildProfiles("ChromecastVideoGen1_1_36_159268", device);

        PlayabilityFilter supported;

        // WAV with any codec, up to two channels, with limits taken from the 16-bit depth constant
        // and the 96 kHz sample-rate constant.
        supported = newProfile();
        supported.requireStreamInfo = false;
        supported.containerType = AudioFormats.FileFormat.WAV;
        supported.codecType = AudioFormats.Codec.ANY;
        supported.maxVideoBitrate = AudioFormats.BitDepth.SS_16.getBits();
        supported.maxAudioBitrate = AudioFormats.SampleRate.SR_96000.getHz();
        supported.maxChannelCount = 2;
        profile.addFilter(supported);

        // Unlike the others, this filter requires stream info. Its min and max both come from the
        // 32-bit constant, so only that one sample size passes, with the 48 kHz constant as the
        // rate cap.
        supported = newProfile();
        supported.requireStreamInfo = true;
        supported.containerType = AudioFormats.FileFormat.WAV;
        supported.codecType = AudioFormats.Codec.PCM;
        supported.minVideoBitrate = AudioFormats.BitDepth.SS_32.getBits();
        supported.maxVideoBitrate = AudioFormats.BitDepth.SS_32.getBits();
        supported.maxAudioBitrate = AudioFormats.SampleRate.SR_48000.getHz();
        supported.maxChannelCount = 2;
        profile.addFilter(supported);

        supported = newProfile();
        supported.requireStreamInfo = false;
        // Here FLAC also needs the FLAC codec, unlike the any-codec FLAC filters of the other
        // builders.
        supported.containerType = AudioFormats.FileFormat.FLAC;
        supported.codecType = AudioFormats.Codec.FLAC;
        supported.maxChannelCount = 2;
        supported.maxAudioBitrate = AudioFormats.SampleRate.SR_48000.getHz();
        profile.addFilter(supported);

        profile.addFilter(new FallbackProfile());
        return profile;
    }
}
