/*
 * Writes a generated WAV into a temporary folder and runs it through FfmpegConverter.convert2 to
 * FLAC, passing the sample rate, bit depth and channel count as strings. It then reads the FLAC
 * header back with FlacMetadataReader to check that the requested rate and channel count took
 * effect. toneWav is public and static so other tests can build inputs with it.
 */
package com.evdelin.ff;

import static org.junit.Assert.assertEquals;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import audio.flac.FlacMetadataReader;
import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;
import media.format.MediaInfo2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The /t transcoder's core: a WAV the test writes goes through the ffmpeg bridge's FIFO. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegConverterTest {

    /**
     * TemporaryFolder deletes the input file and the streams folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A mono 16-bit PCM WAV of a 440 Hz tone. */
    public static byte[] toneWav(int sampleRate, int samples) {
        // The buffer holds a 44-byte header plus 2 bytes per sample: 22050 samples give 44144
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the total length minus 8 (36 + 44100 = 44136 here). Then come fmt size
        // 16, format 1 (PCM), 1 channel, the rate, a byte rate of 2·rate and a block align of 2
        // for mono 16-bit samples, 16 bits per sample, and the data size.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(2 * sampleRate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // The amplitude is 8000 out of 32767; e.g. at 44100 Hz, sample 25 is at 1.567 rad, so
            // it writes about 7999.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
        }
        return b.array();
    }

    /** Sample rate and channels go to ffmpeg as per-stream options of lossless output. */
    @Test(timeout = 60000)
    public void resamplesToFlacWithTheGivenRateAndChannels() throws Exception {
        File wav = tmp.newFile("stereo.wav");
        // 22050 samples at 44100 Hz make half a second of mono sound despite the file name, so the
        // conversion has to halve the rate and produce two channels.
        Files.write(wav.toPath(), toneWav(44100, 22050));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The converter gets a fresh folder of its own for its streams, so runs do not share
        // files.
        new FfmpegConverter(tmp.newFolder("ffstreams").getPath()).convert2(wav.getPath(), FileFormat.WAV, Codec.PCM,
                out, FileFormat.FLAC, Codec.FLAC, -1, "22050", "16", "2", false);

        MediaInfo2 info = FlacMetadataReader.readInfo(new ByteArrayInputStream(out.toByteArray()), false);
        assertEquals(22050, info.sampleRate);
        assertEquals(2, info.channels);
    }
}
