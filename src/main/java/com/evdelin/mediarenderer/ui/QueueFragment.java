/*
 * Shows the playback queue as a scrolling list: the current playlist's entries come first,
 * followed by the containers waiting in the queue, all read from the PlaybackManager singleton.
 * Each refreshUi builds a fresh QueueAdapter, updates the header and scrolls to the now-playing
 * row, and media-controller callbacks redraw the rows when the track or state changes.
 * DragCallback lets the user reorder rows by dragging and remove them by swiping right. During a
 * drag the rows are only swapped inside the adapter's own list, and the new order is sent to
 * PlaybackManager when the drag ends, provided the adapter still holds that same list. The options
 * menu toggles auto-follow, shows the Cast connection state and saves the queue to a playlist.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelin.activity.HelpActivity;

import app.ContentApplication;
import app.media2.ContainerItem;
import app.tree.DividerDecoration;
import app.dialog.DialogHelper;
import app.dialogs.PlaylistPickerDialog;
import app.image.GlideHelper;
import app.media3.MediaLibraryProvider;
import app.media.Listing;
import app.media.TrackInfo;
import app.mediaqueue.PlaybackManager;
import app.model.Container2;
import app.model.Entry;
import app.model.QueueItem;
import app.playback.ui.TopUpQueueTask;
import app.playback.ui.UriPlaybackHandler;
import app.player.PlaybackStates;
import app.player.RendererRegistry;
import app.settings.CastPreferences;
import app.util.Logger2;
import app.util.StringUtils;
import app.settings.CastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Relies on PlaybackFragmentBase for updateUi, getMediaController, showFeedback and the
 * queueListener passed to PlaybackManager, and supplies the hooks it calls (refreshUi,
 * refreshContent, isQueueEmpty, the id getters).
 */
public class QueueFragment extends PlaybackFragmentBase
{
    private final static String LOG_TAG2 = Logger2.makeTag(QueueFragment.class);
    /**
     * Computed once when the class loads; it gates verbose logging and the extra view-type checks
     * in bindItem.
     */
    private static final boolean DEBUG4 = ContentApplication.assertionsEnabled();

    private RecyclerView recyclerView;
    /**
     * Replaced by every reloadAdapter; stays null until the first refresh and again after
     * onDestroy, so the callbacks that use it check for null first.
     */
    private QueueAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private ItemClickListener itemClickListener;
    private LoadMoreClickListener loadMoreListener;
    /**
     * Kept from onCreateOptionsMenu so the scroll listener and refreshContent can update menu
     * items later; both return early while it is null.
     */
    private Menu optionsMenu = null;
    View emptyView;
    TextView titleView, countView;
    /**
     * Read from preferences on each refreshUi and handed to every row bind.
     */
    private boolean showHidden = false;

    /**
     * Static, so it is shared by every instance of this fragment and keeps its value when the
     * fragment is recreated within the same process.
     */
    private static boolean autoFollow = true;

    /**
     * A single loader shared by every bound row.
     */
    private final GlideHelper.ImageLoadListener artworkLoader = GlideHelper.ImageLoadListener.reset();

    /**
     * Rows call this when their drag handle is touched, so a drag can start without a long press;
     * itemTouchHelper is created in onCreateView before any row can be bound.
     */
    private BaseViewHolder.TouchStartListener dragStartListener = new BaseViewHolder.TouchStartListener() {
        @Override
        public void onTouchStart(RecyclerView.ViewHolder holder) {
            itemTouchHelper.startDrag(holder);
        }
    };

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners. Registered in onCreate and removed in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if(DEBUG4) Logger2.i(LOG_TAG2, "onSharedPreferenceChanged: key=" + key);

            AppCompatActivity activity = getAppCompatActivity();
            // Preference changes can arrive while the fragment is detached; then there is no menu
            // to rebuild.
            if(activity == null)
            {
                return;
            }

