/*
 * Lists only the stations row, and only while showDefaultServer is true. The list is rebuilt from
 * scratch on every load whatever clear says, after any pending refresh timer is cancelled.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;

import app.ContentApplication;
import app.stations.StationDevice;

public class DefaultServerListFragment extends BaseServerListFragment
{
    @Override
    protected void loadServers(boolean clear)
    {
        cancelRefreshTimer();
        serverAdapter.clearItems();
        if (showDefaultServer)
        {
            Context context = ContentApplication.getAppContext();
            ServerItem item = createServerItem(context, StationDevice.STATIONS);
            serverAdapter.addItem(item);
        }
    }
}
