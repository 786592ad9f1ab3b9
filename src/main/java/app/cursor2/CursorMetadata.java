/*
 * Queries a content URI for the DISPLAY_NAME column alone. When a first row exists it fills a
 * result with that name, then asks the resolver separately for the MIME type.
 */
package app.cursor2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * The display name and MIME type a content provider gives for a content: URI.
 */
public class CursorMetadata {

    public static class MetadataResult {
        public String displayName;
        public String mimeType;
    }

    /**
     * Null when the provider has no row for the URI.
     */
    public static MetadataResult read(Context context, Uri uri) {
        MetadataResult result = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                result = new MetadataResult();
                result.displayName = cursor.getString(0);
            }
        }
        // The type lookup runs only once a row is found, so a missing row costs one query.
        // Exceptions from either call reach the caller, since nothing here catches them.
        if (result != null) {
            result.mimeType = context.getContentResolver().getType(uri);
        }
        return result;
    }
}
