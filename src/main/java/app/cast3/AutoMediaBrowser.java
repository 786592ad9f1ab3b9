/*
 * Serves a media-browser tree and play requests to a MediaBrowserServiceCompat client, built on
 * the app's media library. getBrowserRoot admits only callers that the BillingManager accepts and
 * hands out the root id "HFC_AA:ROOT". loadChildren and loadChildrenAsync detach the Result and
 * build MediaItem lists on a background thread; on any exception they send null and set a session
 * error. Container ids are serialised entities encoded as Base64, and each item's extras carry a
 * container id and an entity id. playFromExtras decodes these to choose between shuffle,
 * whole-container, search-result and single-track playback. A trial period is kept in shared
 * preferences: recordPlay stamps its start, and getPremiumStatus compares the elapsed time against
 * cacheDays.
 */
package app.cast3;

import com.evdelin.app.upnpcast.R;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Item2;
import app.media.Listing;
import app.media.Origin;
import app.media.Playable;
import app.media.Session;
import app.media.TrackInfo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.media.MediaRouter;

import app.ContentApplication;
import app.cast.MediaBrowseRequest;
import app.dialogs.MediaContainerFragment;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider;
import app.media3.PreferenceUtils;
import app.media4.CursorItemList;
import app.media4.EntityCursor;
import app.mediaqueue.MediaQueue;
import app.mediaqueue.PlaybackManager;
import app.mediaqueue.QueueFeedback;
import app.mediaqueue.ResourceIds;
import app.model.Container2;
import app.playlist.EntityDecoder;
import app.playlist.EntityEncoder;
import app.player.RendererRegistry;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.upnp7.RouteUtil;
import app.util.AnalyticsTracker;
import app.util.Logger2;
import app.util.MediaSessionHelper;
import app.util.PrefsHelper;
import app.util.PurchaseManager;
import app.util.StringUtils;
import app.util.SyncHolders;
import app.util.ThreadUtils;
import media.auto.MediaAutoItems;
import media.library.MediaStoreProvider;

