/*
 * Applies a gain to raw sample data on its way down a ByteSink chain. create turns textual gain
 * and peak tags into a GainSettings, choosing track or album values with fallback and clamping
 * every number to fixed limits. It returns null for unsupported sample widths. write copies each
 * chunk, passes the copy with those settings to Mpd, and forwards the copy to the next sink.
 */
package audio.output;

import com.evdelin.media.util.Mpd;

import java.io.IOException;
import java.util.Arrays;

import app.util.LongParser;

/**
 * Filter in a ByteSink chain specifically for operating on WAV data, for example, to apply a gain.
 */
public class GainWriter extends FilterWriter {
    /**
     * Limits used by create: gains and the min and max levels are clamped to -15..+15 dB, and
     * peaks to 0.1..2.0.
     */
    static float MIN_GAIN_DB = -15.0f;
    static float MAX_GAIN_DB = +15.0f;
    static float MIN_PEAK = 0.1f;
    static float MAX_PEAK = 2.0f;

    GainSettings settings;
    Mpd mpd;

    public GainWriter(final GainSettings settings, final ByteSink next) {
        super(next);
        this.settings = settings;
        this.mpd = new Mpd();
    }

    static Float parseGain(String src) {
        if (src == null) {
            return null;
        }
        // Removes a trailing dB unit in any case and with optional spaces, so "-6.5 dB" becomes
        // "-6.5". If nothing was removed, the text had no unit and is rejected, so a bare "-6.5"
        // gives null.
        String stripped = src.replaceAll("\\s*[dD]\\s*[bB]\\s*$", "");
        if (stripped.equals(src)) {
            // doesn't end in dB.
            return null;
        }
        Float value;
        value = LongParser.parseFloat(stripped);
        return value;
    }

    public static class GainSettings {
        final int bytesPerSample;
        final float gainDb;
        final float peak;
        final boolean limit;

        final float minLevel;
        final float maxLevel;

        public GainSettings(final int bytesPerSample, final float gainDb, final float peak,
                            final boolean limit, final float minLevel, final float maxLevel) {
            this.bytesPerSample = bytesPerSample;
            this.gainDb = gainDb;
            this.peak = peak;
            this.limit = limit;
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
        }

        public String describeGain() {
            // A gain equal to Mpd.noGainSentinel, which create stores when no gain tag parsed,
            // reads as None.
            if (gainDb == Mpd.noGainSentinel) {
                return "None";
            } else {
                return gainDb + " dB";
            }
        }

        public String describePeak() {
            return "" + peak;
        }
    }

    public static GainSettings create(final int bitsPerSample, final String trackGain, final String trackPeak,
                                      final String albumGain, final String albumPeak,
                                      final boolean preferAlbum,
                                      final boolean limit,
                                      final float minLevel, final float maxLevel) {

        // Sample width must be whole bytes from 1 to 4: 24 bits gives 3, while 12, 0 or 40 bits
        // give null.
        if ((bitsPerSample % 8) != 0) {
            return null;
        }
        int bytesPerSample = bitsPerSample / 8;
        if (bytesPerSample < 1 || bytesPerSample > 4) {
            return null;
        }

        // Each level is clamped on its own to the gain limits, so a minLevel of -20 becomes -15.
        float useMinLevel = minLevel;
        useMinLevel = Math.max(MIN_GAIN_DB, useMinLevel);
        useMinLevel = Math.min(MAX_GAIN_DB, useMinLevel);

        float useMaxLevel = maxLevel;
        useMaxLevel = Math.max(MIN_GAIN_DB, useMaxLevel);
        useMaxLevel = Math.min(MAX_GAIN_DB, useMaxLevel);

        Float gainObj;
        Float peakObj;
        // Gain and peak come from the same source: the preferred one if its gain parses, else the
        // other. For example, preferAlbum with albumGain "-3" (no dB) uses the track gain and the
        // track peak. If the chosen gain parses but its peak is missing, the other source's peak
        // is not tried.
        if (preferAlbum) {
            gainObj = parseGain(albumGain);
            if (null == gainObj) {
                gainObj = parseGain(trackGain);
                peakObj = parsePeak(trackPeak);
            } else {
                peakObj = parsePeak(albumPeak);
            }
        } else {
            gainObj = parseGain(trackGain);
            if (null == gainObj) {
                gainObj = parseGain(albumGain);
                peakObj = parsePeak(albumPeak);
            } else {
                peakObj = parsePeak(trackPeak);
            }
        }

        float paramGain;
        float peak;
        // When neither source gives a usable gain, the sentinel is stored rather than 0 dB.
        if (gainObj == null) {
            paramGain = Mpd.noGainSentinel;
        } else {
            paramGain = gainObj;
            paramGain = Math.max(MIN_GAIN_DB, paramGain);
            paramGain = Math.min(MAX_GAIN_DB, paramGain);
        }

        // A missing or negative peak falls back to Mpd.unityGain; stored peaks are clamped, so
        // "3.2" becomes 2.0.
        if (peakObj == null) {
            peak = Mpd.unityGain;
        } else {
            peak = peakObj;
            peak = Math.max(MIN_PEAK, peak);
            peak = Math.min(MAX_PEAK, peak);
        }

        GainSettings ret = new GainSettings(bytesPerSample, paramGain, peak, limit, useMinLevel, useMaxLevel);
        return ret;
    }

    static Float parsePeak(String src) {
        if (src == null) {
            return null;
        }
        Float value = LongParser.parseFloat(src);
        // Negative values are treated as absent, so create uses unity gain for them.
        if (value != null && value < 0.0f) {
            return null;
        }
        return value;
    }

    @Override
    public void write(byte[] buffer, int start, int len) throws IOException {
        // Works on a copy, so the caller's buffer is left unchanged, and the forwarded data starts
        // at offset 0 of the copy.
        byte[] samples = Arrays.copyOfRange(buffer, start, start + len);
        mpd.applyGainToWavLpcm(settings.bytesPerSample,
                samples, len,
                settings.gainDb, settings.peak,
                settings.limit, settings.minLevel, settings.maxLevel);
        // Only len bytes are forwarded, matching the length given to Mpd; any change Mpd makes in
        // place to the copy reaches the next sink.
        next.write(samples, 0, len);
    }
}
