/*
 * Turns a Uri into a display name plus audio format, and opens a byte stream for it, with one
 * branch per scheme: file, content, and http or https. Any other scheme, a null Uri or a Uri
 * without a scheme yields null from both methods. When no name can be derived, the name falls back
 * to the whole Uri string.
 */
package app.player;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.cursor2.CursorMetadata;
import app.http.NetworkUtils2;
import app.util.FileNames;
import media.format.AudioFormats.FileFormat;

public abstract class MediaSourceResolver {

    /**
     * Immutable pair of display name and detected format, returned by resolve.
     */
    public static class SourceInfo {
        private final String name;
        private final FileFormat type;

        public SourceInfo(String name, FileFormat type) {
            this.name = name;
            this.type = type;
        }

        public FileFormat getType() { return type; }
        public String getName() { return name; }
    }

    public static SourceInfo resolve(Context context, Uri uri) {

        if(uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if(scheme == null) {
            return null;
        }

        // Both name and format come from the path alone; nothing on disk is read.
        if(scheme.equals("file")) {
            // E.g. "file:///sdcard/folder/file.mp3"

            String fileName = FileNames.nameFromPath(uri.getPath());
            if (fileName == null || fileName.isEmpty()) {
                fileName = uri.toString();
            }

            FileFormat type = FileFormat.fromExtension(uri.getPath());
            return new SourceInfo(fileName, type);
        }

        // Name and MIME type come from the provider's metadata. A null result makes the whole call
        // return null rather than falling back to the Uri.
        if(scheme.equals("content")) {
            // E.g. "content://media/external/audio/media/1050"

            CursorMetadata.MetadataResult meta =
                    CursorMetadata.read(context, uri);

            if(meta == null)
                return null;

            String fileName = meta.displayName;
            if (fileName == null || fileName.isEmpty()) {
                fileName = uri.toString();
            }

            FileFormat type = FileFormat.fromMimeOrExtension(
                    meta.mimeType, meta.displayName
            );
            return new SourceInfo(fileName, type);
        }

        if(scheme.equals("http") || scheme.equals("https")) {
            // E.g. "https://host:port/folder/file.mp3"

            String fileName = FileNames.nameFromPath(uri.getPath());
            if (fileName == null || fileName.isEmpty()) {
                fileName = uri.toString();
            }

            FileFormat type = FileFormat.fromExtension(uri.getPath());

            // Only when the extension gives UNKNOWN does it fall back to the content type that
            // NetworkUtils2.getContentInfo reports for the Uri.
            if (type == FileFormat.UNKNOWN) {
                type = FileFormat.fromMimeString(
                        NetworkUtils2.getContentInfo(uri, 1, 10000).contentType
                );
            }

            return new SourceInfo(fileName, type);
        }

        return null;
    }

    /**
     * The caller owns and must close the returned stream. A missing file throws
     * FileNotFoundException from FileInputStream, and HTTP failures surface as IOException from
     * getInputStream.
     */
    public static InputStream openStream(Context context, Uri uri) throws IOException {

        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }

        if (scheme.equals("file")) {
            // E.g. "file:///sdcard/folder/playlist.m3u"
            return new FileInputStream(new File(uri.getPath()));
        }

        if (scheme.equals("content")) {
            // E.g. "content://media/external/audio/media/1050"

            ContentResolver resolver = context.getContentResolver();
            return resolver.openInputStream(uri);
        }

        if (scheme.equals("http") || scheme.equals("https")) {
            // E.g. "https://host:port/folder/playlist.m3u"

            URL url = new URL(uri.toString());
            // Default HttpURLConnection settings apply, and closing the returned stream is the
            // only cleanup done.
            HttpURLConnection request = (HttpURLConnection) url.openConnection();
            return request.getInputStream();
        }

        return null;
    }
}
