/*
 * Shows one container's entities in a paged RecyclerView and turns taps and row menus into
 * playback, navigation and library actions. The container is kept both in a field and in the
 * arguments, so getContainer can restore it after recreation. loadMusicData2 restarts a single
 * loader with a force-refresh flag, and createLoader builds a MediaEntityLoader from that flag and
 * pendingSession. bindData wraps the result in a CursorItemList, which ContainerAdapter reads row
 * by row. All playback goes through play, which starts MusicService and then either loads or
 * starts a queue on PlaybackManager.
 */
package app.dialogs;

import com.evdelin.app.upnpcast.R;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelin.medialibraryui.activity.ExportFromContainerActivity;
import com.evdelin.mediarenderer.service.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.cast.MediaBrowseRequest;
import app.control.VolumeControl;
import app.cursor.ResultCursor;
import app.dialog.DialogHelper;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media.Session;
import app.media.TrackInfo;
import app.media2.BaseMediaItem;
import app.media2.LocalMediaItem;
import app.media3.BaseApplication;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media4.CursorItemList;
import app.media4.EntityCursor;
import app.media4.ItemCursor;
import app.media4.MediaEntityLoader;
import app.mediaqueue.MediaQueue;
import app.mediaqueue.PlaybackManager;
import app.model.Container2;
import app.util.Logger2;

/**
 * The list of one container's entities. A container row opens that container through the
 * listener, a track row plays the list from that track, a station row goes to the listener, and a
 * row's menu button shows the item actions MediaListFragment.updateItemMenu makes visible.
 */
public class MediaContainerFragment extends MediaListFragment {
    /**
     * Log tag for a failure to start the music service in play.
     */
    private static final String TAG = "MediaContainerFragment";
    /**
     * The fragment only ever uses this one id, so restartLoader replaces a running load instead of
     * adding a second one.
     */
    private static final int LOADER_ID = 1;

    /**
     * Set directly by initArguments; it is null on a fragment the system recreated until
     * getContainer reads it back from the arguments.
     */
    private Browsable container;
    /**
     * Null until the first bindData, and replaced by a new CursorItemList on every load.
     */
    private ItemCursor items;

    /**
     * The same as newInstance with no extras.
     */
    public static MediaContainerFragment create(Browsable container, MediaLibraryPath path,
                                                boolean backNavigation, boolean navigable) {
        return newInstance(container, path, backNavigation, null, navigable);
    }

    public static MediaContainerFragment newInstance(Browsable container, MediaLibraryPath path,
                                                     boolean backNavigation, Bundle extras, boolean navigable) {
        return initArguments(new MediaContainerFragment(), container, path, backNavigation, extras, navigable);
    }

    /**
     * The container travels in the arguments too, so a fragment the manager recreates finds it.
     */
    protected static MediaContainerFragment initArguments(MediaContainerFragment fragment, Browsable container,
                                                          MediaLibraryPath path, boolean backNavigation,
                                                          Bundle extras, boolean navigable) {
        Bundle args = new Bundle();
        // The extras go in first, so the arg_ keys written after them win when a key clashes.
        if (extras != null) args.putAll(extras);
        // Stored under arg_cnt, the key getContainer reads it back from.
        MediaLibraryHelper.putArtwork(container, args, "arg_cnt");
        // With no path the key stays unset, and getPath falls back to a path built from the
        // container title.
        if (path != null) args.putString("arg_path", path.getFullPath());
        args.putBoolean("arg_back", backNavigation);
        args.putBoolean("arg_nav", navigable);
        fragment.setArguments(args);
        // Setting the field directly spares the first getContainer a read from the arguments.
        fragment.container = container;
        return fragment;
    }

    /**
     * The loaded tracks of the list as a queue that starts at the selected track; null when no
     * track is loaded.
     */
    public static Container2 buildContainerItem(Browsable container, ItemCursor items, TrackInfo selected) {
        // Only TrackInfo entities enter the queue, so containers and stations in the list are
        // skipped. For loaded items [folder, trackA, trackB] with trackB selected, the list passed
        // on is [trackA, trackB] with trackB as the selection.
        List tracks = new ArrayList();
        for (Object entity : items.getAllItems()) {
            if (entity instanceof TrackInfo) tracks.add(entity);
        }
        return MediaQueue.createQueueFromList(tracks, container.getTitle(), selected);
    }

    public void refresh() {
        reloadData();
    }

