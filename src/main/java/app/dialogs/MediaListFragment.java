/*
 * Shows one media-library container as a RecyclerView list or grid and switches the screen between
 * loading, error and list states, leaving the adapter, loader, cursor wrapping and container to
 * subclasses. Loading is gated by two flags: onStart sets started, the host calls onConnected to
 * set connected, and only when both are true does tryLoadData call the subclass's loadMusicData2.
 * Loader results come back through onLoadFinished and handleLoadFinished, which show an error or
 * pass an error-free cursor to bindData. The options menu is rebuilt by updateMenu on every
 * prepare pass from the container provider's capabilities. Search mode and selection mode exclude
 * each other, and drag-to-reorder and swipe-to-delete are attached only while search is expanded.
 */
package app.dialogs;

import com.evdelin.app.upnpcast.R;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelin.activity.FeedbackActivity;
import com.evdelin.medialibraryui.activity.ExportFromContainerActivity;
import com.evdelin.medialibraryui.activity.ImportIntoContainerActivity;
import com.evdelin.view.RecyclerViewFastScroller;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.ContentApplication;
import app.control.VolumeControl;
import app.cursor.ResultCursor;
import app.browse.MediaLibraryBrowser;
import app.dialog.DialogHelper;
import app.image.GlideHelper;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media.Metadata2;
import app.media.Session;
import app.media.Timed;
import app.media.TrackInfo;
import app.media2.BaseMediaItem;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media3.PlaybackOptions;
import app.media3.PreferenceUtils;
import app.media3.PreferencesStore;
import app.media3.SettingsConfig;
import app.media4.EntityCursor;
import app.media4.ItemCursor;
import app.paging.CursorPagingAdapter;
import app.player.PlayIconBinder;
import app.player.RendererRegistry;
import app.tree.DividerDecoration;
import app.util.AndroidUtils;
import app.util.AnalyticsTracker;
import app.util.Logger2;
import app.util.MenuHelper;
import app.util.StringUtils;
import app.util.ThreadUtils;
import paging.cursor.AsyncPagingCursor;
import paging.cursor.PagingCursor;
import settingsui.SettingsCache;

/**
 * Raw LoaderCallbacks are used, so every loader result arrives as Object and is cast to
 * EntityCursor in onLoadFinished.
 */
public abstract class MediaListFragment extends Fragment implements LoaderManager.LoaderCallbacks {


    private static final String TAG = "d";

    /**
     * Read once at class load; it gates the lifecycle logging, the debug menu group in updateMenu
     * and the extra check at the end of prepareSortMenu.
     */
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * Host callbacks, registered with setListener and cleared in onDestroy. Within this class only
     * onRetry (reconnect error button) and onStorageGranted (permission result) are invoked; the
     * other methods are there for subclasses and their adapters to call.
     */
    public interface ListItemListener {
        public void onItemClicked(View view, MediaLibraryPath selection, int viewType, long songId);
        public void onItemOptions(View view, MediaLibraryPath selection, Listing mle);
        public void onStorageGranted();
        public void onRetry();
        public void onContainerChanged(Browsable container);
        public void onRefreshRequested();
        public void onActionClicked(View view, int action, String actionData);
        public void onStationSelected(Session station);
    }

    /**
     * Maps each sort menu item id to the order string saved for a container. The same map decides
     * which item gets checked in setSortItemChecked and which string applySort saves when an item
     * is tapped, so a new sort option needs an entry here to work both ways.
     */
    private static ConcurrentHashMap sortLabels;

    /**
     * The field is private and read only through this synchronized method, so the map is built
     * once and no caller can see it half filled.
     */
    private static synchronized ConcurrentHashMap getSortMap() {
        if (sortLabels == null) {
            sortLabels = new ConcurrentHashMap();
            sortLabels.put(R.id.sort_default, "default");
            sortLabels.put(R.id.sort_title, "title");
            sortLabels.put(R.id.sort_artist, "artist");
            sortLabels.put(R.id.sort_artist_year, "artist,year");
            sortLabels.put(R.id.sort_date_added, "dateadded");
            sortLabels.put(R.id.sort_file_name, "fname");
            sortLabels.put(R.id.sort_track_number, "tracknum");
        }
        return sortLabels;
    }

