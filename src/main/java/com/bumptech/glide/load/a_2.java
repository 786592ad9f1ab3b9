/*
 * Asks a list of image header parsers, in list order, about one image source and returns the first
 * answer any of them gives, either an int or an ImageType. Each public entry point wraps its
 * source (a rewinder's file descriptor, an InputStream or a ByteBuffer) in a g_2 or h_2 callback.
 * That callback calls one parser and then restores the source, so each parser starts reading from
 * the same place. The helpers d and h run those callbacks and stop at the first value other than
 * -1 or UNKNOWN.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import buffer.BufferUtils;
import pool.ArrayPool;
import stream.PooledBufferedInputStream;

public abstract class a_2 {

    /**
     * Applies one parser to a captured source; -1 means no answer, so d tries the next parser.
     */
    private interface g_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * ImageType counterpart of g_2, where UNKNOWN means no answer.
     */
    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public static int a(List list, ParcelFileDescriptorRewinder rewinder, ArrayPool arrayPool) throws IOException {
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                PooledBufferedInputStream bufferedStream = null;
                int orientation;
                try {
                    // A new buffered stream over the descriptor is built for each parser, so no
                    // parser sees bytes that an earlier one consumed.
                    bufferedStream = new PooledBufferedInputStream(
                            new FileInputStream(rewinder.a().getFileDescriptor()), arrayPool);
                    orientation = imageHeaderParser.c(bufferedStream, arrayPool);
                } catch (Throwable th) {
                    if (bufferedStream != null) {
                        bufferedStream.release();
                    }
                    rewinder.a();
                    throw th;
                }
                bufferedStream.release();
                rewinder.a();
                return orientation;
            }
        });
    }

    public static int b(List list, InputStream inputStream, ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // Parsers rely on mark/reset, so a stream without mark support is wrapped once here,
        // before marking, and every parser reads the wrapper.
        if (!inputStream.markSupported()) {
            inputStream = new PooledBufferedInputStream(inputStream, arrayPool);
        }
        InputStream inputStream2 = inputStream;
        // Read limit of 5242880 bytes (5 × 1024 × 1024); a parser that reads further can make
        // reset fail, and that IOException ends the search.
        inputStream2.mark(5242880);
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.c(inputStream2, arrayPool);
                } finally {
                    // Resetting in finally, even after an exception, puts the stream back at the
                    // mark for the next parser and for the caller.
                    inputStream2.reset();
                }
            }
        });
    }

    public static int c(List list, ByteBuffer byteBuffer, ArrayPool arrayPool) throws IOException {
        // Null input returns -1 without calling any parser, the same value as when no parser
        // recognises the data.
        if (byteBuffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.d(byteBuffer, arrayPool);
                } finally {
                    BufferUtils.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * An empty list, or one where every parser answers -1, yields -1; an IOException from a parser
     * propagates at once and later parsers are not tried.
     */
    private static int d(List list, g_2 orientationParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int parseOrientation = orientationParser.a((ImageHeaderParser) list.get(i));
            if (parseOrientation != -1) {
                return parseOrientation;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType e(List list, ParcelFileDescriptorRewinder rewinder, ArrayPool arrayPool) throws IOException {
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                PooledBufferedInputStream bufferedStream = null;
                ImageHeaderParser.ImageType type;
                try {
                    bufferedStream = new PooledBufferedInputStream(
                            new FileInputStream(rewinder.a().getFileDescriptor()), arrayPool);
                    type = imageHeaderParser.b(bufferedStream);
                } catch (Throwable th) {
                    if (bufferedStream != null) {
                        bufferedStream.release();
                    }
                    rewinder.a();
                    throw th;
                }
                bufferedStream.release();
                rewinder.a();
                return type;
            }
        });
    }

    public static ImageHeaderParser.ImageType f(List list, InputStream inputStream, ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new PooledBufferedInputStream(inputStream, arrayPool);
        }
        InputStream inputStream2 = inputStream;
        inputStream2.mark(5242880);
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.b(inputStream2);
                } finally {
                    inputStream2.reset();
                }
            }
        });
    }

    /**
     * Takes no ArrayPool because the parser call receives only the buffer.
     */
    public static ImageHeaderParser.ImageType g(List list, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.a(byteBuffer);
                } finally {
                    BufferUtils.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Same rule as d, with UNKNOWN as the no-answer value.
     */
    private static ImageHeaderParser.ImageType h(List list, h_2 typeParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType parseType = typeParser.a((ImageHeaderParser) list.get(i));
            if (parseType != ImageHeaderParser.ImageType.UNKNOWN) {
                return parseType;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
