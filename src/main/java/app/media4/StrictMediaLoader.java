package app.media4;

import app.ContentApplication;

import app.error.BrowseResponse;

import app.media.Browsable;

import app.media3.MediaLibraryProvider;

import app.util.SyncHolders;

import paging.cursor.RowData;

/**
 * Fetches more rows of a container for an EntityCursor by calling the library's loadItemsPage with
 * the stored request and strict flag and no query options. On any failure it sets an error on the
 * cursor and returns null instead of rows.
 */
public class StrictMediaLoader extends EntityCursor {

    private boolean strict;

    public StrictMediaLoader(MediaLibraryProvider library, Browsable request,
                             RowData[] rows, int totalCount, boolean strict) {
        super(library, request, rows, totalCount);
        this.strict = strict;
    }

    @Override
    protected RowData[] getMoreRowsFromProvider(
            int firstPosition, int nRows, SyncHolders.ObjectHolder lastResultHolder) {

        // Resets any earlier error before each page is fetched.
        clearError();

        if (strict) {
            ContentApplication.assertFail();
        }

        MediaLibraryProvider library = getLibrary();
        if (library == null) {
            setErrorMessage("Internal error: 668575");
            return null;
        }
        Browsable request = getRequest();
        if (request == null) {
            setErrorMessage("Internal error: 668576");
            return null;
        }

        // Only paging of container children is done here, with null query options.
        BrowseResponse.BrowseResult result = library.loadItemsPage(
                request, firstPosition, nRows, strict, null);
        if (result.hasError()) {
            setErrorMessage(result.getMessage());
            setErrorCode(result.getErrorResId());
            return null;

        } else {
            return result.getItems();
        }
    }
}