            // Only the options-menu key matters here; invalidating the menu makes the framework
            // call onCreateOptionsMenu and onPrepareOptionsMenu again.
            if(key.equals(getString(R.string.pref_key_options_menu)))
            {
                activity.invalidateOptionsMenu();
            }
        }
    };

    /**
     * Keeps the menu for later updates and hides the three Cast items unless Cast is enabled by
     * default. It assumes the inflated menu contains these ids, since setVisible is called on the
     * findItem result without a null check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;

        Context context = getContext();
        if(null != context)
        {
            boolean showCastFeatures = CastPreferences.isDefaultEnabled(context);

            MenuItem item;
            item = menu.findItem(R.id.menu_cast_option);
            item.setVisible(showCastFeatures);

            item = menu.findItem(R.id.menu_auto_follow);
            item.setVisible(showCastFeatures);

            item = menu.findItem(R.id.menu_cast_status);
            item.setVisible(showCastFeatures);

            // Only when the auto-follow item is visible can its tick be set; refreshAutoFollowItem
            // skips hidden items anyway.
            if(showCastFeatures)
            {
                refreshAutoFollowItem();
            }
        }

        // The debug-load entry only appears in builds with assertions enabled.
        if(ContentApplication.assertionsEnabled())
        {
            menu.findItem(R.id.menu_debug_load).setVisible(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the options-menu callbacks below are never called.
        setHasOptionsMenu(true);

        if(getActivity() != null)
        {
            // Paired with the unregister call in onDestroy. If there is no activity yet, the
            // listener is never registered.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        }
        else
        {
            ContentApplication.assertFail();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragment = inflater.inflate(R.layout.fragment_queue, container, false);

        emptyView = fragment.findViewById(R.id.queue_empty_view);
        titleView = (TextView) fragment.findViewById(R.id.queue_title);
        countView = (TextView) fragment.findViewById(R.id.queue_count);

        itemClickListener = new ItemClickListener();
        loadMoreListener = new LoadMoreClickListener();

        recyclerView = (RecyclerView) fragment.findViewById(R.id.queue_recycler_view);
        // Starts with an empty adapter so the list has one before the first refreshUi; the adapter
        // field stays null until reloadAdapter runs.
        recyclerView.setAdapter(new QueueAdapter(new ArrayList<>()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity().getApplicationContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(false);
        // Dims the outgoing row to 25% opacity during change animations, for example when
        // scrollToNowPlaying calls notifyItemChanged on the playing row.
        recyclerView.setItemAnimator(new DefaultItemAnimator()
        {
            @Override
            public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop)
            {
                oldHolder.itemView.setAlpha(0.25f);
                return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
            }
        });
        // Removed again in onDestroy.
        recyclerView.addOnScrollListener(scrollListener);

        // Connects drag-to-reorder and swipe-to-remove to the list; the directions are set in the
        // DragCallback constructor.
        DragCallback callback = new DragCallback();
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Hidden at first; getExtraViewId reports this view's id to the base class.
        emptyView.setVisibility(View.GONE);

        return fragment;
    }

    @Override
    protected int getExtraViewId() {
        return R.id.queue_empty_view;
    }

    /**
     * True only when both the playlist entries and the container queue are empty; for example, 0
     * entries and 2 containers returns false.
     */
    @Override
    protected boolean isQueueEmpty() {
        PlaybackManager pb = PlaybackManager.getInstance();
        return pb.getCurrentPlaylist().getCount() <= 0 && pb.getQueueSize() <= 0;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(DEBUG4) Logger2.i(LOG_TAG2, "fragment.onStart - queue");
        // Refreshes on every start so the list reflects queue changes made while the fragment was
        // stopped.
        updateUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(DEBUG4) Logger2.i(LOG_TAG2, "fragment.onStop - queue");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregisters the listener registered in onCreate so it no longer fires for a destroyed
        // fragment.
        if(getActivity() != null)
        {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
        
        // Drops every view and listener reference; the scroll listener is detached before the list
        // reference is cleared.
        adapter = null;
        if(recyclerView != null)
        {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView = null;
        }
        itemClickListener = null;
        loadMoreListener = null;
        optionsMenu = null;
        emptyView = null;
        titleView = null;
        countView = null;
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            // Only a movement of more than 20 pixels in one callback counts, in either direction:
            // dy = 15 keeps auto-follow on, while dy = -25 turns it off. Once off, it comes back
            // only through the menu toggle.
            if(autoFollow && (dy < -20 || dy > 20))
            {
                autoFollow = false;
                refreshAutoFollowItem();
            }
        }
    };

    /**
     * Syncs the auto-follow tick with the static flag; it does nothing before the menu exists or
     * while the item is hidden.
     */
    private void refreshAutoFollowItem()
    {
        Menu menu = optionsMenu;
        if(menu == null)
        {
            return;
        }
        MenuItem item = menu.findItem(R.id.menu_auto_follow);
        if(item != null && item.isVisible())
        {
            updateAutoFollowMenuItem(item, autoFollow);
        }
    }

    /**
     * Refreshes the Cast status tick; it is called from onPrepareOptionsMenu and does nothing
     * until a menu has been created.
     */
    @Override
    protected void refreshContent()
    {
        Menu menu = optionsMenu;
        if(menu == null)
        {
            return;
        }
        MenuItem item = menu.findItem(R.id.menu_cast_status);
        if(item != null && item.isVisible())
        {
            refreshMenuItem(item);
        }
    }

    // The auto-follow item is checkable; its tick shows whether the list follows the current entry.
    private static void updateAutoFollowMenuItem(MenuItem item, boolean autoFollow)
    {
        item.setChecked(autoFollow);
    }

    // The cast status item is ticked while a Cast session is connected (CastState.CONNECTED).
    private void refreshMenuItem(MenuItem item)
    {
        boolean connected;
        // Any exception while reaching the Cast context or reading its state counts as not
        // connected, so the menu still works where Cast is unavailable.
        try
        {
            connected = CastHelper.getCastContext().getCastState() == com.google.android.gms.cast.framework.CastState.CONNECTED;
        }
        catch (Exception e)
        {
            connected = false;
        }
        item.setChecked(connected);
    }

    /**
     * Dispatches on the item id. Every path, including the handled ones, ends by returning the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        FragmentActivity activity = getActivity();
        if(activity == null)
        {
            ContentApplication.assertFail();
            return super.onOptionsItemSelected(item);
        }

        if(item.getItemId() == R.id.menu_collapse_search)
        {
            Menu menu = optionsMenu;
            if(menu != null)
            {
                MenuItem searchItem = menu.findItem(R.id.menu_search);
                // Assumes the menu contains the search item; only the menu itself is null-checked.
                searchItem.collapseActionView();
            }
        }

        else if(item.getItemId() == R.id.menu_queue_action)
        {
            // This item is visible only when PlaybackManager reports a previous state (see
            // onPrepareOptionsMenu).
            PlaybackManager.getInstance().connectController(activity, getMediaController());
        }

        else if(item.getItemId() == R.id.menu_auto_follow)
        {
            // Turning auto-follow back on jumps to the playing row straight away instead of
            // waiting for the next track change.
            autoFollow = !autoFollow;
            if(autoFollow)
            {
                //Just enabled auto-follow; scroll to now-playing
                scrollToNowPlaying();
            }
            refreshAutoFollowItem();
        }

        else if(item.getItemId() == R.id.menu_add_to_playlist)
        {
            addQueueToPlaylist();
        }

        else if(item.getItemId() == R.id.menu_debug_load)
        {
            PlaybackManager pb = PlaybackManager.getInstance();

            // The debug load restores playback with mode NONE; the listener only reports outcomes
            // as toasts.
            PlaybackManager.PlayStartMode queueScope = PlaybackManager.PlayStartMode.NONE;
            PlaybackManager.QueueListener queueListener = new PlaybackManager.QueueListener()
            {
                @Override
                public void onComplete()
                {
                }

                @Override
                public void onError(String error)
                {
                    // Each callback checks for a context because it may arrive after the fragment
                    // has detached.
                    if (getContext() != null)
                    {
                        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSaved()
                {
                }

                @Override
                public void onQueued(List itemsAdded, List itemsSkipped)
                {
                    if (getContext() != null)
                    {
                        Toast.makeText(getContext(), "Num loaded=" + itemsAdded.size(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onQueueFull()
                {
                    if(getContext() != null)
                    {
                        Toast.makeText(getContext(), "Queue already full", Toast.LENGTH_LONG).show();
                    }
                }
            };

            pb.restorePlayback(activity, queueScope, queueListener);
        }

        else if(item.getItemId() == R.id.menu_add_url)
        {
            // Opens the URL dialog under the tag "addurl".
            new UriPlaybackHandler().show(activity.getSupportFragmentManager(), "addurl");
        }

        else if(item.getItemId() == R.id.menu_help)
        {
            // Opens the queue help page.
            HelpActivity.launch(activity, "queue.html");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time before the menu is shown, so the queue-action item's visibility follows
        // hasPrevious at that moment, and the Cast tick is refreshed too.
        PlaybackManager pb = PlaybackManager.getInstance();

        MenuItem item = menu.findItem(R.id.menu_queue_action);
        item.setVisible(pb.hasPrevious());

        refreshContent();

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onMetadataUpdated(MediaMetadataCompat metadata)
    {
        // Metadata changes before the first reloadAdapter are ignored. Otherwise the list scrolls
        // to the new position and every row is redrawn so the playing highlight moves.
        if(metadata != null && adapter != null)
        {
            if(DEBUG4) Logger2.debug(LOG_TAG2, "Received metadata change to media " + metadata.getDescription().getMediaId());
            scrollToNowPlaying();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPlaybackStateUpdated(PlaybackStateCompat state)
    {
        if(DEBUG4) Logger2.debug(LOG_TAG2, "Received state change: " + state);

        if(state != null && adapter != null)
        {
            // Reports an error state before redrawing the rows.
            showPlaybackError(state);
            RecyclerView.Adapter currentAdapter = adapter;
            if(currentAdapter != null)
            {
                currentAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs titleView and countView, which refreshUi checks through titleView. The count includes
     * only playlist entries, not containers. A count of 1 uses queue_count_one, while counts of 0
     * or 3 use queue_count_other.
     */
    private void updateHeader(PlaybackManager pb)
    {
        Entry playingItem = pb.getCurrentSong();
        if(playingItem != null)
        {
            CharSequence text = titleView.getContext().getString(R.string.queue_now_playing_format, playingItem.getName());
            titleView.setText(text);
        }
        else
        {
            titleView.setText("");
        }

        int numQueued = pb.getCurrentPlaylist().getCount();
        if(numQueued == 1)
        {
            CharSequence text = countView.getContext().getString(R.string.queue_count_one, numQueued + "");
            countView.setText(text);
        }
        else
        {
            CharSequence text = countView.getContext().getString(R.string.queue_count_other, numQueued + "");
            countView.setText(text);
        }
    }

    @Override
    protected void refreshUi()
    {
        // Bails out when detached or when the views were released in onDestroy.
        if(getActivity() == null || titleView == null)
        {
            ContentApplication.assertFail();
            return;
        }

        showHidden = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean(getString(R.string.pref_key_show_hidden), false);

        PlaybackManager pb = PlaybackManager.getInstance();
        // The adapter is rebuilt before scrolling so the now-playing position refers to the new
        // rows.
        reloadAdapter(pb);
        updateHeader(pb);
        scrollToNowPlaying();
    }

    /**
     * Builds a new list on every call: playlist entries occupy rows 0 to n-1, followed by the
     * containers. Disabled containers are left out unless assertions are enabled. For example, 3
     * entries plus containers [A enabled, B disabled] gives 4 rows in a release build.
     * DragCallback relies on this new list instance to notice a reload during a drag.
     */
    private void reloadAdapter(PlaybackManager playback)
    {
        if(DEBUG4) Logger2.i(LOG_TAG2, "reloadListViewAdapter()");

        List<Entry> items = new ArrayList<>();

        // 1st add queued entries, then containers
        items.addAll(playback.getCurrentPlaylist().getItems());
        List<Container2> conts = playback.getQueue();
        for(Container2 c : conts)
        {
            if(ContentApplication.assertionsEnabled() || c.isEnabled())
            {
                items.add(c);
            }
        }

        if(DEBUG4) Logger2.i(LOG_TAG2, "   items.size()=" + items.size());

        adapter = new QueueAdapter(items);

        // swapAdapter with true removes and recycles the existing row views, so no holder bound to
        // the old list is reused.
        recyclerView.swapAdapter(adapter, true);
    }

    @Override
    protected void onQueueChanged(List playQueue) {
        // Any change to the play queue triggers a full rebuild.
        updateUi();
    }

    /**
     * Reads the TrackInfo stored on the clicked view under R.id.trackInfoTag, then plays or pauses
     * it through selectMediaItem.
     */
    public class ItemClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if(getActivity() == null)
            {
                return;
            }
            TrackInfo item = (TrackInfo) view.getTag(R.id.trackInfoTag);

            selectMediaItem(item);
        }
    }

    /**
     * Attached to container rows. A click starts a queue top-up only when PlaybackManager reports
     * isEmpty; otherwise it does nothing.
     */
    public class LoadMoreClickListener implements View.OnClickListener
    {
        public void loadAll()
        {
            final Context context = getAppCompatActivity();
            if(context == null)
            {
                return;
            }

            PlaybackManager pb = PlaybackManager.getInstance();

            if(pb.isEmpty())
            {
                // Passed as the AsyncTask varargs parameter: request a chunk of 50. The task runs
                // on the shared thread pool, not the serial executor.
                Integer[] chunkSize = {50};
                new TopUpQueueTask(context.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chunkSize);
            }
        }

        @Override
        public void onClick(View view)
        {
            loadAll();
        }
    }

    /**
     * Two view types: 1 for playlist entries and 2 for containers. The items list is the one built
     * in reloadAdapter, and drags and swipes change it in place.
     */
    private class QueueAdapter extends RecyclerView.Adapter
    {
        private List items;

        QueueAdapter(List items)
        {
            this.items = items;
        }

        List getItems()
        {
            return items;
        }

        public void bindItem(BaseViewHolder viewHolder, int position)
        {
            // Out-of-range positions are skipped, not thrown.
            if(position < 0 || position >= items.size())
            {
                ContentApplication.assertFail();
                return;
            }

            AppCompatActivity activity = getAppCompatActivity();
            if(activity == null)
            {
                return;
            }

            Entry item = (Entry) items.get(position);

            if(DEBUG4)
            {
                // Double-check expected and actual types are consistent
                if(item instanceof Container2)
                {
                    ContentApplication.checkAssertion(viewHolder.getItemViewType() == 2);
                }
                else if(item instanceof QueueItem)
                {
                    ContentApplication.checkAssertion(viewHolder.getItemViewType() == 1);
                }
                else
                {
                    ContentApplication.assertFail();
                }
            }

            // Container rows get the load-more handler; every other row gets the play/pause click
            // handler.
            viewHolder.bind(activity, item, item instanceof Container2 ? loadMoreListener : itemClickListener, artworkLoader, showHidden);
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup container, int viewType)
        {
            // Both holder types receive dragStartListener so either kind of row can start a drag.
            if(viewType == 2)
            {
                return ContainerViewHolder.createViewHolder(container, dragStartListener);
            }
            ContentApplication.checkAssertion(viewType == 1);
            return TrackViewHolder.createViewHolder(container, dragStartListener);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // An out-of-range position falls back to type 1 rather than throwing.
            if(position < 0 || position >= getItems().size())
            {
                ContentApplication.assertFail();
                return 1;
            }

            Entry item = (Entry) items.get(position);
            if(item instanceof Container2)
            {
                return 2;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            bindItem((BaseViewHolder)holder, position);
        }
    }

    /**
     * Compares by identity: if the removed entry is the current song, playback is stopped before
     * PlaybackManager removes it.
     */
    private void removeItemFromQueue(QueueItem forItem)
    {
        PlaybackManager pb = PlaybackManager.getInstance();

        if(pb.getCurrentSong() != null && pb.getCurrentSong() == forItem)
        {
            if(getMediaController() != null)
            {
                getMediaController().getTransportControls().stop();
            }
        }

        PlaybackManager.getInstance().removeSong(forItem, queueListener);

        // If nothing is left, a full refresh shows the empty state. Otherwise only the header
        // count changes, because onSwiped has already removed the row.
        if(PlaybackManager.getInstance().getCurrentPlaylist().getCount() < 1 && PlaybackManager.getInstance().getQueueSize() < 1)
        {
            updateUi();
        }
        else
        {
            updateHeader(pb);
        }
    }

    /**
     * Removes a swiped container. The header is left as it is, because its count covers only
     * playlist entries; a full refresh happens only when both lists are empty.
     */
    private void removeContainerFromQueue(Container2 forContainer)
    {
        PlaybackManager.getInstance().removeContainer(forContainer, queueListener);

        if(PlaybackManager.getInstance().getCurrentPlaylist().getCount() < 1 && PlaybackManager.getInstance().getQueueSize() < 1)
        {
            updateUi();
        }
    }

    /**
     * dragSnapshot is the adapter's list as captured by the first onMove of a drag. clearView
     * applies the move only if the adapter still holds that same list, and a swipe clears it.
     */
    private class DragCallback extends ItemTouchHelper.SimpleCallback
    {
        private List dragSnapshot = null;

        DragCallback()
        {
            // Drags go up or down; swipes go only to the right.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder targetHolder)
        {
            //Only allow sorting of Track<->Track and Container<->Container
            return viewHolder.getItemViewType() == targetHolder.getItemViewType();
        }

        /**
         * Removes the row from the adapter list and animates it out first, then removes the entry
         * or container from PlaybackManager.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            // A swipe ends any pending drag, so clearView will not apply a move for this gesture.
            dragSnapshot = null;

            if(recyclerView == null)
            {
                return;
            }

            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            if(!(rawAdapter instanceof QueueAdapter))
            {
                return;
            }

            QueueAdapter adapter = (QueueAdapter) rawAdapter;
            List items = adapter.getItems();

            if(items.size() <= viewHolder.getAdapterPosition())
            {
                ContentApplication.assertFail();
                return;
            }

            int adapterPos = viewHolder.getAdapterPosition();
            // The adapter position can be -1 (NO_POSITION) while a layout is pending; such a swipe
            // is ignored.
            if(adapterPos < 0 || adapterPos >= items.size())
            {
                return;
            }

            Entry dragItem = (Entry) items.get(adapterPos);

            if (DEBUG4) Logger2.i(LOG_TAG2, "removing item at adapter position=" + adapterPos);

            /*
             * Remove the entry user has swipe-deleted
             */
            items.remove(adapterPos);
            adapter.notifyItemRemoved(adapterPos);

            if (dragItem instanceof Container2)
            {
                removeContainerFromQueue((Container2) dragItem);
            }
            else if(dragItem instanceof QueueItem)
            {
                removeItemFromQueue((QueueItem) dragItem);
            }
            else
            {
                ContentApplication.assertFail();
            }
        }

        /**
         * Called when the drag or swipe finishes. The snapshot is consumed before applying, so a
         * second call does nothing. If reloadAdapter replaced the list mid-drag, the move is
         * dropped and the user is told. super.clearView always runs to reset the row view.
         */
        @Override
        public void clearView(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
        {
            List snapshot = dragSnapshot;
            if(snapshot != null)
            {
                // If this is still showing the same list, apply it.
                dragSnapshot = null;
                RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
                if(rawAdapter instanceof QueueAdapter)
                {
                    QueueAdapter adapter = (QueueAdapter) rawAdapter;
                    List items = adapter.getItems();
                    if(items == snapshot)
                    {
                        applyDragResult(recyclerView, viewHolder, items);
                    }
                    else
                    {
                        //The adapter now holds a different set of items - we cannot apply our drag changes
                        FragmentActivity activity = getActivity();
                        if(activity != null)
                        {
                            DialogHelper.showMessage(activity, "Could not move item because the queue has been modified. Please try again.");
                        }
                    }
                }
                else
                {
                    ContentApplication.assertFail();
                }
            }
            super.clearView(recyclerView, viewHolder);
        }

        /**
         * Reads the dragged row at its final position. Container targets are looked up in
         * PlaybackManager.getQueue() instead of computed from row numbers, because rows exclude
         * disabled containers and come after the playlist entries. For example, queue [A,B,C] with
         * A dropped between B and C gives next row C, so newQueueContainerPos = 2.
         */
        private void applyDragResult(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, List items)
        {
            // Apply the drag result
            int adapterPos = viewHolder.getAdapterPosition();
            if(adapterPos < 0 || adapterPos >= items.size())
            {
                return;
            }
            Entry dragItem = (Entry) items.get(adapterPos);

            if (dragItem instanceof Container2)
            {
                List actualQueue = PlaybackManager.getInstance().getQueue();

                int newQueueContainerPos;
                // canDropOver keeps containers among containers, and containers come after all
                // entries, so the row below a container should be a container too.
                if(adapterPos+1 < items.size())
                {
                    Entry nextElement = (Entry) items.get(adapterPos + 1);
                    if(nextElement instanceof Container2)
                    {
                        newQueueContainerPos = actualQueue.indexOf(nextElement);
                    }
                    else
                    {
                        ContentApplication.assertFail();
                        newQueueContainerPos = -1;
                    }
                }
                else
                {
                    //Dragging to bottom of list
                    newQueueContainerPos = actualQueue.size() - 1;
                }

                // A value of -1 (next container not found, or not a container) is logged and no
                // move is sent.
                if (0 <= newQueueContainerPos && newQueueContainerPos < actualQueue.size())
                {
                    if (DEBUG4) Logger2.i(LOG_TAG2, "clearView(): container=" + ((Container2) dragItem).getPlaybackInfo().getTitle() + " moved to pos=" + viewHolder.getAdapterPosition());
                    moveContainerInQueue((Container2) dragItem, newQueueContainerPos);
                }
                else
                {
                    Logger2.warn(LOG_TAG2, "newQueueContainerPos=" + newQueueContainerPos);
                    ContentApplication.assertFail();
                }
            }
            else if(dragItem instanceof QueueItem)
            {
                if (DEBUG4) Logger2.i(LOG_TAG2, "clearView(): item=" + ((QueueItem) dragItem).getPlaybackSource().getTitle() + " moved to pos=" + viewHolder.getAdapterPosition());
                // Playlist entries sit in rows 0 to n-1, so the final row index is also the
                // entry's playlist index.
                moveItemInQueue((QueueItem) dragItem, adapterPos);
            }
        }

        /**
         * Called repeatedly during one drag; PlaybackManager is not touched here. The first call
         * records the adapter's list; later calls refuse to move if reloadAdapter has replaced it.
         */
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder targetViewHolder)
        {
            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            if(!(rawAdapter instanceof QueueAdapter))
            {
                ContentApplication.assertFail();
                return false;
            }

            QueueAdapter adapter = (QueueAdapter) rawAdapter;
            List items = adapter.getItems();

            List snapshot = dragSnapshot;
            if(snapshot == null)
            {
                dragSnapshot = items;
            }
            else
            {
                if(items != snapshot)
                {
                    return false;
                }
            }

            int fromPos = viewHolder.getAdapterPosition();
            int toPos = targetViewHolder.getAdapterPosition();

            // Either holder may report NO_POSITION (-1) during layout; such a step is refused.
            if (fromPos < 0 || toPos < 0)
            {
                return false;
            }

            // Adjacent swaps keep the list in step with notifyItemMoved. For example, from 1 to 4
            // swaps (1,2), (2,3) and (3,4): the item ends at 4 and rows 2 to 4 each shift up one.
            if (fromPos < toPos)
            {
                for (int i = fromPos; i < toPos; i++)
                {
                    Collections.swap(items, i, i + 1);
                }
            }
            else
            {
                for (int i = fromPos; i > toPos; i--)
                {
                    Collections.swap(items, i, i - 1);
                }
            }

            Logger2.i(LOG_TAG2, "onMove => adapter.notifyItemMoved(): from=" + fromPos + ", to=" + toPos);
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }
    }

    /**
     * Uses PlaybackManager's current position directly as an adapter row, which works because
     * playlist entries fill the first rows. It scrolls only when that row is off screen, then
     * redraws the row.
     */
    private void scrollToNowPlaying()
    {
        PlaybackManager pb = PlaybackManager.getInstance();
        int nowPlayingPos = pb.getCurrentPosition();

        if(nowPlayingPos >= 0 && adapter != null && recyclerView != null)
        {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(layoutManager instanceof LinearLayoutManager)
            {
                LinearLayoutManager lm = (LinearLayoutManager) layoutManager;

                //Scroll only if item is currently "out of view"
                if (nowPlayingPos < lm.findFirstVisibleItemPosition() || nowPlayingPos > lm.findLastVisibleItemPosition())
                {
                    // Centers the row: a list 1000 px tall with a 120 px row gives offset 500 - 60
                    // = 440. When the row has no laid-out holder, as is likely off screen, a
                    // half-height of 50 px is assumed.
                    int halfListHeight = recyclerView.getHeight() / 2;
                    RecyclerView.ViewHolder playingItemView = recyclerView.findViewHolderForAdapterPosition(nowPlayingPos);
                    int halfRowHeight = playingItemView != null ? playingItemView.itemView.getHeight() / 2 : 50;
                    int offset = halfListHeight - halfRowHeight;

                    lm.scrollToPositionWithOffset(nowPlayingPos, offset);
                }
            }

            // Redraws the playing row even when no scroll was needed, so its highlight updates.
            this.adapter.notifyItemChanged(nowPlayingPos);
        }
    }

    /**
     * Saves the current playlist entries (containers are not included) through
     * PlaylistPickerDialog. It stops with a message if the queue is empty or if any entry's parent
     * differs, as a string, from the current renderer's source.
     */
    private void addQueueToPlaylist()
    {
        FragmentActivity activity = getActivity();
        if(activity == null)
        {
            return;
        }

        PlaybackManager pb = PlaybackManager.getInstance();
        // Works from a snapshot of the current playlist rather than the adapter's list.
        List<Listing> items = (List) pb.getCurrentPlaylist().getSnapshot();
        if(items.size() == 0)
        {
            DialogHelper.showMessage(activity, "Empty queue");
            return;
        }

        // Check that all items
        //  a) are from the same server
        //  b) is from the current server
        MediaLibraryProvider currentMediaLibraryProvider = RendererRegistry.getCurrentRenderer();
        List<Listing> tracks = new ArrayList<Listing>(items.size());
        for(Listing item : items)
        {
            if(!item.getParent().toString().equals(currentMediaLibraryProvider.getSource().toString()))
            {
                DialogHelper.showMessageWithTitle(activity, "Cannot add to playlist",
                        "The queue contains items that do not belong to the currently selected media server (" + currentMediaLibraryProvider.getOwnerName() + " ). " +
                                "eg " + item.getTitle() + " is from " + RendererRegistry.getRenderer(item.getParent()).getOwnerName());
                return;
            }
            tracks.add(item);
        }

        // Determine playlist name
        String nowPlayingTitle;
        // The new playlist is named after the playing entry, or a default name when nothing is
        // playing or the name is empty.
        Entry nowPlayingItem = pb.getCurrentSong();
        if(nowPlayingItem != null)
        {
            nowPlayingTitle = nowPlayingItem.getName();
        }
        else
        {
            nowPlayingTitle = null;
        }

        String playlistName;
        if(StringUtils.isNullOrEmpty(nowPlayingTitle))
        {
            playlistName = activity.getString(R.string.default_playlist_name);
        }
        else
        {
            playlistName = nowPlayingTitle;
        }
        // The output container takes its parent from the first entry, which the loop above matched
        // to the current source.
        ContainerItem outputParent = new ContainerItem(((TrackInfo) items.get(0)).getParent(), "0", 1, playlistName);

        FragmentManager fm = activity.getSupportFragmentManager();
        PlaylistPickerDialog dialog = new PlaylistPickerDialog();
        dialog.setSource(outputParent, tracks, true);
        dialog.show(fm, "add-to-playlist-dialog");
    }

    private void showPlaybackError(PlaybackStateCompat state)
    {
        if(state == null)
        {
            return;
        }

        // Only STATE_ERROR is reported, and only when PlaybackStates.isNotFastForwarding accepts
        // the error code. A missing message falls back to "Playback error".
        if(state.getState() == PlaybackStateCompat.STATE_ERROR)
        {
            if(PlaybackStates.isNotFastForwarding(state.getErrorCode()))
            {
                if(state.getErrorMessage() != null)
                {
                    showFeedback(state.getErrorMessage().toString(), state.getErrorCode(), -1L);
                }
                else
                {
                    showFeedback("Playback error", state.getErrorCode(), -1L);
                }
            }
        }
    }

    private void moveItemInQueue(QueueItem item, int newQueuePosition)
    {
        // A move is sent as an add of the same entry at its new playlist index.
        PlaybackManager.getInstance().addSongToQueue(item, newQueuePosition, queueListener);
    }

    private void moveContainerInQueue(Container2 container, int newQueuePosition)
    {
        // Moves a container the same way, as an add at the target index computed in
        // applyDragResult.
        PlaybackManager.getInstance().addPlaylistToQueue(container, newQueuePosition, queueListener);
    }

    /**
     * Toggles playback for a tapped row. It pauses when this item's key equals the controller's
     * current media id and the state is playing or buffering; in every other case, including the
     * same item while paused, it asks to play from that id.
     */
    private void selectMediaItem(@Nullable final TrackInfo item)
    {
        if(DEBUG4)
        {
            Logger2.i(LOG_TAG2, "publishOnMediaItemSelected()");
        }

        MediaControllerCompat mc = getMediaController();
        if(mc == null)
        {
            return;
        }

        if(item == null)
        {
            if(DEBUG4)
            {
                Logger2.i(LOG_TAG2, "  strange - item == null");
            }
            return;
        }

        // With no playback state the controller is treated as not playing, so a tap always
        // requests play.
        int playbackState = PlaybackStateCompat.STATE_NONE;
        if(mc.getPlaybackState() != null)
        {
            playbackState = mc.getPlaybackState().getState();
        }
        else
        {
            if (DEBUG4)
            {
                Logger2.i(LOG_TAG2, "  strange - mc.getPlaybackState() == null");
            }
        }

        // Buffering counts as playing, so a tap while the current item is loading pauses it
        // instead of starting it again.
        boolean isPlaying = playbackState == PlaybackStateCompat.STATE_PLAYING ||
                playbackState == PlaybackStateCompat.STATE_BUFFERING;

        if(isPlaying && mc.getMetadata() != null && mc.getMetadata().getDescription() != null && mc.getMetadata().getDescription().getMediaId() != null && mc.getMetadata().getDescription().getMediaId().equals(item.getKey()))
        {
            // Item already playing
            mc.getTransportControls().pause();
        }
        else
        {
            // new item selected
            mc.getTransportControls().playFromMediaId(item.getKey(), null);
        }
    }

    @Override
    protected int getFeedbackContainerId() {
        // Id of the container that the base class's showFeedback presents messages in.
        return R.id.queue_container;
    }

    @Override
    protected int getMenuResId() {
        // Menu resource for this fragment's options menu, handed to the base class.
        return R.menu.menu_queue;
    }
}
