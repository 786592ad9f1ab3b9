/*
 * Adds to the paging cursor the media library and browse request behind a result, plus helpers
 * that walk the loaded row window and read column 0 of each row as a Listing. Both walking helpers
 * move the cursor position. The string and int constructors pass only an error to the base class
 * and hold no rows.
 */
package app.media4;

import app.ContentApplication;

import app.media.Browsable;
import app.media.Listing;

import app.media3.MediaLibraryProvider;

import app.util.Logger2;
import app.util.SeededRandom;
import app.util.SyncHolders;

import java.util.ArrayList;
import java.util.List;

import paging.cursor.AsyncPagingCursor;
import paging.cursor.RowData;

/**
 * An {@link AsyncPagingCursor} for media entities, e.g. {@link Listing} objects.
 * <p>
 * This cursor maintains a reference to a media library and to a browse request.
 * <p>
 * This base cursor loads no further rows; subclasses override
 * {@link #getMoreRowsFromProvider(int, int, SyncHolders.ObjectHolder)} to do so.
 */
public class EntityCursor extends AsyncPagingCursor {
    private static final String TAG = "d";

    private MediaLibraryProvider library;
    private Browsable request;
    /**
     * No constructor sets this field; it stays null until setLoader is called.
     */
    private SeededRandom loader;

    public EntityCursor(
            MediaLibraryProvider library,
            Browsable request,
            RowData[] data,
            int allRowsCount) {

        // The first two base arguments are null, while the rows and the total count are passed on
        // unchanged.
        super(null, null, data, allRowsCount);

        this.library = library;
        this.request = request;
    }

    public Listing getCurrentEntity() {
        return (Listing) getObject(0);
    }

    public List getAllLoadedEntities2() {
        List list = new ArrayList();

        // The i >= 0 guard skips the loop entirely when the first loaded position is negative.
        for (int i = getFirstLoadedPosition(); i >= 0 && i <= getLastLoadedPosition(); i++) {
            if (moveToPosition(i)) {
                list.add(getCurrentEntity());
            } else {
                Logger2.error(TAG, "getAllLoadedEntities(): moveToPosition() Failed");
                // After a failed move the loop still goes on, so the list can hold fewer entries
                // than the loaded window.
                ContentApplication.assertFail();
            }
        }

        return list;
    }

    public List getLoadedEntities2(final int limit) {
        List list = new ArrayList();

        // count starts at 1 and grows with i, so with a limit of 3 the fourth pass breaks; failed
        // moves also use up a slot.
        int count = 1;
        int first = getFirstLoadedPosition();
        for (int i = first; i >= 0 && i <= getLastLoadedPosition(); i++, count++) {

            if (count > limit) {
                break;  // done
            }

            if (moveToPosition(i)) {
                list.add(getCurrentEntity());
            } else {
                Logger2.error(TAG, "getLoadedEntities(): moveToPosition() Failed");

                if (ContentApplication.assertionsEnabled()) {
                    ContentApplication.setUserId("moveToPosition() Failed");
                }
            }
        }

        // Checks the bound of at most limit entries that the loop keeps.
        ContentApplication.checkAssertion(list.size() <= limit);

        return list;
    }

    public MediaLibraryProvider getLibrary() {
        return library;
    }

    public Browsable getRequest() {
        return request;
    }

    public SeededRandom getLoader() {
        return loader;
    }

    public void setLoader(SeededRandom loader) {
        this.loader = loader;
    }

    @Override
    protected RowData[] getMoreRowsFromProvider(
            int firstPosition,
            int nRows,
            final SyncHolders.ObjectHolder lastResultHolder) {

        Logger2.error(TAG, "getMoreRowsFromProvider() not implemented for this cursor");
        ContentApplication.assertFail();
        // If assertFail returns, the caller gets an empty array rather than null.
        return new RowData[0];
    }

    public EntityCursor(String errorMessage) {
        super(errorMessage);
    }

    public EntityCursor(int errorCode) {
        super(errorCode);
    }
}
