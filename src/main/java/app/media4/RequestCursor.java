/*
 * Builds a paging cursor for a browse request: createFromRequest fetches the first page, and
 * getMoreRowsFromProvider later fetches more with the same request, strict flag and saved query
 * string. Both go through loadItems, which picks the library query that matches the browse type.
 * If the first page reports an error, the result is a cursor that holds only that error. After
 * rows change, a duration update reported by the library triggers a request for more rows.
 */
package app.media4;

import app.ContentApplication;

import app.error.BrowseResponse;

import app.media.Browsable;

import app.media3.MediaLibraryProvider;

import app.util.SyncHolders;

import paging.cursor.RowData;

/**
 * An {@link EntityCursor} that stores the
 * information from a {@link Browsable} request. Can be used to request a limited
 * number of Listings on demand.
 */
public class RequestCursor
        extends EntityCursor {

    /**
     * Later pages read this field, while onRowsChanged reads getRequest(); both start as the same
     * request.
     */
    private Browsable request2;
    private boolean strict;
    /**
     * Only this query string is kept from the first QueryOptions, and later pages rebuild their
     * options from it.
     */
    private String query; // optional

    public RequestCursor(
            MediaLibraryProvider library,
            Browsable request,
            RowData[] rows,
            int count,
            boolean strict,
            String query) {
        super(library, request, rows, count);

        this.request2 = request;
        this.strict = strict;
        this.query = query;
    }

    private static BrowseResponse.BrowseResult loadItems(
            MediaLibraryProvider library,
            Browsable request,
            final boolean strict,
            final int firstPosition,
            final int nRows,
            MediaLibraryProvider.QueryOptions queryOptions) {

        // If the assertion call returns, loading continues below and strict is still passed to the
        // library.
        if (strict) {
            ContentApplication.assertFail();
        }

        // A null container id becomes an empty string for the search queries.
        String id = request.getContainerId() != null ? request.getContainerId() : "";
        BrowseResponse.BrowseResult result;

        switch (request.getBrowseType()) {
            case CONTAINER_CHILDREN:
                result = library.loadItemsPage(
                        request, firstPosition, nRows, strict, queryOptions);
                break;

            // This is the only branch that takes neither the strict flag nor query options.
            case SEARCH_SUMMARY:
                result = library
                        .searchAllPaged(
                                request, id, firstPosition, nRows);
                break;

            case SEARCH_TRACKS:
                result = library.queryTracks(
                        request, id, firstPosition, nRows, strict, queryOptions);
                break;

            case SEARCH_ALBUMS:
                result = library.queryAlbums(
                        request, id, firstPosition, nRows, strict, queryOptions);
                break;

            case SEARCH_ARTISTS:
                result = library.queryArtists(
                        request, id, firstPosition, nRows, strict, queryOptions);
                break;

            // An unknown browse type gives an empty result with a count of 0 once the assertion
            // call returns.
            default:
                ContentApplication.assertFail();
                result = new BrowseResponse.BrowseResult(new RowData[0], 0);
                break;
        }

        return result;
    }

    public static RequestCursor createFromRequest(
            MediaLibraryProvider library,
            Browsable request,
            final boolean strict,
            final int firstPosition,
            final int nRows,
            MediaLibraryProvider.QueryOptions queryOptions) {

        // Load first set of rows
        BrowseResponse.BrowseResult results = loadItems(
                library, request, strict, firstPosition, nRows, queryOptions);

        // A message wins over an error resource id, and rows are built only when neither is set.
        if (results.getMessage() != null) {
            return new RequestCursor(results.getMessage());

        } else if (results.getErrorResId() != 0) {
            return new RequestCursor(results.getErrorResId());

        } else {

            // Only the query string is carried into the cursor; no other QueryOptions setting
            // reaches later pages.
            String query = queryOptions == null ? null : queryOptions.query;
            RequestCursor rows = new RequestCursor(
                    library,
                    request,
                    results.getItems(), results.requireValue(),
                    strict, query);

            // Stores the first page's source as the last result, which later pages do through
            // lastResultHolder.
            rows.setLastResult(results.getSource());
            library.applyResultMetadata(results, rows);

            return rows;
        }
    }

    @Override
    protected RowData[] getMoreRowsFromProvider(
            final int firstPosition,
            final int nRows,
            final SyncHolders.ObjectHolder lastResultHolder) {

        // Clears the earlier error so that a failed previous page does not mark this attempt as
        // failed.
        clearError();

        // With no saved query the options stay null, and loadItems receives null.
        MediaLibraryProvider.QueryOptions options = null;
        if (query != null) {
            options = new MediaLibraryProvider.QueryOptions();
            options.query = query;
        }

        MediaLibraryProvider library = getLibrary();
        if (library == null) {
            // Each failure path sets an error on the cursor and returns null instead of rows.
            setErrorMessage("Internal error 6858403");
            return null;
        }
        Browsable request = request2;
        if (request == null) {
            setErrorMessage("Internal error 68584675");
            return null;
        }

        BrowseResponse.BrowseResult results = loadItems(
                library, request, strict, firstPosition, nRows, options);
        // Both the message and the resource id are copied, and either one may be unset.
        if (results.hasError()) {
            setErrorMessage(results.getMessage());
            setErrorCode(results.getErrorResId());
            return null;

        } else {

            // The holder is optional; when it is given, it receives the whole result and not only
            // the rows.
            if (lastResultHolder != null) {
                lastResultHolder.value = results;
            }

            return results.getItems();
        }
    }

    @Override
    public void onRowsChanged() {
        super.onRowsChanged();

        boolean changed = false;
        MediaLibraryProvider library = getLibrary();
        Browsable request = getRequest();

        // A duration update is tried only when the library and request are both present and the
        // cursor has no error.
        if (library != null && request != null && !hasError()) {
            changed = library.updateDurationIfNeeded(getRequest(), this);
        }

        if (changed) {
            requestMore();
        }
    }

    /**
     * These error-only constructors are what createFromRequest returns when the first load fails.
     */
    protected RequestCursor(String error) {
        super(error);
    }

    protected RequestCursor(int errorCode) {
        super(errorCode);
    }
}
