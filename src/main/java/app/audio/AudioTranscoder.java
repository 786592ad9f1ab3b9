package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import media.format.AudioFormats;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.ContentApplication;
import app.util.Logger2;

/**
 * Decodes the first audio track of a file with MediaCodec and writes the decoded bytes to the
 * given stream. It can drop a leading number of PCM frames and caps the total bytes written.
 */
public class AudioTranscoder {
    private final static String TAG = Logger2.tag(AudioTranscoder.class);

    /**
     * Filled from the output format the codec reports; bitDepth is always set to 16 here.
     */
    public class OutputFormat {
        public String mime;
        public int bitDepth;
        public int channelCount;
        public int sampleRate;
    }


    // resources
    private OutputFormat format = null;
    private MediaCodec codec = null;
    private MediaExtractor extractor = null;

    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    private boolean inputEnded = false;

    private String sourcePath;
    private String mimeType;
    private OutputStream output;
    private long durationSec;

    private int sampleRate;
    private int channelCount;
    private int frameSize;

    // decoding state
    private int loopCount = 0;
    private long bytesRead = 0;
    private long bytesWritten = 0;
    private boolean paused = false;
    static final int STATE_NEW = 1;
    static final int STATE_OPEN = 2;
    static final int STATE_STARTED = 3;
    static final int STATE_ENDED = 4;
    private int state = STATE_NEW;

    long dequeueTimeoutUs = 5000;
    long outputTimeoutUs = 5000;
    private long startTimeUs = 0;
    private long lastTimestampUs = -1;
    private long bytesToSkip = 0;
    private long bytesSkipped = 0;

