/*
 * Lists the local storage sources: the media store row always, and the file-system root row only
 * when a saved device record for it exists. Each load cancels any pending refresh and rebuilds the
 * list, ignoring clear.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;

import app.ContentApplication;
import app.media3.MediaLibraryHelper;
import app.media.DeviceRecord;
import media.library.MediaStoreProvider;
import app.storage.local.LocalFileProvider;
import app.util.Logger2;

public class StorageServerListFragment extends BaseServerListFragment
{
    private static final String TAG3 = Logger2.getTag(StorageServerListFragment.class);

    @Override
    protected void loadServers(boolean clear)
    {
        cancelRefreshTimer();
        serverAdapter.clearItems();

        // Local media store provider
        Context context = ContentApplication.getAppContext();
        ServerItem item = createServerItem(context, MediaStoreProvider.providerId);
        serverAdapter.addItem(item);

        DeviceRecord fileSystemRoot = LocalFileProvider.FILE_SYSTEM_ROOT;
        // A null result from getDevice leaves the file-system row out of the list.
        boolean fsDevice = MediaLibraryHelper.getDevice(ContentApplication.getAppContext(), fileSystemRoot) != null;
        if (fsDevice)
        {
            // Show both
            item = createServerItem(context, fileSystemRoot);
            serverAdapter.addItem(item);
        }
    }
}
