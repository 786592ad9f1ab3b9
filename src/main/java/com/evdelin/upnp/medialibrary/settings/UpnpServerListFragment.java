/*
 * Lists the non-UPnP sources held in the inherited devices map, most recently used first, and
 * always offers the media store and stations rows when they are missing. loadServers calls the
 * inherited refreshDevices, rebuilds rows through shouldAddDevice in populateServers, and sorts
 * them with LastUsedComparator. Swiping a remote row right sets its last-updated stamp to 0 and
 * saves it, which keeps it out of later loads unless it is the discovered device. For three
 * seconds after each start, the primary button stays hidden.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentApplication;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media.DeviceRecord;
import app.media.MediaSource;
import media.library.MediaStoreProvider;
import app.player.RendererRegistry;
import app.stations.StationDevice;
import app.util.ThreadUtils;

import java.util.Collection;
import java.util.Comparator;

public class UpnpServerListFragment extends UpnpMediaLibrarySettingsFragment
{
    private ItemTouchHelper itemTouchHelper;
    private boolean justResumed;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The swipe helper is attached after the base view has created serverList, and it is
        // dropped in onDestroyView.
        ItemTouchHelper.Callback cb = new SwipeCallback();
        itemTouchHelper = new ItemTouchHelper(cb);
        itemTouchHelper.attachToRecyclerView(serverList);
        return view;
    }

    /**
     * A device shows only if the devices map holds it under its root's string form and it either
     * has a positive last-updated stamp or is the discovered device. For example, an entry swiped
     * to stamp 0 is hidden unless it equals discoveredDeviceInfo.
     */
    @Override
    protected boolean shouldAddDevice(ServerItem item)
    {
        DeviceRecord device = item.getServer().getRootItem();
        MediaSource entry = (MediaSource) devices.get(device.toString());
        if (entry == null)
        {
            return false;
        }

        if (entry.getLastUpdated() > 0)
        {
            return true;
        }
        if (entry.getRootItem().equals(discoveredDeviceInfo))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView()
    {
        itemTouchHelper = null;
        super.onDestroyView();
    }

    @Override
    protected boolean allowDefaultName()
    {
        return false;
    }

    protected Comparator getSortComparator()
    {
        return UpnpServerListFragment.LastUsedComparator.INSTANCE;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Keeps the primary button hidden until the delayed task clears the flag three seconds
        // later and recomputes the button.
        justResumed = true;
        ThreadUtils.getMainHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                justResumed = false;
                updatePrimaryButton();
            }
        }, 3000);
    }

    /**
     * Rows here never show the remove button; removal is done by swiping instead.
     */
    @Override
    protected boolean allowsServerActions()
    {
        return false;
    }

    /**
     * The adapter is cleared only when refreshDevices returns false. The rows are then added and
     * sorted by most recent use.
     */
    @Override
    protected void loadServers(boolean clear)
    {
        if (!refreshDevices(clear, devices))
        {
            serverAdapter.clearItems();
        }

        populateServers();
        serverAdapter.sortItems(getSortComparator());
    }

    private void populateServers()
    {
        if (serverAdapter == null)
        {
            return;
        }

        boolean hasMediaStore = false;
        boolean hasInternetRadio = false;
        // UPnP entries are skipped. Each shown device gets its name and description refreshed from
        // its provider, and the flags record whether a media store or stations row was added.
        for (MediaSource device : (Collection<MediaSource>) devices.values())
        {
            if (device.getRootItem().matchesType("UPNP"))
            {
                continue;
            }

            ServerItem item = new ServerItem(device);
            boolean addDevice = shouldAddDevice(item);
            if (addDevice)
            {
                MediaLibraryProvider library = RendererRegistry.getRenderer(device.getRootItem());
                device.setName(library.getOwnerName());
                device.setDescription(library.getOwnerKey());

                serverAdapter.addItem(item);
                if (device.getRootItem().matchesType("MEDIASTOREPROVIDER"))
                {
                    hasMediaStore = true;
                }
                else if (device.getRootItem().matchesType(StationDevice.STATIONS.getType()))
                {
                    hasInternetRadio = true;
                }
            }
        }

        // Ensures a media store row exists even when none was saved or shown.
        if (!hasMediaStore)
        {
            Context context = ContentApplication.getAppContext();
            ServerItem item = createServerItem(context, MediaStoreProvider.providerId);
            serverAdapter.addItem(item);
        }

        // The stations row is added only when none was shown and the map holds no stations entry
        // at all. A stations entry filtered out by shouldAddDevice therefore leaves no stations
        // row.
        if (!hasInternetRadio && !devices.containsKey(StationDevice.STATIONS.toString()))
        {
            Context context = ContentApplication.getAppContext();
            ServerItem item = createServerItem(context, StationDevice.STATIONS);
            serverAdapter.addItem(item);
        }
    }

    /**
     * Shows the primary button only after the start delay, and only if some row has a visible
     * subtitle. Plain ServerItem rows hide theirs, so a list of plain rows keeps the button
     * hidden. Hiding it also hides the secondary button.
     */
    @Override
    protected void updatePrimaryButton()
    {
        if (serverAdapter == null || primaryButton == null)
        {
            return;
        }
        boolean show = false;
        if (!justResumed)
        {
            for (UpnpServerListFragment.ServerItem item : serverAdapter.getItems())
            {
                if (item == null)
                {
                    continue;
                }
                if (!item.isSubtitleHidden())
                {
                    show = true;
                    break;
                }
            }
        }
        primaryButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show && secondaryButton != null)
        {
            secondaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Allows right swipes only; onMove refuses drag moves.
     */
    private class SwipeCallback extends ItemTouchHelper.SimpleCallback
    {
        SwipeCallback()
        {
            super(0, ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            Context context = getContext();
            if (context == null)
            {
                return;
            }

            ServerItem item = (ServerItem) viewHolder.itemView.getTag();
            // Nothing is changed unless a server is selected. Local sources and the selected
            // server itself keep their stamp, while any other source gets stamp 0 and is saved.
            // The broadcast is sent in every case where a context exists.
            if (item != null && selectedServer != null)
            {
                MediaSource entry = item.getServer();
                if (!entry.getRootItem().isLocal() && !entry.getRootItem().equals(selectedServer))
                {
                    entry.setLastUpdated(0);
                    MediaLibraryHelper.saveDevice(context, entry);
                }
            }

            LocalBroadcastManager.getInstance(context) .sendBroadcast(new Intent("usdf_sdm"));
        }
    }

    /**
     * Orders rows by last-updated stamp, largest first: stamps 5, 0 and 1 sort as 5, 1, 0, so
     * swiped entries with stamp 0 fall to the end.
     */
    public static final class LastUsedComparator implements java.util.Comparator
    {
        static final LastUsedComparator INSTANCE = new LastUsedComparator();

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareLastUsed((UpnpServerListFragment.ServerItem)o1, (UpnpServerListFragment.ServerItem)o2);
        }

        public int compareLastUsed(UpnpServerListFragment.ServerItem o1, UpnpServerListFragment.ServerItem o2)
        {
            long u1 = o1.getServer().getLastUpdated();
            long u2 = o2.getServer().getLastUpdated();
            return Long.compare(u2, u1);
        }
    }
}
