/*
 * Static helpers read one cursor column by index and return the caller's default when the index is
 * negative, the column is NULL or the column holds another type. getLong and readString also call
 * assertFail when the type is unexpected.
 */
package app.cursor2;

import android.database.Cursor;

import app.ContentApplication;
import app.util.Logger2;

@SuppressWarnings("unused")
public abstract class CursorReader
{
  private static final String TAG = Logger2.makeTag(CursorReader.class);

  // Value readers
  public static Integer getInteger(
    Cursor cursor,
    int index,
    Integer defaultValue)
  {
    // Only INTEGER columns are read. A NULL or any other type yields defaultValue without an
    // assertion.
    return index >= 0 && cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER
        ? cursor.getInt(index)
        : defaultValue;
  }

  public static long getLong(
    Cursor cursor,
    int index,
    long defaultValue)
  {
    if (index < 0) return defaultValue;
    int type = cursor.getType(index);
    if (type == Cursor.FIELD_TYPE_INTEGER) return cursor.getLong(index);
    if (type == Cursor.FIELD_TYPE_NULL) return defaultValue;
    ContentApplication.assertFail();
    return defaultValue;
  }

  public static String getStringOrDefault(
    Cursor cursor,
    int index,
    String defaultValue)
  {
    // readString already returns defaultValue for a negative index, a NULL or a mismatched type.
    // The check also replaces a null result read from a STRING column.
    String value = readString(cursor, index, defaultValue);
    return value != null ? value : defaultValue;
  }

  // Helpers
  public static String readString(
    Cursor cursor,
    int index,
    String defaultValue)
  {
    if (index >= 0)
    {
      int fieldType = cursor.getType(index);
      if (fieldType == Cursor.FIELD_TYPE_STRING)
        return cursor.getString(index);
      if (fieldType == Cursor.FIELD_TYPE_NULL)
        return defaultValue;
      if (ContentApplication.assertionsEnabled())
        Logger2.error(TAG, "FieldType=" + fieldType);
      ContentApplication.assertFail();
    }

    return defaultValue;
  }
}
