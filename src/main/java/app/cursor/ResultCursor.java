/*
 * Exposes a result cursor, its paging source and its row count.
 */
package app.cursor;

import android.database.Cursor;

import paging.cursor.AsyncPagingCursor;

public interface ResultCursor {
    Cursor getCursor();

    AsyncPagingCursor getSource();

    int getCount();
}
