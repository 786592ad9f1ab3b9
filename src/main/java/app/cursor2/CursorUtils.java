/*
 * Describes a file or content URI. queryFile turns the path ContentPaths resolves into a File, but
 * only when that file can be read. queryInfo fills a CursorInfo from the filesystem for file URIs
 * and from the provider's first row for every other URI. Both return null rather than a
 * half-filled object when nothing usable is found.
 */
package app.cursor2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

/** What the content resolver knows of a file or content URI. */
public class CursorUtils {

    /** Display name, size in bytes (-1 when unknown) and MIME type of a document. */
    public static class CursorInfo {
        public String name;
        public long size = -1;
        public String mimeType;
    }

    /** The readable local file behind the URI, or null. */
    public static File queryFile(Context context, Uri uri) {
        String path = ContentPaths.getPath(context, uri);
        if (path == null) return null;
        File file = new File(path);
        return file.canRead() ? file : null;
    }

    /** A file URI is described from the file itself, a content URI through its openable columns. */
    public static CursorInfo queryInfo(Context context, Uri uri) {
        CursorInfo info = new CursorInfo();
        // File URIs are described from the filesystem alone, so their mimeType always stays null.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // A missing file gives null instead of an info with an empty name and length 0.
            if (!file.exists()) return null;
            info.name = file.getName();
            info.size = file.length();
            return info;
        }
        // A null projection asks for every column, so each index is looked up by name and a column
        // the provider lacks gives -1 and is skipped.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (nameIndex >= 0) info.name = cursor.getString(nameIndex);
            // A null SIZE value leaves size at -1 rather than reading it as 0.
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) info.size = cursor.getLong(sizeIndex);
            info.mimeType = context.getContentResolver().getType(uri);
            return info;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
