/*
 * Loads a whole resource into a growing byte array and hands it to a subclass. load opens the
 * counting source with the chunk's DataSpec and reads in 16384-byte steps until the end of input
 * or cancellation. It then passes the buffer and the byte count to consume, unless the load was
 * canceled. The cancel flag is volatile so that cancelLoad can be called from another thread. The
 * source is closed whether the load finishes, is canceled or throws.
 */
package app.media.chunk;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.Arrays;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import com.google.android.exoplayer2.util.Util;

public abstract class DataChunk extends MediaChunkBase {
    private static final int READ_GRANULARITY = 16384;

    private volatile boolean loadCanceled;
    private byte[] data;

    public DataChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            int trackType,
            Format trackFormat,
            int trackSelectionReason,
            Object trackSelectionData,
            byte[] data
    ) {
        // Start and end time get the same value, so getDurationUs returns 0 for these chunks.
        super(
                dataSource,
                dataSpec,
                trackType,
                trackFormat,
                trackSelectionReason,
                trackSelectionData,
                -9223372036854775807L,
                -9223372036854775807L
        );
        this.data = data;
    }

    /**
     * Keeps at least READ_GRANULARITY free bytes after limit. Since bytesRead never exceeds
     * data.length, growing by one step is enough: a length of 16384 with limit 16384 grows to
     * 32768, which leaves room for a full read.
     */
    private void ensureCapacity(int limit) {
        if (data == null) {
            data = new byte[READ_GRANULARITY];
        } else if (data.length < limit + READ_GRANULARITY) {
            data = Arrays.copyOf(data, data.length + READ_GRANULARITY);
        }
    }

    @Override
    public final void load() throws IOException {
        try {
            countingSource.open(dataSpec);
            int bytesRead = 0;
            int result = 0;

            // -1 marks the end of input
            while (result != -1 && !loadCanceled) {
                ensureCapacity(bytesRead);
                // A read may return fewer than 16384 bytes, so the loop keeps going until it sees
                // -1.
                result = countingSource.read(data, bytesRead, READ_GRANULARITY);
                if (result != -1) {
                    bytesRead += result;
                }
            }

            // A canceled load skips consume, but data still holds whatever bytes were read.
            if (!loadCanceled) {
                consume(data, bytesRead);
            }
        } finally {
            Util.closeQuietly(countingSource);
        }
    }

    @Override
    public final void cancelLoad() {
        loadCanceled = true;
    }

    protected abstract void consume(byte[] data, int limit);

    /**
     * Returns the internal array itself. It can be longer than the bytes loaded, and it stays null
     * if no array was given and load never ran.
     */
    public byte[] getData() {
        return data;
    }
}