    @Override
    protected Browsable getContainer() {
        // Restored lazily, after the manager recreated the fragment from its arguments.
        if (container == null) {
            container = (Browsable) MediaLibraryHelper.readArtwork(getArguments(), "arg_cnt");
        }
        return container;
    }

    @Override
    protected DeviceRecord getSource() {
        return getContainer().getParent();
    }

    @Override
    public String getFragmentId() {
        // The id is the container title, so two containers with the same title share a fragment
        // id.
        return getContainer().getTitle();
    }

    @Override
    protected int getViewType() {
        return getContainer().getCount();
    }

    @Override
    public boolean isNavigable() {
        // False when there are no arguments or arg_nav was never written.
        return getArguments() != null && getArguments().getBoolean("arg_nav", false);
    }

    private MediaLibraryPath getPath() {
        // The full path stored by initArguments is parsed back. A missing path, or missing
        // arguments, falls back to the title.
        String path = getArguments() != null ? getArguments().getString("arg_path") : null;
        return path != null ? MediaLibraryPath.parse(path) : new MediaLibraryPath(getContainer().getTitle());
    }

    @Override
    protected String getFeedbackText() {
        return BaseMediaItem.describeItem(getContainer());
    }

    @Override
    protected ResultCursor wrapCursor(Cursor cursor) {
        return new CursorItemList(cursor);
    }

