/*
 * Hosts the playback screen, switching one container between a now-playing fragment tagged "if"
 * and a queue fragment tagged "qf". showPlayingNow and showQueue both go through swapFragments,
 * which hides the other tag's fragment, creates the requested one on first use, commits, and then
 * marks the matching drawer item and action bar title through notifyFragmentSelected. onCreate
 * picks the first fragment from an intent extra, or after a restore re-marks whichever visible
 * fragment findPlaybackFragment returns. The sleep-timer menu item follows SleepTimer through a
 * listener registered from onStart to onStop, and search intents are re-sent to the launcher
 * component.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ContentApplication;
import app.Prefs;
import androidx.core.content.ContextCompat;
import app.dialog.DialogHelper;
import app.playback.ui.NavDrawerToggle;
import app.image.GlideHelper;
import app.lifecycle.CallbackActivity;
import app.media.Listing;
import mediaicons.MediaIcons;
import app.mediaqueue.PlaybackManager;
import app.media3.SleepTimer;
import app.res.DrawableIds;
import app.dialogs.SleepTimerDialog;
import app.util.AnalyticsTracker;
import app.util.AndroidUtils;
import app.util.CompletionListener;
import app.util.Logger2;
import app.util.PurchaseManager;
import app.util.ThemeUtils;
import app.util.ThreadUtils;
import app.settings.SearchMenuHelper;

import com.evdelin.mediarenderer.ui.settings.PlayingNowSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.QueueSettingsActivity;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;

public class PlaybackActivity extends CallbackActivity {

    private static final String TAG = "PlaybackActivity";
    /**
     * Gates the lifecycle and debug logging below; it follows
     * ContentApplication.assertionsEnabled().
     */
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    private NavDrawerToggle drawerToggle;
    private Menu optionsMenu;

    /**
     * Public and static so PlaybackFragmentSmallItem can decide whether to pass a shared element;
     * onCreate sets it before anything else reads it.
     */
    public static boolean transitionsEnabled;
    /**
     * Half the system medium animation time, computed in onCreate; 100 is kept when the resource
     * yields a negative value.
     */
    private int mediumAnimTime = 100;

    /**
     * SleepTimer calls this on changes; optionsMenu is null before onCreateOptionsMenu and after
     * onDestroy, so the refresh is skipped then.
     */
    private CompletionListener menuUpdateListener = new CompletionListener() {
        @Override
        public void onComplete(int status) {
            if (optionsMenu != null) {
                updateOptionsMenu(optionsMenu);
            }
        }
    };

    /**
     * Handles the toolbar Up button: one back-stack entry is popped if any exist, otherwise the
     * activity finishes with its exit transition. It always returns true so the menu event counts
     * as consumed.
     */
    private boolean handleBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(); // Pop the back stack
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
        return true;
    }

    /**
     * Only the two playback fragment types are mapped; any other fragment leaves the drawer and
     * title unchanged. drawerToggle is null after onDestroy, hence the checks.
     */
    private void notifyFragmentSelected(Fragment frag) {
        if (frag instanceof NowPlayingFragment) {
            if (drawerToggle != null) drawerToggle.setCheckedItem(this, R.id.navPlayingNow);
            ((NowPlayingFragment)frag).setActionBarTitle(R.string.menu_now_playing);

        }  else if (frag instanceof QueueFragment) {
            if (drawerToggle != null) drawerToggle.setCheckedItem(this, R.id.navQueue);
            ((QueueFragment)frag).setActionBarTitle(R.string.menu_queue);
        }
    }

    /**
     * The active-timer item is shown only while a sleep timer runs; the menu must contain
     * R.id.action_sleep_timer_active or findItem returns null.
     */
    private void updateOptionsMenu(Menu menu) {
        boolean isSleepTimerActive = SleepTimer.getInstance().isActive();
        MenuItem itemActive = menu.findItem(R.id.action_sleep_timer_active);
        itemActive.setVisible(isSleepTimerActive);
    }

    /**
     * Any tag other than "if" produces a QueueFragment, so callers must pass exactly "if" or "qf".
     */
    private Fragment createFragment(String tag) {
        if (tag.equals("if")) {
            return new NowPlayingFragment();
        } else {
            return new QueueFragment();
        }
    }

    /** Searches for a playback fragment and returns it **/
    public static Fragment findPlaybackFragment(FragmentActivity activity) {
        // A null activity yields null rather than an exception.
        if (activity == null) { return null; }

        FragmentManager fm = activity.getSupportFragmentManager();

        // Try now playing
        Fragment frag = fm.findFragmentByTag("if");
        // Now playing is checked before queue, so it wins when both tags are present. A fragment
        // that swapFragments hid is skipped.
        if (frag != null && !frag.isHidden()) {
            return frag;
        }

        // Try queue
        frag = fm.findFragmentByTag("qf");
        if (frag != null && !frag.isHidden()) {
            return frag;
        }

        return null;
    }

    /**
     * Window features can only be requested before content is set, so this runs early in onCreate.
     * On an exception it logs and returns false, and onCreate tries once more after
     * super.onCreate. The bottom Slide enter transition is added only when transitionsEnabled.
     */
    private boolean setupWindowFeatures() {
        try {
            requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            if (transitionsEnabled) {
                requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
                Slide slide = new Slide(Gravity.BOTTOM);
                getWindow().setEnterTransition(slide);
            }
            return true;
        } catch (Exception ex) {
            Logger2.exception(TAG, ex);
            return false;
        }
    }

    /**
     * Fragments are hidden and shown, never removed, so each keeps its state and both can sit in
     * the FragmentManager at once; findPlaybackFragment relies on the hidden flag to tell which is
     * current. The same animation pair is used for enter, exit and the pop directions.
     */
    private void swapFragments(final String tagNew, final String tagOld, boolean animate) {
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        if (animate) {
            trans = trans.setCustomAnimations(DrawableIds.drawableOne,
                    DrawableIds.drawableTwo,
                    DrawableIds.drawableOne,
                    DrawableIds.drawableTwo);
        }

        // Both lookups happen before any add, so an existing fragment for tagNew is reused instead
        // of duplicated.
        Fragment fragOld = fm.findFragmentByTag(tagOld);
        Fragment fragNew = fm.findFragmentByTag(tagNew);
        if (fragNew == null) {
            fragNew = createFragment(tagNew);
            trans.add(R.id.fragment_container, fragNew, tagNew);
        }

        if (fragOld != null) {
            trans = trans.hide(fragOld);
        }

        trans = trans.show(fragNew);

        // There are two commit paths. When isStateSaved() is true, commitAllowingStateLoss() is followed by executePendingTransactions(). Otherwise commitNow() is
        // tried, and if it throws, commitAllowingStateLoss() with executePendingTransactions() is tried instead; if that also fails, only the
        // first exception's text is logged.
        if (fm.isStateSaved()) {
            trans.commitAllowingStateLoss();
            fm.executePendingTransactions();
        } else {
            try {
                trans.commitNow();
            } catch (Exception ex) {
                // A failed commitNow is reported through assertFail before the state-loss fallback
                // is tried.
                ContentApplication.assertFail();
                try {
                    trans.commitAllowingStateLoss();
                    fm.executePendingTransactions();
                } catch (Exception ex2) {
                    Logger2.error(TAG, "PA[419]: " + ex.toString());
                }
            }
        }
        // Runs whether or not a commit path succeeded, so the drawer and title always name the
        // requested fragment.
        notifyFragmentSelected(fragNew);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (DEBUG) {
            Logger2.info(TAG, "LIFECYCLE: onResumeFragments()");
        }
    }

    /**
     * Always true here, letting shared code tell this screen apart from other activities.
     */
    public boolean isPlaybackActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This flag is static and reset on every onCreate, and PlaybackFragmentSmallItem reads it
        // too. On low-RAM devices it turns off the Slide enter transition, the custom up indicator
        // and the delayed startPostponedEnterTransition() call.
        transitionsEnabled = AndroidUtils.isNotLowRamDevice(this);

        // Called before super.onCreate because window features must precede content; success
        // decides the retry below.
        boolean success = setupWindowFeatures();
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Logger2.info(TAG, "LIFECYCLE: onCreate(): this=" + this);
        }
        if (!success) {
            setupWindowFeatures();
        }
        setContentView(R.layout.activity_playback);

        // Find the toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar popup menu takes its theme variant from ThemeUtils for this activity.
        final int popupTheme = ThemeUtils.getThemeVariant(this);
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);
        // Long-press opens settings: with premium enabled, the screen matching the visible
        // fragment, and nothing if none is visible; otherwise the library settings. It always
        // consumes the long click.
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (Prefs.isPremiumEnabled(PlaybackActivity.this)) {
                    Fragment fragment = findPlaybackFragment(PlaybackActivity.this);
                    if (fragment instanceof NowPlayingFragment) {
                        startActivity(new Intent(PlaybackActivity.this, PlayingNowSettingsActivity.class));
                    } else if (fragment instanceof QueueFragment) {
                        startActivity(new Intent(PlaybackActivity.this, QueueSettingsActivity.class));
                    }
                } else {
                    startActivity(new Intent(PlaybackActivity.this, UpnpMediaLibrarySettingsActivity.class));
                }
                return true;
            }
        });

        // Setup navigation drawer
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The callback list is emptied before the drawer toggle is added, so it holds only this
        // activity's toggle when attach runs with the saved state.
        clearCallbacks();

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        Drawable defaultUpIndicator = null;
        if (transitionsEnabled) {
            defaultUpIndicator = ContextCompat.getDrawable(this, R.drawable.up_indicator);
        }
        // On low-RAM devices defaultUpIndicator stays null, so the toggle gets no custom up
        // indicator.
        drawerToggle = new NavDrawerToggle(drawerLayout, null, defaultUpIndicator);
        addCallback(drawerToggle);

        getCallbacks().attach(this, savedInstanceState);

        // Example: a resource value of 400 ms gives 200. A negative result triggers assertFail and
        // falls back to 100.
        mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime)/2;
        if (mediumAnimTime < 0) { ContentApplication.assertFail(); mediumAnimTime = 100; }

        // Only a fresh start shows a fragment; after a restore the FragmentManager already holds
        // the fragments, so only the drawer selection is reapplied.
        if (savedInstanceState == null) {
            // Absent extra defaults to false, which opens now playing.
            boolean showQueue = getIntent().getBooleanExtra("intent-key-show-queue", false);
            if (showQueue) {
                showQueue(false);
            } else {
                // startPostponedEnterTransition() is also called from onFragmentLoadComplete. This delayed call runs after
                // 2000 ms whether or not that has happened.
                if (transitionsEnabled) {
                    // The enter transition waits for the fragment so the shared album art can be
                    // matched; the delayed Runnable is the upper bound.
                    ActivityCompat.postponeEnterTransition(this);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.startPostponedEnterTransition(PlaybackActivity.this);
                        }
                    }, 2000);
                }
                showPlayingNow(false);
            }
        } else {
            // Show selected nav item
            Fragment fragment = findPlaybackFragment(this);
            if (fragment != null) {
                notifyFragmentSelected(fragment);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so menuUpdateListener can refresh the sleep-timer item later.
        this.optionsMenu = menu;

        getMenuInflater().inflate(R.menu.main_options_menu, menu);
        SearchMenuHelper.setupSearchMenuItem(this, menu, R.id.menu_search);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            Logger2.info(TAG, "LIFECYCLE: onDestroy(): this=" + this);
        }
        // Cleared so late SleepTimer callbacks and fragment notifications skip their work after
        // destruction.
        drawerToggle = null;
        optionsMenu = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (DEBUG) {
            Logger2.info(TAG, "LIFECYCLE: onNewIntent(): this=" + this + ", action=" + intent.getAction());
        }
        // Only ACTION_SEARCH intents are forwarded; other new intents just reach the superclass.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_SEARCH)) {
            forwardSearchIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // Back
            return handleBackPressed();
        } else if (item.getItemId() == R.id.action_playing_now) { // Now playing
            showPlayingNow(true);
            return true;
        } else if (item.getItemId() == R.id.action_queue) { // Queue
            showQueue(true);
            return true;
        } else if (item.getItemId() == R.id.action_clear_state) {
            PlaybackManager.getInstance().clearQueue();
            return true;
        } else if (item.getItemId() == R.id.action_show_metadata) {
            showMetadata();
            return true;
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            // Both sleep-timer items open the same dialog, whether or not a timer is running.
            SleepTimerDialog.show(this);
            return true;
        } else if (item.getItemId() == R.id.action_sleep_timer_active) {
            SleepTimerDialog.show(this);
            return true;
        } else if (item.getItemId() == R.id.action_purchase) {
            PurchaseManager.showPurchaseScreen(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateOptionsMenu(menu);
        // The purchase item is hidden whenever PurchaseManager.isPurchaseFlowEnabled() returns
        // true.
        MenuItem item = menu.findItem(R.id.action_purchase);
        item.setVisible(!PurchaseManager.isPurchaseFlowEnabled());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DEBUG) {
            Logger2.info(TAG, "LIFECYCLE: onResume()");
        }

        AnalyticsTracker.create(this).logScreen("PlaybackActivity");

        // themeRes holds the theme this instance was built with; if the current mode now calls for
        // another, the activity recreates itself after 100 ms. The Runnable rechecks isDestroyed
        // and isFinishing because the activity may be gone by then, and image caches are cleared
        // first so icons reload in the new theme.
        if (themeRes != getThemeForMode()) {
            final Handler handler = ThreadUtils.getMainHandler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed() && !isFinishing()) {
                        // Theme changed while away: clear cached images and recreate
                        MediaIcons.clearCache();
                        GlideHelper.clearCache(ContentApplication.getAppContext());
                        recreate();
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so timer changes reach the menu only while the
        // activity is started.
        SleepTimer.getInstance().addListener(menuUpdateListener);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop so no callback arrives during or after stopping.
        SleepTimer.getInstance().removeListener(menuUpdateListener);
        super.onStop();
    }

    /**
     * Called by a playback fragment once its content is ready; it starts the enter transition that
     * onCreate postponed, and calling it again later has no visible effect.
     */
    public void onFragmentLoadComplete(final Fragment fragment) {
        if (DEBUG) {
            Logger2.info(TAG, "fragmentLoadComplete(): frag=" + fragment);
        }

        ActivityCompat.startPostponedEnterTransition(PlaybackActivity.this);
    }

    /**
     * Each search extra is read from the intent and written back into the same intent, so the
     * values forwarded are the ones received; USER_QUERY is written even when absent, ACTION_MSG
     * only when ACTION_KEY is nonzero. The intent is then re-targeted at
     * ContentApplication.launcherComponent with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance
     * of that activity on the task receives it.
     */
    protected void forwardSearchIntent(Intent intent) {
        super.onNewIntent(intent);

        if (DEBUG) {
            Logger2.info(TAG, "LIFECYCLE: onNewIntent(): this=" + this + ", action=" + intent.getAction());
        }
        intent = intent.setAction(intent.getAction());

        // Copy the search extras
        intent.putExtra(SearchManager.USER_QUERY,
                intent.getCharSequenceExtra(SearchManager.USER_QUERY));

        final String query = intent.getStringExtra(SearchManager.QUERY);
        if (query != null) {
            intent.putExtra(SearchManager.QUERY, query);
        }
        final String extraDataKey = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
        if (extraDataKey != null) {
            intent.putExtra(SearchManager.EXTRA_DATA_KEY, extraDataKey);
        }

        final Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        if (appData != null) {
            intent.putExtra(SearchManager.APP_DATA, appData);
        }

        final int actionKey = intent.getIntExtra(SearchManager.ACTION_KEY, 0);
        if (actionKey != 0) {
            intent.putExtra(SearchManager.ACTION_KEY, actionKey);
            intent.putExtra(SearchManager.ACTION_MSG,
                    intent.getStringExtra(SearchManager.ACTION_MSG));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(ContentApplication.launcherComponent);
        startActivity(intent);
    }

    /**
     * Tags must match those used by createFragment and findPlaybackFragment.
     */
    public void showPlayingNow(boolean animate) {
        swapFragments("if", "qf", animate);
    }

    public void showQueue(boolean animate) {
        swapFragments("qf", "if", animate);
    }

    /**
     * The dialog shows the current collection's label, or the literal "track==null" when nothing
     * is loaded.
     */
    public void showMetadata() {
        PlaybackManager manager = PlaybackManager.getInstance();
        Listing track = manager.getCurrentCollection();
        String label = (track == null) ? "track==null" : track.getLabel();
        DialogHelper.showCopyable(this, "Metadata", label);
    }
}
