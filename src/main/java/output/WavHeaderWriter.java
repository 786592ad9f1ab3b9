/*
 * Fills a 44-byte array field by field through le and ascii, then writes it in one call.
 * writeHeader derives the data size from a frame count, and writeStreamingHeader uses the largest
 * size the fields can hold.
 */
package output;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the 44-byte PCM WAV header (RIFF, fmt and data chunk heads) in front of little-endian
 * samples of the given size in bits.
 */
public class WavHeaderWriter {

    /** Largest RIFF file the 32-bit size fields describe (2^32 bytes), for a stream of unknown length. */
    private static final long MAX_FILE_SIZE = 4294967296L;

    public static void writeStreamingHeader(OutputStream out, int channels, int sampleSize, int sampleRate) throws IOException {
        // A data size of 2^32 − 44 makes the RIFF size field 2^32 − 8, which still fits in 32
        // bits.
        write(out, channels, sampleSize, sampleRate, MAX_FILE_SIZE - 44);
    }

    public static void writeHeader(OutputStream out, int channels, int sampleSize, int sampleRate, long sampleCount) throws IOException {
        // 1000 frames of 16-bit stereo give 1000 × 2 × 2 = 4000 data bytes and a RIFF size of
        // 4036.
        write(out, channels, sampleSize, sampleRate, sampleCount * channels * (sampleSize / 8));
    }

    private static void write(OutputStream out, int channels, int sampleSize, int sampleRate, long dataSize) throws IOException {
        int blockAlign = channels * (sampleSize / 8);
        byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        le(h, 4, dataSize + 36, 4);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);
        le(h, 22, channels, 2);
        le(h, 24, sampleRate, 4);
        // Long arithmetic keeps rate times block size from overflowing int; for example, 44100 Hz
        // × 4 gives 176400.
        le(h, 28, (long) sampleRate * blockAlign, 4);
        le(h, 32, blockAlign, 2);
        le(h, 34, sampleSize, 2);
        ascii(h, 36, "data");
        le(h, 40, dataSize, 4);
        out.write(h);
    }

    private static void ascii(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) h[at + i] = (byte) s.charAt(i);
    }

    private static void le(byte[] h, int at, long value, int bytes) {
        for (int i = 0; i < bytes; i++) h[at + i] = (byte) (value >>> (8 * i));
    }
}
