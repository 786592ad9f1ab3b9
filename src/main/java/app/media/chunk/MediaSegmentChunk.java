/*
 * A chunk base that carries a sample count, always built with track type 1 and a format that must
 * not be null.
 */
package app.media.chunk;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import com.google.android.exoplayer2.util.Assertions;

public abstract class MediaSegmentChunk extends MediaChunkBase {
    public final long sampleCount;

    public MediaSegmentChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Format trackFormat,
            int trackSelectionReason,
            Object trackSelectionData,
            long startTimeUs,
            long endTimeUs,
            long sampleCount
    ) {
        super(
                dataSource,
                dataSpec,
                1,
                trackFormat,
                trackSelectionReason,
                trackSelectionData,
                startTimeUs,
                endTimeUs
        );
        // Checks the format only after the super constructor has run, so a null format still fails
        // construction.
        Assertions.checkNotNull(trackFormat);
        this.sampleCount = sampleCount;
    }

    public long getNextSegmentIndex() {
        // -1 means the count is unknown and is passed through unchanged; otherwise the result is
        // one more, for example 5 gives 6.
        return sampleCount != -1 ? (sampleCount + 1) : -1;
    }
}
