/*
 * Resolves a URI to a filesystem path. A file URI gives its own path. A content URI is asked for
 * the MediaStore DATA column of its first row. Any other scheme, including a null one, an empty or
 * null cursor, or a provider exception yields null.
 */
package app.cursor2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The file path behind a file or content URI. */
public class ContentPaths {

    /** A file URI's path, a content URI's DATA column, or null when there is none. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException e) {
            // A provider without a DATA column, or one that refuses access, has no path to give.
        }
        return null;
    }
}
