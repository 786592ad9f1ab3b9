/*
 * Drives a media library browse screen that shows one of four panels: a tabbed view pager, a
 * holder of stacked browse fragments, a progress panel or a message panel with a retry button.
 * attach looks up the views and registers the preference and back-stack listeners, then either
 * restores saved state or calls reloadTabs. In the default layout reloadTabs restarts the
 * top-level loader, and its result flows through handleLoadFinished into finishLoadChildTabs,
 * which builds the tabs. In any other layout it puts a single fragment in the holder instead. Item
 * clicks and searches push tagged fragments onto the back stack, and the back-stack listener
 * switches between tabs and fragments. Preference changes only set flags, and onResume2 acts on
 * them.
 */
package app.browse;

import com.evdelin.app.upnpcast.R;
import app.media.Browsable;
import app.media.Collection2;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media.MediaSource;
import app.media.Metadata2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdManager;
import app.ads.ToastHelper;

import app.ContentApplication;

import app.dialogs.AddStationDialog2;
import app.dialogs.MediaContainerFragment;
import app.dialogs.MediaListFragment;
import app.dialogs.SearchResultFragment;

import app.image.GlideHelper;

import app.lifecycle.ActivityCallbacks;

import app.media2.ContainerItem;
import app.media2.DeviceLookup;

import app.media3.BaseApplication;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media3.SleepTimer;

import app.media4.CursorItemList;
import app.media4.EntityCursor;
import app.media4.EntityLoader;
import app.media4.ItemCursor;
import app.media4.MediaEntityLoader;

import app.player.RendererRegistry;

import settingsui.SettingsCache;

import app.util.AnalyticsTracker;
import app.util.FragmentUtils;
import app.util.Logger2;
import app.util.PurchaseManager;
import app.util.ServiceGate;
import app.util.ThreadUtils;

import com.evdelin.medialibrary.mediastoreprovider.ui.MediaStoreProviderSettingsActivity;
import com.evdelin.medialibrary.shoutcast.InternetRadioSettingsActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;


