/*
 * Shows details for one listing or queue item in a three-tab pager, passing the subject through
 * static fields rather than intent extras. startWithEntity and startWithItem set those fields and
 * then launch the activity or bring it to the front, and the public getters expose them. The
 * refresh menu action copies the current queue song into the fields and asks each
 * BaseDetailsFragment held by the fragment manager to refresh.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ContentApplication;
import app.details.BaseDetailsFragment;
import app.details.BuyLinksFragment;
import app.details.InfoLinksFragment;
import app.details.MediaDetailsFragment;
import app.lifecycle.ThemedActivity;
import app.media.Listing;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import app.util.AnalyticsTracker;
import app.util.Logger2;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class MleDetailsActivity extends ThemedActivity {
  private static final String TAG = Logger2.makeTag(MleDetailsActivity.class);
  /**
   * Static and shared across instances. The getters, setters and start methods all lock on the
   * class, but onCreate reads these fields directly.
   */
  private static Listing currentEntity = null;
  private static QueueItem currentItem = null;
  private TabLayout tabLayout;
  private ViewPager viewPager;
  private DetailsPagerAdapter pagerAdapter;

  public static synchronized Listing getCurrentEntity() {
    return currentEntity;
  }

  public static synchronized QueueItem getCurrentItem() {
    return currentItem;
  }

  /**
   * Does nothing before onCreate creates the adapter or after onDestroy clears it. When no song is
   * current the fields keep their old values, but the fragments are still refreshed.
   */
  private void refreshFragments() {
    if (pagerAdapter == null) {
      return;
    }

    QueueItem song = PlaybackManager.getInstance().getCurrentSong();
    if (song != null) {
      setCurrentItem(song);
      setCurrentEntity(song.getPlaybackSource());
    }

    FragmentManager fragmentManager = getSupportFragmentManager();
    List<Fragment> fragments = fragmentManager.getFragments();
    for (Fragment fragment : fragments) {
      if (fragment instanceof BaseDetailsFragment) {
        ((BaseDetailsFragment) fragment).refresh();
      }

    }
  }

  private static synchronized void setCurrentEntity(Listing entity) {
    MleDetailsActivity.currentEntity = entity;
  }

  private static synchronized void setCurrentItem(QueueItem item) {
    MleDetailsActivity.currentItem = item;
  }

  /**
   * currentItem is cleared so that a previous item does not linger with the new entity.
   * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
   */
  public static synchronized void startWithEntity(Context context, Listing entity) {
    currentItem = null;
    currentEntity = entity;

    Intent newTrackActivityIntent = new Intent(context, MleDetailsActivity.class);
    newTrackActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    context.startActivity(newTrackActivityIntent);
  }

  /**
   * item must be non-null, because its playback source becomes the entity.
   */
  public static synchronized void startWithItem(Context context, QueueItem item) {
    currentItem = item;
    currentEntity = item.getPlaybackSource();

    Intent newTrackActivityIntent = new Intent(context, MleDetailsActivity.class);
    newTrackActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    context.startActivity(newTrackActivityIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger2.i(TAG, "onCreate(): entity=" + currentEntity);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_mle_details);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeAsUpIndicator(R.drawable.up_indicator);
      actionBar.setDisplayHomeAsUpEnabled(true);

      Listing entity = currentEntity;
      // When an entity is set, its parent must be non-null; the category title is used when that
      // parent is a station record.
      boolean isCategory = (entity != null) && entity.getParent().isStationRecord();
      actionBar.setTitle(isCategory ? R.string.categoryDetailsTitle : R.string.detailsTitle);
    }

    tabLayout = (TabLayout) findViewById(R.id.detailsTabs);
    viewPager = (ViewPager) findViewById(R.id.detailsPager);
    // Tab titles come from the adapter's getPageTitle once the adapter is attached to the pager.
    tabLayout.setupWithViewPager(viewPager);
    pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);

    AnalyticsTracker.create(this).logScreen("SongDetails");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.details_menu, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // Clearing pagerAdapter here makes later calls to refreshFragments return at once.
    tabLayout = null;
    viewPager = null;
    pagerAdapter = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      androidx.core.app.ActivityCompat.finishAfterTransition(this);
      return true;
    }

    if (item.getItemId() == R.id.actionRefresh) {
      refreshFragments();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The three positions map to details, info links and buy links. getCount() must stay equal to the
   * number of cases handled in p and e.
   */
  private class DetailsPagerAdapter extends FragmentPagerAdapter {

    public DetailsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Positions 0 to 2 map to the three fragments. Any other position triggers an assertion
     * failure and then falls back to a details fragment.
     */
    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 0:
          return new MediaDetailsFragment();
        case 1:
          return new InfoLinksFragment();
        case 2:
          return new BuyLinksFragment();
      }

      ContentApplication.assertFail();
      return new MediaDetailsFragment();
    }

    @Override
    public int getCount() {
      return 3;
    }

    /**
     * Titles are loaded through the application context. An unexpected position triggers an
     * assertion failure and returns "?".
     */
    @Override
    public CharSequence getPageTitle(int position) {
      Context context = ContentApplication.getAppContext();
      switch (position) {
        case 0:
          return context.getString(R.string.detailsTabTitle);

        case 1:
          return context.getString(R.string.infoTabTitle);

        case 2:
          return context.getString(R.string.buyTabTitle);
      }

      ContentApplication.assertFail();
      return "?";
    }
  }
}
