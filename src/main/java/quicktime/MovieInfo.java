/*
 * Mutable parse result. parseJava returns it when status is non-zero and null otherwise. The
 * constructor fills all sixteen tracks entries, so none is null. rawBuffer and keyframes are
 * fixed-size arrays allocated with every instance.
 */
package quicktime;

public class MovieInfo {
    /**
     * parseJava treats 0 as failure to load the headers.
     */
    public int status = 0;
    public int fileType = 0;
    public int[] chunkOffsetsTable;
    public int[] sampleSizesTable;
    public int sampleCount = 0;
    public long duration = 0;
    public int timescale = 0;
    public int width = 0;
    public int height = 0;
    public int depth = 0;
    public String format;
    public int rotation = 0;
    public long startTime = 0;
    public long endTime = 0;
    public int selectedTrack = -1;
    public ChunkEntry[] chunks;
    public int[] rawBuffer = new int[81920];
    public IndexRange[] tracks;
    public int[] keyframes = new int[1024];

    public MovieInfo() {
        tracks = new IndexRange[16];
        for (int i = 0; i < 16; i++) {
            tracks[i] = new IndexRange();
        }
    }
}