import com.evdelin.mediarenderer.service.MusicService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoMediaBrowser {

  private static final String TAG = Logger2.tagFor(AutoMediaBrowser.class);

  /**
   * Return values of getPremiumStatus; loadMediaItems compares against them to decide whether the
   * root shows only an upgrade row, an extra upgrade row, or the plain listing.
   */
  private static final int statusPremium = 0;
  private static final int statusFirstUse = 1;
  private static final int statusTrialEnding = 2;
  private static final int statusExpired = 3;

  /**
   * Preference key holding the first-play time in milliseconds; recordPlay writes it once and
   * getPremiumStatus reads it, with 0 meaning never stamped.
   */
  private String trialStartKey = "mbsh-pkfpt5";
  /**
   * Set once the first root listing has queued the premium-status analytics event, so later root
   * listings on this instance skip it.
   */
  private boolean statusLogged = false;

  /**
   * Trial length in days; getPremiumStatus multiplies it by 86,400,000 ms, so the default 5 gives
   * 432,000,000 ms. It is volatile and static, so a write from any thread is seen by later status
   * checks.
   */
  public static volatile long cacheDays = 5;

  /**
   * Maps device.toString() to the root Browsable that getContainer created for that device; the
   * map is raw, so reads are cast back to Browsable.
   */
  private ConcurrentHashMap itemCache = new ConcurrentHashMap(2);

  /**
   * Consulted by getBrowserRoot; once clearValidator sets it to null, every root request is
   * refused.
   */
  private BillingManager packageValidator;

  public AutoMediaBrowser(final Context context) {
     super();
     this.packageValidator = new BillingManager(context);
  }

  /**
   * Fetches the children through SessionUpdater.fetchChildren from the MediaStore library, which
   * also fills containerHolder with the parent container. The encoded parent becomes the
   * containerBase64 extra of each child. If the holder stays empty, assertFail is raised and a
   * placeholder id is used so that a list is still sent. Exceptions reach loadChildrenAsync, which
   * reports them.
   */
  private void sendChildren(
      final String parentMediaId, Bundle options,
      final MediaBrowserServiceCompat.Result result
  ) throws Exception {

    SyncHolders.ObjectHolder<Browsable> containerHolder = new SyncHolders.ObjectHolder<>();
    final MediaLibraryProvider library = getCatalog(MediaStoreProvider.providerId);
    final List<Listing> children = SessionUpdater.fetchChildren(
      library, parentMediaId, options, containerHolder);

    String parentEncodedId;

    Browsable parentContainer = containerHolder.getValue();
    if (parentContainer != null) {
      parentEncodedId = encodeContainerId(parentContainer);
    } else {
      ContentApplication.assertFail();
      parentEncodedId = "???parentid???";
    }

    List<MediaBrowserCompat.MediaItem> items = buildItems(
        parentEncodedId,
        children
    );

    result.sendResult(items);
  }

  /**
   * Moves refreshSession onto a background thread so the caller returns at once.
   */
  private void postRefreshSession(final MediaSessionCompat session) {
    ThreadUtils.executeBackground(new Runnable() {
      @Override
      public void run() {
        refreshSession(session);
      }
    });
  }

  /* Runs on a background thread */
  private void refreshSession(MediaSessionCompat session) {
    // An error is only pushed to a session that is active.
    if (!session.isActive()) {
      return;
    }
    setSessionError(session, getUpgradeMessage());
  }

  /**
   * Every message goes out with ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED, including exception text from
   * the load paths.
   */
  private void setSessionError(MediaSessionCompat session, String message) {
    MediaSessionHelper.setError(session, PlaybackStateCompat.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED, message);
  }

  /**
   * Serialises the container together with the current app version code, copies the buffer's
   * remaining bytes and Base64-encodes them. The resulting string serves both as a browsable media
   * id and as the containerBase64 extra; decodeContainer reverses it.
   */
  private String encodeContainerId(Browsable container) {
    ByteBuffer bytes = EntityEncoder.encode(ContentApplication.getVersionCode(), container);
    byte[] binary = new byte[bytes.remaining()];
    bytes.get(binary);
    return StringUtils.encodeBase64(binary);
  }

  /**
   * Reverses encodeContainerId. If the decoded entity is not a Browsable, it logs the input and
   * returns null, which every caller treats as a failure and stops.
   */
  private Browsable decodeContainer(String base64String) {
    byte[] data = StringUtils.decodeBase64(base64String);
    ByteBuffer bytes = ByteBuffer.wrap(data);
    Listing entity = EntityDecoder.decode(bytes);

    if (!(entity instanceof Browsable)) {
      Logger2.logError(TAG, "Deserialise error. Got: " + entity + ". base64String=" + base64String);
      return null;
    }

    return (Browsable) entity;
  }

  /**
   * Stores the parent id and the Base64 of the item key in extras, and returns the item's filter.
   * Callers use that filter as the media id, which playFromExtras later compares against container
   * and track filters.
   */
  private String addEntityExtras(String parentId, Listing item, Bundle extras) {
    String encodedEntityId = StringUtils.encodeBase64String(item.getKey());
    putContainerExtras(parentId, encodedEntityId, extras);

    return item.getFilter();
  }

  /**
   * These two keys are the ones that playFromExtras and hasEntityId read back.
   */
  private void putContainerExtras(String parentId, String encodedEntityId, Bundle extras) {
    extras.putString("containerBase64", parentId);
    extras.putString("entityIdBase64", encodedEntityId);
  }

  /**
   * The media id is the encoded container itself, so when the client asks for this row's children,
   * loadMediaItems can decode it back into the container.
   */
  private MediaBrowserCompat.MediaItem buildContainerItem(Browsable parent) {
    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
    String parentId = encodeContainerId(parent);
    builder.setMediaId(parentId);
    builder.setTitle(parent.getTitle());
    builder.setSubtitle(parent.getSortKey());

    getItemIconUri(parent);
    builder.setIconUri(getItemIconUri(parent));

    return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
  }

  /**
   * For a Browsable child, the container extra is the child itself, and the media id equals that
   * child's filter; playFromExtras therefore plays the whole container, using the "shuffle" flag.
   * A Session child keeps the given parent id. Any other type yields null, which buildItems drops.
   * Every returned row is flagged playable, not browsable.
   */
  private MediaBrowserCompat.MediaItem buildItem(String parentId, Listing item, boolean inhibitShuffle) {
    Bundle extras = new Bundle();
    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
    if (item instanceof Browsable) {
      extras.putBoolean("shuffle", inhibitShuffle);
      String encodedParentId = encodeContainerId((Browsable) item);
      String filter = addEntityExtras(encodedParentId, item, extras);
      builder.setMediaId(filter);
    } else if (item instanceof Session) {
      String filter = addEntityExtras(parentId, item, extras);
      builder.setMediaId(filter);
    } else {
      // Silently ignore it
      return null;
    }
    builder.setTitle(item.getTitle());
    builder.setSubtitle(item.getSortKey());

    builder.setIconUri(getItemIconUri(item));

    builder.setExtras(extras);

    return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
  }

  /**
   * Builds a synthetic playable row. Its media id is the parent filter plus ":" plus the action;
   * for example, filter "f" with "V:S" gives "f:V:S". The entity extra is the action string
   * itself, which playFromExtras tests for "V:U" and "V:S". An iconResId of 0 leaves the row
   * without an icon.
   */
  private MediaBrowserCompat.MediaItem buildActionItem(
      Browsable parent, String parentId, String title, String subtitle, int iconResId,
      String action) {
    final Bundle extras = new Bundle();
    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
    builder.setTitle(title);
    builder.setSubtitle(subtitle);
    if (iconResId != 0) {
      builder.setIconUri(getResourceUri(iconResId));
    }
    String filter = parent.getFilter();
    filter += ":" + action;
    builder.setMediaId(filter);
    putContainerExtras(parentId, action, extras);
    builder.setExtras(extras);

    return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
  }

  /**
   * Runs on each root load. It clears a leftover error state, and when the controller has no
   * metadata it queues a shuffle of the MediaStore library without starting it (playNow false).
   */
  private void checkPlaybackState(MediaSessionCompat session) {
    final MediaControllerCompat controller = session.getController();
    if (controller == null) {
      return;
    }

    final PlaybackStateCompat state = controller.getPlaybackState();
    if (state == null) {
      // No playback in progress
    } else if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
      MediaSessionHelper.clearError(session);
    }

    if (controller.getMetadata() == null) {
      // Nothing loaded yet: queue a shuffle of the whole library
      playShuffleAll(session, getCatalog(MediaStoreProvider.providerId), false);
    }
  }

  /**
   * Classifies each child. A Browsable becomes a browsable row if play is allowed or if both
   * shuffle and repeat are allowed, and is skipped if neither shuffle nor repeat is allowed. With
   * exactly one of the two allowed, it falls through to a playable row whose shuffle extra is
   * canRepeat. For example, shuffle only gives a playable row with shuffle=false. Non-browsable
   * children always fall through.
   */
  private List buildItems(String parentId, List<Listing> allItems) throws Exception {
    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

    for (Listing item : allItems) {
      boolean canRepeat = false;
      if (item instanceof Browsable) {
        Browsable container = (Browsable) item;
        Set allowedActions = MediaAutoItems.getAllowedActions(container);

        boolean canPlay = MediaAutoItems.isPlayAllowed(allowedActions);
        boolean canShuffle = MediaAutoItems.isShuffleAllowed(allowedActions);
        canRepeat = MediaAutoItems.isRepeatAllowed(allowedActions);

        if (canPlay || (canShuffle && canRepeat)) {
          items.add(buildContainerItem(container));
          continue;
        } else if (!canShuffle && !canRepeat) {
          // Nothing to do with this item
          continue;
        }
      }

      // A null parentId is only passed for the root list. The first item that reaches here sets
      // parentId from its own parent's root, and that value is kept for the rest of the loop. The
      // "MSP:SHUFFLEALL" check therefore applies only to that first item, which then becomes a
      // shuffle action row.
      if (parentId == null) {
        /*
         * Insert a distinguishable shuffle item
         */
        Browsable mediaParent = getContainer(item.getParent());
        parentId = encodeContainerId(mediaParent);
        if ("MSP:SHUFFLEALL".equals(item.getKey())) {
          String title = item.getTitle();
          items.add(buildActionItem(mediaParent, parentId, title, null, R.drawable.shuffle, "V:S"));
          continue;
        }
      }

      MediaBrowserCompat.MediaItem mediaItem = buildItem(parentId, item, canRepeat);
      if (mediaItem != null) {
        items.add(mediaItem);
      }
    }

    return items;
  }

  /**
   * Resolves a device record to its library through RendererRegistry; it is called both with
   * MediaStoreProvider.providerId and with an entity's parent.
   */
  public static MediaLibraryProvider getCatalog(DeviceRecord device) {
    return RendererRegistry.getRenderer(device);
  }

  /**
   * Uses the current item, or the first child when nothing is current; it returns null when there
   * is neither. The first child is cast to Item2.
   */
  public static Uri getArtUri(Session session) {
    Playable current = session.getCurrent();

    if (current == null) {
      CopyOnWriteArrayList children = session.getChildren();
      if (children != null && children.size() > 0) {
        current = (Item2) children.get(0);
      }
    }

    if (current == null) {
      return null;
    }

    return current.getArtwork().getUri();
  }

  /**
   * Preference file shared by getPremiumStatus and recordPlay.
   */
  private SharedPreferences getPreferences() {
    return PrefsHelper.getPrefs(getContext(), "mr-s-mbsh");
  }

  /**
   * Purchase access means premium. Null prefs trigger assertFail and also return premium. No stamp
   * means first use. Otherwise elapsed time is compared with cacheDays: with 5 days, a 6-day-old
   * stamp (518,400,000 > 432,000,000 ms) is expired, while a 2-day-old stamp is trial-ending. When
   * cacheDays is 30 or more, an unexpired stamp reads as first use.
   */
  private int getPremiumStatus() {
    if (PurchaseManager.hasAccess()) {
      return statusPremium;
    }

    int returnVal;

    SharedPreferences prefs = getPreferences();
    if (prefs == null) {
      ContentApplication.assertFail();
      return statusPremium;
    }

    final long firstUse = prefs.getLong(trialStartKey, 0);
    if (firstUse == 0) {
      returnVal = statusFirstUse;
    } else {
      long elapsed = System.currentTimeMillis() - firstUse;
      // days to milliseconds
      long threshold = cacheDays * 86400000L;
      if (elapsed > threshold) {
        returnVal = statusExpired;
      } else if (cacheDays >= 30) {
        returnVal = statusFirstUse;
      } else {
        returnVal = statusTrialEnding;
      }
    }

    return returnVal;
  }

  private Uri getResourceUri(int resId) {
    Resources resources = getContext().getResources();
    StringBuilder builder = new StringBuilder(64).append(ContentResolver.SCHEME_ANDROID_RESOURCE);

    builder.append("://");
    builder.append(resources.getResourcePackageName(resId));
    builder.append('/');
    builder.append(resources.getResourceTypeName(resId));
    builder.append('/');
    builder.append(resources.getResourceEntryName(resId));

    Uri uri = Uri.parse(builder.toString());
    return uri;
  }

  /**
   * One root item per device, keyed by device.toString(). Two racing callers may both call
   * createRootItem, but putIfAbsent keeps only the first stored root. A null result after that
   * throws.
   */
  private Browsable getContainer(DeviceRecord device) throws Exception {
    // Each device gets its own root entry the first time it is requested.
    if (!itemCache.containsKey(device.toString())) {
      MediaLibraryProvider library = RendererRegistry.getRenderer(device);
      itemCache.putIfAbsent(
          device.toString(),
          library.createRootItem()
      );
    }

    Browsable item = (Browsable) itemCache.get(device.toString());
    if (item == null) {
      throw new Exception("MBSH[1048]");
    }

    return item;
  }

  private String getUpgradeMessage() {
    final String message = "Please upgrade to Premium to use Hi-Fi Cast with Android Auto";
    return message;
  }

  /**
   * The root id maps to the MediaStore root, whose encoded id then replaces parentId, so that
   * child rows point at a decodable container. Any other id is decoded, and a failure sends null.
   * The final list is ordered: upgrade row, play row, shuffle row, then container rows.
   */
  private void loadMediaItems(String parentId, MediaBrowserServiceCompat.Result result, MediaSessionCompat session)
      throws Exception {
    final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

    final String parentKey = parentId;
    Listing parent;

    boolean isRoot = "HFC_AA:ROOT".equals(parentKey);
    if (!isRoot) {
      parent = decodeContainer(parentId);
      if (parent == null) {
        Logger2.logError(TAG, "Failed to get container from media id: " + parentId);
        result.sendResult(null);
        return;
      }
    } else {
      parent = getContainer(MediaStoreProvider.providerId);
      parentId = encodeContainerId((Browsable) parent);
    }

    MediaBrowserCompat.MediaItem upgradeItem = null;
    MediaBrowserCompat.MediaItem playItem = null;
    MediaBrowserCompat.MediaItem shuffleItem = null;
    List<MediaBrowserCompat.MediaItem> containerItems;
    if (isRoot) {
      final int status = getPremiumStatus();
      // Once the trial has expired, the root lists nothing but one upgrade row, and a session
      // error carrying the same message is set in the background.
      if (status == statusExpired) {
        Context context = getContext();
        List<MediaBrowserCompat.MediaItem> expiredItems = new ArrayList<>(1);
        expiredItems.add(buildActionItem((Browsable) parent, parentId, getUpgradeMessage(),
          null, 0, "V:U"));
        result.sendResult(expiredItems);
        postRefreshSession(session);
        return;
      }

      String upgradeMessage = getUpgradeMessage();
      // While the trial is ending, the upgrade row is placed above the normal listing.
      if (status == statusTrialEnding) {
        upgradeItem = buildActionItem(
          (Browsable) parent, parentId, upgradeMessage, "Trial period ends soon", 0, "V:U");
      }

      if (!statusLogged) {
        final int savedStatus = status;
        ThreadUtils.executeBackground(new Runnable() {
          @Override
          public void run() {
            AnalyticsTracker.create(getContext()).logEvent("AA_PremiumStatus_" + savedStatus);
          }
        });
        statusLogged = true;
      }

      checkPlaybackState(session);

      // Root container
      List<Listing> childContainers = MediaAutoItems.loadBrowseItems();

      // When the browse items hold a single Browsable, its contents are listed directly under the
      // root, skipping one level. isDirty is set on the query, and the page is capped at the
      // preference maximum. A cursor error becomes an exception that loadChildren reports.
      if (childContainers.size() == 1 && childContainers.get(0) instanceof Browsable) {
        Browsable item = (Browsable) childContainers.get(0);
        MediaLibraryProvider catalog = getCatalog(item.getParent());
        MediaLibraryProvider.QueryOptions options = new MediaLibraryProvider.QueryOptions();
        options.isDirty = true;
        EntityCursor cursor = catalog.loadPagedItems(
            item, 0, PreferenceUtils.getMaxItems(getContext()),
            false, options
        );
        if (cursor.hasError()) {
          throw new Exception(cursor.getErrorMessage());
        }
        containerItems = buildItems(parentId, cursor.getAllLoadedEntities2());
      } else {
        // A null parent id lets buildItems derive it from the first child's parent.
        containerItems = buildItems(null, childContainers);
      }
    } else {
      // A non-root container gets action rows according to its allowed actions. Its contents are
      // loaded only when play is allowed; otherwise the list holds just the action rows.
      Browsable container = (Browsable) parent;
      Set allowedActions = MediaAutoItems.getAllowedActions(container);
      if (MediaAutoItems.isShuffleAllowed(allowedActions)) {
        String title = getContext().getString(R.string.play).toUpperCase();
        playItem = buildActionItem(container, parentId, title, null, R.drawable.play, "V:P");
      }
      if (MediaAutoItems.isRepeatAllowed(allowedActions)) {
        String title = getContext().getString(R.string.shuffle).toUpperCase();
        shuffleItem = buildActionItem(container, parentId, title, null, R.drawable.shuffle, "V:S");
      }

      if (MediaAutoItems.isPlayAllowed(allowedActions)) {
        MediaLibraryProvider catalog = getCatalog(container.getParent());
        MediaLibraryProvider.QueryOptions options = new MediaLibraryProvider.QueryOptions();
        options.isDirty = true;
        EntityCursor cursor = catalog.loadPagedItems(
            container, 0, PreferenceUtils.getMaxItems(getContext()),
            false, options
        );
        if (cursor.hasError()) {
          throw new Exception(cursor.getErrorMessage());
        }
        containerItems = buildItems(parentId, cursor.getAllLoadedEntities2());
      } else {
        containerItems = Collections.emptyList();
      }
    }

    // Counts the optional rows so the list is sized exactly.
    int containerItemCount = containerItems.size();
    int extraItemCount = 0;
    if (upgradeItem != null) {
      extraItemCount++;
    }
    if (playItem != null) {
      extraItemCount++;
    }
    if (shuffleItem != null) {
      extraItemCount++;
    }
    final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>(containerItemCount + extraItemCount);
    if (upgradeItem != null) {
      items.add(upgradeItem);
    }

    if (playItem != null) {
      items.add(playItem);
    }

    if (shuffleItem != null) {
      items.add(shuffleItem);
    }

    items.addAll(containerItems);

    result.sendResult(items);
  }

  public void loadItem(String itemId, MediaBrowserServiceCompat.Result<MediaBrowserCompat.MediaItem> result, MediaSessionCompat session) {
    setSessionError(session, "onLoadItem not implemented");
    result.sendResult(null);
  }

  public boolean isPremiumRequired() {
    return false;
  }

  /**
   * The analytics event is logged in the background. Without purchase access, only the first play
   * stamps the trial start, because the contains check keeps an existing stamp; apply writes it
   * asynchronously.
   */
  public void recordPlay(final boolean voiceUsed) {
    ThreadUtils.executeBackground(new Runnable() {
      @Override
      public void run() {
        AnalyticsTracker tracker = AnalyticsTracker.create(getContext());
        String key = voiceUsed ? "AA_PlayFromVoice" : "AA_PlayFromClick";
        tracker.logEvent(key);
      }
    });

    if (PurchaseManager.hasAccess()) {
      return;
    }

    SharedPreferences prefs = getPreferences();
    if (prefs == null) {
      return;
    }
    if (prefs.contains(trialStartKey)) {
      // Already recorded
      return;
    }
    prefs.edit().putLong(trialStartKey, System.currentTimeMillis()).apply();
  }

  /**
   * result.detach() must run before this method returns so the result can be sent later from the
   * worker thread. The inner try keeps a failure while reporting from escaping the worker.
   */
  public void loadChildrenAsync(
      final String parentMediaId, final Bundle options,
      final MediaBrowserServiceCompat.Result result, final MediaSessionCompat session
  ) {
    result.detach(); // Make use of async

    ThreadUtils.executeBackground(new Runnable() {

      @Override
      public void run() {
        try {
          sendChildren(parentMediaId, options, result);
        } catch (Exception e) {
          try {
            Logger2.logWarn(TAG, e.toString());
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            setSessionError(session, message);
            result.sendResult(null);
          } catch (Exception e2) {
            Logger2.logWarn(TAG, e2.toString());
          }
        }
      }
    });
  }

  /**
   * When the wanted device is not LOCAL and a router exists, the wanted route is switched to the
   * router's default route and playback waits 2000 ms; otherwise the delay is 0. Play failures are
   * only logged.
   */
  public void playWithDelay(
      final MediaSessionCompat session, final String mediaId, Bundle extras
  ) {
    long delay = 0;

    Context context = getContext();

    // Handle route change if needed
    boolean routeChanged = false;
    RouteDevice wantedDevice = RouteStore.getWantedDevice(context);
    if (wantedDevice != null && !wantedDevice.toMediaDevice().getType().equals(Origin.OriginType.LOCAL)) {
      MediaRouter r = RouteUtil.getRouter();
      if (r != null) {
        RouteStore.setWantedRoute(context, RouteStore.toRouteInfo(context, r.getDefaultRoute()).getDeviceId());
        routeChanged = true;
      }
    }

    if (routeChanged) {
      delay = 2000L;
    }

    ThreadUtils.scheduleDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          playFromExtras(session, mediaId, extras);
        } catch (Exception e) {
          Logger2.logException(TAG, e, "Failed to play in AA[1]: " + e);
        }
      }
    }, delay);
  }

  /**
   * Missing extras or keys, or a container that cannot be decoded, end the call after logging.
   * "V:U" returns before recordPlay, so the upgrade row never stamps the trial. Dispatch then
   * runs: "V:S" shuffles the container; a media id equal to the container filter (rows from
   * buildItem) plays the container; a search summary goes to playSearchResult; anything else goes
   * to playTrack.
   */
  public void playFromExtras(MediaSessionCompat session, String mediaId, Bundle extras) {
    if (extras == null) {
      Logger2.logError(TAG, "extras=null");
      return;
    }

    final String encodedParentId;
    encodedParentId = extras.getString("containerBase64");
    if (encodedParentId == null) {
      Logger2.logError(TAG, "containerBase64=null");
      return;
    }

    final String encodedEntityId = extras.getString("entityIdBase64");
    if (encodedEntityId == null) {
      Logger2.logError(TAG, "entityIdBase64=null");
      return;
    }

    StringUtils.decodeBase64String(encodedEntityId);
    final Browsable parent = decodeContainer(encodedParentId);
    if (parent == null) {
      Logger2.logError(TAG, "Failed to get container");
      return;
    }

    if (encodedEntityId.equals("V:U")) {
      // Ignore playing these now
      return;
    }

    recordPlay(false);

    if (encodedEntityId.equals("V:S")) {
      startPlayback(session, parent, true, true);
    } else if (TextUtils.equals(parent.getFilter(), mediaId)) {
      playContainer(session, parent, extras);
    } else if (parent.getBrowseType() == Browsable.BrowseType.SEARCH_SUMMARY) {
      playSearchResult(parent, mediaId);
    } else {
      playTrack(parent, mediaId);
    }
  }

  /**
   * The "shuffle" extra comes from buildItem and defaults to false when absent.
   */
  public void playContainer(MediaSessionCompat session, Browsable item, Bundle extras) {
    boolean shuffleFlag = extras.getBoolean("shuffle", false);
    startPlayback(session, item, true, shuffleFlag);
  }

  /**
   * Loads up to the preference maximum of items and picks the TrackInfo whose filter matches;
   * since the loop keeps overwriting, the last match wins. A missing match is logged and passed on
   * as null. The queue is then built and started on the main thread, and a null queue ends the
   * call.
   */
  public void playTrack(Browsable container, String trackFilter) {
    MediaLibraryProvider catalog = getCatalog(container.getParent());
    MediaLibraryProvider.QueryOptions options = new MediaLibraryProvider.QueryOptions();
    options.isDirty = true;
    EntityCursor cursor = catalog.loadPagedItems(
        container, 0, PreferenceUtils.getMaxItems(getContext()),
        false, null
    );

    TrackInfo found = null;
    List<Listing> tracks = cursor.getAllLoadedEntities2();
    for (Listing item : tracks) {
      if (item instanceof TrackInfo && item.getFilter().equals(trackFilter)) {
        found = (TrackInfo) item;
      }
    }

    if (found == null) {
      Logger2.logWarn(TAG, "clickedTrack==null");
    }

    final TrackInfo clickedTrack = found;
    ThreadUtils.postToMain(new Runnable() {
      @Override
      public void run() {
        Container2 mediaQueue = MediaContainerFragment
            .buildContainerItem(container, new CursorItemList(cursor), clickedTrack);
        if (mediaQueue == null) {
          return;
        }
        PlaybackManager.getInstance().startPlayback(
            getContext(), mediaQueue,
            PlaybackManager.PlayStartMode.PLAYSELECTED,
            false, null
        );
      }
    });
  }

  /**
   * Refetches the summary's children by container id and queues every TrackInfo among them, with
   * the last one whose filter matches as the clicked track. The queue title falls back to "???"
   * when no summary is returned. A fetch failure is logged and nothing plays.
   */
  public void playSearchResult(Browsable item, String clickedItemId) {
    final SyncHolders.ObjectHolder<Browsable> summaryHolder = new SyncHolders.ObjectHolder<>();
    final MediaLibraryProvider catalog = getCatalog(item.getParent());
    final String summaryId = item.getContainerId();

    List<Listing> summaryContents;
    try {
      summaryContents = SessionUpdater
        .fetchChildren(catalog, summaryId, null, summaryHolder);
    } catch (Exception e) {
      Logger2.logWarn(TAG, "Search results not listed: " + e);
      return;
    }

    TrackInfo clickedTrack = null;
    List<TrackInfo> trackList = new ArrayList<>();
    for (Listing searchItem : summaryContents) {
      if (searchItem instanceof TrackInfo) {
        TrackInfo track = (TrackInfo) searchItem;
        trackList.add(track);
        if (searchItem.getFilter().equals(clickedItemId)) {
          clickedTrack = track;
        }
      }
    }

    Browsable summary = summaryHolder.getValue();
    String containerTitle = summary == null ? "???" : summary.getTitle();
    MediaBrowseRequest queue = MediaQueue
        .createQueueFromList(trackList, containerTitle, clickedTrack);
    if (queue == null) {
      return;
    }
    PlaybackManager.getInstance().startPlayback(
        getContext(), queue,
        PlaybackManager.PlayStartMode.PLAYSELECTED,
        false, null
    );
  }

  /**
   * Wraps the whole library in an expanded ContainerItem titled "Shuffle " plus the owner name,
   * and always starts it shuffled.
   */
  public void playShuffleAll(MediaSessionCompat session, MediaLibraryProvider catalog, boolean playNow) {
    final ContainerItem container = new ContainerItem(
        catalog.getSource(), catalog.getLibraryId(), 1, "Shuffle " + catalog.getOwnerName()
    );
    container.setExpanded(true);

    startPlayback(session, container, playNow, true);
  }

  /**
   * Wraps the container in a DESCENDENT_TRACKS request and starts MusicService first. If that
   * start fails, the error is logged and stored through setUserId, but playback is still
   * attempted. playNow selects PLAYFIRST, otherwise NONE. The callback sets a session error only
   * when nothing was queued and nothing was skipped; onError is ignored.
   */
  public void startPlayback(
      final MediaSessionCompat session, Browsable containerItem, boolean playNow,
      final boolean shuffle
  ) {
    MediaLibraryProvider library = RendererRegistry.getRenderer(containerItem.getParent());
    final MediaBrowseRequest queueItem = new MediaBrowseRequest(
        library, containerItem,
        containerItem.getTitle(),
        Container2.Kind.DESCENDENT_TRACKS
    );

    Context context = ContentApplication.getAppContext();

    Exception ee = null;
    try {
      Intent mainService = new Intent(context, MusicService.class);
      context.startService(mainService);
    } catch (Exception e) {
      ee = e;
    }
    if (ee != null) {
      String extra = "Internal error [PFB:382]: " + ee.toString();
      ContentApplication.setUserId(extra);
      Logger2.logError(TAG, extra);
    }

    PlaybackManager manager = PlaybackManager.getInstance();
    PlaybackManager.PlayStartMode mode = (playNow ? PlaybackManager.PlayStartMode.PLAYFIRST : PlaybackManager.PlayStartMode.NONE);
    manager.startPlayback(
      context, queueItem, mode,
      shuffle, new QueueFeedback.ToastQueueCallback() {
        @Override
        public void onQueued(List queued, List skipped) {
          if (queued.size() == 0 && skipped.size() == 0) {
            Context context = ContentApplication.getAppContext();
            setSessionError(session, context.getString(ResourceIds.resIdThird));
          }
        }

        @Override
        public void onError(String message) {

        }
      }
    );
  }

  /**
   * Always returns null, so no row built here carries an icon URI from it.
   */
  Uri getItemIconUri(Listing item) {
    return null;
  }

  Context getContext() {
    return ContentApplication.getAppContext();
  }

  /**
   * True only when parentId is non-null and the hints contain an entityIdBase64 key; the key's
   * value is not checked.
   */
  public boolean hasEntityId(String parentId, Bundle rootHints) {
    if (parentId == null) {
      return false;
    }

    if (rootHints == null || !rootHints.containsKey("entityIdBase64")) {
      return false;
    }

    return true;
  }

  public void clearValidator() {
    this.packageValidator = null;
  }

  /**
   * A null validator or an unrecognised caller gets null, which refuses the connection. Otherwise
   * the root extras advertise list style (hint 1) for both browsable and playable rows, and
   * announce that search is supported.
   */
  public MediaBrowserServiceCompat.BrowserRoot getBrowserRoot(Context context, String callingPackage, int clientUid, Bundle rootHints) {
    String root = "HFC_AA:ROOT";

    boolean isKnownCaller;
    if (this.packageValidator == null) {
      String message = "OnGetRoot: mPackageValidator=null: " + callingPackage;
      Logger2.logError(TAG, message);
      return null;
    } else {
      isKnownCaller = this.packageValidator.isAllowedCaller(context, callingPackage, clientUid);
    }

    if (!isKnownCaller) {
      String message = "OnGetRoot: Browsing NOT ALLOWED for unknown caller. "
                + callingPackage;
      Logger2.logInfo(TAG, message);
      return null;
    }

    Bundle extras = new Bundle();

    // Style hint 1 = list items
    extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
    extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
    extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
    extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);

    return new MediaBrowserServiceCompat.BrowserRoot(root, extras);
  }

  /**
   * Same detach-and-background pattern as loadChildrenAsync, but the list is built by
   * loadMediaItems.
   */
  public void loadChildren(String parentId, MediaBrowserServiceCompat.Result result, Bundle options, MediaSessionCompat session) {
    result.detach(); // Make use of async

    ThreadUtils.executeBackground(new Runnable() {

      @Override
      public void run() {
        try {
          loadMediaItems(parentId, result, session);
        } catch (Exception e) {
          try {
            Logger2.logWarn(TAG, e.toString());

            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            setSessionError(session, message);
            result.sendResult(null);
          } catch (Exception e2) {
            Logger2.logWarn(TAG, e2.toString());
          }
        }
      }
    });
  }
}
