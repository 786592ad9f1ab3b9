/*
 * Checks that a FLAC filter judges a resource by its sample rate, bit depth and channel count
 * against set caps, and answers UNKNOWN instead of a verdict when the rate or the depth is
 * unknown. Each assertion starts from a playable baseline of 44.1 kHz, 16 bits and two channels
 * and changes only one value.
 */
package app.upnp7;

import static org.junit.Assert.assertEquals;

import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.http.UriSpec;
import app.media2.TranscodedResource;
import media.format.AudioFormats.BitDepth;
import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;
import media.format.AudioFormats.SampleRate;

/** The Chromecast profiles' format limits: sample rate, bit depth and channels, unknown values. */
@RunWith(RobolectricTestRunner.class)
public class PlayabilityFilterTest {
    /**
     * Builds a loopback FLAC resource whose rate, depth and channel count go through setQuality,
     * setState and setPriority. Container and codec are both FLAC, so only those three values can
     * differ between cases.
     */
    private static TranscodedResource flac(SampleRate rate, BitDepth depth, int channels) {
        TranscodedResource resource = new TranscodedResource(new UriSpec(Uri.parse("http://127.0.0.1/a.flac"), true), "audio/flac");
        resource.setCodec(FileFormat.FLAC);
        resource.setEncoding(Codec.FLAC);
        resource.setQuality(rate);
        resource.setState(depth);
        resource.setPriority(channels);
        return resource;
    }

    @Test
    public void limitsRateDepthAndChannelsAndLeavesUnknownValuesUndecided() {
        // the first-generation video Chromecast's FLAC limits, with a 16-bit cap as its WAV filter has
        PlayabilityFilter filter = new PlayabilityFilter();
        filter.containerType = FileFormat.FLAC;
        filter.codecType = Codec.FLAC;
        filter.maxChannelCount = 2;
        // The caps put 48000 Hz into maxAudioBitrate and 16 bits into maxVideoBitrate, so the 96
        // kHz case and the 24-bit case each exceed exactly one cap, and six channels exceed the
        // two-channel cap.
        filter.maxAudioBitrate = SampleRate.SR_48000.getHz();
        filter.maxVideoBitrate = BitDepth.SS_16.getBits();

        assertEquals(PlayabilityFilter.Playability.PLAYABLE, filter.isPlayable(flac(SampleRate.SR_44100, BitDepth.SS_16, 2)));
        assertEquals(PlayabilityFilter.Playability.UNPLAYABLE, filter.isPlayable(flac(SampleRate.SR_96000, BitDepth.SS_16, 2)));
        assertEquals(PlayabilityFilter.Playability.UNPLAYABLE, filter.isPlayable(flac(SampleRate.SR_44100, BitDepth.SS_24, 2)));
        assertEquals(PlayabilityFilter.Playability.UNPLAYABLE, filter.isPlayable(flac(SampleRate.SR_44100, BitDepth.SS_16, 6)));
        assertEquals(PlayabilityFilter.Playability.UNKNOWN, filter.isPlayable(flac(SampleRate.SR_UNKNOWN, BitDepth.SS_16, 2)));
        assertEquals(PlayabilityFilter.Playability.UNKNOWN, filter.isPlayable(flac(SampleRate.SR_44100, BitDepth.SS_UNKNOWN, 2)));
    }
}
