// Stands for the jFLAC fork's STREAMINFO block (not served): the served org.jflac.metadata.StreamInfo can only
// be read from a stream, while the app also builds one from known values for a stream that starts at a frame.
package flac;

import org.jflac.metadata.Metadata;

public class StreamInfo extends Metadata {
    private final int minBlockSize;
    private final int maxBlockSize;
    private final int minFrameSize;
    private final int maxFrameSize;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;
    private final long totalSamples;

    public StreamInfo(boolean isLast, int minBlockSize, int maxBlockSize, int minFrameSize, int maxFrameSize,
                      int sampleRate, int channels, int bitsPerSample, long totalSamples) {
        super(isLast);
        this.minBlockSize = minBlockSize;
        this.maxBlockSize = maxBlockSize;
        this.minFrameSize = minFrameSize;
        this.maxFrameSize = maxFrameSize;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.totalSamples = totalSamples;
    }

    /** The values of a STREAMINFO block that the served decoder read. */
    StreamInfo(org.jflac.metadata.StreamInfo info) {
        this(info.isLast(), info.getMinBlockSize(), info.getMaxBlockSize(), info.getMinFrameSize(),
                info.getMaxFrameSize(), info.getSampleRate(), info.getChannels(), info.getBitsPerSample(),
                info.getTotalSamples());
    }

    /**
     * Unlike the served StreamInfo, there are no getters for the frame sizes; they are kept only
     * for encode.
     */
    public int getMinBlockSize() { return minBlockSize; }

    public int getMaxBlockSize() { return maxBlockSize; }

    public int getSampleRate() { return sampleRate; }

    public int getChannels() { return channels; }

    public int getBitsPerSample() { return bitsPerSample; }

    public long getTotalSamples() { return totalSamples; }

    /** The 34 bytes of this block's body as a FLAC stream holds it (the MD5 left zero: unknown). */
    byte[] encode() {
        byte[] b = new byte[34];
        put(b, 0, 16, minBlockSize);
        put(b, 16, 16, maxBlockSize);
        put(b, 32, 24, minFrameSize);
        put(b, 56, 24, maxFrameSize);
        put(b, 80, 20, sampleRate);
        put(b, 100, 3, channels - 1);
        put(b, 103, 5, bitsPerSample - 1);
        put(b, 108, 36, totalSamples);
        return b;
    }

    private static void put(byte[] b, int bitPos, int bits, long value) {
        for (int i = 0; i < bits; i++) {
            if (((value >>> (bits - 1 - i)) & 1) != 0) {
                int p = bitPos + i;
                b[p >> 3] |= (byte) (0x80 >>> (p & 7));
            }
        }
    }
}
