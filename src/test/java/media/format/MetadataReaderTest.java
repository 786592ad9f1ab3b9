/*
 * Builds minimal WAV, FLAC and MP3 headers in memory and checks what MetadataReader.parseStream
 * fills into a fresh MediaInfo2 for each; read wraps the bytes in a stream and passes the expected
 * file format.
 */
package media.format;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Probing a stream's format before it is sent to a renderer: WAV, FLAC and MP3 headers made here. */
public class MetadataReaderTest {

    private static MediaInfo2 read(byte[] data, AudioFormats.FileFormat format) throws IOException {
        return new MetadataReader().parseStream(new ByteArrayInputStream(data), format, new MediaInfo2());
    }

    @Test
    public void wavHeader() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian, as WAV requires; the RIFF size 176436 plus its 8-byte chunk header gives
        // the 176444 fileSize expected below.
        b.put("RIFF".getBytes()).putInt(176436).put("WAVE".getBytes());
        // An empty LIST chunk before fmt makes the reader step over a chunk it does not use.
        b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        // PCM tag 1, 2 channels, 44100 Hz, byte rate 44100 × 2 × 2 = 176400 and block align 4 at
        // 16 bits.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100)
                .putInt(176400).putShort((short) 4).putShort((short) 16);
        b.put("data".getBytes()).putInt(176400);
        MediaInfo2 info = read(b.array(), AudioFormats.FileFormat.WAV);
        assertEquals(AudioFormats.FileFormat.WAV, info.format);
        assertEquals(AudioFormats.Codec.PCM, info.codec);
        assertEquals(2, info.channels);
        assertEquals(16, info.bitDepth);
        assertEquals(44100, info.sampleRate);
        assertEquals(176444, info.fileSize);
    }

    @Test
    public void flacStreamInfo() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeBytes("fLaC");
        // The top bit marks the last metadata block; 34 is the STREAMINFO length.
        d.writeInt(0x80000000 | 34);
        d.writeShort(4096);
        d.writeShort(4096);
        d.write(new byte[6]);
        // STREAMINFO packs 20 bits of sample rate, channels minus one, bits per sample minus one
        // and a 36-bit sample count. Here 1 and 23 give 2 channels and 24 bits, and 960000 samples
        // at 96000 Hz make the 10000 ms duration.
        d.writeLong((96000L << 44) | (1L << 41) | (23L << 36) | 960000L);
        d.write(new byte[16]);
        MediaInfo2 info = read(out.toByteArray(), AudioFormats.FileFormat.FLAC);
        assertEquals(AudioFormats.Codec.FLAC, info.codec);
        assertEquals(96000, info.sampleRate);
        assertEquals(2, info.channels);
        assertEquals(24, info.bitDepth);
        assertEquals(10000, info.durationMs);
    }

    @Test
    public void mp3XingAndLameTags() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(600);
        b.put(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x40});
        b.position(4 + 32);
        // Flags 0x0F and then a frame count of 256, from which the sample count starts as 1152 ×
        // 256.
        b.put("Xing".getBytes()).putInt(0x0F).putInt(256);
        b.position(4 + 32 + 120);
        b.put("LAME3.99r".getBytes()).put((byte) 1);
        b.position(b.position() + 10);
        // Byte 128 becomes the bitrate. The next three bytes hold two 12-bit values, 0x240 = 576
        // and 0x3E8 = 1000, which land in minFrameSize and maxFrameSize and are subtracted from
        // the sample count.
        b.put((byte) 128).put((byte) 0x24).put((byte) 0x03).put((byte) 0xE8);
        MediaInfo2 info = read(b.array(), AudioFormats.FileFormat.MP3);
        assertEquals(AudioFormats.Codec.MP3, info.codec);
        assertEquals(44100, info.sampleRate);
        assertEquals(2, info.channels);
        assertEquals(1152 * 256 - 576 - 1000, info.sampleCount);
        assertEquals(128, info.bitrate);
        assertEquals(576, info.minFrameSize);
        assertEquals(1000, info.maxFrameSize);
    }
}
