/*
 * Converts or copies the first audio stream of a URL into a caller's OutputStream through a named
 * pipe. convert2 builds an ffmpeg argument list from the requested format, starts a background
 * thread that runs ffmpeg writing into the pipe, and then reads the pipe on the calling thread,
 * copying it to the output and deleting the pipe at the end. A static counter gives each instance
 * its own id, so instances sharing a directory use different pipe names.
 */
package com.evdelin.ff;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import media.format.AudioFormats;
import media.format.AudioFormats.FileFormat;
import media.format.AudioFormats.Codec;
import app.util.StringUtils;
import app.util.Logger2;
import app.ContentApplication;

public class FfmpegConverter {
    private static final String TAG = Logger2.tag(FfmpegConverter.class);
    private static volatile boolean initialized = false;
    /**
     * Shared across all instances; the first converter gets id 1.
     */
    private static final AtomicInteger instanceCount = new AtomicInteger();

    private final String directory;
    private final int id;
    private final Ff ffmpeg = new Ff();

    public FfmpegConverter(String directory) {
        this.directory = directory;
        id = instanceCount.incrementAndGet();
        // Loads the native libraries before any native method on ffmpeg is used.
        LibraryLoader.load();
    }

    /**
     * Flushes after every chunk of up to 1024 bytes so data reaches the consumer as it arrives;
     * the loop ends when read returns -1, which for a pipe happens once the writer closes it.
     */
    private void copyStream(InputStream src, OutputStream dst) throws IOException {
        byte[] buffer = new byte[1024];

        for (int n = src.read(buffer); n != -1; n = src.read(buffer)) {
            dst.write(buffer, 0, n);
            dst.flush();
        }
    }

    /**
     * Throws if the path exists but is not a directory, or if mkdirs cannot create it.
     */
    private void ensureDirectory() throws Exception {
        String dir = getDirectory();
        File d = new File(dir);
        if (d.exists()) {
            if (d.isDirectory() == false) {
                throw new Exception("Strange. Not a directory: " + dir);
            }
        }
        else if (d.mkdirs() == false) {
            throw new Exception("Failed to create directory: " + dir);
        }
    }

    private String getDirectory() {
        return directory;
    }

    /**
     * Example: directory "/tmp/c", id 3 and extension "flac" give "/tmp/c/stream3.flac"; ffmpeg is
     * given no -f option for its output, so the extension is what selects the output format.
     */
    private String getFifoPath(String extension) {
        return getDirectory() + "/" + "stream" + id + "." + extension;
    }