    /**
     * Hooks expand and collapse of the search action view. Expanding collapses selection,
     * refreshes the menu, attaches item touch and sets searchExpanded; collapsing reverses this.
     * Both directions rebind every row so each row is drawn again for the new mode.
     */
    private void attachSearchListener(Menu menu) {

        MenuItem.OnActionExpandListener searchExpandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // The flag is cleared before updateMenu so that call skips the hide-everything
                // search branch and restores the normal menu.
                searchExpanded = false;
                updateMenu(optionsMenu);
                // Drag and swipe are detached as soon as search closes, so reordering cannot
                // outlive the search mode.
                releaseItemTouch();

                if (recyclerView != null) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        // notifyItemRangeChanged over the full count rebinds every row without
                        // discarding the adapter's cursor.
                        a.notifyItemRangeChanged(0, recyclerView.getAdapter().getItemCount());
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Selection must close before search opens, so the two action views are never
                // expanded together.
                collapseSelect();

                updateMenu(optionsMenu);
                // initItemTouch is called only here, so SwipeCallback is attached only while
                // search is expanded.
                initItemTouch();

                searchExpanded = true;
                if (recyclerView != null) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyItemRangeChanged(0, recyclerView.getAdapter().getItemCount());
                    }
                }

                return true; // Return true to expand action view
            }
        };

        MenuItem searchActionMenuItem = menu.findItem(R.id.search_action);
        searchActionMenuItem.setOnActionExpandListener(searchExpandListener);
    }

    /**
     * Hooks expand and collapse of the select action view. Collapsing ends selection mode by
     * clearing selectMap; expanding only closes search, since selectMap itself is set elsewhere.
     */
    private void attachSelectListener(Menu menu) {

        MenuItem.OnActionExpandListener searchExpandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Logger2.info(TAG, "selectActionView.onMenuItemActionCollapse()");

                // Clear selections when collapsed
                selectMap = null;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // A full data-set change so every row redraws without its selection mark
                        // now that selectMap is gone.
                        adapter.notifyDataSetChanged();
                    }
                }

                // Runs after selectMap is cleared, so isSelectionMode() is false and the normal
                // menu is rebuilt.
                updateMenu(optionsMenu);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger2.info(TAG, "selectActionView.onMenuItemActionExpand()");

                // Collapsing search runs the search listener's collapse handler too, which also
                // releases item touch.
                collapseSearch();

                updateMenu(optionsMenu);

                return true; // Return true to expand action view
            }
        };

        MenuItem selectActionMenuItem = menu.findItem(R.id.select_action);
        selectActionMenuItem.setOnActionExpandListener(searchExpandListener);
    }

    /**
     * Shows or hides one sort item and checks it when its label matches the saved order. It
     * returns true only if the item exists, is supported, and its label equals currentOrder.
     * Example: with currentOrder "title", sort_title maps to "title" and is checked (true), while
     * sort_artist maps to "artist" and stays visible but unchecked (false). A missing menu item
     * returns false without touching anything, and an id without a map entry triggers assertFail.
     */
    private boolean setSortItemChecked(Menu menu, int sortItemId, boolean itemPresent, String currentOrder) {
        boolean result = false;
        MenuItem sortItem = menu.findItem(sortItemId);
        if (sortItem == null) {
            return result;
        }

        sortItem.setVisible(itemPresent);
        if (itemPresent == false) {
            return result;
        }

        String sortLabel = (String) getSortMap().get(sortItemId);
        if (sortLabel == null) {
            ContentApplication.assertFail();
            return result;
        }
        if (! TextUtils.equals(sortLabel, currentOrder)) {
            return result;
        }
        sortItem.setChecked(true);
        result = true;

        return result;
    }

    /**
     * Returns true only when a permission request was actually started. Without an activity, or
     * when the source is not local, nothing is asked. Read access comes from AndroidUtils; below
     * Android 11 (API 30) write access to external storage is also checked and requested. If
     * everything is already granted it returns false, letting the caller reload instead.
     */
    private boolean requestStoragePermission() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        DeviceRecord deviceRecord = getSource();
        MediaLibraryProvider mediaLibraryProvider = RendererRegistry.getRenderer(deviceRecord);
        if (mediaLibraryProvider.getSource().isLocal() == false) {
            return false;
        }

        boolean readPermission = ContextCompat.checkSelfPermission(activity, AndroidUtils.getReadMediaPermission()) == PackageManager.PERMISSION_GRANTED;
        // Starts true so that on Android 11 and later only the read permission decides whether a
        // request is needed.
        boolean writePermission = true;

        String[] permissionList;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            permissionList = new String[]{
                    AndroidUtils.getReadMediaPermission(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        else {
            permissionList = new String[]{
                    AndroidUtils.getReadMediaPermission()};
        }

        if (readPermission
                && writePermission
        ) {
            return false;
        }

        // Request code 1 must match the check at the top of onRequestPermissionsResult, or the
        // result is ignored.
        requestPermissions(permissionList,
                1);

        return true;
    }

    /**
     * Checks the tapped item, saves the order for the current container and reloads. The reload
     * runs even when there is no container or activity and nothing was saved.
     */
    private void applySort(MenuItem item, String sortOrder) {

        item.setChecked(true);

        Browsable container = getContainer();
        FragmentActivity activity = getActivity();
        if (container != null && activity != null ) {
            MediaLibraryHelper.saveSortOrder(activity, container, sortOrder);
        }

        loadMusicData2(true);

    }

    private final int loaderId = 1;

    private MediaControllerCompat mediaController;
    private MediaControllerCompat.Callback mediaCallback;
    private boolean connected = false;
    private boolean started = false;
    /**
     * Set true on creation, on loader reset and by reloadData; tryLoadData reads it to choose
     * between a real load and just rebinding rows.
     */
    protected boolean reloadRequired = true;
    /**
     * Passed to loadMusicData2 by the next tryLoadData that loads, then cleared, so it applies to
     * one load only.
     */
    public boolean reloadOnConnect = false;

    private ListItemListener itemListener;

    protected Menu optionsMenu;

    /**
     * Non-null means selection mode (isSelectionMode); the select collapse listener sets it back
     * to null.
     */
    protected Map selectMap = null;

    /**
     * Set by prepareSession from the provider's header for the container; its presence makes the
     * session menu item visible.
     */
    protected SettingsConfig mediaInfo;
    /**
     * Holds the session being turned on: restored in prepareSession when the stored state is on,
     * or created from the session menu item.
     */
    protected PreferencesStore pendingSession;
    /**
     * When null the session menu item offers enabling, otherwise disabling.
     */
    protected PreferencesStore activeSession;
    protected RecyclerView recyclerView;
    private View loadingView;
    private TextView statusText;
    private View errorView;
    private TextView errorText;
    private Button errorButton;
    RecyclerViewFastScroller fastScroller;

    protected boolean shareMode;

    /**
     * The values 16 and 102 are compared against this in prepareSortMenu and isPlayable.
     */
    protected abstract int getViewType();

    /**
     * Configures the sort submenu, search entry, session entry and container title for the
     * container. Sorting is offered only when the container's provider returns PlaybackOptions;
     * each sort item then becomes visible according to the matching supports method and is checked
     * when its label equals the saved order.
     */
    protected void prepareSortMenu(FragmentActivity activity, Menu menu, Browsable container, Browsable myBrowsable) {
        menu.setGroupVisible(R.id.sort_group, true);
        // The value getCount() returns is treated as a container type number here and in the other
        // menu methods; this branch compares it with 6.
        int containerType = container.getCount();

        MenuItem sortGroup = menu.findItem(R.id.sort_menu);
        if (sortGroup != null) {

            MediaLibraryProvider mediaLibraryProvider = RendererRegistry.getRenderer(container.getParent());
            PlaybackOptions playbackOptions = mediaLibraryProvider.getItemMetadata(container);

            // Extra rules for UPnP sources: view type 16 drops the options and hides sorting, a
            // container whose getCount() is 4 renames the artist-and-year item, and any other type
            // except 6 renames the artist item.
            if (playbackOptions != null && mediaLibraryProvider.getSource().isUpnp()) {
                if (getViewType() == 16) {
                    playbackOptions = null;
                }
                else if (getContainer().getCount() == 4) {
                    MenuItem sortByYear = menu.findItem(R.id.sort_artist_year);
                    sortByYear.setTitle(activity.getResources().getString(R.string.sort_album_year));
                }
                else if (containerType != 6) {
                    MenuItem sortByArtist = menu.findItem(R.id.sort_artist);
                    sortByArtist.setTitle(activity.getResources().getString(R.string.sort_album_artist));
                }

            }

            if (playbackOptions != null) {
                MenuItem sortDefaultItem = menu.findItem(R.id.sort_default);
                sortDefaultItem.setVisible(playbackOptions.supportsDefaultSort());

                // The saved order for this container, compared against each item's label from
                // getSortMap().
                String currentOrder = MediaLibraryHelper.getSortOrder(activity, container);

                boolean sortChecked = setSortItemChecked(menu, R.id.sort_title, playbackOptions.supportsTitleSort(), currentOrder);
                // The "? true : sortChecked" form keeps the result true once any item matched.
                // Every call must still run because each one also sets visibility; chaining with
                // || would short-circuit and leave later items with stale visibility.
                sortChecked = setSortItemChecked(menu, R.id.sort_artist, playbackOptions.supportsArtistSort(), currentOrder) ? true : sortChecked;
                sortChecked = setSortItemChecked(menu, R.id.sort_artist_year, playbackOptions.supportsArtistYearSort(), currentOrder) ? true : sortChecked;
                sortChecked = setSortItemChecked(menu, R.id.sort_date_added, playbackOptions.supportsDateAddedSort(), currentOrder) ? true : sortChecked;
                sortChecked = setSortItemChecked(menu, R.id.sort_file_name, playbackOptions.supportsFileNameSort(), currentOrder) ? true : sortChecked;
                sortChecked = setSortItemChecked(menu, R.id.sort_track_number, playbackOptions.supportsTrackNumberSort(), currentOrder) ? true : sortChecked;

                // No item matches the saved order, so check the default one
                if (!sortChecked) {
                    // Without a match the default item is checked when supported, otherwise the
                    // title item.
                    if (playbackOptions.supportsDefaultSort()) {
                        sortDefaultItem.setChecked(true);
                    }
                    else {
                        MenuItem sortByTitle = menu.findItem(R.id.sort_title);
                        sortByTitle.setChecked(true);
                    }
                }
            }
            
            // With no options, including the UPnP view type 16 case, the whole sort submenu is
            // hidden.
            sortGroup.setVisible(playbackOptions != null);
        }

        MenuItem menuItem = menu.findItem(R.id.search_menu);
        if (menuItem != null) {
            // The search entry follows isSortable, so it shows only for container types 50, 53, 60
            // and local 51.
            menuItem.setVisible(isSortable());
        }

        MenuItem functionsGroup = menu.findItem(R.id.session_menu);
        if (functionsGroup != null) {
            // Visible only when prepareSession found header data; the title flips between enable
            // and disable.
            functionsGroup.setVisible(mediaInfo != null);
            if (mediaInfo != null) {
                functionsGroup.setTitle(activity.getString(activeSession == null ? R.string.session_enable : R.string.session_disable));
            }
        }

        // The container title header is shown only when at least one of session, sort or search is
        // visible, and the title is passed to ellipsize with 20.
        if (functionsGroup != null && sortGroup != null && menuItem != null) {
            MenuItem typeItem = menu.findItem(R.id.container_title);
            if (typeItem != null) {
                if (functionsGroup.isVisible() || sortGroup.isVisible() || menuItem.isVisible()) {
                    typeItem.setTitle(StringUtils.ellipsize(container.getTitle(), 20));
                    typeItem.setVisible(true);
                }
                else {
                    typeItem.setVisible(false);
                }
            }
            if (DEBUG) {
                // Only in debug builds: when sort and search are both visible a marker is stored
                // through setUserId.
                if (sortGroup.isVisible() && menuItem.isVisible()) {
                    ContentApplication.setUserId("Sort Menu Weirdness");
                }
            }
        }

    }

    /**
     * Rebuilds the options menu and returns early without an activity, when this is not the
     * current fragment, or when container or menu is null. Selection mode hides everything except
     * the range passed to setSortGroupEnabled; search mode hides everything. Otherwise the shared
     * configuration runs first and each later call overrides visibility, so the order of these
     * calls matters.
     */
    public void updateMenu(Menu menu) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        if (isCurrentFragment() == false)
            return;

        Browsable container = getContainer();
        if (container == null) {
            return;
        }

        if (menu == null) {
            return;
        }

        int containerType = container.getCount();

        if (isSelectionMode()) {
            MenuHelper.setAllMenuItemsVisible(menu, false);

            setSortGroupEnabled(menu, true);

            // Container type 60 additionally hides the selection option while selecting.
            if (containerType == 60) {
                menu.findItem(R.id.selection_option).setVisible(false);
            }

            return;

        }

        if (isSearchExpanded() == true) {
            MenuHelper.setAllMenuItemsVisible(menu, false);
            return;
        }

        // The browser's base configuration comes first, because the following calls hide or reveal
        // items on top of it.
        MediaLibraryBrowser.configureMenu(activity, menu);

        hideSearchItems(menu);
        // Passing false hides the items ordered 1190 through 1199, which only selection mode
        // shows.
        setSortGroupEnabled(menu, false);

        menu.setGroupVisible(R.id.hidden_group, false);

        prepareSortMenu(activity, menu, container, container);

        // Entity and container are the same object and showSongOptions is true, so the
        // container-level items are chosen and most per-item entries stay hidden.
        updateItemMenu(activity, menu, container, container, true);

        updateImportExportMenu(activity, menu, container, container);

        if (DEBUG) {
            menu.setGroupVisible(R.id.debug_group, true);
        }
    }

    public MediaListFragment() {
    }

    /**
     * Reads the share flag from argument "arg_shr", false when there are no arguments, and enables
     * the options menu so onCreateOptionsMenu and onPrepareOptionsMenu run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onCreate() : " + getTag());

        reloadRequired = true;
        shareMode = getArguments() != null && getArguments().getBoolean("arg_shr", false);

        setHasOptionsMenu(true);

    }

    /**
     * Returns null when the fragment is detached from its activity.
     */
    public MediaControllerCompat getMediaController() {
        FragmentActivity activity = getActivity();
        return activity != null ? MediaControllerCompat.getMediaController(activity) : null;
    }

    /**
     * The container's device decides the provider; getContainer() must not be null here.
     */
    MediaLibraryProvider getProvider() {
        DeviceRecord source = getContainer().getParent();
        return RendererRegistry.getRenderer(source);
    }


    /**
     * Keeps the menu for the expand listeners and the collapse helpers, inflates it once and
     * reattaches both expand listeners each time the menu is created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Stored even when there is no activity, so optionsMenu always refers to the most recent
        // menu.
        this.optionsMenu = menu;

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // Inflate only when the menu does not hold these items yet
        if (menu.findItem(R.id.sort_menu) == null) {
            inflater.inflate(R.menu.media_list_menu, menu);
        }

        attachSearchListener(menu);
        attachSelectListener(menu);

    }

    public ListItemListener getListener() {
        return itemListener;
    }

    /**
     * Inflates the list layout, installs the subclass adapter with a linear layout manager
     * (setupLayoutManager can replace it later), hides the fast scroller until a type is known,
     * and wires the error button. The button's behaviour depends on the tag written by showError.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (DEBUG) {
            Logger2.info(TAG, "LIFECYCLE: onCreateView()");
        }

        View rootView = inflater.inflate(R.layout.fragment_media_list, container, false /*attachToRoot*/);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(createAdapter(recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
        if (fastScroller != null) {
            fastScroller.setRecyclerView(recyclerView);
            if (fastScroller.getHandle() == null) {
                // Sets the scroller's own views only when it has no handle yet.
                fastScroller.setViews(R.layout.fast_scroller_view, R.id.fast_scroller_handle, R.id.fast_scroller_bubble);
            }
            setScrollerVisible(rootView, false);
        }

        loadingView = rootView.findViewById(R.id.loading_view);
        statusText = (TextView) loadingView.findViewById(R.id.loading_status);

        errorView = rootView.findViewById(R.id.error_view);
        errorText = (TextView) errorView.findViewById(R.id.error_text);
        errorButton = (Button) errorView.findViewById(R.id.error_button);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // Tag handling: null (no error shown yet) reloads, the reconnect id asks the host
                // to retry, and the grant id requests permission. Any other value, including 0 or
                // an error string id, reloads.
                Integer actionId = (Integer) v.getTag(R.id.error_action_tag);
                if (actionId == null) {
                    loadMusicData2(true);
                }
                else if (actionId == R.string.action_reconnect) {
                    if (getListener() != null) {
                        getListener().onRetry();
                    }
                }
                else if (actionId == R.string.action_grant_permission) {
                    // When a request was started the reload waits for onRequestPermissionsResult;
                    // otherwise, already granted or not local, it reloads now.
                    boolean requesting = requestStoragePermission();
                    if (requesting) {
                        return;
                    }
                    loadMusicData2(true);
                }
                else {
                    loadMusicData2(true);
                }

            }
        });

        return rootView;
    }

    /**
     * True when the saved layout type equals the default one. Without an activity it returns true
     * after assertFail, which isCurrentFragment then uses as is.
     */
    private boolean isSameQuery() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            ContentApplication.assertFail();
            return true;
        }

        String savedLayoutType = SettingsCache.getLayoutType(activity);
        String defaultLayoutType = SettingsCache.getDefaultLayoutTypeName(activity);
        boolean sameQuery = TextUtils.equals(savedLayoutType, defaultLayoutType);
        return sameQuery;
    }

    /**
     * Types above 50 get the fast scroller: 51 shows it, 50 hides it, and hiding also re-enables
     * the normal scroll bar.
     */
    protected void updateScrollerForType(int type) {
        boolean visible = (type > 50);
        setScrollerVisible(getView(), visible);
    }

    /**
     * Number of leading rows that span a full grid row; subclasses with header rows override it.
     */
    public int getHeaderCount() {
        return 0;
    }

    /**
     * Installs a grid or list layout manager. In a grid the column count comes from the album or
     * folder grid setting, chosen by the album_grid boolean resource; a value below 1 falls back
     * to the grid_columns integer. Example: 2 headers and 3 columns make positions 0 and 1 span 3
     * and every later position span 1.
     */
    public void setupLayoutManager() {

        Context context = getActivity();
        if (context == null )
            return;

        LinearLayoutManager layoutManager = null;
        if (usesGrid()) {
            // Copied into finals so the anonymous span lookup can read them.
            final int originalSpacers = getHeaderCount();
            int gridStyle;

            if (context.getResources().getBoolean(R.bool.album_grid)) {
                gridStyle = SettingsCache.getAlbumGridStyle(getActivity());
            }
            else {
                gridStyle = SettingsCache.getFolderGridStyle(getActivity());
            }

            if (gridStyle < 1) {
                int defaultColumns = getResources().getInteger(R.integer.grid_columns);
                gridStyle = defaultColumns;
            }


            final int spanCountV = gridStyle;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), gridStyle);
            layoutManager = gridLayoutManager;

            // Header rows span the full width
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    if (position < originalSpacers) {
                        return spanCountV;
                    }
                    return 1;

                }
            });
        }
        else {
            layoutManager = new LinearLayoutManager(getActivity());

            // The list branch also adds a divider decoration between rows.
            recyclerView.addItemDecoration(new DividerDecoration(getActivity().getApplicationContext()));
        }

        if (recyclerView == null) {
            ContentApplication.assertFail();
            return;
        }

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(false);
    }


    /**
     * Subclasses return false to get the linear layout with dividers.
     */
    public boolean usesGrid() {
        return true;
    }

    protected boolean isErrorVisible() {
        return (errorView.getVisibility() == View.VISIBLE);
    }

    protected boolean isSelectionMode() {
        return (selectMap != null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (DEBUG) {
            Logger2.info(TAG, "LIFECYCLE: onPrepareOptionsMenu(), FRAG=" + getFragmentId());
        }
        super.onPrepareOptionsMenu(menu);
        updateMenu(menu);
    }

    /**
     * Shows or hides the fast scroller and its track together, and enables the default vertical
     * scroll bar only while the fast scroller is hidden, so one indicator is visible at a time.
     * Without a fast scroller in the layout it does nothing.
     */
    private void setScrollerVisible(View rootView, boolean visible) {
        if (rootView == null) {
            ContentApplication.assertFail();
            return;
        }
        if (fastScroller != null) {
            fastScroller.setVisibility(visible ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.fast_scroller_track).setVisibility(visible ? View.VISIBLE : View.GONE);
            recyclerView.setVerticalScrollBarEnabled(!visible);
        }
    }

    /**
     * Handles only request code 1. At most one dialog appears: for the first denial, when a
     * rationale should be shown for the first permission, only a "Denied" analytics value is
     * stored; otherwise a message naming the photos, music and audio, or storage permission is
     * shown according to the denied permission and the API level. An empty grantResults leaves
     * isAllAllowed true, so the granted branch runs.
     */
    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions,
                                            int[] grantResults) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (requestCode != 1) {
            return;
        }

        boolean isAllAllowed = true;

        for (int i = 0; i < grantResults.length; i++) {

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (isAllAllowed) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                        AnalyticsTracker.create(activity).setUserProperty("EXTERNAL_STORAGE", "Denied");
                    }
                    // Permission was denied by the user
                    else if (i < permissions.length) {
                        // The same index into permissions as into grantResults, guarded by the
                        // bounds check above.
                        String permission = permissions[i];
                        String message;
                        if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                            message = "Please enable the Photos permission using the Android Settings app. Go to Applications -> Hi-Fi Cast -> Permissions" +
                                    "\n\nHi-Fi Cast requires this to display album art on the lock screen and in notifications.";
                        }
                        else if (Build.VERSION.SDK_INT >= 33) {
                            message = "Please enable the Music & Audio permission using the Android Settings app. Go to Applications -> Hi-Fi Cast -> Permissions";
                        }
                        else {
                            message = "Please enable the Storage permission using the Android Settings app. Go to Applications -> Hi-Fi Cast -> Permissions";
                        }
                        DialogHelper.showMessage(activity, message);
                    }
                    // Should never happen
                    else {
                        ContentApplication.assertFail();
                        DialogHelper.showMessage(activity, "Please enable the storage permission using the Android Settings app. Go to Applications -> Hi-Fi Cast -> Permissions");
                    }
                }
                // Cleared after the first denial, so later denials in the same result add no
                // further dialogs.
                isAllAllowed = false;
            }
        }

        // With every permission granted the host is told to restart, and a "Granted" analytics
        // value is stored.
        if (isAllAllowed) {
            if (getListener() != null) {
                getListener().onStorageGranted();
            }
            else {
                ContentApplication.assertFail();
            }
            AnalyticsTracker.create(activity).setUserProperty("EXTERNAL_STORAGE", "Granted");
        }
    }

    /**
     * Forces a full reload now; used by the refresh receiver when its event matches this
     * container.
     */
    protected void reloadData() {
        reloadRequired = true;
        loadMusicData2(true);
    }

    /**
     * Static, so it is shared by every instance in the process: handleLoadFinished asks for
     * permission automatically only once, and later permission errors just show the grant button.
     */
    private static boolean permissionAsked = true;

    @Override
    public void onResume() {
        super.onResume();

        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onResume(), FRAG="+getFragmentId());
        // Sets started only if onStart has not already done so; no load is triggered here.
        if (started == false) {
        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: mStarted=false, FRAG="+getFragmentId());
            started = true;
        }

    }

    public abstract boolean isNavigable();

    /**
     * Registers the refresh receiver for "ml_ba" while started, then tries to load; onStop
     * unregisters it, so refresh broadcasts are missed while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onStart(), FRAG="+getFragmentId());

        started = true;
        IntentFilter iF = new IntentFilter("ml_ba");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(refreshReceiver, iF);

        tryLoadData();
    }

    /**
     * Called by the host once its connection is ready. Whichever of this and onStart comes second
     * triggers the load through tryLoadData.
     */
    public void onConnected() {
        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onConnected, FRAG="+getFragmentId());
        connected = true;

        tryLoadData();
    }

    /**
     * Clearing started blocks tryLoadData until the next onStart. The playback callback is
     * unregistered and set to null so tryLoadData installs a new one, while mediaController keeps
     * its last value.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onStop(), FRAG="+getFragmentId());
        started = false;

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver);

        // Remove subscription
        if(mediaController != null && mediaCallback != null) {
            if(DEBUG) Logger2.info(MediaListFragment.TAG, "UnInstalling MediaControllerCompat.Callback: FRAG="+getFragmentId());
            mediaController.unregisterCallback(mediaCallback);
            mediaCallback = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onCreateLoader(), FRAG="+getFragmentId());

        return createLoader(id, args);
    }

    /**
     * The cast fails at runtime if the loader delivers anything other than an EntityCursor.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {

        handleLoadFinished(loader, (EntityCursor) data);
    }

    /**
     * A new adapter replaces the one holding the reset cursor, and the reload flag makes the next
     * tryLoadData load again.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {

        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onLoaderReset(), FRAG="+getFragmentId());
        refreshAdapter();

        reloadRequired = true;
    }

    /**
     * Checks run in a fixed order: a null cursor or a wrapper without a source shows the generic
     * loading error; a permission error asks once and shows the grant button; an error message is
     * shown as is; a non-zero error code shows its string. Only a cursor that passes all of these
     * reaches bindData.
     */
    public void handleLoadFinished(androidx.loader.content.Loader loader, EntityCursor data) {

        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onLoadFinished: cursor.getCount()="+(((data == null)) ? "NULL" : data.getCount())+", FRAG="+getFragmentId());

        // Data finished loading but no cursor was returned
        if (data == null) {
            showErrorResId(R.string.error_loading);
            return;
        }

        PagingCursor pagingCursor = wrapCursor(data).getSource();
        if (pagingCursor == null) {
            showErrorResId(R.string.error_loading);
            return;
        }

        // The permission check comes before the message check, so a permission error always gets
        // the grant button even if a message is also set.
        if (pagingCursor.getErrorCode() == R.string.error_permission_required ) {
            if (permissionAsked) {
                requestStoragePermission();
                permissionAsked = false;
            }
            showErrorWithAction(pagingCursor.getErrorCode(), R.string.action_grant_permission);
        }
        else if (pagingCursor.getErrorMessage() != null) {
            showErrorMessage(pagingCursor.getErrorMessage());
        }
        else if (pagingCursor.getErrorCode() != 0) {
            showErrorResId(pagingCursor.getErrorCode());
        }

        else {
            bindData(loader, data);
        }
    }

    /**
     * Subclasses wrap the raw cursor; handleLoadFinished reads the paging source and its error
     * fields from the result.
     */
    protected abstract ResultCursor wrapCursor(Cursor cursor);

    /**
     * A new adapter drops every row bound to the old data; showError and showMessageRes call it so
     * stale rows cannot reappear.
     */
    public void refreshAdapter() {
        if (recyclerView != null) {
            recyclerView.setAdapter(createAdapter(recyclerView));
        }
    }

    protected abstract RecyclerView.Adapter createAdapter(RecyclerView recyclerView);

    public void setListener(ListItemListener listener) {
        this.itemListener = listener;
    }



    /**
     * Decides whether the play item shows for an entity. The provider's isSelectable check runs
     * first and wins over everything else; then sessions, searchable containers on a remote
     * provider and Metadata2 entities are playable. Anything else is playable only when it is the
     * container itself and the view type is 102.
     */
    protected boolean isPlayable(Listing entity) {
        MediaLibraryProvider mediaLibraryProvider = getProvider();

        if (mediaLibraryProvider.isSelectable(entity) == false)
            return false;

        if (entity instanceof Session) {
            return true;
        }

        if (entity instanceof Browsable
            && ( ((Browsable) entity).isSearchable())
            && (mediaLibraryProvider.isRemote() ) ) {
            return true;
        }

        if (entity instanceof Metadata2) {
            return true;
        }
        else {
            return ((entity == getContainer())
                    && (getViewType() == 102));
        }
    }

    /**
     * Shows or hides the menu items whose order numbers fall from 1190 through 1199.
     */
    protected void setSortGroupEnabled(Menu menu, boolean enabled) {
        MenuHelper.setMenuItemsVisibleByOrder(menu, 1190, 1199, enabled);
    }

    /**
     * Sets the per-item entries for an entity. showSongOptions is true for the container-level
     * menu (as updateMenu passes) and false for an item menu, so play, playlist save, export,
     * empty playlist, queue and album art show only for item menus, while select, station and
     * playlist creation show only for container menus.
     */
    protected void updateItemMenu(FragmentActivity activity, Menu menu, Browsable container, Listing entity, boolean showSongOptions) {

        menu.setGroupVisible(R.id.item_group, true);

        MediaLibraryProvider app = RendererRegistry.getRenderer(entity.getParent());

        MenuHelper.setMenuItemVisible(menu, R.id.item_play, (! showSongOptions) && (isPlayable(entity)));

        MenuItem reorderMenu = menu.findItem(R.id.item_reorder);
        // Reordering is decided by the entity's provider, asked with 51 against the current
        // container.
        reorderMenu.setVisible(app.canReorder(getContainer(), entity, 51));

        MenuItem playlistSaveMenu = menu.findItem(R.id.item_save_playlist);
        playlistSaveMenu.setVisible( (! showSongOptions) && (app.isPlaylist(entity)));

        boolean showAddToQueue = false;

        MenuItem exportItemMenu = menu.findItem(R.id.item_export);
        exportItemMenu.setVisible( (! showSongOptions) && (app.canExport(entity)));

        MenuItem emptyPlaylistMenu = menu.findItem(R.id.item_empty_playlist);
        emptyPlaylistMenu.setVisible( (! showSongOptions) && (app.isEmptyItem(entity)));

        // Queue label: an entity whose getCount() is 60 gets the playlist text; otherwise a
        // container of 60 gets the from-playlist text; otherwise the plain add-to-queue text.
        if ((! showSongOptions) && (app.isPlayable(entity))) {
            String queueStr = activity.getString(R.string.add_to_queue);
            if (entity.getCount() == 60) {
                queueStr = activity.getString(R.string.add_playlist_to_queue);
            }
            else if (container.getCount() == 60) {
                queueStr = activity.getString(R.string.add_from_playlist_to_queue);
            }
            MenuHelper.setMenuItemTitle(menu, R.id.item_add_to_queue, queueStr);
            showAddToQueue = true;
        }

        MenuHelper.setMenuItemVisible(menu, R.id.item_add_to_queue, showAddToQueue);

        MenuHelper.setMenuItemVisible(menu, R.id.item_remove, app.canRemove(entity));

        boolean deviceUpnp = container.getParent().isUpnp();

        boolean trackSg = entity instanceof TrackInfo;
        // Only tracks show this item, and on a UPnP device its title switches to the device text.
        if (trackSg) {
            MenuItem setVolume = menu.findItem(R.id.item_track);
            if (deviceUpnp) {
                setVolume.setTitle(getString(R.string.track_action_device));
            }
        }
        menu.findItem(R.id.item_track).setVisible(trackSg);


        boolean showBitmaps = false;
        // Album art shows for item menus when selectArtUri finds a URI for the entity.
        if ((! showSongOptions) && (BaseMediaItem.selectArtUri(entity, true) != null)) {
            showBitmaps = true;
        }
        MenuHelper.setMenuItemVisible(menu, R.id.item_album_art, showBitmaps);



        int containerType = container.getCount();

        // sourceUpnp holds isUpnp() of the entity's source and is read only when the
        // container's device is not UPnP. sourceEditable is read only when both are false, so
        // favorites never show for UPnP or metadata sources.
        boolean sourceEditable = false;
        boolean sourceUpnp = false;

        if (deviceUpnp == false) {
            sourceUpnp = entity.getParent().isUpnp();
            if (sourceUpnp == false) {
                sourceEditable = (entity.getParent().isLocal());
            }
        }

        // Example: a container menu on a non-UPnP device whose entity source is UPnP, in a
        // navigable fragment, shows select_items.
        boolean showFunctions = (showSongOptions)
                && (sourceUpnp || deviceUpnp)
                && ((isNavigable() == true) || (this instanceof  SearchResultFragment));
        MenuHelper.setMenuItemVisible(menu, R.id.select_items, showFunctions);

        // Station adding needs the container menu, a UPnP device and container type 51 or 60.
        boolean showPlaylistAdd = ((showSongOptions)
                && (deviceUpnp && ((containerType == 51) || (containerType == 60))));
        MenuHelper.setMenuItemVisible(menu, R.id.add_station, showPlaylistAdd);

        // Playlist creation appears only in the container menu of a type 53 container.
        boolean showCreate = (showSongOptions)
                && (containerType == 53);
        MenuHelper.setMenuItemVisible(menu, R.id.create_playlist, showCreate);

        ///////////////
        // FILE INFO
        ///////////////

        boolean showFileInfo = (! showSongOptions)
                && (entity != container)
                && (containerType == 60)
                && (sourceUpnp);
        // Because sourceUpnp stays false when the device is UPnP, file info needs a non-UPnP
        // device with a UPnP entity source, an item menu, a type 60 container, and an entity other
        // than the container.
        MenuHelper.setMenuItemVisible(menu, R.id.item_file_info, showFileInfo);

        ///////////////
        // PLAY COUNT
        ///////////////

        boolean showPlayCount = (! showSongOptions)
                && (sourceUpnp)
                && (entity instanceof TrackInfo)
                && (((TrackInfo) entity).getPlayCount() != -1)
                && (containerType != 2);
        // Play count is hidden when the track reports -1 and for container type 2; it has the same
        // device and source condition as file info.
        MenuHelper.setMenuItemVisible(menu, R.id.item_play_count, showPlayCount);

        ///////////////
        // FILE SIZE
        ///////////////


        boolean showFileSize = (! showSongOptions)
                && (sourceUpnp)
                && (entity instanceof TrackInfo)
                && (((TrackInfo) entity).getSizeBytes() != -1)
                && (containerType != 4);
        // File size is hidden when the track reports -1 and for container type 4.
        MenuHelper.setMenuItemVisible(menu, R.id.item_file_size, showFileSize);

        ///////////////
        // FAVORITES
        ///////////////


        boolean showAlbumFavorite = (! showSongOptions)
                && (entity instanceof TrackInfo)
                && (sourceEditable)
                && (PreferenceUtils.isAlbumFavorite(activity, app.getSource()));
        // Favorites need an item menu on a track whose source is local with neither device nor
        // source UPnP, plus the preference for the provider's source being set.
        MenuHelper.setMenuItemVisible(menu, R.id.item_album_favorite, showAlbumFavorite);

        boolean showArtistFavorite = (! showSongOptions)
                && (entity instanceof TrackInfo)
                && (sourceEditable)
                && (PreferenceUtils.isArtistFavorite(activity, app.getSource()));
        MenuHelper.setMenuItemVisible(menu, R.id.item_artist_favorite, showArtistFavorite);

    }

    /**
     * Chooses import and export entries from the entity's own type and device, not the
     * container's. UPnP devices get the plain pair: import for 50, 53 or 51, export for 60 or 51,
     * with export removed for remote devices. Non-UPnP, non-remote devices get the "all" pair for
     * the same types. Example: entity type 51 on a local, non-UPnP device shows
     * import_container_all and export_container_all and hides the plain pair.
     */
    protected void updateImportExportMenu(FragmentActivity activity, Menu menu, Browsable container, Listing entity) {

        menu.setGroupVisible(R.id.impex_group, true);

        int containerTypeV = entity.getCount();
        DeviceRecord devices = entity.getParent();

        boolean deviceUpnp = devices.isUpnp();

        boolean deviceRemote = devices.isRemote();

        boolean showImport = (deviceUpnp)
                && ((containerTypeV == 50)
                || (containerTypeV == 53)
                || (containerTypeV == 51));


        MenuHelper.setMenuItemVisible(menu, R.id.import_container, showImport);

        boolean showExport = (deviceUpnp)
                && ((containerTypeV == 60)
                   || (containerTypeV == 51));
        if (devices.isRemote()) {
            showExport = false;
        }

        MenuHelper.setMenuItemVisible(menu, R.id.export_container, showExport);

        showImport = (! deviceUpnp)
                 && (!deviceRemote)
                 && ((containerTypeV == 50) || (containerTypeV == 53) || (containerTypeV == 51));

        MenuHelper.setMenuItemVisible(menu, R.id.import_container_all, showImport);

        showExport = (! deviceUpnp)
                && (!deviceRemote)
                && ((containerTypeV == 60) || (containerTypeV == 51));

        MenuHelper.setMenuItemVisible(menu, R.id.export_container_all, showExport);

        // Artwork caching shows only for type 60 on a UPnP device.
        MenuHelper.setMenuItemVisible(menu, R.id.cache_artwork, (containerTypeV == 60) && (devices.isUpnp()));
    }

    /**
     * Only hides items, never shows them, so it must run after something has made items visible. A
     * track hides the non-track option and anything else hides the track option; a UPnP device
     * also hides track and local options, and for containers the local container items as well.
     */
    protected void hideUnusedItems(Menu menu, Browsable container, Listing mle) {

        boolean deviceUpnp = container.getParent().isUpnp();

        if (! (mle instanceof TrackInfo)) {
            MenuItem mi = menu.findItem(R.id.item_track_option);
            mi.setVisible(false);
        }
        else {
            MenuItem mi = menu.findItem(R.id.item_non_track_option);
            mi.setVisible(false);
        }

        if (deviceUpnp) {

            MenuItem mi2 = menu.findItem(R.id.item_track_option);
            mi2.setVisible(false);

            mi2 = menu.findItem(R.id.item_local_option);
            mi2.setVisible(false);

            if (mle instanceof Browsable) {
                mi2 = menu.findItem(R.id.item_local_container_option);
                mi2.setVisible(false);

                mi2 = menu.findItem(R.id.item_non_track_option);
                mi2.setVisible(false);

                mi2 = menu.findItem(R.id.item_local_container_action);
                mi2.setVisible(false);
            }
        }

        boolean showActions = BaseMediaItem.selectArtUri(mle, true) != null;

        if (! showActions) {
            MenuItem mi2 = menu.findItem(R.id.item_album_art);
            mi2.setVisible(false);
        }

    }

    /**
     * Drag handles up and down moves and swipe handles right. onMove swaps cursor rows live during
     * a drag, clearView sends the final position to the provider when the interaction ends, and
     * onSwiped asks the provider to delete a track. Each method does nothing unless the adapter is
     * a MediaContainerFragment.ContainerAdapter.
     */
    public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        public SwipeCallback() {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.RIGHT);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            if (DEBUG) Logger2.info(TAG, "Entering onSwiped()");

            // Reads the fragment's recyclerView field, which is null after onDestroy.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (!(adapter instanceof MediaContainerFragment.ContainerAdapter)) {
                return;
            }
            CursorPagingAdapter a = (MediaContainerFragment.ContainerAdapter) adapter;

            // Adapter positions include header rows, so they are converted to cursor positions
            // before any cursor access.
            int cursorPos = a.toDataPosition(viewHolder.getAdapterPosition());
            AsyncPagingCursor cursor = a.getDataSource();

            // Sanity checks
            if (!cursor.isRowLoaded(cursorPos)) {
                return;
            }
            if (!cursor.moveToPosition(cursorPos)) {
                return;
            }

            if (DEBUG) Logger2.info(TAG, "  cursorPos=" + cursor);

            // Column 0 of the paging cursor holds the entity object; only tracks can be swiped
            // away.
            Listing entity = (Listing) cursor.getObject(0);
            if (!(entity instanceof TrackInfo)) {
                return;
            }
            if (DEBUG) Logger2.info(TAG, "  title=" + entity.getTitle());

            FragmentActivity activity = getActivity();
            if (activity != null) {
                MediaLibraryProvider provider = RendererRegistry.getRenderer(entity.getParent());
                // Deletion is a request to the entity's provider with a one-element list and
                // false; the list is left unchanged here.
                provider.requestDelete(activity, getContainer(), Collections.singletonList(entity), false);
            }

            if (DEBUG) Logger2.info(TAG, "Leaving onSwiped()");

        }

        /**
         * Runs when the drag ends, with the row already at its new place after onMove. It reads
         * the entity there and its neighbours, which are null at either end of the list, so the
         * provider can put the entity between them. If a neighbour that should exist is not
         * loaded, it logs and leaves without reordering.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

            if (DEBUG) Logger2.info(TAG, "Entering clearView()");

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (!(adapter instanceof MediaContainerFragment.ContainerAdapter)) {
                return;
            }
            MediaContainerFragment.ContainerAdapter a = (MediaContainerFragment.ContainerAdapter) adapter;

            int fromAdapterPos = viewHolder.getAdapterPosition();
            int fromIndex = a.toDataPosition(fromAdapterPos);

            ItemCursor itemCursor = a.getAdapter2();

            Listing entityToMove = itemCursor.getItemAt(fromIndex);
            if (entityToMove == null) {
                Logger2.error(TAG, "Cannot move: entityToMove==null");
                return;
            }
            if (DEBUG) Logger2.info(TAG, "  entityToMove: " + entityToMove.getTitle());

            Listing prevEntity = null;
            if (fromIndex >= 1) {
                prevEntity = itemCursor.getItemAt(fromIndex - 1);
                if (prevEntity == null) {
                    Logger2.error(TAG, "Cannot move: prevEntity==null");
                    return;
                }
            }
            if (DEBUG) Logger2.info(TAG, "  prevEntity: " + (prevEntity == null ? "NULL" : prevEntity.getTitle()));

            Listing nextEntity = null;
            if (fromIndex < itemCursor.getCount() - 1) {
                nextEntity = itemCursor.getItemAt(fromIndex + 1);
                if (nextEntity == null) {
                    Logger2.error(TAG, "Cannot move: nextEntity==null");
                    return;
                }
            }
            if (DEBUG) Logger2.info(TAG, "  nextEntity: " + (nextEntity == null ? "NULL" : nextEntity.getTitle()));

            // Save these in final variables so they can be accessed by the background task
            final Listing entity = entityToMove;
            final Listing prev = prevEntity;
            final Listing next = nextEntity;

            // The provider call runs off the main thread, using the final copies made above.
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    DeviceRecord source = entity.getParent();
                    RendererRegistry.getRenderer(source).reorderItem(getContainer(), entity, prev, next);
                }
            });

            super.clearView(recyclerView, viewHolder);
        }

        /**
         * Moves a row one step at a time with adjacent swaps, so every row between the two
         * positions shifts by one, matching notifyItemMoved. Example: from 2 to 5 swaps (2,3),
         * (3,4), (4,5); the dragged row ends at 5 and rows 3 to 5 each move up one. Positions that
         * fall on headers or outside the cursor are rejected.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            boolean result = false;

            // Get the 'adapter' positions
            int fromAdapterPos = viewHolder.getAdapterPosition();
            int toAdapterPos = target.getAdapterPosition();

            // A holder without a current layout position reports a negative adapter position; the
            // move is refused.
            if (fromAdapterPos < 0 || toAdapterPos < 0) {
                return false;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (!(adapter instanceof MediaContainerFragment.ContainerAdapter)) {
                return false;
            }
            CursorPagingAdapter a = (MediaContainerFragment.ContainerAdapter) adapter;

            // Convert the 'adapter' positions to the cursor positions
            int fromDataPos = a.toDataPosition(fromAdapterPos);
            int toDataPos = a.toDataPosition(toAdapterPos);
            PagingCursor cursor = a.getDataSource();

            if (fromDataPos < 0
                    || fromDataPos >= cursor.getCount()
                    || toDataPos < 0
                    || toDataPos >= cursor.getCount()) {
                return false;
            }

            Logger2.info(TAG, "onMove => cursor.swap(): from=" + fromDataPos + ", to=" + toDataPos);

            if (fromDataPos < toDataPos) {
                for (int i = fromDataPos; i < toDataPos; i++) {
                    cursor.swapRows(i, i + 1);
                }
            } else {
                for (int i = fromDataPos; i > toDataPos; i--) {
                    cursor.swapRows(i, i - 1);
                }
            }

            Logger2.info(TAG, "onMove => adapter.notifyItemMoved(): from=" + fromAdapterPos + ", to=" + toAdapterPos);

            adapter.notifyItemMoved(fromAdapterPos, toAdapterPos);

            result = true;

            return result;
        }

    }

    /**
     * Created together in initItemTouch and cleared together in releaseItemTouch; a null
     * touchCallback means item touch is off.
     */
    protected SwipeCallback touchCallback = null;
    protected ItemTouchHelper touchHelper = null;

    /**
     * Collapsing the action view runs the search listener's collapse handler, which does the
     * cleanup.
     */
    private void collapseSearch() {
        if (isSearchExpanded()) {
            MenuItem  searchActionMenuItem = optionsMenu.findItem(R.id.search_action);
            if (searchActionMenuItem != null) {
                searchActionMenuItem.collapseActionView();
            }
        }
    }

    /**
     * Does nothing unless selection mode is active and the menu still exists.
     */
    private void collapseSelect() {
        if (selectMap != null) {
            if (optionsMenu == null) {
                return;
            }
            MenuItem selectMenuItem = optionsMenu.findItem(R.id.select_action);
            if (selectMenuItem != null) {
                selectMenuItem.collapseActionView();
            }
        }
    }

    /**
     * Changed only by the search action's expand listener.
     */
    private boolean searchExpanded = false;

    protected boolean isSearchExpanded() {
        return searchExpanded;
    }


    /**
     * Safe to call repeatedly: a helper is created and attached only when none exists.
     */
    private void initItemTouch() {
        if (touchCallback == null) {
            touchCallback = new SwipeCallback();
            touchHelper = new ItemTouchHelper(touchCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Attaching to null detaches the helper from the list before both references are dropped.
     */
    private void releaseItemTouch() {
        if (touchHelper != null) {
            // Clear previous value
            touchHelper.attachToRecyclerView(null);

            touchHelper = null;
            touchCallback = null;
        }
    }

    /**
     * Only the current fragment handles menu taps, so with several list fragments alive only one
     * reacts. Branches that do not return fall through to the sort lookup at the end, where any id
     * in the sort map applies that order and everything else returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    if (isCurrentFragment() == false)
        return false;

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

		    if (item.getItemId() == R.id.clear_cache) {
            GlideHelper.clearCache(activity.getApplicationContext());
		// Uses the current renderer rather than the container's provider, then reloads to fetch
		// fresh data.
		MediaLibraryProvider mediaLibraryProvider = RendererRegistry.getCurrentRenderer();
		mediaLibraryProvider.clearCache();
            loadMusicData2(true);
            return true;

		    } else if (item.getItemId() == R.id.session_menu) {
			if (mediaInfo != null) {
				if (activeSession == null) {
					// A new store keyed by the container's filter is turned on, and the reload
					// that follows uses it.
					pendingSession = new PreferencesStore(activity.getApplicationContext(), getContainer().getFilter(), mediaInfo);
					pendingSession.turnOn();
				}
				else {
					activeSession.turnOff();
					pendingSession = null;
				}
				loadMusicData2(true);
            }
			else {
				ContentApplication.assertFail();
			}
			return true;

		} else if (item.getItemId() == R.id.add_station) {
            Browsable adapterContainer = getContainer();
            // Only Timed containers open the station dialog; the tap is consumed either way.
            if (adapterContainer instanceof Timed) {
                AddStationDialog.newInstanceForContainer((Timed) adapterContainer).show(activity.getSupportFragmentManager(), "addstation");
            }
            return true;

		} else if (item.getItemId() == R.id.export_container) {

            // The boolean picks the plain entry (false) or the "all" entry (true); the import
            // branches below follow the same pattern.
            ExportFromContainerActivity.launch(activity, getContainer(), false);

            return true;

		} else if (item.getItemId() == R.id.export_container_all) {

            ExportFromContainerActivity.launch(activity, getContainer(), true);

            return true;

		} else if (item.getItemId() == R.id.import_container) {

            ImportIntoContainerActivity.launch(activity, getContainer(), false);

            return true;

		} else if (item.getItemId() == R.id.import_container_all) {

            ImportIntoContainerActivity.launch(activity, getContainer(), true);

			return true;


        } else if (item.getItemId() == R.id.search_action) {
            // Expanding runs the search expand listener, which closes selection and attaches item
            // touch.
            item.expandActionView();

            return true;

        } else if (item.getItemId() == R.id.create_playlist) {
            Browsable browsable = getContainer();
            if (browsable instanceof Timed) {

                CreatePlaylistDialog.newPlaylistInstance((Timed) browsable).show(activity.getSupportFragmentManager(), "createplaylistcontainer");
            }
            return true;

        } else if (item.getItemId() == R.id.search_menu) {
            // Opens search from the overflow entry; with no return here it falls through to the
            // sort lookup, which finds nothing and returns false.
            if (optionsMenu != null) {
                MenuItem item1 = optionsMenu.findItem(R.id.search_action);
                if (item1 != null) {
                    item1.expandActionView();
                }
            }

        } else if (item.getItemId() == R.id.select_items) {
            // Returning false leaves this item to other handlers, such as the activity.
            return false;
        } else if (item.getItemId() == R.id.cache_artwork) {

            // Artwork caching starts on a background thread only after the user accepts the
            // confirmation.
            DialogHelper.showConfirm(getContext(), null, getString(R.string.cache_artwork_prompt),
                    getString(R.string.cache_artwork_accept),
                    getString(R.string.cache_artwork_decline),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ThreadUtils.executeBackground(new Runnable() {
                                @Override
                                public void run() {
                                    getProvider().cacheArtwork(getContainer());
                                }
                            });

                        }
                    }
            );
        }

        // Sort items are recognized only through the same map that setSortItemChecked uses.
        String itemStr = (String) getSortMap().get(item.getItemId());
        if (itemStr != null) {
            applySort(item, itemStr);
            return true;
        }

        return false;
    }

    /**
     * Drops the listener, views, session state and menu so a destroyed fragment holds no
     * references to them; showError returns early once loadingView is null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(DEBUG) Logger2.info(MediaListFragment.TAG, "LIFECYCLE: onDestroy(), FRAG="+getFragmentId());

        itemListener = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        fastScroller = null;
        loadingView = null;
        statusText = null;
        errorView = null;
        errorText = null;
        errorButton = null;

        activeSession = null;
        pendingSession = null;
        mediaInfo = null;
        optionsMenu = null;
    }


    /**
     * Loads only when both connected and started are true, so it is called from onStart and
     * onConnected and the later one does the work. With reloadRequired it calls loadMusicData2;
     * otherwise it only rebinds rows. While started it also installs one MediaController callback,
     * which onStop removes.
     */
    protected void tryLoadData() {

        if(DEBUG) {
            Logger2.info(MediaListFragment.TAG, "LIFECYCLE: tryAndLoadMusicData: mConnected="+connected+", mStarted="+started+", mReloadRequired="+reloadRequired+", FRAG="+getFragmentId()+", ID="+getContainer().getKey()+", this="+this);
            if (isResumed()) {
                if (!started) {
                    Logger2.info(MediaListFragment.TAG, "LIFECYCLE: tryAndLoadMusicData: isResumed() && ! mStarted : FRAG="+getFragmentId()+", this="+this);
                }
            }
        }

        if (connected && started) {

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (reloadRequired) {
                if (DEBUG) {
                    Logger2.info(TAG, "LIFECYCLE:   calling loadMusicData(), FRAG=" + getFragmentId());
                }
                loadMusicData2(reloadOnConnect);

                // Only one load uses the connect flag
                reloadOnConnect = false;
            }
            else {
                if (DEBUG) {
                    Logger2.info(TAG, "LIFECYCLE:   calling notifyDataSetChanged(), FRAG=" + getFragmentId());
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            if (mediaCallback == null) {

                mediaController = MediaControllerCompat.getMediaController(activity);
                if (mediaController != null) {

                    if (DEBUG) {
                        Logger2.info(TAG, "Installing MediaControllerCompat.Callback: FRAG=" + getFragmentId());
                    }

                    // Keeps the play indicator current. A metadata change rebinds every row and
                    // resets the remembered state. A playback change with the same state and queue
                    // item id as last time is ignored; otherwise only the last selected row is
                    // refreshed if it is still the current track, and in every other case the
                    // selection is reset and all rows are rebound.
                    mediaCallback = new MediaControllerCompat.Callback() {

                        // Per-callback memory of the last handled state and queue item id; both
                        // start at 0.
                        int lastState = 0;
                        long lastPosition = 0;

                        @Override
                        public void onMetadataChanged(MediaMetadataCompat metadata) {
                            if (DEBUG) Logger2.debug(TAG, "MediaControllerCompat.Callback.onMetadataChanged(), FRAG=" + getFragmentId());
                            if (recyclerView == null) {
                                return;
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // Resetting both means the next playback update is never filtered as a
                            // duplicate after a track change.
                            lastState = 0;
                            lastPosition = 0;

                        }

                        @Override
                        public void onPlaybackStateChanged(PlaybackStateCompat state) {
                            boolean updateAll = true;
                            if (DEBUG) Logger2.debug("XXX", "MediaControllerCompat.Callback.onPlaybackStateChanged()");

                            if (recyclerView == null) {
                                return;
                            }

                            // Duplicate filter: the same state and the same active queue item id
                            // as last time return without touching the list.
                            if ((state.getState() == lastState)
                                    && (state.getActiveQueueItemId() == lastPosition)) {
                                return;
                            }

                            // The adapter must implement VolumeControl, which supplies the
                            // selection and position helpers used below.
                            VolumeControl adapter = (VolumeControl) recyclerView.getAdapter();
                            if (adapter == null)
                                return;
                            int lastSelectedAdapterPos = adapter.getLastSelectedPosition();
                            // No selection means no row to refresh, and the full refresh is
                            // skipped as well.
                            if (lastSelectedAdapterPos == RecyclerView.NO_POSITION) {
                                if (DEBUG) Logger2.debug("XXX", "lastSelectedAdapterPos == RecyclerView.NO_POSITION: Do nothing");
                                updateAll = false;
                            }
                            else if (lastSelectedAdapterPos == -556) {
                                if (DEBUG) Logger2.debug("XXX", "lastSelectedAdapterPos == RECYCLER_VIEW_UNKNOWN_POSITION");
                            }
                            else {
                                AsyncPagingCursor cursor = adapter.getDataSource();
                                if (cursor == null) {
                                    if (DEBUG) Logger2.error("XXX", "cursor == null");
                                }
                                else {
                                    int lastSelectedCursorPos = adapter.toDataPosition(lastSelectedAdapterPos);

                                    if (lastSelectedCursorPos < 0) {
                                        if (DEBUG) Logger2.error("XXX", "cursorPos < 0");
                                    }
                                    // Paging code: make sure the item is loaded before we access it
                                    else if (!cursor.isRowLoaded(lastSelectedCursorPos)) {
                                        if (DEBUG) Logger2.error("XXX", "isPositionLoaded = false");
                                    }
                                    else {
                                        // The cursor is moved before column 0 is read, and only
                                        // after isRowLoaded confirmed that the row is present.
                                        cursor.moveToPosition(lastSelectedCursorPos);
                                        Listing mle = (Listing) cursor.getObject(0);
                                        if (!(mle instanceof TrackInfo)) {
                                            if (DEBUG) Logger2.error("XXX", "mle is not a track: WTF?");
                                        }
                                        else if (! PlayIconBinder.isCurrentTrack(getMediaController(), (TrackInfo) mle)) {
                                            if (DEBUG) Logger2.error("XXX", "mle is no longer selected");
                                        }
                                        else {
                                            if (DEBUG) Logger2.debug("XXX", "mle is still selected");
                                            if (DEBUG) Logger2.debug("XXX", "adapter.notifyItemChanged(" + lastSelectedAdapterPos + ")");
                                            // Refreshing just this row is enough while it still
                                            // shows the current track.
                                            adapter.notifyItemChanged(lastSelectedAdapterPos);
                                            updateAll = false;
                                        }
                                    }
                                }
                            }

                            // Any case that could not confirm the selected row rebinds everything
                            // and clears the remembered position.
                            if (updateAll) {
                                // Reset the selection back to none
                                adapter.setLastSelectedPosition(RecyclerView.NO_POSITION);
                                adapter.notifyDataSetChanged();
                            }
                            // Recorded after handling, so the next identical update is filtered.
                            lastState = state.getState();
                            lastPosition = state.getActiveQueueItemId();

                        }
                    };

                    mediaController.registerCallback(mediaCallback);
                }
                else {
                    if (DEBUG) Logger2.info(TAG, "NOT Installing MediaControllerCompat.Callback because controller=NULL: FRAG=" + getFragmentId());
                }


            }
        }
    }

    protected abstract androidx.loader.content.Loader createLoader(int id, Bundle args);

    /**
     * Called only with a cursor that passed every error check in handleLoadFinished.
     */
    protected abstract void bindData(androidx.loader.content.Loader loader, EntityCursor data);

    /**
     * Callers here pass true, except tryLoadData, which passes reloadOnConnect.
     */
    protected abstract void loadMusicData2(boolean resume);

    abstract String getFragmentId();

    /**
     * A fragment in fragment_holder is current when the back stack is non-empty, or when it is
     * navigable and the saved layout type differs from the default. A SearchResultFragment outside
     * the container is current only with an empty back stack and the default layout type.
     */
    protected boolean isCurrentFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return false;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        int backCount = fragmentManager.getBackStackEntryCount();
        // Identity comparison with the fragment in fragment_holder. Example: in the holder with an
        // empty back stack, navigable, and the saved layout equal to the default, isSameQuery is
        // true and the result is false.
        if (fragmentManager.findFragmentById(R.id.fragment_holder) == this) {
            if (backCount > 0) {
                return true;
            }
            else if (isNavigable()) {
                if (isSameQuery() == false) {
                    return true;
                }
            }
        }
        else if (this instanceof SearchResultFragment){
            if (backCount <= 0) {
                if (isSameQuery() == true) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reloads when a local broadcast with action "ml_ba" carries event "ml_et_ed" under "ml_etk"
     * and its "ml_esd" extra equals the container's filter. A missing extra never matches because
     * the comparison is called on the filter.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            if ("ml_ba".equals(intent.getAction())) {
                String eventType = intent.getStringExtra("ml_etk");
                if ("ml_et_ed".equals(eventType)) {
                    String subDevice = intent.getStringExtra("ml_esd");

                    if (getContainer().getFilter().equals(subDevice)) {

                        reloadData();
                    }
                }
            }
        }
    };

    /**
     * Needs an AppCompatActivity host; the subclass text is sent as EXTRA_TEXT to the feedback
     * screen, and a null text opens nothing.
     */
    public void openFeedback() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity == false)
            return;

        String logText = getFeedbackText();

        if (logText != null) {

            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            intent.putExtra(Intent.EXTRA_TEXT, logText);
            startActivity(intent);

        }
    }

    protected abstract String getFeedbackText();

    /**
     * Hides both the search and the select action views; either may be absent from the menu.
     */
    protected void hideSearchItems(Menu menu) {
        MenuItem item = menu.findItem(R.id.search_action);
        if (item != null) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.select_action);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Only local sources get a session. The provider header becomes mediaInfo, which makes the
     * session menu appear, and a stored state for this container's filter that is already on
     * becomes pendingSession.
     */
    protected void prepareSession() {

        Context context = getActivity();
        if (context == null)
            return;

        DeviceRecord source = getContainer().getParent();
        if (source.isLocal() == false) {
            return;
        }

        DeviceRecord ds = getContainer().getParent();

        mediaInfo = RendererRegistry.getRenderer(ds).getHeader(getContainer());
        if (mediaInfo != null) {

            PreferencesStore q = new PreferencesStore(context.getApplicationContext(), getContainer().getFilter(), mediaInfo);
            if (q.isOn()) {
                pendingSession = q;
            }

        }

    }

    /**
     * Most menu and playback helpers dereference the result without a null check; updateMenu
     * checks it before using them.
     */
    protected abstract Browsable getContainer();


    /**
     * The error string id also becomes the button tag, so tapping reloads unless that id equals
     * the reconnect or grant action id.
     */
    protected void showErrorResId(int resource) {
        showError(getString(resource), null, resource);
    }

    /**
     * Without a context the fallback text is shown with tag 0, which makes the button reload.
     */
    protected void showErrorWithAction(int errorResource, int actionResource) {
        Context context = getContext();
        if (context != null) {
            showError(context.getResources().getString(errorResource),
                    context.getResources().getString(actionResource),
                    actionResource);

        }
        else {
            showError("Internal error", null, 0);
        }
    }

    protected void showErrorMessage(String error) {
        // Tag 0 with no action text gives a Retry button that reloads.
        showError(error, null, 0);
    }

    /**
     * Does nothing before onCreateView or after onDestroy, when loadingView is null. Otherwise it
     * hides the loading view and list, shows the error text and button (labelled Retry unless
     * action text is given), stores the action id as the tag and drops the old rows.
     */
    protected void showError(String error, String action, int actionResource) {

        if (loadingView == null)
            return;

        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(error);

        errorButton.setVisibility(View.VISIBLE);
        errorButton.setTag(R.id.error_action_tag, (Integer) actionResource);
        if (action == null) {
            errorButton.setText(R.string.action_retry);
        }
        else {
            errorButton.setText(action);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        refreshAdapter();
    }

    /**
     * Like showError but informational: the button is hidden, so the user cannot retry from here.
     */
    protected void showMessageRes(int messageResource) {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(messageResource);
        errorButton.setVisibility(View.GONE);
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        refreshAdapter();
    }

    /**
     * The status line appears only for devices matching "UPNP" and names the provider's owner;
     * other sources show just the loading view.
     */
    protected void showLoading() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        statusText.setVisibility(View.GONE);
        DeviceRecord deviceRecord = getSource();
        if (deviceRecord != null
                && deviceRecord.matchesType("UPNP")) {
            MediaLibraryProvider mediaLibraryProvider = RendererRegistry.getRenderer(deviceRecord);
            String message = statusText.getContext().getString(R.string.loading_from_server, mediaLibraryProvider.getOwnerName());
            statusText.setText(message);
            statusText.setVisibility(View.VISIBLE);
        }

        loadingView.setVisibility(View.VISIBLE);

        errorView.setVisibility(View.GONE);

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

    }

    protected abstract DeviceRecord getSource();

    /**
     * Only switches visibility; the adapter data must already be bound.
     */
    protected void showList() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Types 50, 53 and 60 are always sortable; 51 is sortable only on a local device (true for
     * local, false otherwise); every other type is not.
     */
    protected boolean isSortable() {
        Listing parentContainer = getContainer();

        int type = parentContainer.getCount();

        switch(type) {
            case 50:
            case 53:
            case 60:
                return true;
            case 51:
                if (parentContainer.getParent().isLocal()) {
                    return true;
                }
                else {
                    return false;
                }
            default:
                return false;
        }
    }

}
