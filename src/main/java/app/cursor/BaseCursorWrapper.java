/*
 * Holds a cursor and keeps an AsyncPagingCursor as the source when the cursor is one, either
 * directly or as the cursor inside a CursorWrapper. Otherwise the source stays null.
 */
package app.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

import paging.cursor.AsyncPagingCursor;

public abstract class BaseCursorWrapper {

    protected Cursor cursor;
    private AsyncPagingCursor source;

    public BaseCursorWrapper(Cursor cursor) {
        this.cursor = cursor;
        // Only one level of wrapping is looked through, so a CursorWrapper around another
        // CursorWrapper leaves the source null.
        if (cursor instanceof CursorWrapper) {
            Cursor cursor2 = ((CursorWrapper) cursor).getWrappedCursor();
            if (cursor2 instanceof AsyncPagingCursor) {
                this.source = (AsyncPagingCursor) cursor2;
            }
        } else if (cursor instanceof AsyncPagingCursor) {
            this.source = (AsyncPagingCursor) cursor;
        }
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    public AsyncPagingCursor getSource() {
        return this.source;
    }
}
