/*
 * Common base for loadable chunks. It wraps the given DataSource in a StatsDataSource so that
 * reads through countingSource are counted. It exposes that wrapper's byte count, URI and response
 * headers, along with the chunk's fixed track metadata and time range. Subclasses do the actual
 * loading by reading through countingSource.
 */
package app.media.chunk;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

import java.util.Map;

import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;

import com.google.android.exoplayer2.util.Assertions;

public abstract class MediaChunkBase implements Loader.Loadable {
    public final DataSpec dataSpec;
    public final Format format;
    public final int trackType;
    public final int trackSelectionReason;
    public final Object trackSelectionData;
    public final long startTimeUs;
    public final long endTimeUs;
    protected final StatsDataSource countingSource;

    public MediaChunkBase(
            DataSource dataSource,
            DataSpec dataSpec,
            int trackType,
            Format trackFormat,
            int trackSelectionReason,
            Object trackSelectionData,
            long startTimeUs,
            long endTimeUs
    ) {
        this.countingSource = new StatsDataSource(dataSource);
        // Only dataSpec is checked for null here; a null format is accepted, and subclasses such
        // as MediaSegmentChunk check it themselves.
        this.dataSpec = (DataSpec) Assertions.checkNotNull(dataSpec);
        this.trackType = trackType;
        this.format = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    /**
     * Counts only bytes read through countingSource, so reads that bypass the wrapper are not
     * included.
     */
    public final long getBytesLoaded() {
        return countingSource.getBytesRead();
    }

    public final long getDurationUs() {
        return endTimeUs - startTimeUs;
    }

    public final Map getResponseHeaders() {
        return countingSource.getResponseHeaders();
    }

    public final Uri getUri() {
        return countingSource.getUri();
    }
}
