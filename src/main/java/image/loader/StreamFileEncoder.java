/*
 * Copies an InputStream into a file through a 64 KiB buffer borrowed from a shared ArrayPool, and
 * reports whether the whole stream was written. encode only casts its data to InputStream and
 * delegates to writeStream.
 */
package image.loader;

import android.util.Log;

import app.image2.Encoder;
import app.image2.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import recycle.ArrayPool;

public class StreamFileEncoder implements Encoder {
    private final ArrayPool pool;

    public StreamFileEncoder(ArrayPool byteArrayPool) {
        this.pool = byteArrayPool;
    }

    @Override
    public boolean encode(Object data, File file, Options options) {
        return writeStream((InputStream) data, file, options);
    }

    public boolean writeStream(InputStream data, File file, Options options) {
        OutputStream out = null;
        boolean success = false;
        // The buffer is borrowed here and handed back to the pool in the finally block, whether or
        // not the copy fails.
        byte[] buffer = (byte[]) pool.get(65536, byte[].class);

        try {
            OutputStream fileOut = new FileOutputStream(file);
            byte[] readBuffer = buffer;
            out = fileOut;

            while (true) {
                int read = data.read(readBuffer);
                // success becomes true only once read reports end of stream. An IOException while
                // opening, reading or writing leaves it false.
                if (read == -1) {
                    fileOut.close();
                    success = true;
                    break;
                }

                fileOut.write(readBuffer, 0, read);
            }
        } catch (IOException e) {
            // Level 3 is Log.DEBUG, so the failure is logged only when debug logging is enabled
            // for this tag.
            if (Log.isLoggable("StreamEncoder", 3)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }

            pool.put(buffer);
        }

        return success;
    }
}
