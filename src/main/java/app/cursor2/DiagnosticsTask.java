/*
 * Reads one document's name and size from the provider's first row and its type from the resolver.
 * Unlike CursorUtils.queryInfo it has no file-URI branch and no catch, so query exceptions reach
 * the caller.
 */
package app.cursor2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * What a content provider tells of one of its documents: name and size from its OpenableColumns,
 * type from the resolver. contentLength is -1 when unknown.
 */
public class DiagnosticsTask {

  public static class ContentInfo {
    public String displayName;
    public long contentLength = -1;
    public String contentType;
  }

  /** Null when the provider answers no row. */
  public static ContentInfo getContentInfo(Context context, Uri uri) {
    // A null projection returns every column, so each column is found by name.
    try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }
      ContentInfo info = new ContentInfo();
      int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
      // A column the provider lacks gives index -1, and that field keeps its default.
      if (nameIndex >= 0) {
        info.displayName = cursor.getString(nameIndex);
      }
      // A null SIZE leaves contentLength at -1 rather than 0.
      if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
        info.contentLength = cursor.getLong(sizeIndex);
      }
      info.contentType = context.getContentResolver().getType(uri);
      return info;
    }
  }
}