    @Override
    protected void loadMusicData2(boolean resume) {
        // A fragment with no activity has nothing to load into, so nothing happens.
        if (getActivity() == null) return;
        prepareSession();
        showLoading();
        Bundle args = new Bundle();
        // resume becomes the force-refresh flag that createLoader reads back from these arguments.
        args.putBoolean("__forceRefresh", resume);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, args, this);
    }

    @Override
    protected Loader createLoader(int id, Bundle args) {
        MediaLibraryProvider.QueryOptions options = new MediaLibraryProvider.QueryOptions();
        // Null arguments mean no forced refresh.
        options.forceRefresh = args != null && args.getBoolean("__forceRefresh", false);
        // The pending sort goes to the loader; bindData copies it to activeSession only when
        // results arrive, so the active sort matches the rows on screen.
        options.sortInfo = pendingSession;
        // The loader can outlive the activity, so it gets the application context rather than the
        // fragment's.
        return new MediaEntityLoader(requireContext().getApplicationContext(), getContainer(), options, true);
    }

    @Override
    protected void bindData(Loader loader, EntityCursor data) {
        activeSession = pendingSession;
        // Each load brings a fresh cursor wrapper, and refreshAdapter then rebuilds the rows from
        // it.
        items = new CursorItemList(data);
        reloadRequired = false;
        refreshAdapter();
        showList();
        updateScrollerForType(getContainer().getCount());
        // The options menu is updated only if it has already been created.
        if (optionsMenu != null) updateMenu(optionsMenu);
    }

    @Override
    protected RecyclerView.Adapter createAdapter(RecyclerView recyclerView) {
        ContainerAdapter adapter = new ContainerAdapter(recyclerView, items);
        // An adapter made before the first load has no cursor, so it registers no observer.
        if (items != null) adapter.registerChangeObserver();
        return adapter;
    }

    /**
     * A container goes to the listener's onItemOptions with the current path, a track starts
     * playback from itself, and a station goes to onStationSelected. Any other entity type, or a
     * missing listener, does nothing.
     */
    private void onRowClicked(View view, Listing entity) {
        if (entity instanceof Browsable) {
            if (getListener() != null) getListener().onItemOptions(view, getPath(), entity);
        } else if (entity instanceof TrackInfo) {
            play(buildContainerItem(getContainer(), items, (TrackInfo) entity), PlaybackManager.PlayStartMode.PLAYSELECTED);
        } else if (entity instanceof Session) {
            if (getListener() != null) getListener().onStationSelected((Session) entity);
        }
    }

    private void showItemMenu(View anchor, final Listing entity) {
        // The activity is captured once so that the menu listener acts on the same activity that
        // built the menu.
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        PopupMenu popup = new PopupMenu(activity, anchor);
        Menu menu = popup.getMenu();
        activity.getMenuInflater().inflate(R.menu.media_list_menu, menu);
        // Every item starts hidden, so only the items the next two calls leave visible are shown,
        // whatever the menu resource declares.
        for (int i = 0; i < menu.size(); i++) menu.getItem(i).setVisible(false);
        updateItemMenu(activity, menu, getContainer(), entity, false);
        hideUnusedItems(menu, getContainer(), entity);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onItemAction(activity, item.getItemId(), entity);
            }
        });
        popup.show();
    }

    /**
     * Returns true for every id it handles, even when the entity type makes the branch do nothing,
     * as Play does on an entity of no known kind. For export, track, play count and file size the
     * type test is part of the condition, so a wrong entity type falls through and ends in false,
     * like an unknown id.
     */
    private boolean onItemAction(FragmentActivity activity, int id, Listing entity) {
        MediaLibraryProvider provider = getProvider();
        if (id == R.id.item_play) {
            if (entity instanceof TrackInfo) {
                play(buildContainerItem(getContainer(), items, (TrackInfo) entity), PlaybackManager.PlayStartMode.PLAYSELECTED);
            } else if (entity instanceof Browsable) {
                // A container is played as the queue of its descendant tracks, starting from the
                // first.
                play(tracksOf(provider, (Browsable) entity), PlaybackManager.PlayStartMode.PLAYFIRST);
            } else if (entity instanceof Session && getListener() != null) {
                getListener().onStationSelected((Session) entity);
            }
        } else if (id == R.id.item_add_to_queue) {
            if (entity instanceof TrackInfo) {
                // Add to queue uses a one-track queue and mode NONE, which play routes to
                // loadQueue rather than startPlayback.
                play(MediaQueue.createQueueFromItem((TrackInfo) entity), PlaybackManager.PlayStartMode.NONE);
            } else if (entity instanceof Browsable) {
                play(tracksOf(provider, (Browsable) entity), PlaybackManager.PlayStartMode.NONE);
            }
        } else if (id == R.id.item_remove) {
            // The delete request names this container as the owner and the entity as a one-element
            // list.
            provider.requestDelete(activity, getContainer(), Collections.singletonList(entity), true);
        } else if (id == R.id.item_save_playlist) {
            NewPlaylistDialog dialog = new NewPlaylistDialog();
            dialog.setPending(entity);
            dialog.setTargetFragment(this, 0);
            dialog.show(activity.getSupportFragmentManager(), "newplaylist");
        } else if (id == R.id.item_export && entity instanceof Browsable) {
            ExportFromContainerActivity.launch(activity, (Browsable) entity, false);
        } else if (id == R.id.item_track && entity instanceof TrackInfo) {
            PlaylistPickerDialog dialog = new PlaylistPickerDialog();
            dialog.setSource(entity, Collections.singletonList(entity), true);
            dialog.show(activity.getSupportFragmentManager(), "add-to-playlist-dialog");
        } else if ((id == R.id.item_play_count || id == R.id.item_file_size) && entity instanceof TrackInfo) {
            // Show album (type 2, id getPlayCount) or artist (type 4, id getSizeBytes), as now playing does
            boolean album = id == R.id.item_play_count;
            Intent show = new Intent(activity, BaseApplication.getInstance2().getServiceClass());
            show.setAction("com.evdelin.mymusiclayer.ACTION_VIEW_ENTITY_BY_ID");
            show.putExtra("com.evdelin.mymusiclayer.INTENT_EXTRA_ENTITY_TYPE", album ? 2 : 4);
            show.putExtra("com.evdelin.mymusiclayer.INTENT_EXTRA_ENTITY_ID", album ? ((TrackInfo) entity).getPlayCount() : ((TrackInfo) entity).getSizeBytes());
            activity.startActivity(show.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (id == R.id.item_file_info) {
            // A track is described with LocalMediaItem.describe and any other entity with
            // describeItem. The text is shown in a copyable dialog titled with the entity's title.
            String info = entity instanceof TrackInfo ? LocalMediaItem.describe((TrackInfo) entity) : BaseMediaItem.describeItem(entity);
            DialogHelper.showCopyable(activity, entity.getTitle(), info);
        } else if (id == R.id.item_album_art) {
            BaseApplication.getInstance2().openFullScreenImage(activity, BaseMediaItem.selectArtUri(entity, true).getUri().toString(), null, null);
        } else if (id == R.id.item_album_favorite || id == R.id.item_artist_favorite) {
            // Both favourite items work as a toggle: an entity the provider already holds is
            // removed, any other is added to the default playlist.
            if (provider.containsItem(entity)) {
                provider.removeItem(activity, entity);
            } else {
                provider.addToDefaultPlaylist(entity);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Describes the queue of a container's descendant tracks, titled with the container's title,
     * for the Play and add-to-queue actions.
     */
    private static Container2 tracksOf(MediaLibraryProvider provider, Browsable browsable) {
        return new MediaBrowseRequest(provider, browsable, browsable.getTitle(), Container2.Kind.DESCENDENT_TRACKS);
    }

    private void play(Container2 queue, PlaybackManager.PlayStartMode mode) {
        Context context = getContext();
        // A null queue or a detached fragment makes this call do nothing.
        if (queue == null || context == null) return;
        try {
            // A failure to start the service is only logged; the queue is still handed to
            // PlaybackManager.
            context.startService(new Intent(context, MusicService.class));
        } catch (Exception e) {
            Logger2.error(TAG, "Cannot start the music service: " + e);
        }
        // NONE means add to the queue without starting; every other mode starts playback in that
        // mode.
        if (mode == PlaybackManager.PlayStartMode.NONE) {
            PlaybackManager.getInstance().loadQueue(context.getApplicationContext(), queue, null);  // add to queue
        } else {
            PlaybackManager.getInstance().startPlayback(context.getApplicationContext(), queue, mode, false, null);
        }
    }

    /**
     * The rows of the container: one data row per entity, bound when the paging cursor has loaded
     * it. It remembers the row last shown as playing.
     */
    public class ContainerAdapter extends VolumeControl {
        private final RecyclerView recyclerView;
        private final ItemCursor cursor;
        /**
         * NO_POSITION until setLastSelectedPosition is called; it then holds the last value it was
         * given.
         */
        private int lastSelectedPosition = RecyclerView.NO_POSITION;

        /**
         * entity stays null for loading and failed rows, so the click handlers ignore taps on
         * them.
         */
        class RowHolder extends PagingViewHolder {
            final TextView title;
            final TextView subtitle;
            Listing entity;

            RowHolder(View view) {
                super(view);
                title = view.findViewById(R.id.media_item_title);
                subtitle = view.findViewById(R.id.media_item_subtitle);
                // Both handlers check entity first, so rows without a bound entity do not react.
                view.setOnClickListener(v -> { if (entity != null) onRowClicked(v, entity); });
                view.findViewById(R.id.media_item_menu).setOnClickListener(v -> { if (entity != null) showItemMenu(v, entity); });
            }
        }

        ContainerAdapter(RecyclerView recyclerView, ItemCursor cursor) {
            this.recyclerView = recyclerView;
            this.cursor = cursor;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_container_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding is left to the inherited bindViewHolder, which works with the bind overrides
            // below.
            bindViewHolder((PagingViewHolder) holder, position);
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type means every holder is a RowHolder, so the casts in the bind
            // methods hold.
            return 0;
        }

        @Override
        public void bindPlaceholder(PagingViewHolder holder, int position) {
        }

        @Override
        public void bindProgress(PagingViewHolder holder, int position) {
        }

        @Override
        public void bindDataItem(PagingViewHolder holder, int position, int reason) {
            RowHolder row = (RowHolder) holder;
            // A failed row holds no entity, so tapping it does nothing. reason is used as a string
            // resource id.
            row.entity = null;
            // A failure that carries only a message has reason 0, so the generic text is shown.
            row.title.setText(reason != 0 ? reason : R.string.REASON_UNKNOWN);
            row.subtitle.setText(null);
        }

        @Override
        public void bindInsertedItem(PagingViewHolder holder, int position) {
            RowHolder row = (RowHolder) holder;
            // A row still loading shows the loading text and holds no entity.
            row.entity = null;
            row.title.setText(R.string.loading);
            row.subtitle.setText(null);
        }

        @Override
        public void bindReloadedItem(PagingViewHolder holder, int position) {
            RowHolder row = (RowHolder) holder;
            // The entity comes straight from the cursor at the adapter position. A null item
            // leaves both texts empty and the row inert.
            row.entity = cursor.getItemAt(position);
            row.title.setText(row.entity != null ? row.entity.getTitle() : null);
            row.subtitle.setText(row.entity != null ? row.entity.getSubtitle() : null);
        }

        @Override
        public PagingViewHolder getViewHolder(int position) {
            // Null when that position is not laid out at the moment.
            return (PagingViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        }

        @Override
        public int getHeaderCount() {
            // No header and no placeholder rows, so adapter positions are cursor positions, as
            // bindReloadedItem relies on.
            return 0;
        }

        @Override
        public int getPlaceholderCount() {
            return 0;
        }

        @Override
        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        @Override
        public ItemCursor getAdapter2() {
            return cursor;
        }

        @Override
        public void setLastSelectedPosition(int position) {
            lastSelectedPosition = position;
        }

        @Override
        public int getLastSelectedPosition() {
            return lastSelectedPosition;
        }
    }
}
