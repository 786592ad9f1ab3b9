package audio.output;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sink in a ByteSink chain writing to an OutputStream
 */
public class StreamSink implements ByteSink {
    private OutputStream stream;

    public StreamSink(final OutputStream stream) {
        this.stream = stream;
    }

    @Override
    public void write(byte[] buffer, int start, int len) throws IOException {
        // Passes the range straight through; the stream is never flushed or closed here.
        stream.write(buffer, start, len);
    }
}