    /**
     * Blocks until the pipe has been drained into output. Null sampleRate, bitsPerSample or
     * channels leave that property unchanged, seconds of zero or less means no time limit, and
     * streamed adds ffmpeg's reconnect options.
     */
    public void convert2(
            final String url, final FileFormat inputContainer, final Codec inputCodec,
            final OutputStream output,
            final FileFormat outputContainer, final Codec outputCodec,
            final int seconds,
            final String sampleRate, final String bitsPerSample, final String channels,
            final boolean streamed) throws Exception {
        if (ContentApplication.assertionsEnabled())
            Logger2.error(TAG, String.format(Locale.ROOT, "convert(): url=%s, ict=%s, ienc=%s, oct=%s, oenc=%s, secs=%d, osr=%s, oss=%s, och=%s, rc=%s",
                    url, inputContainer.name(), inputCodec.name(),
                    outputContainer.name(), outputCodec.name(), seconds,
                    sampleRate, bitsPerSample, channels,
                    "" + streamed));
        final String extension;
        final FileFormat oct2;
        final Codec oenc2;
        final String x = AudioFormats.fileExtension(outputContainer, outputCodec);
        // A null extension means the container and codec pair has no known file extension, so MP3
        // is used instead.
        if (x == null) {
            // bad input - but default to something sensible
            ContentApplication.assertFail();
            extension = "mp3";
            oct2 = FileFormat.MP3;
            oenc2 = Codec.MP3;
        } else {
            extension = x;
            oct2 = outputContainer;
            oenc2 = outputCodec;
        }

        ensureDirectory();
        final String fifoPath = getFifoPath(extension);

        // A non-zero result throws here, before any ffmpeg thread is started.
        int ret = ffmpeg.nativeMakeFifo(fifoPath);
        if (ret != 0) {
            throw new Exception("Failed to create fifo: " + fifoPath);
        }

        // Example: FLAC in, FLAC out and all three properties null gives false, so the stream is
        // copied without re-encoding.
        final boolean transcoding = sampleRate != null
                || bitsPerSample != null
                || channels != null
                || oenc2 != inputCodec;
        // ffmpeg runs on this thread while the calling thread reads; opening a FIFO blocks until
        // both a reader and a writer have it open, so the two sides wait for each other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> list = new ArrayList<>(20);
                    list.add("jffmpeg");

                    list.add("-hide_banner"); // Hide build information
                    list.add("-nostdin"); // Don't grab stdin
                    list.add("-y"); // Overwrite output files without asking

                    list.add("-loglevel");
                    list.add("info");

                    // Tells the decoder to carry on past errors in the input.
                    list.add("-err_detect");
                    list.add("ignore_err");

                    // Selects ffmpeg's iff demuxer for DFF input instead of relying on format
                    // probing.
                    if (inputContainer == FileFormat.DFF) {
                        list.add("-f");
                        list.add("iff");
                    }

                    // Lets network input resume after drops or an early end of stream, waiting up
                    // to 600 seconds between attempts.
                    if (streamed) {
                        list.add("-reconnect_at_eof");
                        list.add("1");

                        list.add("-reconnect_streamed");
                        list.add("1");

                        list.add("-reconnect_delay_max");
                        list.add("600"); // Seconds
                    }

                    list.add("-i");
                    list.add(url);

                    // map only the first audio stream
                    list.add("-map");
                    list.add("0:a:0");

                    if (!transcoding) {
                        list.add("-codec:a:0");
                        list.add("copy");
                    } else {
                        // FLAC uses compression level 0, the fastest; ALAC is named as the encoder
                        // explicitly rather than left to the container's default.
                        if (oct2 == FileFormat.FLAC) {
                            list.add("-compression_level");
                            list.add("0");
                        } else if (oenc2 == Codec.ALAC) {
                            list.add("-codec:a:0");
                            list.add("alac");
                        }
                    }

                    // Lossy outputs skip the sample rate and bit depth options, but a channel
                    // count still applies.
                    boolean outputLossy = AudioFormats.isLossy(oct2, oenc2) ;
                    if ((sampleRate != null) && !outputLossy) {
                        list.add("-ar:a:0");
                        list.add(sampleRate);
                    }

                    // A depth of 16 gives s16p for ALAC, pcm_s16le for WAV and s16 otherwise; 24
                    // gives s32p, pcm_s24le or s32, since only WAV here gets a true 24-bit format.
                    // Any other value adds nothing.
                    if ((bitsPerSample != null) && !outputLossy) {
                        if (bitsPerSample.equals("16")) {
                            if (oenc2 == Codec.ALAC) {
                                list.add("-sample_fmt:a:0");
                                list.add("s16p");
                            } else if (oct2 == FileFormat.WAV) {
                                list.add("-codec:a:0");
                                list.add("pcm_s16le");
                            } else {
                                list.add("-sample_fmt:a:0");
                                list.add("s16");
                            }
                        } else if (bitsPerSample.equals("24")) {
                            if (oenc2 == Codec.ALAC) {
                                list.add("-sample_fmt:a:0");
                                list.add("s32p");
                            } else if (oct2 == FileFormat.WAV) {
                                list.add("-codec:a:0");
                                list.add("pcm_s24le");
                            } else {
                                list.add("-sample_fmt:a:0");
                                list.add("s32");
                            }
                        }
                    }
                    if (channels != null) {
                        list.add("-ac:a:0");
                        list.add(channels);
                    }
                    // Limits the output duration; example: 30 adds "-t 30".
                    if (seconds > 0) {
                        list.add("-t");
                        list.add("" + seconds);
                    }

                    // The output path goes last, after every output option.
                    list.add(fifoPath);

                    Logger2.error(TAG, "About to call runFfmpeg(): " + StringUtils.joinList(" ", list));
                    int ret2 = runFfmpeg2(list.toArray(new String[0]));
                    Logger2.error(TAG, "runFfmpeg():ret=" + ret2);
                    // On failure, if native removal fails and the pipe still exists, the
                    // IllegalStateException is caught and logged by the handler below.
                    if (ret2 != 0) {
                        Logger2.error(TAG, "Removing FIFO cos of error");
                        if (ffmpeg.nativeRemoveFifo(fifoPath) != 0) {
                            File fifo = new File(fifoPath);
                            if (fifo.exists()) {
                                throw new IllegalStateException();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "caught exception in nativeConvert: " + e.toString());
                }
            }
        }).start();

        // copy the fifo to the output on the calling thread, then remove the fifo
        new Runnable() {
            @Override
            public void run() {
                try {
                    try (FileInputStream fifoPathIS = new FileInputStream(fifoPath)) {
                        copyStream(fifoPathIS, output);
                    }
                    Logger2.error(TAG, "Finished stream copy");
                } catch (IOException e) {
                    Logger2.error(TAG, "copyStream threw exception: " + e.toString());
                } finally {
                    File fifoPathFile = new File(fifoPath);
                    if (fifoPathFile.exists()) {
                        Logger2.error(TAG, "Deleting: " + fifoPath);
                        fifoPathFile.delete();
                    }
                }
            }
        }.run();
    }

    /**
     * Returns the native exit code, or -1 when the native call throws an Exception; Errors are not
     * caught and reach the caller.
     */
    public int runFfmpeg2(String... args) {
        try {
            int j = ffmpeg.ffmpeg(args);
            Logger2.error(TAG, "\nOK: ret=" + j);
            return j;
        } catch (Exception e) {
            Logger2.error(TAG, "\nException: e=" + e.toString());
            return -1;
        }
    }
}
