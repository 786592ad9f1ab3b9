package app.media4;

import android.database.Cursor;

import app.cursor.BaseCursorWrapper;

import app.media.Listing;

import java.util.ArrayList;
import java.util.List;

import paging.cursor.AsyncPagingCursor;

/**
 * Reads Listing objects from the AsyncPagingCursor given by getSource(), taking column 0 of each
 * row as the item. Every accessor moves that source cursor, so after a call its current row is the
 * last row read. A missing source gives null items or an empty list.
 */
public class CursorItemList extends BaseCursorWrapper implements ItemCursor {

    public CursorItemList(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Listing getItemAt(int position) {
        AsyncPagingCursor source = getSource();
        if (source == null) {
            return null;
        }

        // A row that is not loaded yet returns null, so the cursor is never moved onto an unloaded
        // position.
        if (!source.isRowLoaded(position)) {
            return null;
        }

        source.moveToPosition(position);
        return (Listing) source.getObject(0);
    }

    @Override
    public Listing getFirstItem() {
        AsyncPagingCursor source = getSource();
        if (source != null) {
            // This moves the shared source to row 0, so the caller's current row changes too.
            source.moveToPosition(0);
            return (Listing) source.getObject(0);
        } else {
            return null;
        }
    }

    @Override
    public List getAllItems() {
        List list = new ArrayList();
        AsyncPagingCursor source = getSource();
        if (source == null) {
            return list;
        }
        // If there are no rows at all, or none are loaded yet, the result is an empty list.
        if (source.getCount() == 0 || source.getLoadedRowCount() == 0) {
            return list;
        }

        // Only the loaded window is copied, with both ends included; for example, loaded positions
        // 20 to 39 give 20 items.
        for (int i = source.getFirstLoadedPosition(); i <= source.getLastLoadedPosition(); i++) {
            source.moveToPosition(i);
            list.add((Listing) source.getObject(0));
        }

        return list;
    }

    @Override
    public int getCount() {
        // The count comes from the wrapped cursor field, not from getSource(), so it can differ
        // from the number of loaded rows.
        if (cursor == null) {
            return 0;
        }

        return cursor.getCount();
    }
}
