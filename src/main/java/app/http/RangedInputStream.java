package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ContentApplication;
import app.util.IoUtils;
import app.util.Logger2;

/**
 * Reads a URL through fixed-size windows fetched with Range requests. offset is the absolute
 * position of buffer[0]. position is the index of the next byte in buffer, or -1 when no window is
 * loaded.
 */
public class RangedInputStream extends java.io.InputStream {
    private static final String TAG = Logger2.tagFor(RangedInputStream.class);
    private static final boolean LOGGABLE = ContentApplication.assertionsEnabled();

    private String url;

    private byte[] buffer;
    private int position = -1;

    private long offset;

    private boolean rangesSupported = true;

    private long contentLength = -1;

    public RangedInputStream(String url, int buffer_size) {
        this.url = url;
        this.buffer = new byte[buffer_size];
        this.offset = 0;
        this.position = -1;
        this.contentLength = -1;
    }

    private void fillBuffer() throws java.io.IOException {
        final int max_attempts = 3;

        for (int attempt = 1; attempt <= max_attempts; ++attempt) {
            boolean done = fetchRange(attempt, max_attempts);
            if (done)
                return;
        }
    }

    private boolean fetchRange(int attempt, int max_attempts) throws IOException {
        // With a window loaded, this fetches the next one: buffer 4096 and offset 8192 give start
        // 12288 and end 12288+4095=16383. After a skip, position is -1 and the fetch starts at
        // offset.
        long start = (this.position == -1)
            ? offset
            : offset + buffer.length;

        // Thrown directly, without retrying
        if (start > 0 && !rangesSupported)
            throw new IOException("Server does not support range requests");
        long end = start + buffer.length - 1;

        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        IOException exception_for_finally_block = null;
        try {
            url = new URL(this.url);

            conn = (HttpURLConnection) url.openConnection();

            RangeHeader rangeHeader = new RangeHeader(start, end);

            conn.setRequestProperty(rangeHeader.getHeaderName(), rangeHeader.toHeaderValue());

            // Timeouts grow with each attempt: 5000, 10000, then 15000 ms.
            final int timeout = attempt * 5000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);

            if (LOGGABLE) Logger2.info(TAG, "About to send HTTP request to " + url);
            if (LOGGABLE) Logger2.info(TAG, "  Range: " + rangeHeader.toHeaderValue());

            int response_code = conn.getResponseCode();
            if (LOGGABLE) Logger2.info(TAG, "Response code: " + response_code);

            // 200 OK
            // 206 Partial Content
            // 416 Range not satisfiable

            rangesSupported = (response_code == 206);

            is = conn.getInputStream();

            // Without 206, the body goes into the buffer through one read call, with no
            // Content-Range check.
            if (!rangesSupported) {
                if (LOGGABLE) Logger2.warn(TAG, "Server does not support content-range: " + url);
                is.read(buffer);
            } else {
                String content_range_raw = conn.getHeaderField("Content-Range");
                ContentRange contentRange = ContentRange.parse(content_range_raw);
                if (contentRange == null)
                    throw new IOException("Server did not return Content-Range");

                if (LOGGABLE) Logger2.info(TAG, "  Content-Range: " + contentRange.toHeaderValue());

                // A "*" total is treated as a failure and retried, because read() needs
                // contentLength to know where to stop.
                if (contentRange.length != null) {
                    contentLength = contentRange.length;
                } else {
                    throw new IOException("Unknown length");
                }

                long read_size = (contentRange.end - contentRange.start) + 1;

                int read = IoUtils.readFully(is, buffer);

                // A short read is only logged. The bytes past it in buffer stay from the previous
                // window.
                if (read != read_size) {
                    if (LOGGABLE) Logger2.warn(TAG, "Did not read all returned bytes. expected="+read_size+", got="+read);
                }
            }

            // NOTE: We must make sure to not set 'position' or 'offset' until the every successful read!
            this.offset = start;
            this.position = 0;

            return true; // DONE

        } catch (IOException e) {
            if (ContentApplication.assertionsEnabled())
                Logger2.warn(TAG, "HTTP request threw exception: " + e.toString());

            // Earlier failures return false so fillBuffer retries. Only the last attempt's
            // exception is thrown, after the finally block has closed the connection.
            if (attempt >= max_attempts)
                exception_for_finally_block = e;

            return false;

        } finally {
            // A failing close skips the disconnect
            try {
                if (is != null)
                    is.close();
                if (conn != null)
                    conn.disconnect();
            } catch (Exception e) { ContentApplication.assertFailWithCause(e); }

            if (exception_for_finally_block != null)
                throw exception_for_finally_block;
        }
    }

    /**
     * A position of 0 or -1 adds nothing, so before the first read this is just offset.
     */
    public long getPosition() {
        long pos = this.offset;
        if (this.position > 0)
            pos += this.position;
        return pos;
    }

    public boolean supportsRanges() {
        return rangesSupported;
    }

    @Override
    public int read() throws IOException {
        long pos = getPosition();
        // The end is found from contentLength, not from the data read, because the last window can
        // hold stale bytes past the end.
        if (contentLength >= 0 && pos >= contentLength) {
            return -1;
        }

        if (this.position == -1 || this.position >= buffer.length) {
            fillBuffer(); // throws IOException

            // fillBuffer either throws or sets position to 0, so this fires only if that stops
            // holding.
            if (this.position == -1)
                throw new IllegalStateException();
        }

        // Masking gives 0..255, which keeps -1 free to mean end of stream.
        int i = buffer[this.position++] & 0xff;

        return i;
    }

    @Override
    public long skip(long byteCount)
    {
        // Example with buffer 4096 and position 100: skip(50) moves position to 150 in memory,
        // while skip(5000) sets offset to offset+5100 and forces a new fetch. A negative count
        // stays in memory if it lands inside the buffer.
        long pos = this.position;

        boolean fully_in_buffer = pos >= 0;
        if (fully_in_buffer) {
            int relative = this.position+(int)byteCount;
            fully_in_buffer = fully_in_buffer && relative >= 0 && relative < buffer.length;
        }

        if (fully_in_buffer) {
            // Change the position relative within the buffer (we have it in memory)
            this.position = this.position+(int)byteCount;
        } else {
            // Change the position for the buffer (we have to fetch from network again)
            this.offset = this.getPosition()+((int)byteCount);
            this.position = -1;
        }

        // The full byteCount is reported, even when it goes past the end of the content.
        return byteCount;
    }
}
