/*
 * Declares the operations a UPnP device client offers beyond UpnpDao: browsing a device or
 * container, listing items, searching, and reading device identity such as name, UDN, model and
 * manufacturer. Results come back as ItemResult, which carries an array of RowData rows and a
 * count. Listener lets another object hold, replace and clear the current RendererApi.
 */
package app.upnp2;

import app.error.BrowseResponse;
import app.media.DeviceRecord;
import app.media3.MediaLibraryProvider;
import app.upnp3.UpnpMediaLibrary;
import paging.cursor.RowData;

public interface RendererApi extends UpnpDao {
    interface Listener {
        void setRenderer(RendererApi renderer);
        RendererApi getRenderer();
        void clear();
    }

    /**
     * Adds no state of its own; rows and count are passed straight to BrowseResponse.BrowseResult.
     */
    class ItemResult extends BrowseResponse.BrowseResult {
        public ItemResult(RowData[] items, int count) {
            super(items, count);
        }

        public static ItemResult emptyResult() {
            // Each call builds a new zero-length array with a count of 0.
            return new ItemResult(new RowData[0], 0);
        }
    }

    ItemResult browseDevice(DeviceRecord device) throws UpnpDao.ActionFailure, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService;
    String getDeviceName(DeviceRecord device) throws UpnpDao.ActionFailure, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService;

    /**
     * browseContainer, browseChildren and browseMetadata take the same object id, filter, paging,
     * cache flag and query options, and may throw any UpnpDaoException.
     */
    ItemResult browseContainer(DeviceRecord device, String objectId, String filter, int startIndex, int requestedCount, boolean useCache, MediaLibraryProvider.QueryOptions options) throws UpnpDao.UpnpDaoException;

    ItemResult browseChildren(DeviceRecord device, String objectId, String filter, int startIndex, int requestedCount, boolean useCache, MediaLibraryProvider.QueryOptions options) throws UpnpDao.UpnpDaoException;

    ItemResult browseMetadata(DeviceRecord device, String objectId, String filter, int startIndex, int requestedCount, boolean useCache, MediaLibraryProvider.QueryOptions options) throws UpnpDao.UpnpDaoException;

    ItemResult listItems(DeviceRecord device, String query, int startIndex, int requestedCount) throws UpnpDao.UpnpDaoException;

    /**
     * The two search operations also take a DeviceState and declare the specific failures,
     * including ActionNotImplemented, instead of the general UpnpDaoException.
     */
    ItemResult searchItems(DeviceRecord device, String query, int startIndex, int requestedCount, boolean useCache, MediaLibraryProvider.QueryOptions options, UpnpMediaLibrary.DeviceState state) throws UpnpDao.ActionFailure, UpnpDao.ActionNotImplemented, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService;

    ItemResult searchContainer(DeviceRecord device, String containerId, int startIndex, int requestedCount, boolean useCache, MediaLibraryProvider.QueryOptions options, UpnpMediaLibrary.DeviceState state) throws UpnpDao.ActionFailure, UpnpDao.ActionNotImplemented, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService;

    /**
     * getContentCache, getUdn and getModelName declare no checked exceptions, unlike
     * getManufacturer and getDeviceName.
     */
    UpnpMediaLibrary.MatchPair getContentCache(DeviceRecord device);

    String getUdn(DeviceRecord device);

    String getModelName(DeviceRecord device);

    String getManufacturer(DeviceRecord device) throws UpnpDao.ActionFailure, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService;
}
