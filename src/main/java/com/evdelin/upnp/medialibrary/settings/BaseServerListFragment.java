/*
 * Builds the settings screen that lists media servers in a RecyclerView and hands the one the user
 * taps back to the hosting UpnpMediaLibrarySettingsActivity. Subclasses supply loadServers, which
 * fills serverAdapter with ServerItem rows that are usually made by createServerItem. onStart and
 * reloadServers call loadServers and then refreshView, and updateViewState decides which of the
 * content, message and progress views shows. A CountDownTimer tied to the refreshing flag can
 * reload the list once after three seconds. Theme colours read in onCreate let the adapter
 * highlight the row whose root item matches selectedServer by name and type.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentApplication;
import app.media2.DeviceEntryImpl;
import app.dialog.DialogHelper;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media.DeviceRecord;
import app.media.MediaSource;
import app.media.Named;
import media.library.MediaStoreProvider;
import app.player.RendererRegistry;
import app.storage.local.LocalFileProvider;
import app.upnp4.ManualDeviceUrlDialog;
import app.util.AnalyticsTracker;
import app.util.AndroidUtils;
import app.util.DrawableUtils;
import app.util.Logger2;
import app.tree.DividerDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseServerListFragment extends Fragment
{
    public static final String TAG = Logger2.getTag(BaseServerListFragment.class);

    /**
     * Records the given name under the tracking key server_type; a value such as one returned by
     * ServerItem.getServerTypeName fits here.
     */
    public static void putServerType(AnalyticsTracker analyticsTracker, String name)
    {
        analyticsTracker.setTrackingParam("server_type", name);
    }

    protected Button primaryButton;
    protected Button secondaryButton;

    protected RecyclerView serverList;
    protected CountDownTimer refreshTimer;
    /**
     * True from startRefreshTimer until the timer finishes or is cancelled. It stops a second
     * timer from starting, and while a primary button is shown it makes updateViewState show only
     * the progress view.
     */
    protected boolean refreshing;
    /**
     * True between onStart and onStop.
     */
    protected boolean resumed = false;
    protected boolean needsRefresh = true;
    /**
     * DefaultServerListFragment reads this to decide whether the stations row is listed; onCreate
     * resets it to true.
     */
    protected boolean showDefaultServer = true;
    protected View contentView;
    protected View messageView;
    protected View progressView;
    protected TextView messageText;
    protected TextView footerText;

    protected ServerAdapter serverAdapter;
    private int normalBackgroundColor;
    private int selectedBackgroundColor;
    private int selectedTextColor;
    private int iconTintColor;
    private boolean useSelectedTextColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    /**
     * Root record of the chosen server. It is loaded from MediaLibraryHelper in onCreateView,
     * replaced in selectServer, and compared with each row's root item to pick highlight colours.
     */
    protected DeviceRecord selectedServer;

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The host must be a UpnpMediaLibrarySettingsActivity, because the cast fails for any
        // other activity. A detached fragment gets IllegalStateException instead.
        UpnpMediaLibrarySettingsActivity activity = (UpnpMediaLibrarySettingsActivity) getActivity();
        if (activity == null)
        {
            throw new IllegalStateException();
        }
        this.normalBackgroundColor = AndroidUtils.getThemeColorOrDefault(activity, R.attr.listBackgroundColor);
        this.selectedBackgroundColor = AndroidUtils.getThemeColorOrDefault(activity, R.attr.selectedBackgroundColor);
        this.iconTintColor = AndroidUtils.getThemeColorOrDefault(activity, R.attr.iconTintColor);
        this.primaryTextColor = AndroidUtils.getThemeColorOrDefault(activity, android.R.attr.textColorPrimary);
        this.secondaryTextColor = AndroidUtils.getThemeColorOrDefault(activity, android.R.attr.textColorSecondary);
        this.selectedTextColor = AndroidUtils.getThemeColorOrDefault(activity, R.attr.selectedTextColor);
        // Under a non-default theme, selected rows use the selected text colour. Under the default
        // theme they keep the primary and secondary text colours, and only the background changes.
        this.useSelectedTextColor = activity.getThemeRes() != R.style.DEFAULT;
        showDefaultServer = true;
        needsRefresh = true;
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        inflater.inflate(R.menu.server_list, menu);
    }

    @CallSuper
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Context context = getActivity();
        if (context == null)
        {
            throw new IllegalStateException();
        }
        // The list starts visible, with the message, progress, footer and both buttons hidden;
        // updateViewState switches these later.
        final View view = inflater.inflate(R.layout.server_list_fragment, container, false);

        contentView = view.findViewById(R.id.content);
        contentView.setVisibility(View.VISIBLE);

        messageView = view.findViewById(R.id.messageContainer);
        messageView.setVisibility(View.GONE);

        progressView = view.findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);

        messageText = view.findViewById(R.id.messageText);
        footerText = view.findViewById(R.id.footerText);
        footerText.setVisibility(View.GONE);

        // Read here so the first bind can already highlight the current server.
        selectedServer = MediaLibraryHelper.getSelectedDevice(context);

        serverAdapter = new ServerAdapter();
        serverList = view.findViewById(R.id.serverList);
        serverList.addItemDecoration(new DividerDecoration(context.getApplicationContext()));
        serverList.setLayoutManager(new LinearLayoutManager(context));
        serverList.setAdapter(serverAdapter);

        primaryButton = view.findViewById(R.id.primaryButton);
        if (primaryButton != null)
        {
            primaryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onPrimaryButtonClick();
                }
            });
            // The button stays hidden until updatePrimaryButton decides otherwise. Layouts without
            // it leave the field null, and later uses check for that.
            primaryButton.setVisibility(View.GONE);
        }

        secondaryButton = view.findViewById(R.id.secondaryButton);
        if (secondaryButton != null)
        {
            secondaryButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling here stops onFinish from calling reloadServers after the fragment is gone.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        primaryButton = null;
    }

    /**
     * Schedules one reload three seconds from now. onTick does nothing, and the 6000 ms tick
     * interval is longer than the whole run, so only onFinish matters. onFinish clears refreshing
     * before reloadServers, so a later call can start a new timer.
     */
    protected void startRefreshTimer()
    {
        // Only one pending reload is allowed: while refreshing is true, further calls are ignored.
        if (refreshing)
        {
            return;
        }

        ContentApplication.assertionsEnabled();
        refreshTimer = new CountDownTimer(3000, 6000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                refreshing = false;
                reloadServers();
            }
        };
        refreshTimer.start();
        refreshing = true;
    }

    /**
     * Stops a pending reload and clears refreshing. The timer object is kept, and nothing changes
     * when no timer was ever made.
     */
    @CallSuper
    protected void cancelRefreshTimer()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshing = false;
        }
    }

    /**
     * If MediaLibraryHelper has a saved entry, it is reused and given the provider's current owner
     * name and key as its name and description. Otherwise a new DeviceEntryImpl is built from the
     * provider and stamped with last-updated 1. That stamp is above 0, yet it sorts below any
     * larger stamp under LastUsedComparator.
     */
    protected ServerItem createServerItem(Context context, DeviceRecord drm)
    {
        MediaSource deviceEntry = MediaLibraryHelper.getDevice(context, drm);
        MediaLibraryProvider library = RendererRegistry.getRenderer(drm);
        if (deviceEntry == null)
        {
            deviceEntry = new DeviceEntryImpl(
                    library.getSource(), library.getOwnerName(), library.getOwnerKey());
            deviceEntry.setLastUpdated(1);
        }
        else
        {
            deviceEntry.setName(library.getOwnerName());
            deviceEntry.setDescription(library.getOwnerKey());
        }
        return new ServerItem(deviceEntry);
    }

    /**
     * Records the item's root as the selected server and asks the host activity to finish with it.
     * It does nothing unless the host is a UpnpMediaLibrarySettingsActivity.
     */
    private void selectServer(ServerItem item)
    {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UpnpMediaLibrarySettingsActivity))
        {
            return;
        }
        selectedServer = item.getServer().getRootItem();
        ((UpnpMediaLibrarySettingsActivity) activity).finishWithDevice(item);
    }

    /**
     * Used for local media store and file-system rows, so a tap after the fragment has detached is
     * dropped.
     */
    private void selectServerIfAttached(ServerItem item)
    {
        if (getActivity() == null)
        {
            return;
        }
        selectServer(item);
    }

    /**
     * Holds the rows in the order they were added or last sorted. Every change except replaceItem
     * redraws the whole list.
     */
    public class ServerAdapter extends RecyclerView.Adapter
    {
        private List<ServerItem> items = new ArrayList<>();

        /**
         * One listener is shared by all rows. It finds the row's ServerItem from the view tag set
         * in bindItem, so a view that was never bound is ignored.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final ServerItem item = (ServerItem) v.getTag();
                if (item == null)
                {
                    return;
                }

                MediaSource newDeviceEntry = item.getServer();
                Named updatedDevice = newDeviceEntry.getRootItem();
                // Local media store and file-system rows go through selectServerIfAttached, and
                // every other type goes straight to selectServer. Both paths end in the same
                // selection.
                switch (updatedDevice.getType())
                {
                    case "MEDIASTOREPROVIDER":
                    case "FS":
                        selectServerIfAttached(item);
                        break;
                    default:
                        selectServer(item);
                        break;
                }
            }
        };

        public void addItem(ServerItem item)
        {
            items.add(item);
            notifyDataSetChanged();
        }

        public void clearItems()
        {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns a copy, so a caller may loop over it while rows are added or removed.
         */
        public List<ServerItem> getItems()
        {
            return new ArrayList<>(items);
        }

        @NonNull
        @Override
        public ServerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);
            ServerViewHolder vh = new ServerViewHolder(v);
            vh.titleText = v.findViewById(R.id.title);
            vh.descriptionText = v.findViewById(R.id.description);
            vh.statusText = v.findViewById(R.id.status);
            vh.editButton = v.findViewById(R.id.editButton);
            vh.actionButton = v.findViewById(R.id.actionButton);

            // The click listener is set once, when the view is created; bindItem only updates the
            // tag it reads.
            v.setOnClickListener(itemClickListener);
            return vh;
        }

        /**
         * Fills one row: it tags the view with its item, sets the title and description from the
         * media source, and colours the row as selected or normal. The remove and edit buttons
         * show only where the item and the fragment allow them.
         */
        public void bindItem(@NonNull final ServerViewHolder holder, int position)
        {
            final ServerItem item = items.get(position);
            // A null entry is an internal error, and the row is left as it was.
            if (item == null)
            {
                ContentApplication.assertFail();
                return;
            }
            final MediaSource source = item.getServer();
            holder.itemView.setTag(item);
            final String title = source.getName();
            final String subtitle = source.getDescription();

            // Colours are set only when a selected server is known. A row counts as selected when
            // its root item has the same name and the same type; TextUtils.equals treats two null
            // names as equal.
            if (selectedServer != null)
            {
                if (TextUtils.equals(source.getRootItem().getName(), selectedServer.getName())
                        && TextUtils.equals(source.getRootItem().getType(), selectedServer.getType()))
                {
                    holder.itemView.setBackgroundColor(selectedBackgroundColor);
                    holder.titleText.setTextColor(useSelectedTextColor ? selectedTextColor : primaryTextColor);
                    holder.descriptionText.setTextColor(useSelectedTextColor ? selectedTextColor : secondaryTextColor);
                    holder.statusText.setTextColor(useSelectedTextColor ? selectedTextColor : secondaryTextColor);
                    DrawableUtils.tintImageDrawable(holder.editButton, useSelectedTextColor ? selectedTextColor : iconTintColor);
                    DrawableUtils.tintImageDrawable(holder.actionButton, useSelectedTextColor ? selectedTextColor : iconTintColor);
                }
                else
                {
                    holder.itemView.setBackgroundColor(normalBackgroundColor);
                    holder.titleText.setTextColor(primaryTextColor);
                    holder.descriptionText.setTextColor(secondaryTextColor);
                    holder.statusText.setTextColor(secondaryTextColor);
                    DrawableUtils.tintImageDrawable(holder.editButton, iconTintColor);
                    DrawableUtils.tintImageDrawable(holder.actionButton, iconTintColor);
                }
            }

            holder.titleText.setText(title);
            holder.descriptionText.setText(subtitle);

            // A plain ServerItem is never removable, so the remove button stays hidden unless an
            // item reports otherwise and the fragment allows server actions.
            boolean usesActionButton = item.isRemovable() && allowsServerActions();
            if (usesActionButton)
            {
                holder.actionButton.setVisibility(View.VISIBLE);

                holder.actionButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Context context = getContext();
                        if (context == null)
                        {
                            return;
                        }

                        // Deletes the saved device record, then sends a local broadcast so that
                        // listeners can react.
                        MediaLibraryHelper.removeDevice(getContext(), source.getRootItem());
                        LocalBroadcastManager.getInstance(context) .sendBroadcast(new Intent("usdf_sdm"));
                    }
                });
            }
            else
            {
                holder.actionButton.setVisibility(View.GONE);
                // Clearing the listener keeps a recycled view from removing the device it showed
                // before.
                holder.actionButton.setOnClickListener(null);
            }

            // A plain ServerItem hides its subtitle, so its status line is gone.
            boolean showSubtitle = !item.isSubtitleHidden();
            holder.statusText.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);

            // Only the media store row gets the edit button, which passes its device record to the
            // activity's onDeviceSelected.
            if (item.isLocalMediaStore())
            {
                final DeviceRecord device = item.getServer().getRootItem();
                holder.editButton.setVisibility(View.VISIBLE);
                holder.editButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (!(getActivity() instanceof UpnpMediaLibrarySettingsActivity))
                        {
                            return;
                        }

                        ((UpnpMediaLibrarySettingsActivity) getActivity()).onDeviceSelected(device);
                    }
                });
            }
            else
            {
                holder.editButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            bindItem((ServerViewHolder) holder, position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        public void removeItem(ServerItem item)
        {
            items.remove(item);
            notifyDataSetChanged();
        }

        /**
         * Finds the row equal to item, which under ServerItem.equals means the same root record.
         * It swaps in the new object and redraws only that row. When no such row exists it returns
         * false and changes nothing.
         */
        public boolean replaceItem(ServerItem item)
        {
            int i = items.indexOf(item);
            if (i < 0)
            {
                return false;
            }
            items.set(i, item);
            notifyItemChanged(i);
            return true;
        }

        /**
         * Sorts in place with a raw comparator; UpnpServerListFragment passes LastUsedComparator.
         */
        public void sortItems(Comparator comparator)
        {
            Collections.sort(items, comparator);
            notifyDataSetChanged();
        }
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView descriptionText;
        TextView statusText;
        ImageView editButton;
        ImageView actionButton;

        public ServerViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Wraps one MediaSource as a list row. Equality and the hash code use only the source's root
     * record, so two wrappers for the same device count as the same row for indexOf, remove and
     * replaceItem.
     */
    class ServerItem
    {
        final MediaSource server;

        ServerItem(MediaSource source)
        {
            server = source;
        }

        public MediaSource getServer()
        {
            return server;
        }

        /**
         * Maps the root record's type to an analytics name, for example FS to Server_LOCALFS. An
         * unlisted type raises an assertion failure and returns Server_UNKNOWN.
         */
        public String getServerTypeName()
        {
            Named root = server.getRootItem();
            switch (root.getType())
            {
                case "FS":
                    return "Server_LOCALFS";
                case "MEDIASTOREPROVIDER":
                    return "Server_LOCAL";
                case "UPNP":
                    return "Server_UPNP";
                case "CIFS":
                    return "Server_CIFS";
                case "NAMS":
                    return "Server_NAMS";
                case "SCST":
                    return "Server_SHOUTCAST";
            }
            ContentApplication.assertFail();
            return "Server_UNKNOWN";
        }

        public boolean isLocalMediaStore()
        {
            return server.getRootItem().matchesType("MEDIASTOREPROVIDER");
        }

        /**
         * Plain rows cannot be removed; bindItem reads this to hide the remove button.
         */
        public boolean isRemovable()
        {
            return false;
        }

        public boolean isSubtitleHidden()
        {
            return true;
        }

        /** Whether the server is present now; a plain item is always there. */
        public boolean isAvailable()
        {
            return true;
        }

        /**
         * Active means both visible and available. For a plain item availability is always true,
         * so this comes down to server.isVisible().
         */
        public boolean isActive()
        {
            return server.isVisible() && isAvailable();
        }

        public boolean isUnavailable()
        {
            return !isAvailable();
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            ServerItem that = (ServerItem) o;
            return server.getRootItem().equals(that.server.getRootItem());
        }

        @Override
        public int hashCode()
        {
            return server.getRootItem().hashCode();
        }
    }

    /**
     * Fills serverAdapter. onStart and reloadServers call it with true, followed by refreshView.
     */
    protected abstract void loadServers(boolean clearList);

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onPrimaryButtonClick() {}

    @CallSuper
    @Override
    public void onStop()
    {
        super.onStop();
        resumed = false;
    }

    /**
     * Request code 2 builds and selects the file-system root row on a grant, and code 1 the media
     * store row. After a denial where no rationale will be shown, or with an empty permission
     * list, the user is told to grant access in system settings. Once an activity is attached, the
     * list is reloaded for any request code.
     */
    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        if (requestCode == 1 || requestCode == 2)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                ServerItem serverItem = (requestCode == 2)
                        ? createServerItem(activity, LocalFileProvider.FILE_SYSTEM_ROOT)
                        : createServerItem(activity, MediaStoreProvider.providerId);
                selectServer(serverItem);
            }
            else if (permissions.length <= 0
                    || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]))
            {
                String explanation = "Please enable the storage permission using the Android " +
                        "Settings app. Go to Applications -> Hi-Fi Cast -> Permissions";
                DialogHelper.showMessage(activity, explanation);
            }
        }

        reloadServers();
    }

    @CallSuper
    @Override
    public void onStart()
    {
        super.onStart();
        resumed = true;
        UpnpMediaLibrarySettingsActivity activity
                = (UpnpMediaLibrarySettingsActivity) getActivity();
        if (activity != null)
        {
            activity.setActionBarTitle(R.string.serversTitle);
        }

        // Reloads on every start unless a subclass returns false from shouldReloadOnResume.
        boolean reloadServers = shouldReloadOnResume();
        if (reloadServers)
        {
            loadServers(true);
            refreshView();
        }
    }

    protected void reloadServers()
    {
        loadServers(true);
        refreshView();
    }

    @CallSuper
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return false;
        }
        // Help opens SelectDeviceHelpActivity, and add device shows ManualDeviceUrlDialog under
        // the tag add-upnp-renderer; any other item is left unhandled.
        int itemId = item.getItemId();
        if (itemId == R.id.actionHelp)
        {
            SelectDeviceHelpActivity.start(activity, false);
            return true;
        }
        if (itemId == R.id.actionAddDevice)
        {
            new ManualDeviceUrlDialog().show(activity.getSupportFragmentManager(), "add-upnp-renderer");
            return true;
        }

        return false;
    }

    /**
     * Subclass hook: by default, rows may show their remove button.
     */
    protected boolean allowsServerActions()
    {
        return true;
    }

    protected boolean showsPrimaryButton()
    {
        return false;
    }

    protected void updatePrimaryButton()
    {
        if (primaryButton != null)
        {
            primaryButton.setVisibility(showsPrimaryButton() ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean usesAvailabilityCheck()
    {
        return false;
    }

    /**
     * While refreshing with a primary button, only progress shows. With no message, no button and
     * the feature available, only the list shows. Otherwise the list shows with featureUnavailable
     * text when the feature is off and a button shows, else the message or no message view. For
     * example, a null message with the button shown and no refresh lands last and hides the
     * message view. A null footer hides the footer.
     */
    protected void updateViewState(String message, String footer)
    {
        boolean featureAvailable = true;
        if (usesAvailabilityCheck())
        {
            // Only fragments that turn on usesAvailabilityCheck depend on
            // ContentApplication.isAdsAllowed. When it is false, a pending refresh is cancelled.
            featureAvailable =
                    ContentApplication.isAdsAllowed(ContentApplication.getAppContext());
        }
        if (!featureAvailable && refreshing)
        {
            cancelRefreshTimer();
        }

        boolean showButton = showsPrimaryButton();
        if (refreshing && showButton)
        {
            contentView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }
        else if (featureAvailable && message == null && !showButton)
        {
            contentView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }
        else
        {
            contentView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            if (!featureAvailable && showButton)
            {
                messageView.setVisibility(View.VISIBLE);
                messageText.setText(R.string.featureUnavailable);
            }
            else
            {
                if (message != null)
                {
                    messageView.setVisibility(View.VISIBLE);
                    messageText.setText(message);
                }
                else
                {
                    messageView.setVisibility(View.GONE);
                }
            }
        }
        footerText.setVisibility(footer != null ? View.VISIBLE : View.GONE);
        footerText.setText(footer);
        updatePrimaryButton();
    }

    protected void refreshView()
    {
        updateViewState(null, null);
    }

    protected boolean shouldReloadOnResume()
    {
        return true;
    }
}