import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the header long-press action and the back-button display, and all view work
 * goes through the activity passed to each lifecycle callback or returned by getActivity.
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public abstract class MediaLibraryBrowser extends ActivityCallbacks implements MediaListFragment.ListItemListener,
        LoaderManager.LoaderCallbacks<EntityCursor> {

    private static final String TAG = MediaLibraryBrowser.class.getSimpleName();
    // Gates every debug log call in this class, so logging follows the application's assertion
    // setting.
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    // Saved with the device preferences update id in saveState and compared in attach to decide
    // whether restored fragments are stale.
    private final static String KEY_DEVICE_PREFS_UPDATE_ID = "deviceprefsupdateid";
    // Saved with the layout type so that attach can detect a layout switch made while the activity
    // was gone.
    private final static String KEY_LAYOUT_TYPE = "layouttype";
    // The only loader id that onCreateLoader and handleLoadFinished accept; any other id produces
    // an error loader.
    private static int TOP_LEVEL_LOADER_ID = 1;

    private AppBarLayout mAppBar;

    // Browse UI
    /**
     * Shows progress when displayed.
     */
    private View mProgressWrapper;
    /**
     * Contains the root of the tabbed UI when displayed.
     */
    private View mTabsWrapper;
    /**
     * Contains the TabLayout when displayed.
     */
    private TabLayout mTabLayout;
    /**
     * Contains the ViewPager which holds the tabs when displayed.
     */
    private ViewPager mViewPager;
    /**
     * Holds the browse fragments when displayed.
     */
    private View mFragmentHolder;
    /* Shows error message when displayed. */
    private View mMessageWrapper;
    /* The error message to show. */
    private TextView mMessageText;
    /* The error button to show. */
    private Button mRetryButton;

    // App state
    private boolean mConnected;
    private TabPagerAdapter mPagerAdapter = null;
    // Set when device, selection, update id or layout preferences change, or when restored state
    // no longer matches; onResume2 then clears the back stack and reloads the tabs.
    private boolean mPopBrowseFragmentsOnResume = false;
    // Set only when restoring the default layout with unchanged device state, so that onResume2
    // rebuilds the tabs without clearing the back stack.
    private boolean mRefreshTabsOnResume = false;

    private ViewGroup mTransitionRoot;
    // With the static counter, this limits the test-build auto-open in onResume2 to the first two
    // resumes in the process, because the counter is shared by all instances.
    private final static int RESTORE_LOCAL_CONTENT_ON_FIRST_CHECKS = 2;
    private static int resumeChecks = 0;
    // Interstitial object created in attach, created again in onItemOptions when it is null, shown
    // there and in onResume2, and cleared in detach.
    private AdManager.InterstitialAd mImageLoader;
    private PreferenceChangeListener mPrefsListener;
    private BackStackChangeListener mBackStackChangeListener;
    // Current layout preference value. It is read with the default string in attach but with a
    // null default after a preference change, which makes isDefaultLayout false if the key is
    // removed.
    private String mLayoutType = null;
    private String mLayoutPrefKey = null;
    private String mDefaultLayoutType = null;
    // Cursor that most recently built the tabs; handleLoadFinished skips a second delivery of the
    // same cursor, and every reload, reset or loader destroy clears it.
    private Cursor mPendingCursor;

    // Grows by one on each pushed fragment, so tags run tag0, tag1, tag2 and never repeat within
    // this instance.
    private int mTagCounter = 0;

    // The same tag is used as the fragment tag and as the back-stack entry name, which lets
    // refreshTopFragment and getCurrentBrowseFragment map the top entry back to its fragment
    // through findFragmentByTag.
    private FragmentTransaction addBrowseFragment(FragmentManager fm, FragmentTransaction transaction,
            MediaContainerFragment fragment) {

        String tag = "tag" + mTagCounter++;
        if (DEBUG) {
            Logger2.i(TAG, "Adding browse fragment: name=" + fragment.getFragmentId() + ", tag=" + tag);
        }
        transaction.add(R.id.fragment_holder, fragment, tag).addToBackStack(tag);

        return transaction;
    }

    // TextUtils.equals treats two nulls as equal and a single null as unequal, so a null layout
    // type counts as non-default whenever a default string was loaded.
    private boolean isDefaultLayout() {
        return TextUtils.equals(mLayoutType, mDefaultLayoutType);
    }

    // Pushes a browse fragment for a clicked listing, building its breadcrumb path and deciding
    // whether back navigation is enabled, then switches the screen to the fragment holder.
    private void showBrowseFragment(View view, MediaLibraryPath path, Listing listing) {
        AppCompatActivity activity = getActivity();
        if (activity == null) return;

        // Only Browsable listings can be opened; any other listing returns without changing the
        // screen.
        if (!(listing instanceof Browsable)) {
            return;
        }

        Browsable browsable = (Browsable) listing;
        MediaLibraryPath fullPath;
        Browsable.BrowseType type = browsable.getBrowseType();
        // All three search types root the path at the localized search label plus the listing
        // title and ignore the incoming path. Other types append the title to the incoming path,
        // or start a new path when there is none.
        if (type == Browsable.BrowseType.SEARCH_ALBUMS ||
                type == Browsable.BrowseType.SEARCH_ARTISTS ||
                type == Browsable.BrowseType.SEARCH_TRACKS) {

            String searchTitle = activity.getString(R.string.search);
            fullPath = new MediaLibraryPath(searchTitle, browsable.getTitle());
        } else {
            if (path == null) {
                fullPath = new MediaLibraryPath(browsable.getTitle());
            } else {
                fullPath = new MediaLibraryPath(path.getFullPath(), browsable.getTitle());
            }
        }

        boolean enableBackNavigation = true;

        // On an empty back stack outside the default layout, only some entity types keep back navigation
        if (!isDefaultLayout() && activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Back navigation is turned off unless the listing count is 2, 4, 6 or 9, or is 14 and
            // the listing is not a media store child with a key starting "RCNT". For example, a
            // count of 5 disables it, while a count of 14 under a non media store parent keeps it.
            int containerChildCount = listing.getCount();
            if (containerChildCount != 2 &&
                    containerChildCount != 4 &&
                    containerChildCount != 6 &&
                    containerChildCount != 9 &&
                    (containerChildCount != 14 ||
                            listing.getParent().isMediaStore() && listing.getKey().startsWith("RCNT"))) {
                enableBackNavigation = false;
            }
        }

        MediaContainerFragment details =
                MediaContainerFragment.newInstance(browsable, fullPath, enableBackNavigation, null, false);
        // The listener is set on each new fragment so its item clicks return to onItemClicked and
        // onItemOptions.
        details.setListener(this);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            transaction.setCustomAnimations(R.anim.anim_enter, R.anim.anim_exit, R.anim.anim_enter, R.anim.anim_exit);
        } else {
            transaction.setCustomAnimations(R.anim.anim_enter, R.anim.anim_exit, R.anim.anim_enter, R.anim.anim_exit);
        }

        transaction = addBrowseFragment(fm, transaction, details);

        // Committing while allowing state loss lets the push happen after state was saved. A
        // thrown exception is logged and reported through assertFailWithCause instead of escaping
        // to the caller.
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Logger2.e(TAG, "MML[862]: " + e.toString());
            ContentApplication.assertFailWithCause(e);
        }

        // Shown after the commit is queued, so the holder becomes visible even before the
        // transaction runs.
        showBrowseFragments(activity);
    }

    // Static so that any FragmentActivity can share the same menu rules. It returns true even when
    // the activity or menu is null, which keeps the menu displayable.
    public static boolean configureMenu(final FragmentActivity activity, final Menu menu) {
        if (activity == null || menu == null) return true;

        final MediaLibraryProvider browser = MediaLibraryHelper.getBrowser(activity);

        MenuItem menuSelectedOutput = menu.findItem(R.id.menu_selected_output);
        // The output item is shown only while the provider is enabled and its source is not a
        // station, and its title reflects whether playback is remote or local.
        if (browser.isEnabled() && !browser.getSource().isStation()) {
            menuSelectedOutput.setVisible(true);
            menuSelectedOutput.setTitle(activity.getString(browser.isRemote() ? R.string.output_remote : R.string.output_local));
        } else {
            menuSelectedOutput.setVisible(false);
        }

        menu.findItem(R.id.menu_always_visible_first).setVisible(true);

        menu.findItem(R.id.menu_refresh).setVisible(true);
        menu.findItem(R.id.menu_always_visible_second).setVisible(true);
        // Provider options appear only when the provider reports support for a null query.
        menu.findItem(R.id.menu_provider_option).setVisible(browser.isSupported(null));

        menu.findItem(R.id.menu_purchase).setVisible(!PurchaseManager.isPurchaseFlowEnabled());
        // The timer indicator is refreshed on each menu preparation, so it follows the sleep timer
        // state whenever the menu is invalidated.
        updateMenuVisibility(menu);
        return true;
    }


    // Chooses between the two browse modes: the default layout loads the tabs through the loader,
    // and any other layout shows one root fragment in the holder.
    private void showBrowseForDevice(AppCompatActivity activity, DeviceRecord device, boolean forceRefresh) {

        if (TextUtils.equals(mLayoutType, mDefaultLayoutType)) {
            refreshServerTabs2(activity, device, forceRefresh);
        } else {
            showSingleBrowseFragment(activity, forceRefresh);
        }
    }

    // Turns the loaded top-level children into pager tabs. It runs on the posted runnable from
    // handleLoadFinished, after the activity has been checked.
    private void finishLoadChildTabs(ItemCursor resultList) {
        if (DEBUG) {
            Logger2.i(TAG, "finishLoadMusicFolderChildTabs()");
        }
        // detach sets these views to null, so a late result reports an assertion failure and is
        // dropped.
        if (mViewPager == null || mTabLayout == null) {
            ContentApplication.assertFail();
            //noinspection UnnecessaryReturnStatement
            return;
        }
        if (getActivity() == null) {
            return;
        }

        List<Browsable> containers = new ArrayList<>();

        List<Listing> children = resultList.getAllItems();

        // Up to 15 children become tabs; larger libraries get a single media server tab
        if (children.size() <= 15) {
            // The counter advances only for Browsable children, so non-browsable items neither
            // become tabs nor count toward the cap of 15.
            int i = 1;
            for (Listing item : children) {

                if (!(item instanceof Browsable)) continue;
                if (DEBUG) {
                    Logger2.i(TAG, "   found container: " + item.getTitle());
                }
                Browsable browsable = (Browsable) item;
                containers.add(browsable);
                if (i >= 15) break;
                i++;
            }
        } else {

            // For example, a library with 20 top-level children gets exactly one tab, built from
            // createMediaServerContainer.
            Browsable virtual = createMediaServerContainer();
            containers.add(virtual);
        }

        // When every child was non-browsable, the message panel shows this text with the default
        // retry label, and the back stack is cleared.
        if (containers.size() == 0) {
            showErrorText(getActivity(), "Media server is empty");
            //noinspection UnnecessaryReturnStatement
            return;
        }

        // A new adapter is built on each load. Its constructor removes leftover tab fragments
        // before the pager asks for pages.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getActivity().getSupportFragmentManager(), containers);
        mViewPager.setAdapter(pagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // When browse fragments are already stacked they stay visible, and the new tabs wait
        // underneath until the stack empties.
        showBrowseOrTabs(getActivity());

        // Recorded after the tabs are built so that a redelivery of this same cursor is ignored.
        mPendingCursor = resultList.getCursor();

        if (DEBUG) {
            Logger2.i(TAG, "Leaving finishLoadMusicFolderChildTabs()");
        }
    }

    // Builds the root container for the current renderer. For UPNP sources it tries the device's
    // "music" group as a folder under the device root, and if the type does not match or any
    // lookup returns null it falls back to a plain container titled "Media Server".
    private Browsable createMediaServerContainer() {
        MediaLibraryProvider renderer = RendererRegistry.getCurrentRenderer();
        DeviceRecord device = renderer.getSource();
        Browsable musicFolder = null;
        if (device.matchesType("UPNP")) {
            MediaSource source = MediaLibraryHelper.getDevice(ContentApplication.getAppContext(), device);
            if (source != null) {
                MediaSource.Group musicFolders = source.findGroup("music");
                if (musicFolders != null) {
                    musicFolder = MediaLibraryHelper.createFolderItem(source.getRootItem(), musicFolders);
                }
            }
        }
        return musicFolder == null
                ? new ContainerItem(renderer.getSource(), renderer.getLibraryId(), 1, "Media Server")
                : musicFolder;
    }

    // Pushes a search results fragment built from a new container that carries the device, browse
    // type, parent path and query, then shows the holder and logs a search event.
    private void startSearch(AppCompatActivity activity, DeviceRecord device, String path,
            String searchText, Browsable.BrowseType type) {

        if (searchText != null) {
            searchText = searchText.trim();
        }

        ContainerItem searchContainer = new ContainerItem(device, type, path,
                12, activity.getString(R.string.search_results) + ": " + searchText);
        // The trimmed query goes into the container's parent path field as well as its subtitle,
        // alongside the title.
        searchContainer.setParentPath2(searchText);
        searchContainer.setSubtitle("Query: " + searchText);

        MediaLibraryPath mediaLibraryPath = new MediaLibraryPath(searchContainer.getTitle());
        MediaContainerFragment searchFragment =
                MediaContainerFragment.create(searchContainer, mediaLibraryPath, false, false);
        searchFragment.setListener(this);

        if (DEBUG) {
            Logger2.i(TAG, "  adding searchResults fragment");
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction = addBrowseFragment(fm, transaction, searchFragment);
        // This push has no custom animations, unlike showBrowseFragment.
        transaction.commitAllowingStateLoss();

        if (DEBUG) {
            Logger2.i(TAG, "  showingBrowseFragments");
        }
        showBrowseFragments(activity);

        AnalyticsTracker.create(activity).logEvent("Search_Tracks");
    }

    // Turns a search intent into a results fragment. It reads the query under "query", the browse
    // type name under "qt", a device string under "sedi" and a parent id under "seii".
    private void handleSearch2(AppCompatActivity activity, Intent intent) {

        String searchText = intent.getStringExtra("query");

        if (DEBUG) {
            Logger2.i(TAG, "handleSearch(): query=" + searchText);
        }

        // Without a query type, or with a parent id, existing browse fragments are kept
        boolean mIsSearchIntent = !intent.hasExtra("qt");

        String secondaryDeviceString = intent.getStringExtra("sedi");
        DeviceRecord secondaryDevice = null;
        String parentId = null;
        if (secondaryDeviceString != null) {
            // The parent id is read only when the device string parses, so "seii" is ignored
            // without a valid "sedi".
            secondaryDevice = DeviceLookup.parse(secondaryDeviceString);
            if (secondaryDevice != null) {
                parentId = intent.getStringExtra("seii");
                if (parentId != null) {
                    mIsSearchIntent = false;
                }
            }
        }

        if (DEBUG) {
            Logger2.i(TAG, "  poppingExistingBrowseFragments");
        }
        // Only a plain search, with no query type and no parent id, clears the back stack first,
        // and only in the default layout; other searches stack on top of the current fragments.
        if (mIsSearchIntent && isDefaultLayout()) {
            dismissAlerts(activity);
        }

        final DeviceRecord renderer;
        if (secondaryDevice == null) {
            renderer = MediaLibraryHelper.getSelectedDevice(activity);
        } else {
            renderer = secondaryDevice;
        }

        // Without an explicit parent id the search is scoped to the chosen renderer's library id.
        if (parentId == null) {
            parentId = RendererRegistry.getRenderer(renderer).getLibraryId();
        }

        if (searchText != null) {
            searchText = searchText.trim();
        }

        Browsable.BrowseType browseType = Browsable.BrowseType.SEARCH_SUMMARY;
        String queryType = intent.getStringExtra("qt");
        // An empty or missing query type means a summary search. Enum valueOf throws
        // IllegalArgumentException for a name that is not a BrowseType constant.
        if (queryType != null && !queryType.isEmpty()) {
            browseType = Browsable.BrowseType.valueOf(queryType);
        }

        startSearch(activity, renderer, parentId, searchText, browseType);
    }

    // Builds the search intent that handleSearch2 consumes, targeting the application's service
    // class with the device id and query as extras.
    public static Intent createSearchIntent(Activity activity, String deviceId, int type, String searchText) {
        Intent searchIntent;

        Class<?> serviceClass = BaseApplication.getInstance2().getServiceClass();

        searchIntent = new Intent(activity, serviceClass);

        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra("query", searchText);
        searchIntent.putExtra("sedi", deviceId);

        // 2: albums, 4: artists
        if (type == 2) {
            searchIntent.putExtra("qt", Browsable.BrowseType.SEARCH_ALBUMS.toString());
        } else if (type == 4) {
            searchIntent.putExtra("qt", Browsable.BrowseType.SEARCH_ARTISTS.toString());
        }

        // FLAG_ACTIVITY_CLEAR_TOP is added whether or not a query type was set.
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return searchIntent;
    }

    /**
     * Refreshes the browse fragment on top of the back stack.
     */
    private void refreshTopFragment(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            backStackEntryCount--;
            FragmentManager.BackStackEntry backStackTopEntry =
                    fm.getBackStackEntryAt(backStackEntryCount);
            if (backStackTopEntry != null) {
                String fragmentTag = backStackTopEntry.getName();
                Fragment topFragment = fm.findFragmentByTag(fragmentTag);
                if (topFragment != null &&
                        (topFragment instanceof MediaContainerFragment)) {
                    MediaContainerFragment containerFragment =
                            (MediaContainerFragment) topFragment;
                    containerFragment.refresh();
                }
            } else {
                ContentApplication.assertFail();
            }
        }
    }

    // Called from the app bar header's long-click listener set up in attach, which always consumes
    // the long click.
    public abstract void onHeaderLongClick(AppCompatActivity activity);

    /**
     * Attached to the retry button of the message view.
     */
    private void onRetryClicked(AppCompatActivity activity, View v) {
        reloadTabs(activity, true);
    }

    // Subclasses show or hide the toolbar back affordance; the show methods call this each time
    // the panel changes.
    protected abstract void setBackButtonVisible(AppCompatActivity activity, boolean visible);

    // Keeps the panels in step with the back stack: an empty stack returns to the tabs or to the
    // root state, and a non-empty stack shows the holder and refreshes the top fragment.
    private class BackStackChangeListener implements FragmentManager.OnBackStackChangedListener {

        @Override
        public void onBackStackChanged() {

            AppCompatActivity activity = getActivity();
            if (activity == null) return;

            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {

                if (DEBUG) {
                    Logger2.i(TAG, "backStackChangedListener: HidingBrowseFragments");
                }
                // In a non-default layout the single root fragment stays in the holder because it
                // was never on the stack, so only the back button and title are reset.
                if (isDefaultLayout()) {
                    showTabs(activity);

                } else {
                    setBackButtonVisible(activity, false);
                    updateActionBarTitle();
                }
            } else {
                if (DEBUG) {
                    Logger2.i(TAG, "backStackChangedListener: ShowingBrowseFragments");
                }
                showBrowseFragments(activity);
                refreshTopFragment(activity);
            }
        }
    }

    // Only records that a reload is needed, because the work is done in onResume2 when the screen
    // is back in front.
    private void onPrefsChanged2(SharedPreferences sharedPreferences, String key) {
        if (DEBUG) {
            Logger2.i(TAG, "LIFECYCLE: onPrefsChanged(): key=" + key);
        }

        if (getActivity() == null) {
            return;
        }

        boolean updateLayoutPref = TextUtils.equals(key, mLayoutPrefKey);

        if (TextUtils.equals(key, "MediaLibrary.DEVICES") ||
                TextUtils.equals(key, "MediaLibrary.SELECTED_DEVICE") ||
                TextUtils.equals(key, "MediaLibrary.UPDATE_ID") ||
                updateLayoutPref) {

            if (DEBUG) {
                Logger2.i(TAG, "   setting mPopBrowseFragmentsOnResume to true");
            }
            mPopBrowseFragmentsOnResume = true;

            // Dropping the pending cursor and destroying the loader means the next load always
            // rebuilds the tabs and a stale result cannot arrive.
            mPendingCursor = null;

            getActivity().getSupportLoaderManager().destroyLoader(TOP_LEVEL_LOADER_ID);

            if (updateLayoutPref && mLayoutPrefKey != null) {
                mLayoutType = sharedPreferences.getString(mLayoutPrefKey, null);
            }
        }
    }

    // Held in a field because SharedPreferences keeps listeners weakly; the field keeps it alive
    // until detach unregisters it.
    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            onPrefsChanged2(sharedPreferences, key);
        }
    }

    // Clears the whole browse back stack and starts the application's verification task in the
    // background. When the activity is finishing or destroyed it does nothing at all.
    private void dismissAlerts(AppCompatActivity activity) {
        if (!activity.isFinishing() &&
                !activity.isDestroyed()) {

            FragmentUtils.clearBackStack(activity);

            ThreadUtils.executeBackground(BaseApplication.getInstance2().getVerificationTask());
        }
    }

    // Pops back to the previous named entry, one level up, which is what the home button does when
    // it is not set to go back to the root.
    private void showAlerts(AppCompatActivity activity) {
        if (!activity.isFinishing() &&
                !activity.isDestroyed()) {

            FragmentUtils.popLastNamedBackStack(activity);
        }
    }

    // Reloads all tabs, e.g. after the selected library changed
    private void reloadTabs(AppCompatActivity activity, boolean forceRefresh) {

        // Checked before any teardown because detach sets these views to null.
        if (mViewPager == null || mTabLayout == null || mTabsWrapper == null) {
            ContentApplication.assertFail();
            //noinspection UnnecessaryReturnStatement
            return;
        }

        mPendingCursor = null;

        // The pager and tab strip are emptied before the gates below, so a failed gate leaves the
        // message panel over an empty tab area.
        showProgress();
        mViewPager.setAdapter(null);
        mViewPager.removeAllViews();
        mTabLayout.removeAllTabs();
        mTabsWrapper.setVisibility(View.GONE);

        MediaLibraryProvider currentProvider = RendererRegistry.getCurrentRenderer();

        // Auto-refresh providers require ads to be allowed, and other providers that are sortable
        // require tracking to be allowed. A failed check shows the message with a retry button
        // that runs this method again.
        if (currentProvider.isAutoRefresh()) {
            if (!ContentApplication.isAdsAllowed(activity)) {
                showMessageRes(activity, R.string.ads_required_message);
                return;
            }
        } else {
            if (currentProvider.isSortable()) {
                if (!ContentApplication.isTrackingAllowed(activity)) {
                    showMessageRes(activity, R.string.tracking_required_message);
                    return;
                }
            }
        }

        // Invalidating the options menu makes configureMenu run again for the provider that is now
        // current.
        activity.invalidateOptionsMenu();

        showBrowseForDevice(activity, currentProvider.getSource(), forceRefresh);
    }

    // The device and refresh flag are passed on to restartTabsLoader, which places the flag in the
    // loader arguments.
    private void refreshServerTabs2(AppCompatActivity activity, DeviceRecord device, boolean forceRefresh) {

        if (DEBUG) {
            Logger2.i(TAG, "refreshServerTabs()");
        }

        restartTabsLoader(activity, device, forceRefresh);
    }

    // Replaces the holder content without adding a back-stack entry, after clearing the stack, so
    // in this layout the back button stays hidden until something is pushed.
    private void showSingleBrowseFragment(AppCompatActivity activity, boolean isRefreshing2) {
        dismissAlerts(activity);

        MediaContainerFragment fragment = MediaContainerFragment.create(createMediaServerContainer(), null, false, true);
        fragment.setListener(this);
        // When true, the fragment reloads as soon as it is connected.
        fragment.reloadOnConnect = isRefreshing2;

        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commitAllowingStateLoss();

        showBrowseFragments(activity);
    }

    // A station source shows the owner name with no subtitle, and a UPnP source shows the owner
    // name with the owner key as subtitle. Any other source keeps the app name and shows the owner
    // name as subtitle. The assertion setting adds a debug suffix.
    private void updateActionBarTitle() {

        AppCompatActivity activity = getActivity();
        if (activity == null) return;

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {

            String title = activity.getString(R.string.app_name);

            DeviceRecord selectedDevice = MediaLibraryHelper.getSelectedDevice(activity);
            MediaLibraryProvider provider = RendererRegistry.getRenderer(selectedDevice);
            String subtitle;
            if (selectedDevice.isStation()) {
                title = provider.getOwnerName();
                subtitle = null;
            } else if (selectedDevice.isUpnp()) {
                title = provider.getOwnerName();
                subtitle = provider.getOwnerKey();
            } else {
                subtitle = provider.getOwnerName();
            }

            if (ContentApplication.assertionsEnabled()) {
                title += " (DEBUG)";
            }
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    // Switches from any other panel to the fragment holder, expands the app bar and shows the back
    // button when appropriate.
    private void showBrowseFragments(AppCompatActivity activity) {
        if (DEBUG) {
            Logger2.i(TAG, "showBrowseFragments");
        }

        if (mFragmentHolder == null || mAppBar == null) {
            ContentApplication.assertFail();
        } else {
            // The fade runs only when the holder was hidden, so repeated pushes do not restart the
            // transition.
            if (mFragmentHolder.getVisibility() == View.GONE) {
                TransitionManager.beginDelayedTransition(mTransitionRoot, new Fade(Fade.MODE_IN));
            }
            if (mTabsWrapper != null) {
                mTabsWrapper.setVisibility(View.GONE);
            }
            if (mViewPager != null) {
                mViewPager.setVisibility(View.GONE);
            }
            mFragmentHolder.setVisibility(View.VISIBLE);

            mMessageWrapper.setVisibility(View.GONE);
            mProgressWrapper.setVisibility(View.GONE);

            mAppBar.setExpanded(true, true);
            if (activity.getSupportActionBar() != null) {
                // The default layout always shows back, since its root is the tabs. Other layouts
                // show it only with stacked entries, and this method never hides it.
                if (isDefaultLayout()) {
                    setBackButtonVisible(activity, true);
                } else {
                    if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        setBackButtonVisible(activity, true);
                    }
                }
            }
        }
    }

    // Static so configureMenu can call it; the timer indicator is visible exactly while the sleep
    // timer is active.
    public static void updateMenuVisibility(Menu menu) {
        boolean activeSleepTimer = SleepTimer.getInstance().isActive();
        menu.findItem(R.id.upnp_cast_main_app_bar_timer_indicator).setVisible(activeSleepTimer);
    }

    // A zero action id means the retry button keeps its default label.
    private void showMessageRes(AppCompatActivity activity, int id) {
        showMessageResWithAction(activity, id, 0);
    }

    private void showMessageResWithAction(AppCompatActivity activity, int id, int actionId) {
        String message = activity.getString(id);
        showMessage(activity, message, actionId);
    }

    private void showErrorText(AppCompatActivity activity, String message) {
        showMessage(activity, message, 0);
    }

    // Clears the back stack, switches to the message panel, sets the text and stores the action id
    // on the retry button under its tag key.
    private void showMessage(AppCompatActivity activity, String message, int actionId) {
        dismissAlerts(activity);

        hideBrowseFragments(activity);

        mMessageText.setText(message);
        if (actionId == 0) {
            mRetryButton.setText(R.string.retry);
        } else {
            mRetryButton.setText(actionId);
        }
        // The tag stores zero when the default retry label was used.
        mRetryButton.setTag(R.id.retry_action_tag, actionId);
    }

    // Unlike showProgress, this leaves the message panel visible; it is the panel switch used by
    // showMessage.
    private void hideBrowseFragments(AppCompatActivity activity) {
        if (DEBUG) {
            Logger2.i(TAG, "hideBrowseFragments");
        }
        if (mFragmentHolder == null) {
            ContentApplication.assertFail();
        } else {

        if (mTabsWrapper != null) {
            mTabsWrapper.setVisibility(View.GONE);
        }
        if (mViewPager != null) {
            mViewPager.setVisibility(View.GONE);
        }
        mFragmentHolder.setVisibility(View.GONE);

        mMessageWrapper.setVisibility(View.VISIBLE);
        mProgressWrapper.setVisibility(View.GONE);

        setBackButtonVisible(activity, false);

        updateActionBarTitle();
        }
    }

    // Hides every other panel; reloadTabs and attach show this while a load is pending.
    private void showProgress() {
        if (mFragmentHolder == null) {
            ContentApplication.assertFail();
            //noinspection UnnecessaryReturnStatement
            return;
        }

        if (mTabsWrapper != null) {
            mTabsWrapper.setVisibility(View.GONE);
        }
        if (mViewPager != null) {
            mViewPager.setVisibility(View.GONE);
        }
        mFragmentHolder.setVisibility(View.GONE);

        mMessageWrapper.setVisibility(View.GONE);
        mProgressWrapper.setVisibility(View.VISIBLE);
    }

    // Switches to the tab panel, hides the holder, message and progress views, then hides the back
    // button and resets the title.
    private void showTabs(AppCompatActivity activity) {
        if (DEBUG) {
            Logger2.i(TAG, "showTabs");
        }

        if (mFragmentHolder == null) {
            ContentApplication.assertFail();
        } else {

        if (mTabsWrapper != null) {
            if (mTabsWrapper.getVisibility() == View.GONE) {
                // The fade is applied to the app bar because the tab strip lives in it, and it
                // runs only when the strip was hidden.
                TransitionManager.beginDelayedTransition(mAppBar, new Fade(Fade.MODE_IN));
            }
            mTabsWrapper.setVisibility(View.VISIBLE);
        }
        if (mViewPager != null) {
            if (mTabsWrapper != null) {
                if (mTabsWrapper.getVisibility() == View.GONE) {
                    TransitionManager.beginDelayedTransition(mTransitionRoot, new Fade(Fade.MODE_IN));
                }
            }
            mViewPager.setVisibility(View.VISIBLE);
        }
        mFragmentHolder.setVisibility(View.GONE);

        mMessageWrapper.setVisibility(View.GONE);
        mProgressWrapper.setVisibility(View.GONE);

        setBackButtonVisible(activity, false);

        updateActionBarTitle();
        }
    }

    // Chooses the panel from the back stack depth, so a finished tab load never covers stacked
    // browse fragments.
    private void showBrowseOrTabs(AppCompatActivity activity) {
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            showBrowseFragments(activity);
        } else {
            showTabs(activity);
        }
    }

    // restartLoader drops any load still running for this id and starts a new one, so only the
    // latest request is delivered to handleLoadFinished.
    private void restartTabsLoader(AppCompatActivity activity, DeviceRecord persistedDeviceRecord, boolean forceRefresh) {

        Bundle loaderArgs = new Bundle();
        loaderArgs.putBoolean("__forceRefresh", forceRefresh);
        activity.getSupportLoaderManager().restartLoader(TOP_LEVEL_LOADER_ID, loaderArgs, this);
    }

    // Pager adapter whose page fragments are created on first use from the container list and then
    // kept. Because it returns no saved state, the pager does not restore pages; they come from
    // the next load.
    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        private List<MediaListFragment> fragments;
        private final String adapterClassName = TabPagerAdapter.class.getName();
        private List<Browsable> containers;

        TabPagerAdapter(FragmentManager fm, List<Browsable> containers) {
            super(fm);
            this.containers = containers;
            // Called before any page exists, so only fragments left by an earlier adapter or by
            // restored state are removed.
            removeOrphanFragments(fm);
        }

        private MediaContainerFragment getFragmentAt(int position) {
            ensureFragments();
            // Positions past the list return null, which getPageTitle turns into a placeholder
            // title.
            if (position >= fragments.size()) return null;
            return (MediaContainerFragment) fragments.get(position);
        }

        @Override
        public int getCount() {
            return getFragmentCount();
        }

        private int getFragmentCount() {
            ensureFragments();
            return fragments.size();
        }

        /**
         * Builds the fragment list once. If the activity is gone at that moment the list stays
         * empty, and this adapter then reports zero pages for good.
         */
        private void ensureFragments() {
            if (fragments != null) return;
            fragments = new ArrayList<>();
            if (getActivity() == null) return;

            for (Browsable container : containers) {

                if (DEBUG) {
                    Logger2.i(TAG, "initFragments(): FRAG=" + container.getTitle());
                }
                MediaListFragment fragment = SearchResultFragment.newSearchInstance(container);
                fragments.add(fragment);
                // Pages created after onConnected2 has run would never get its call, so they are
                // notified here when they are created.
                if (mConnected) {
                    fragment.onConnected();
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed and rebuild them all on a
            // data-set change.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            MediaContainerFragment f = getFragmentAt(position);
            return f != null ? f.getFragmentId() : "[UNKNOWN2]";
        }

        @Override
        public Fragment getItem(int position) {
            MediaListFragment f = getFragmentAt(position);
            if (f != null) {
                // The listener is set on every request, including for existing fragments, so tab
                // clicks always reach this browser.
                f.setListener(MediaLibraryBrowser.this);
            }
            return f;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Paired with the empty restoreState above, so no page state passes through the saved
         * instance bundle.
         */
        @Override
        public Parcelable saveState() {
            // Tabs are rebuilt from the loader, so no adapter state is kept
            return null;
        }

        void saveTabState(Bundle outState) {
            List<Browsable> containers = this.containers;
            if (containers != null) {
                containers.size();
            }
        }

        /**
         * Removes every SearchResultFragment the manager holds in one transaction. An empty
         * manager returns before a transaction is begun.
         */
        private void removeOrphanFragments(FragmentManager fm) {

            List<Fragment> allFragments = fm.getFragments();
            if (allFragments.size() < 1) return;

            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : allFragments) {
                if (fragment instanceof SearchResultFragment) {
                    if (DEBUG) {
                        SearchResultFragment srFragment = (SearchResultFragment) fragment;
                        Logger2.i(TAG, "   removing orphan fragment: " + srFragment.getFragmentId());
                    }
                    transaction.remove(fragment);
                }
            }

            transaction.commitAllowingStateLoss();
        }
    }

    // Creates the top-level loader for the root container with top-level querying and the refresh
    // flag from restartTabsLoader. It uses the application context, so the loader holds no
    // reference to the activity.
    @Override
    public Loader<EntityCursor> onCreateLoader(int id, Bundle loaderArgs) {

        if (DEBUG) {
            Logger2.i(TAG, "onCreateLoader(): id=" + id);
        }

        // Without an activity an error loader is returned instead of null, so the loader manager
        // still receives a loader.
        if (getActivity() == null) {
            return new EntityLoader(ContentApplication.getAppContext(), "Internal error. Null activity (MML:1080)");
        }

        if (id == TOP_LEVEL_LOADER_ID) {

            Browsable mediaServerBrand = createMediaServerContainer();
            MediaLibraryProvider.QueryOptions options = new MediaLibraryProvider.QueryOptions();
            options.topLevel = true;
            // The flag defaults to false when the arguments were created without the key.
            options.forceRefresh = loaderArgs.getBoolean("__forceRefresh", false);
            return new MediaEntityLoader(getActivity().getApplicationContext(),
                    mediaServerBrand, options, false);
        }

        ContentApplication.assertFail();
        return new EntityLoader(getActivity(), "Internal error: invalid loader id (MML:1115)");
    }

    // Resolves an item id through the current provider and opens it as a browse fragment. A lookup
    // that finds nothing shows a toast, and item types other than 2 and 4 are ignored.
    @Override
    public void onItemClicked(View menuAnchor, MediaLibraryPath path, int itemType, long itemRid) {
        MediaLibraryProvider provider = RendererRegistry.getCurrentRenderer();
        // 2: album, 4: artist
        if (itemType == 2) {
            Metadata2 entity = provider.getTrackById(itemRid);
            if (entity != null) {
                onItemOptions(menuAnchor, path, entity);
                return;
            } else {
                ToastHelper.showText(getActivity(), "Cannot find album");
            }
        } else if (itemType == 4) {

            Collection2 entity = provider.getPlaylistById(itemRid);
            if (entity != null) {
                onItemOptions(menuAnchor, path, entity);
                return;
            } else {
                ToastHelper.showText(getActivity(), "Cannot find artist");
            }
        }
    }

    // Storage access now allowed, so the tabs are reloaded with a forced refresh.
    @Override
    public void onStorageGranted() {
        AppCompatActivity activity = getActivity();
        if (activity == null) return;
        reloadTabs(activity, true);
    }

    // Handles home, refresh and library settings, and returns false for other items so the caller
    // can process them.
    @Override
    public boolean onOptionsItemSelected(AppCompatActivity activity, MenuItem item) {
        super.onOptionsItemSelected(activity, item);

        if (activity.isFinishing()) {
            if (DEBUG) {
                Logger2.logDebug(TAG, "Ignoring menu click cos isFinishing: MML364");
            }
            return false;
        }

        // Home acts as back only while browse fragments are stacked. With an empty stack it falls
        // through to the checks below and returns false.
        if (item.getItemId() == android.R.id.home && activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {

            if (SettingsCache.isTlBarBackToRoot(activity)) {

                dismissAlerts(activity);
                return true;
            }

            showAlerts(activity);
            return true;
        }

        if (item.getItemId() == R.id.menu_refresh) {
            // Refresh clears the image cache, disables the current renderer and clears the back
            // stack before a forced reload.
            GlideHelper.clearCache(activity.getApplicationContext());
            RendererRegistry.getCurrentRenderer().setEnabled(false);
            dismissAlerts(activity);
            reloadTabs(activity, true);
            return true;
        }

        // The settings screen opened depends on the source type, and the item counts as handled
        // even when neither type matches.
        if (item.getItemId() == R.id.menu_library_settings) {
            MediaLibraryProvider provider = RendererRegistry.getCurrentRenderer();
            if (provider.getSource().isMediaStore()) {
                activity.startActivity(new Intent(activity, MediaStoreProviderSettingsActivity.class));
            } else if (provider.getSource().isStation()) {
                activity.startActivity(new Intent(activity, InternetRadioSettingsActivity.class));
            }
            return true;
        }
        return false;
    }

    // Records the connection so that later fragments, from the adapter or onAttachFragment2, are
    // notified too, and notifies every list fragment already attached.
    public void onConnected2() {

        if (DEBUG) {
            Logger2.i(TAG, "LIFECYCLE: onConnected()");
        }

        if (getActivity() == null) {
            if (DEBUG) {
                Logger2.i(TAG, "  activity is null");
            }
            return;
        }

        mConnected = true;
        List<Fragment> fragments = getActivity()
                .getSupportFragmentManager()
                .getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof MediaListFragment) {
                MediaListFragment mediaListFragment = (MediaListFragment) fragment;
                mediaListFragment.onConnected();
            }
        }
    }

    // Opens the browse fragment first, then handles the interstitial: the first call after it was
    // cleared only creates one, and later calls show it.
    @Override
    public void onItemOptions(View menuAnchor, MediaLibraryPath path, Listing entity2) {
        showBrowseFragment(menuAnchor, path, entity2);

        // A null anchor, as in the test-build path of onResume2, skips the interstitial step
        // entirely.
        if (menuAnchor != null && menuAnchor.getContext() != null) {
            if (ServiceGate.isReady(menuAnchor.getContext())) {
                AppCompatActivity activity = getActivity();
                if (activity != null) {
                    if (mImageLoader == null) {
                        mImageLoader = AdManager.createInterstitialAd(ContentApplication.getInstance(), activity);
                    } else {
                        AdManager.showInterstitial(activity, mImageLoader);
                    }
                }
            }
        }
    }

    // Opens the station dialog for the container under the fragment tag "searchdialog".
    @Override
    public void onContainerChanged(Browsable entity2) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AddStationDialog2.newInstance(entity2).show(activity.getSupportFragmentManager(), "searchdialog");
        }
    }

    @Override
    public void onLoadFinished(Loader<EntityCursor> loader, EntityCursor data) {
        handleLoadFinished(loader, data);
    }

    // A reset means the old cursor may be closed, so it must not be compared against later
    // deliveries.
    @Override
    public void onLoaderReset(Loader<EntityCursor> loader) {

        if (DEBUG) {
            Logger2.i(TAG, "onLoaderReset()");
        }
        mPendingCursor = null;

    }

    // Reverses attach: it clears fragment listeners, unregisters both listeners and sets views to
    // null so that late loader or pager callbacks take their null-view branches.
    @Override
    public void detach(AppCompatActivity activity) {
        super.detach(activity);
        if (DEBUG) {
            Logger2.i(TAG, "LIFECYCLE: onDestroy()");
        }

        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof MediaListFragment) {
                MediaListFragment mediaListFragment = (MediaListFragment) fragment;
                mediaListFragment.setListener(null);
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // This must use the same default preferences instance that attach registered with.
        prefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
        mPrefsListener = null;

        if (mBackStackChangeListener != null) {
            activity.getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangeListener);
            mBackStackChangeListener = null;
        }

        mViewPager = null;
        mFragmentHolder = null;
        mTabsWrapper = null;
        mAppBar = null;

        if (mImageLoader != null) {
            mImageLoader.clearLoadedAd();
            mImageLoader = null;
        }
        mPendingCursor = null;
    }

    // Search intents go to handleSearch2. The view-entity action maps a type and id, defaulting to
    // 0 and -1, to onItemClicked with type 2 titled as album and any other type as artist.
    @Override
    public void onNewIntent(AppCompatActivity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        if (TextUtils.equals(Intent.ACTION_SEARCH, intent.getAction())) {
            handleSearch2(activity, intent);
        } else if (TextUtils.equals("com.evdelin.mymusiclayer.ACTION_VIEW_ENTITY_BY_ID", intent.getAction())) {
            int entityType = intent.getIntExtra("com.evdelin.mymusiclayer.INTENT_EXTRA_ENTITY_TYPE", 0);
            long entityId = intent.getLongExtra("com.evdelin.mymusiclayer.INTENT_EXTRA_ENTITY_ID", -1L);
            String title = activity.getString(entityType == 2 ? R.string.album : R.string.artist);
            onItemClicked(activity.findViewById(R.id.browse_anchor), new MediaLibraryPath(title), entityType, entityId);
        }
    }

    @Override
    public void onPause(AppCompatActivity activity) {
        super.onPause(activity);
    }

    // The order matters: views are looked up before the listeners that use them, and listeners are
    // registered before the restore or reload code below can trigger them.
    @Override
    public void attach(final AppCompatActivity activity, Bundle savedInstanceState) {
        super.attach(activity, savedInstanceState);
        if (DEBUG) {
            Logger2.i(TAG, "LIFECYCLE: onCreate(): savedInstanceState=" + savedInstanceState);
        }

        mImageLoader = AdManager.createInterstitialAd(ContentApplication.getInstance(), activity);

        mAppBar = (AppBarLayout) activity.findViewById(R.id.app_bar);
        View header = mAppBar.findViewById(R.id.app_bar_header);
        header.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onHeaderLongClick(activity);
                return true;
            }
        });

        mTransitionRoot = activity.findViewById(R.id.transition_root);

        mFragmentHolder = activity.findViewById(R.id.fragment_holder);

        mTabsWrapper = activity.findViewById(R.id.tabs_wrapper);

        mMessageWrapper = activity.findViewById(R.id.message_wrapper);
        mMessageText = activity.findViewById(R.id.message_text);
        mRetryButton = activity.findViewById(R.id.retry_button);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;

                onRetryClicked(getActivity(), v);
            }
        });
        mProgressWrapper = activity.findViewById(R.id.progress_wrapper);

        mViewPager = (ViewPager) activity.findViewById(R.id.view_pager);
        mTabLayout = (TabLayout) activity.findViewById(R.id.tab_layout);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        mLayoutPrefKey = activity.getString(R.string.pref_key_layout);
        // The layout is read with the default string as fallback, so on a fresh start
        // isDefaultLayout is true unless the user picked another layout.
        mLayoutType = prefs.getString(mLayoutPrefKey, activity.getString(R.string.pref_layout_default));
        mDefaultLayoutType = activity.getString(R.string.pref_layout_default);

        mPrefsListener = new PreferenceChangeListener();
        prefs.registerOnSharedPreferenceChangeListener(mPrefsListener);

        mBackStackChangeListener = new BackStackChangeListener();
        activity.getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangeListener);

        // Restored fragments lose their listener reference, so each list fragment is pointed back
        // at this browser.
        if (savedInstanceState != null) {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

            for (Fragment fragment : fragments) {
                if (fragment instanceof MediaListFragment) {
                    MediaListFragment mediaListFragment = (MediaListFragment) fragment;
                    mediaListFragment.setListener(this);
                }
            }

            // Reload when the device preferences changed since the state was saved
            long creationDeviceStateId = MediaLibraryHelper.getUpdateId(activity);
            // A missing key reads as 0, so any nonzero current update id marks the restored
            // fragments as stale.
            long bundleDeviceStateId = savedInstanceState.getLong(KEY_DEVICE_PREFS_UPDATE_ID, 0);
            if (creationDeviceStateId != bundleDeviceStateId) {
                mPopBrowseFragmentsOnResume = true;
            }

            // A missing key reads as "unknown", which differs from any real layout value and
            // forces a reload.
            String svdLayoutType = savedInstanceState.getString(KEY_LAYOUT_TYPE, "unknown");
            if (!TextUtils.equals(svdLayoutType, mLayoutType)) {
                mPopBrowseFragmentsOnResume = true;
            }

            // With unchanged state the default layout waits behind the progress panel for
            // onResume2 to rebuild the tabs, while other layouts show the restored holder
            // directly.
            if (!mPopBrowseFragmentsOnResume) {

                if (isDefaultLayout()) {
                    mRefreshTabsOnResume = true;
                    showProgress();

                } else {
                    showBrowseFragments(activity);
                }

            } else {
                showProgress();
            }
            updateActionBarTitle();
            refreshTopFragment(activity);

        } else {
            // A fresh start loads without a forced refresh.
            showProgress();
            updateActionBarTitle();
            reloadTabs(activity, false);
        }
    }

    // Stores the two values attach compares on restore: the device preferences update id and the
    // current layout type.
    @Override
    public void saveState(AppCompatActivity activity, Bundle outState) {
        super.saveState(activity, outState);
        outState.putLong(KEY_DEVICE_PREFS_UPDATE_ID, MediaLibraryHelper.getUpdateId(activity));
        if (isDefaultLayout()) {
            if (mPagerAdapter != null) {
                mPagerAdapter.saveTabState(outState);
            }
        }
        outState.putString(KEY_LAYOUT_TYPE, mLayoutType);
    }

    // A fragment attached after onConnected2 has run would otherwise miss the connection call, so
    // it is notified on attach.
    @Override
    public void onAttachFragment2(AppCompatActivity activity, Fragment childFragment) {
        super.onAttachFragment2(activity, childFragment);

        if (DEBUG) {
            Logger2.i(TAG, "LIFECYCLE: onAttachFragment()");
        }

        if (mConnected) {
            if (DEBUG) {
                Logger2.i(TAG, "  LIFECYCLE: calling onConnected() from onAttachFragment()");
            }
            if (childFragment instanceof MediaListFragment) {
                MediaListFragment mediaListFragment = (MediaListFragment) childFragment;
                mediaListFragment.onConnected();
            }
        }
    }

    // Applies deferred reloads: a stale state clears the back stack and reloads, and a restored
    // default layout only reloads the tabs.
    @Override
    public void onResume2(AppCompatActivity activity) {
        super.onResume2(activity);

        if (DEBUG) {
            Logger2.i(TAG, "LIFECYCLE: onResume(): mPopBrowseFragmentsOnResume=" + mPopBrowseFragmentsOnResume);
        }
        AdManager.tryShowInterstitial(activity, mImageLoader, 0);

        if (mPopBrowseFragmentsOnResume) {
            mPopBrowseFragmentsOnResume = false;

            dismissAlerts(activity);
            updateActionBarTitle();
            reloadTabs(activity, false);

        } else {
            if (mRefreshTabsOnResume) {
                mRefreshTabsOnResume = false;
                reloadTabs(activity, false);
            }
        }
        // Test builds open the first item of the second tab on the first resumes
        if (ContentApplication.isTestBuild()) {
            // The post-increment is true for counts 0 and 1, so this runs on the first two resumes
            // in the process, and only when no fragment is stacked.
            if (resumeChecks++ < RESTORE_LOCAL_CONTENT_ON_FIRST_CHECKS) {
                if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    MediaLibraryProvider provider = RendererRegistry.getCurrentRenderer();
                    // Loads up to two root children, takes the second if it is browsable, loads
                    // its first child and opens it through onItemOptions without an anchor or
                    // path.
                    List<Listing> tabs = provider.loadPagedItems(createMediaServerContainer(), 0, 2, false, null).getLoadedEntities2(2);
                    if (tabs.size() > 1) {
                        Listing container = tabs.get(1);
                        if (container instanceof Browsable) {
                            List<Listing> mediaItems = provider.loadPagedItems((Browsable) container, 0, 1, false, null).getLoadedEntities2(1);
                            if (mediaItems.size() > 0) {
                                Listing mediaEntity = mediaItems.get(0);
                                onItemOptions(null, null, mediaEntity);
                            }
                        }
                    }
                }
            }
        }
    }

    // Only the action bar is updated; the tabs and fragments are left as they are.
    @Override
    public void onRefreshRequested() {
        updateActionBarTitle();
    }

    @Override
    public boolean onPrepareOptionsMenu2(AppCompatActivity activity, Menu menu) {
        super.onPrepareOptionsMenu2(activity, menu);
        return configureMenu(activity, menu);
    }

    // With an empty stack this returns the current tab's fragment, and otherwise the fragment on
    // top of the stack. In a non-default layout with nothing stacked, the pager has no adapter
    // after reloadTabs, so it returns null.
    public MediaContainerFragment getCurrentBrowseFragment(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            ViewPager viewPager = mViewPager;
            if (viewPager != null) {
                PagerAdapter adapter = viewPager.getAdapter();
                if (adapter instanceof TabPagerAdapter) {
                    return ((TabPagerAdapter) adapter).getFragmentAt(mViewPager.getCurrentItem());
                }
            }
        } else {
            backStackEntryCount--;
            FragmentManager.BackStackEntry backStackTopEntry =
                    fm.getBackStackEntryAt(backStackEntryCount);
            if (backStackTopEntry != null) {
                Fragment topFragment = fm.findFragmentByTag(backStackTopEntry.getName());
                if (topFragment != null &&
                        (topFragment instanceof MediaContainerFragment)) {
                    return (MediaContainerFragment) topFragment;
                }
            } else {
                ContentApplication.assertFail();
            }
        }
        return null;
    }

    // Builds a text dump of panel visibility, fragment manager flags and back-stack entry names
    // listed top first. Visibility values are the View constants: 0 visible, 4 invisible, 8 gone.
    protected String getDebugState(FragmentActivity activity) {
        StringBuilder debug = new StringBuilder();
        if (mFragmentHolder != null) {
            debug.append("mFragmentHolder.getVisibility=");
            debug.append(mFragmentHolder.getVisibility());
            debug.append("\n");
        }
        debug.append("mMessageWrapper.getVisibility=");
        debug.append(mMessageWrapper.getVisibility());
        debug.append("\n");

        debug.append("mProgressWrapper.getVisibility=");
        debug.append(mProgressWrapper.getVisibility());
        debug.append("\n");

        FragmentManager fm = activity.getSupportFragmentManager();
        debug.append("fm.isStateSaved()=");
        debug.append(fm.isStateSaved());
        debug.append("\n");

        debug.append("fm.isDestroyed()=");
        debug.append(fm.isDestroyed());
        debug.append("\n");

        debug.append("fm backstack:");
        debug.append(fm.isStateSaved());
        debug.append("\n");
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry backStackEntry =
                    fm.getBackStackEntryAt(i);
            if (backStackEntry != null) {
                debug.append("  ");
                debug.append(backStackEntry.getName());
                debug.append("\n");
            }
        }
        return debug.toString();
    }

    // Builds the same intent an external search would use and passes it straight to handleSearch2
    // instead of starting a component, so search type 2 or 4 becomes the query type.
    @Override
    public void onActionClicked(View button, int searchType, String searchText) {
        AppCompatActivity activity = getActivity();
        if (activity == null) return;

        Intent searchIntent = MediaLibraryBrowser.createSearchIntent(activity, RendererRegistry.getCurrentRenderer().getSource().toString(), searchType, searchText);
        handleSearch2(activity, searchIntent);
    }

    // Filters loader deliveries, then posts the UI work to the current thread's looper so that tab
    // building and fragment commits run after the loader callback has returned.
    public void handleLoadFinished(Loader<EntityCursor> loader, final EntityCursor cursor) {

        if (DEBUG) {
            Logger2.i(TAG, "onLoadFinished()");
        }

        // Loaders can redeliver the same cursor, for example on restart after a configuration
        // change, and the tabs built from it are still in place.
        if (cursor == mPendingCursor) {
            if (DEBUG) {
                Logger2.i(TAG, "  cursor already used to create tabs ... do nothing");
            }
            return;
        }
        mPendingCursor = null;
        if (getActivity() == null) {
            if (DEBUG) {
                Logger2.i(TAG, "activity is null");
            }
            return;
        }
        final int loaderId = loader.getId();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = getActivity();
                // The activity is checked again because it can detach between posting and running.
                if (activity == null) {
                    if (DEBUG) {
                        Logger2.i(TAG, "onLoadFinished():Runnable: activity is null");
                    }
                    return;
                }

                ItemCursor resultList = new CursorItemList(cursor);

                // Error checks run in order: a null cursor shows a plain error, then a message
                // text, then a nonzero error code used as a string resource id. Only a clean
                // top-level result builds the tabs.
                if (cursor == null) {
                    showErrorText(activity, "Error");

                } else if (cursor.getErrorMessage() != null) {
                    showErrorText(activity, cursor.getErrorMessage());
                } else if (cursor.getErrorCode() != 0) {
                    showMessageRes(activity, cursor.getErrorCode());

                } else {
                    if (loaderId == TOP_LEVEL_LOADER_ID) {
                        if (DEBUG) {
                            Logger2.i(TAG, "onLoadFinished():Runnable: " +
                                    "TOP_LEVEL_FOLDER_CHILDREN_LOADER_FOR_TABS");
                        }
                        finishLoadChildTabs(resultList);
                    }
                }
            }
        });
    }
}
