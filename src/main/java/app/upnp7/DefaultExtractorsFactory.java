package app.upnp7;

import com.google.android.exoplayer2.ext.flac.FlacExtractor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import r6.g0_2;

/**
 * Provides the extractors used for playback, including the FLAC extension's extractor.
 */
public class DefaultExtractorsFactory implements m6.j_2 {

    private int mp4Flags;
    private int mp3Flags;
    private int adtsFlags;
    private int tsFlags;
    private int tsMode = 1;

    /**
     * Looked up once. It stays null when FLAC has no public no-argument constructor, and then FLAC
     * is simply left out.
     */
    private static final Constructor flacExtractorConstructor;
    static {
        Constructor constructor = null;
        try {
            // reading the factory loads and initializes the FLAC extractor class
            m6.j_2 flacFactory = FlacExtractor.FACTORY;
            constructor =
                    FlacExtractor.class
                    .asSubclass(m6.g_2.class)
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
    public synchronized m6.g_2[] a() {
        // The capacity of 12 covers the most this returns: 9 fixed entries, FLAC, and the last
        // entry, 11 in all.
        List<m6.g_2> extractors = new ArrayList<>(12);

        extractors.add(new p6.f_2(mp3Flags));
        extractors.add(new p6.i_2());
        extractors.add(new o6.e_2(adtsFlags));

        extractors.add(new r6.h_2());
        extractors.add(new r6.b_2());
        extractors.add(new g0_2(tsMode, tsFlags));
        extractors.add(new q6.d_2());
        extractors.add(new r6.y_2());
        extractors.add(new s6.b_2());

        if (flacExtractorConstructor != null) {
            try {
                // FLAC always goes just before the final n6.e_2 entry. A reflection failure fails
                // the whole call instead of dropping FLAC.
                extractors.add((m6.g_2) flacExtractorConstructor.newInstance());
            }
            catch (Exception e) {
                throw new IllegalStateException("Unexpected error creating FLAC extractor", e);
            }
        }

        extractors.add(new n6.e_2(mp4Flags));

        return extractors.toArray(new m6.g_2[0]);
    }
}
