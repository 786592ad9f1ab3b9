package app.media4;

import android.database.Cursor;

import app.cursor.ResultCursor;

import app.media.Listing;

import java.util.List;

/**
 * Gives access to Listing items of a result cursor by position, as the first item or as all items,
 * along with the underlying Cursor.
 */
public interface ItemCursor extends ResultCursor {

    Listing getItemAt(int position);

    Listing getFirstItem();

    List getAllItems();

    @Override
    Cursor getCursor();
}