    public AudioTranscoder(String path,
                           String mime,
                           long durationSec,
                           int sampleRate,
                           int numChannels,
                           OutputStream output) {
        this.sourcePath = path;
        this.mimeType = mime;
        this.durationSec = durationSec;
        this.sampleRate = sampleRate;
        this.channelCount = numChannels;
        this.output = output;
        // Provisional frame size that assumes 16-bit samples; it is replaced once the codec
        // reports its output format.
        this.frameSize = AudioFormats.frameSize(numChannels, 16);
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public boolean isFinished() {
        return state == STATE_ENDED;
    }

    /**
     * Frames before seekToPcmFrame are decoded and then discarded; the extractor is not seeked.
     * Returns the total bytes written.
     */
    public long decodeFrom(long seekToPcmFrame) throws IOException {
        decodeInternal(STATE_ENDED, seekToPcmFrame);
        return bytesWritten;
    }

    public long decodeAll() throws IOException {
        decodeInternal(STATE_ENDED, 0);
        return bytesWritten;
    }

    private long decodeInternal(int finalState, long skipFramesAhead) throws IOException {
        if (codec == null) {
            codec = MediaCodec.createDecoderByType(mimeType);
        }
        if (extractor == null) {

            extractor = new MediaExtractor();
            extractor.setDataSource(sourcePath);

            int numTracks = extractor.getTrackCount();

            // Deselect every track first so the extractor feeds only the one selected below.
            for (int k = 0; k < numTracks; ++k) {
                extractor.unselectTrack(k);
            }

            String mime = null;
            MediaFormat format = null;
            boolean found = false;

            for (int k = 0; k < numTracks; ++k) {
                format = extractor.getTrackFormat(k);
                mime = format.getString(MediaFormat.KEY_MIME);
                // A mismatch is only logged; the first track whose MIME contains "audio/" is
                // decoded regardless.
                if (!mime.equals(mimeType)) {
                    Logger2.warn(TAG, "Mime formats do not match: in=" + mimeType + ", extractor=" + mime);
                }
                if (mime.contains("audio/")) {
                    codec.configure(format, null, null, 0);
                    extractor.selectTrack(k);
                    found = true;
                    break;
                }
            }
            if (!found) {
                mime = null;
                format = null;
            }
            // When no audio track is found mime is null, so this is the error raised for that
            // case.
            if (mime == null) {
                throw new IOException("Source does not contain any audio tracks");
            }
            if (format == null) {
                throw new IOException("Unknown format for selected audio track");
            }
            onTrack("track", format, true);
        }

        // Skip setup uses the constructor's frame size; it is redone at the output-format change
        // with the codec's actual frame size.
        if (skipFramesAhead > 0 && finalState == STATE_ENDED) {
            startTimeUs = toTimeUs(skipFramesAhead);
            bytesToSkip = skipFramesAhead * frameSize;
        }

        // The codec is started and its buffers fetched only while still STATE_NEW.
        if (state < STATE_OPEN) {
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }
        state = STATE_OPEN;

        int idleSpins = 0;
        byte[] resultBytes = new byte[1024 * 4];
        // The format field stays null until the codec reports its output format, so the cap starts
        // unlimited. The cap in bytes is (durationSec - skipFramesAhead) times the frame size.
        long remainingCap = format != null
                ? (durationSec - skipFramesAhead) * AudioFormats.frameSize(format.channelCount, format.bitDepth)
                : Long.MAX_VALUE;

        // Before input ends, each input attempt is followed by one output dequeue. After input
        // ends, the inner loop keeps draining until end of stream or the idle limit.
        while (!inputEnded) {

            // Provide input from the extractor.
            int inputBufferIndex = codec.dequeueInputBuffer(dequeueTimeoutUs);
            if (inputBufferIndex >= 0) {
                int inputSize = extractor.readSampleData(inputBuffers[inputBufferIndex], 0);
                long presentationTimeUs = extractor.getSampleTime();
                int flags = extractor.getSampleFlags();

                // sample flag 4 is taken as the end of the input
                boolean inputEof = (flags & 4) == 4;

                // A negative size means the extractor has no more samples; an empty buffer flagged
                // END_OF_STREAM tells the codec to flush.
                if (inputSize < 0) {
                    inputEnded = true;
                    codec.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    if (inputEof) {
                        inputEnded = true;
                    }
                    codec.queueInputBuffer(inputBufferIndex, 0, inputSize,
                            presentationTimeUs, flags);
                    bytesRead += inputSize;
                }

                // Stop advancing once the end has been queued.
                if (!inputEnded) {
                    extractor.advance();
                }
            }

            boolean outputEnd = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            do {

                int outputBufferIndex = codec.dequeueOutputBuffer(info, outputTimeoutUs);
                outputEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;

                if (outputBufferIndex >= 0) {
                    if (info.size > 0) {

                        // The array only grows, so it always fits a whole output buffer.
                        if (resultBytes.length < info.size) {
                            resultBytes = new byte[info.size];
                        }

                        int offset = computeOffset(info);

                        long nLeft = remainingCap - bytesWritten;

                        // An offset at or past info.size means the whole buffer lies inside the
                        // skipped region and is dropped.
                        if (nLeft > 0 && offset < info.size) {
                            ((Buffer) outputBuffers[outputBufferIndex]).rewind();

                            // Reads from the start of the buffer through offset + n, then writes
                            // only the bytes past offset. offset + n never exceeds info.size,
                            // which resultBytes can hold.
                            int n = (int) Math.min(nLeft, info.size - offset);
                            outputBuffers[outputBufferIndex]
                                    .get(resultBytes, 0, offset + n);

                            output.write(resultBytes, offset, n);
                            bytesWritten += n;
                        }
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    MediaFormat fmt = codec.getOutputFormat();

                    // Frame size, cap and skip are recomputed from the new format and would not
                    // match bytes already written, so a change after output has started is
                    // refused.
                    if (bytesWritten != 0) {
                        throw new IllegalStateException();
                    }
                    format = new OutputFormat();
                    format.mime = fmt.containsKey(MediaFormat.KEY_MIME) ? fmt.getString(MediaFormat.KEY_MIME) : "audio/raw";
                    format.channelCount = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channelCount;
                    format.sampleRate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                    format.bitDepth = 16;

                    if (!format.mime.equalsIgnoreCase("audio/raw")) {
                        Logger2.warn(TAG, "Unexpected output format");
                    }
                    if (format.channelCount != channelCount) {
                        Logger2.warn(TAG, "codec changing numChannels");
                    }
                    if (format.sampleRate != sampleRate) {
                        Logger2.warn(TAG, "codec changing samplerate");
                    }

                    frameSize = AudioFormats.frameSize(format.channelCount, format.bitDepth);
                    remainingCap = (durationSec - skipFramesAhead) * frameSize;

                    startTimeUs = toTimeUs(skipFramesAhead);
                    bytesToSkip = frameSize * skipFramesAhead;

                    state = STATE_STARTED;
                    if (state == finalState) {
                        // this ends the operation early
                        return bytesWritten;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // idleSpins is never reset in this call, so every timeout counts. At 5000 µs
                    // per wait, the limit is about 1000 × 5 ms = 5 s of waiting in total.
                    if (idleSpins++ > 1000) {
                        // TODO: determine a reasonable boundary for this
                        outputEnd = true;
                    }
                } else {
                    ContentApplication.assertFail();
                }

            } while (!outputEnd && inputEnded);
            loopCount++;
        }

        // The codec and extractor are released and nulled, so a later call creates new ones.
        codec.stop();
        codec.release();
        codec = null;

        extractor.release();
        extractor = null;

        state = STATE_ENDED;
        return bytesWritten;
    }

    /**
     * MP4 maps to the AAC MIME type. Any other format trips an assertion and falls back to
     * "audio/mpeg".
     */
    public static String mimeTypeFor(AudioFormats.FileFormat fmt) {
        switch (fmt) {
            case MP3: return "audio/mpeg";
            case MP4: return "audio/mp4a-latm";
            default: ContentApplication.assertFail();
                return "audio/mpeg";
        }
    }

    private void onTrack(String path, MediaFormat format, boolean decode) {
    }

    /**
     * Returns how many leading bytes of this output buffer to drop. Example: bytesToSkip is 10000
     * and buffers hold 4096 bytes. Offsets 10000 and 5904 drop the first two buffers whole. The
     * third gets offset 1808, clears bytesToSkip and writes 2288 bytes.
     */
    private int computeOffset(MediaCodec.BufferInfo info) {
        int offset = 0;
        if (bytesToSkip > 0) {
            int n = (int) (bytesToSkip - bytesSkipped);
            if (n > 0) {
                if (n < info.size) {
                    bytesToSkip = 0;
                }
                offset = n;
            } else {
                bytesToSkip = 0;
            }
            bytesSkipped += info.size;
        }
        return offset;
    };

    /**
     * Multiplying before dividing keeps precision; e.g. 22050 frames at 44100 Hz gives 500000 µs.
     * A sampleRate of 0 throws ArithmeticException.
     */
    private long toTimeUs(long frameCount) {
        return frameCount * 1000000L / sampleRate;
    }
}
