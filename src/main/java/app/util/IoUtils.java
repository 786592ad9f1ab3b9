/*
 * Provides small I/O helpers: percent-encoding of query text, bounded loops that read as many
 * bytes as an InputStream will give into an array, and writing a ByteBuffer to a file through its
 * channel. The read helpers stop after 1000 read calls, so a stream that keeps returning zero
 * bytes cannot loop forever. Callers must check the returned count rather than assume the buffer
 * was filled.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import app.ContentApplication;
import app.io.CloseUtils;

public abstract class IoUtils {
    /**
     * URLEncoder leaves '.' and '*' unescaped and turns spaces into '+', so the two replacements
     * percent-encode the dots and stars; e.g. "a.b*c d" becomes "a%2Eb%2Ac+d". UTF-8 is a required
     * charset, so the catch only asserts and falls back to the raw query.
     */
    public static String urlEncode(String query) {
        try {
            return URLEncoder.encode(query, "UTF-8")
                    .replaceAll("\\.", "%2E")
                    .replaceAll("\\*", "%2A");
        } catch (UnsupportedEncodingException e) {
            ContentApplication.assertFail();
            return query;
        }
    }

    // Fills buf until the stream ends, giving up after 1000 reads.
    public static int readFully(InputStream stream, byte[] buf) throws IOException {
        int size = 0;
        int len = 0;
        int len0 = buf.length;
        for (int i = 1000; i > 0 && (size < len0); i--) {
            if ((len = stream.read(buf, size, (len0 - size))) < 0) {
                break;
            }
            size += len;
        }
        if ((size == 0) && (len < 0)) {
            return -1;
        }
        return size;
    }

    // Reads len bytes into buf at off, giving up after 1000 reads.
    public static int readFullyRange(InputStream stream, byte[] buf, int off, int len) throws IOException {
        if ((off + len) > buf.length) {
            throw new IndexOutOfBoundsException("b.length=" + buf.length + ", offset=" + off + ", len=" + len);
        }
        int size = len;
        int off2 = off;
        int len2 = 0;
        // size counts the bytes still wanted, so len - size is the number delivered. For example,
        // len 10 with 4 bytes available before end of stream returns 4; -1 is returned only when
        // the stream ends before the first byte.
        for (int i = 1000; i > 0 && (size > 0); i--) {
            if ((len2 = stream.read(buf, off2, size)) < 0) {
                if (size == len) {
                    return -1;
                }
                break;
            }
            size -= len2;
            off2 += len2;
        }
        return len - size;
    }

    /**
     * Writes buf's remaining bytes from its current position. The file is truncated first unless
     * append is true.
     */
    public static void writeToFile(File file, ByteBuffer buf, boolean append) throws IOException {
        FileOutputStream out = null;
        FileChannel fileChannel = null;
        try {
            out = new FileOutputStream(file, append);
            fileChannel = out.getChannel();
            fileChannel.write(buf);
        } finally {
            // Only the channel is closed here. If the FileOutputStream constructor throws, no
            // channel exists and nothing is closed.
            if (fileChannel != null) {
                CloseUtils.closeQuietly(fileChannel);
            }
        }
    }
}
