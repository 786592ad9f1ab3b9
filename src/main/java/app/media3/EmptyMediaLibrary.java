/*
 * Placeholder library for the EMPTY device record: every browse and query method calls assertFail
 * and returns a "Not Implemented" result. Title and empty message are null without an assertion.
 * MediaLibraryFactory returns it for roots whose isEmpty is true.
 */
package app.media3;

import app.ContentApplication;
import app.error.BrowseResponse;
import app.media.Browsable;
import app.media2.DeviceLookup;
import app.media.DeviceRecord;

public class EmptyMediaLibrary extends MediaLibraryProvider {

    /**
     * Shared record built by DeviceLookup.of from "EMPTY" and "0"; the constructor passes it to
     * the superclass as this library's record.
     */
    public static final DeviceRecord EMPTY_ID = DeviceLookup.of("EMPTY", "0");

    public EmptyMediaLibrary() {
        super(EMPTY_ID,"EmptyMediaLibrary", "EmptyMediaLibrary");
    }

    @Override
    public BrowseResponse.BrowseResult loadDefaultPage(Browsable rootId, int pageNum, int pageSize, boolean resolveClicks, QueryOptions options) {
        ContentApplication.assertFail();
        return new BrowseResponse.BrowseResult("Not Implemented");
    }

    @Override
    protected BrowseResponse.BrowseResult loadGenericPage(Browsable parentId, int pageNum, int pageSize, boolean resolveClicks, QueryOptions options) {
        ContentApplication.assertFail();
        return new BrowseResponse.BrowseResult("Not Implemented");
    }

    @Override
    public BrowseResponse.BrowseResult queryTracks(Browsable rootId, String keyword, int pageNum, int pageSize, boolean resolveClicks, QueryOptions options) {
        ContentApplication.assertFail();
        return new BrowseResponse.BrowseResult("Not Implemented");
    }

    @Override
    public BrowseResponse.BrowseResult queryAlbums(Browsable rootId, String keyword, int pageNum, int pageSize, boolean resolveClicks, QueryOptions options) {
        ContentApplication.assertFail();
        return new BrowseResponse.BrowseResult("Not Implemented");
    }

    @Override
    public BrowseResponse.BrowseResult queryArtists(Browsable rootId, String keyword, int pageNum, int pageSize, boolean resolveClicks, QueryOptions options) {
        ContentApplication.assertFail();
        return new BrowseResponse.BrowseResult("Not Implemented");
    }

    /**
     * Still returns "0" after assertFail, so callers get a non-null id.
     */
    @Override
    public String getLibraryId() {
        ContentApplication.assertFail();
        return "0";
    }

    /**
     * Returns null with no assertFail, unlike the browse and query methods.
     */
    @Override
    public String getLibraryTitle() {
        return null;
    }

    @Override
    public String getEmptyMessage() {
        return null;
    }

    /**
     * Returns "087" when ContentApplication has an app name and "001" otherwise; both are fixed
     * strings.
     */
    public static String getVersionCode() {
        return ContentApplication.getAppName() != null ? "087" : "001";
    }
}
