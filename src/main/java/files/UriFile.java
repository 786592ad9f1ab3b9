/*
 * Opens a picked document for writing. open asks the content resolver for a descriptor and wraps
 * it in an output stream, callers write through getStream, and close releases both.
 */
package files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** A document the user picked, opened for writing through the content resolver. */
public class UriFile {
    private final ParcelFileDescriptor descriptor;
    private final FileOutputStream stream;

    private UriFile(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
        this.stream = new FileOutputStream(descriptor.getFileDescriptor());
    }

    /** Mode as ContentResolver.openFileDescriptor takes it, e.g. "w". */
    public static UriFile open(Context context, Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, mode);
        // The resolver may answer null; that is reported as a missing file, with the URI as the
        // message.
        if (descriptor == null) throw new FileNotFoundException(String.valueOf(uri));
        return new UriFile(descriptor);
    }

    public FileOutputStream getStream() {
        return stream;
    }

    /** The stream is closed before its descriptor. */
    public void close() throws IOException {
        try {
            stream.close();
        } finally {
            // This runs in finally so the descriptor is closed even when closing the stream
            // throws.
            descriptor.close();
        }
    }
}
