/*
 * Supplies a new array of ExoPlayer extractors on every createExtractors call, in a fixed order,
 * and a progressive media source tries them in that order when sniffing a stream. The FLAC
 * extractor's no-argument constructor is looked up once in the static initializer. When that
 * lookup succeeds, a FLAC extractor is created by reflection on each call. When it fails, FLAC is
 * left out and the array is one entry shorter. The integer flag fields and tsMode are read under
 * the object's lock while the list is built.
 */
package app.upnp7;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.flac.FlacExtractor;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.extractor.ts.PsExtractor;
import com.google.android.exoplayer2.extractor.wav.WavExtractor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.extractor.ts.TsExtractor;

/**
 * Provides the extractors used for playback, including ExoPlayer's FLAC extractor.
 */
public class DefaultExtractorsFactory implements ExtractorsFactory {

    private int mp4Flags;
    private int mp3Flags;
    private int adtsFlags;
    private int tsFlags;
    /**
     * Mode value handed to the TsExtractor constructor in every list that is built.
     */
    private int tsMode = 1;

    /**
     * Null when the static lookup fails; createExtractors uses this null check to decide whether a
     * FLAC extractor is included at all.
     */
    private static final Constructor flacExtractorConstructor;
    static {
        Constructor constructor = null;
        try {
            // reading the factory loads and initializes the FLAC extractor class
            ExtractorsFactory flacFactory = FlacExtractor.FACTORY;
            constructor =
                    FlacExtractor.class
                    .asSubclass(Extractor.class)
                    .getConstructor();
        }
        catch (NoSuchMethodException e) {
            // no public no-arg constructor: FLAC extractor is left out
        }
        flacExtractorConstructor = constructor;
    }

    /**
     * @return The extractor array.
     */
    @Override
    public synchronized Extractor[] createExtractors() {
        // A capacity of 12 covers the largest possible list of eleven entries: nine fixed
        // extractors, the optional FLAC extractor and Matroska last.
        List<Extractor> extractors = new ArrayList<>(12);

        extractors.add(new FragmentedMp4Extractor(mp3Flags));
        extractors.add(new Mp4Extractor());
        extractors.add(new Mp3Extractor(adtsFlags));

        extractors.add(new AdtsExtractor());
        extractors.add(new Ac3Extractor());
        extractors.add(new TsExtractor(tsMode, tsFlags, TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES));
        extractors.add(new OggExtractor());
        extractors.add(new PsExtractor());
        extractors.add(new WavExtractor());

        if (flacExtractorConstructor != null) {
            try {
                // FLAC always goes just before the final MatroskaExtractor entry. A reflection failure fails
                // the whole call instead of dropping FLAC.
                extractors.add((Extractor) flacExtractorConstructor.newInstance());
            }
            catch (Exception e) {
                throw new IllegalStateException("Unexpected error creating FLAC extractor", e);
            }
        }

        extractors.add(new MatroskaExtractor(mp4Flags));

        // Each call returns fresh extractor instances, so one stream's extractor state is never
        // shared with another caller.
        return extractors.toArray(new Extractor[0]);
    }
}
