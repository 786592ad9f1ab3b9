/*
 * Static helpers around the Cast framework: they find the shared CastContext and its current
 * CastSession, test whether that session is connected, and read the remote media client's status,
 * current media and queue. Most readers take a session and answer null, 0 or false when any link
 * in session → RemoteMediaClient → MediaStatus or MediaQueue is missing. getMediaInfo,
 * isPlayingOrPaused and isBufferingOrPlaying go through checkConnected and throw
 * NoSessionException or NotConnectedException instead. fetchContentId and fetchQueueInfo run their
 * lookup as a blocking task on the main thread through ThreadUtils.runOnMainAndWait and pass the
 * result back in a holder, for callers on other threads. The remaining methods end the session,
 * look for an enabled cast route and turn status, repeat-mode, idle-reason and player-state codes
 * into log text.
 */
package app.settings;

import androidx.mediarouter.media.MediaRouter;

import app.ContentApplication;
import app.upnp7.RouteUtil;
import app.util.Logger2;
import app.util.SyncHolders;
import app.util.ThreadUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

public abstract class CastHelper {
   public static final String TAG = Logger2.getTag(CastHelper.class);

   private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

   public static class NotConnectedException extends Exception { }
   public static class NoSessionException extends Exception { }

   /**
    * Does nothing unless the session is non-null and isConnected() holds. Failures are only logged, so the
    * caller cannot tell whether the call took effect.
    */
   public static void removeQueueItems(CastSession session) {
      try {
         if (session != null && session.isConnected()) {
            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
            if (remoteMediaClient != null) {
               // The ids come from the locally held MediaQueue. An empty array skips the request,
               // and no custom data is sent with the removal.
               int[] itemIds = remoteMediaClient.getMediaQueue().getItemIds();
               if (itemIds.length > 0) {
                  remoteMediaClient.queueRemoveItems(itemIds, null);
               }
            }
         }
      } catch (Exception ex) {
         // Any exception, including one thrown by the session itself, ends here as a single log
         // line.
         String msg = "Error removing queue items: " + ex;
         Logger2.error(TAG, msg);
      }
   }

   /**
    * Maps a status code to its name followed by the number in parentheses, e.g. 7 gives
    * "NETWORK_ERROR (7)". Both 16 and 2002 yield CANCELED, so only the appended number tells them
    * apart.
    */
   public static String statusCodeToString(int statusCode) {
      final String name;
      switch (statusCode) {
         case -1: name = "SUCCESS_CACHE"; break;
         case 0: name = "SUCCESS"; break;
         case 2: name = "SERVICE_VERSION_UPDATE_REQUIRED"; break;
         case 3: name = "SERVICE_DISABLED"; break;
         case 4: name = "SIGN_IN_REQUIRED"; break;
         case 5: name = "INVALID_ACCOUNT"; break;
         case 6: name = "RESOLUTION_REQUIRED"; break;
         case 7: name = "NETWORK_ERROR"; break;
         case 8: name = "INTERNAL_ERROR"; break;
         case 10: name = "DEVELOPER_ERROR"; break;
         case 13: name = "RESOURCE_SELECTION_ERROR"; break;
         case 14: name = "INTERRUPTED"; break;
         case 15: name = "TIMEOUT"; break;
         case 16: name = "CANCELED"; break;
         case 17: name = "API_NOT_CONNECTED"; break;
         case 2000: name = "AUTHENTICATION_FAILED"; break;
         case 2001: name = "INVALID_REQUEST"; break;
         case 2002: name = "CANCELED"; break;
         case 2003: name = "NOT_ALLOWED"; break;
         case 2004: name = "APPLICATION_NOT_FOUND"; break;
         case 2005: name = "APPLICATION_NOT_RUNNING"; break;
         case 2006: name = "MESSAGE_TOO_LARGE"; break;
         case 2007: name = "MESSAGE_SEND_BUFFER_TOO_FULL"; break;
         case 2100: name = "FAILED"; break;
         case 2103: name = "REPLACED"; break;
         case 2200: name = "ERROR_SERVICE_CREATION_FAILED"; break;
         case 2201: name = "ERROR_SERVICE_DISCONNECTED"; break;

         // An unlisted code such as 9 gives "UNKNOWN STATUS CODE  (9)", with two spaces because
         // the default name already ends in one.
         default: name = "UNKNOWN STATUS CODE "; break;
      }
      return name + " (" + statusCode + ")";
   }

   /**
    * Returns normally only when the session is non-null and isConnected() holds. Otherwise a session whose
    * j() holds throws NotConnectedException. A null session, or one where neither holds, throws
    * NoSessionException.
    */
   public static void checkConnected(CastSession session) throws NoSessionException, NotConnectedException {
      if (session != null && session.isConnected()) {
         return;
      }
      if (session != null && session.isSuspended()) {
         throw new NotConnectedException();
      }
      throw new NoSessionException();
   }

   /**
    * Wraps getRemoteMediaClient so that a null session and a session without a client both surface
    * as NoSessionException rather than null. It does not test the connection; getMediaInfo calls
    * checkConnected before this.
    */
   public static RemoteMediaClient requireRemoteMediaClient(CastSession session) throws NoSessionException {
      RemoteMediaClient remoteMediaClient = getRemoteMediaClient(session);
      if (remoteMediaClient == null) {
         throw new NoSessionException();
      }

      return remoteMediaClient;
   }

   /**
    * Ends whatever session the shared CastContext's SessionManager holds as current, not
    * specifically the given one, and only when the given session is connected or still connecting.
    * The false argument asks the framework to end the session without stopping the receiver app.
    * Errors, including a failed CastContext lookup, are only logged.
    */
   public static void stopIfActive(CastSession session, boolean stopMediaQueueItems, boolean cancelTask) {
      if ((session != null) && (session.isConnected() || session.isConnecting())) {
         try {
            getCastContext().getSessionManager().endCurrentSession(false);
         } catch (Exception ex) {
            Logger2.error(TAG, ex.toString());
         }
      }
   }

   /**
    * A null session from a failed or empty lookup makes this a no-op.
    */
   public static void stopCurrent(boolean stopMediaQueueItems, boolean cancelTask) {
      CastSession section = getCurrentSession();
      stopIfActive(section, stopMediaQueueItems, cancelTask);
   }

   /**
    * Looks up the shared instance with the application context and turns a null result into a
    * checked Exception, which getCurrentSession and fetchQueueInfo catch.
    */
   public static CastContext getCastContext() throws Exception {
      CastContext castContextState = CastContext.getSharedInstance(ContentApplication.getAppContext());
      if (castContextState == null) {
         throw new Exception("Failed to get CastContext");
      }
      return castContextState;
   }

   /**
    * Null both when no Cast session exists and when the CastContext lookup fails; only the failure
    * is logged.
    */
   public static CastSession getCurrentSession() {
      try {
         CastContext castContextState = getCastContext();
         CastSession castSession = castContextState.getSessionManager().getCurrentCastSession();
         return castSession;
      } catch (Exception ex) {
         Logger2.error(TAG, ex.toString());
         return null;
      }
   }

   /**
    * Walks session → remote media client → MediaInfo and returns null at the first missing link.
    * Exceptions are swallowed, and their stack trace is printed only when assertions are enabled.
    */
   public static String getContentId(final CastSession session) {
      if (session == null) {
         return null;
      }
      try {
         RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
         if (remoteMediaClient == null) {
            return null;
         }
         MediaInfo info = remoteMediaClient.getMediaInfo();
         if (info == null) {
            return null;
         }

         String contentId = info.getContentId();
         return contentId;

      } catch (Exception ex) {
         if (ContentApplication.assertionsEnabled()) {
            ex.printStackTrace();
         }
      }
      return null;
   }

   /**
    * Runs the current-session lookup as a blocking task on the main thread, passing 5 to
    * ThreadUtils.runOnMainAndWait, then returns what the task stored in the holder. A missing
    * session, client or MediaInfo comes back as null.
    */
   public static String fetchContentId() {
      final SyncHolders.ObjectHolder holder = new SyncHolders.ObjectHolder();
      ThreadUtils.runOnMainAndWait(5, new ThreadUtils.BlockingTask() {
         @Override
         public void doWork() {
            CastSession session = getCurrentSession();
            String contentId = getContentId(session);
            holder.setValue(contentId);
         }
      });
      String contentId = (String) holder.getValue();
      return contentId;
   }

   /**
    * Same as getMediaQueue(session) for the current session; null when there is no session or no
    * client.
    */
   public static MediaQueue getMediaQueue() {
      CastSession session = CastHelper.getCurrentSession();
      return getMediaQueue(session);
   }

   public static MediaQueue getMediaQueue(CastSession session) {
      RemoteMediaClient remoteMediaClient = getRemoteMediaClient(session);
      if (remoteMediaClient == null) {
         return null;
      }

      MediaQueue mediaQueue = remoteMediaClient.getMediaQueue();
      return mediaQueue;
   }

   // The remoteMediaClient must not be null when this is called
   public static MediaQueueInfo buildQueueInfo(RemoteMediaClient remoteMediaClient) {
      // When the client has no status or no queue yet, a short tag is logged and no info is built.
      MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
      if (mediaStatus == null) {
         Logger2.error(TAG, "CCU[663]");
         return null;
      }
      MediaQueue mediaQueue = remoteMediaClient.getMediaQueue();
      if (mediaQueue == null) {
         Logger2.error(TAG, "CCU[669]");
         return null;
      }

      // The current item is located by its id. An index of -1 means the status names an item the
      // local queue does not list, so no info is built.
      final int currentItemId = mediaStatus.getCurrentItemId();
      final int currentPosition = mediaQueue.indexOfItemWithId(currentItemId);
      if (currentPosition == -1) {
         return null;
      }

      // Passing true lets the queue fetch an item it has not loaded yet. Until that item is
      // cached, getItemAtIndex returns null, and so does this method.
      MediaQueueItem mediaQueueItem = mediaQueue.getItemAtIndex(currentPosition, true);
      if (mediaQueueItem == null) {
         return null;
      }

      List<MediaQueueItem> mediaQueueList;
      {
         int[] itemIds = mediaQueue.getItemIds();
         if (itemIds == null) {
            return null;
         }
         ArrayList<MediaQueueItem> itemList = new ArrayList<>(itemIds.length);
         boolean failedToAddAnItem = false;
         // Every id is resolved the same way. An id with no index aborts at once, but an unloaded
         // item only sets the flag, so the loop still requests every other missing item before
         // giving up. Example: ids [4, 7, 9] with 7 not yet loaded give null, after a fetch for 7
         // has been requested.
         for (int itemId : itemIds) {
            int position = mediaQueue.indexOfItemWithId(itemId);
            if (position == -1) {
               return null;
            }
            MediaQueueItem item = mediaQueue.getItemAtIndex(position, true);
            if (item == null) {
               failedToAddAnItem = true;
            } else {
               itemList.add(item);
            }
         }
         if (failedToAddAnItem) {
            return null;
         }
         mediaQueueList = itemList;
      }

      // The item list keeps the order of getItemIds.
      MediaQueueInfo mediaQueueInfo = new MediaQueueInfo(mediaQueueList, mediaQueueItem, mediaStatus.getQueueRepeatMode());
      return mediaQueueInfo;
   }

   /**
    * Returns null unless the session is connected and has a remote media client; otherwise
    * buildQueueInfo decides the result.
    */
   public static MediaQueueInfo getQueueInfo(CastSession session) {
      if (session == null) {
         return null;
      }

      if (!session.isConnected()) {
         return null;
      }

      RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
      if (remoteMediaClient == null) {
         return null;
      }

      MediaQueueInfo mediaQueueInfo = buildQueueInfo(remoteMediaClient);
      return mediaQueueInfo;
   }

   /**
    * Main-thread counterpart of getQueueInfo for other threads. The task reads the current session
    * itself. If the CastContext lookup throws, the exception is printed and the holder is left
    * unset.
    */
   public static MediaQueueInfo fetchQueueInfo() {
      final SyncHolders.ObjectHolder holder = new SyncHolders.ObjectHolder();
      ThreadUtils.runOnMainAndWait(5, new ThreadUtils.BlockingTask() {
         @Override
         public void doWork() {
            try {
               CastContext castContextState = getCastContext();
               CastSession castSession = castContextState.getSessionManager().getCurrentCastSession();
               MediaQueueInfo mediaQueueInfo = getQueueInfo(castSession);
               holder.setValue(mediaQueueInfo);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      });

      MediaQueueInfo mediaQueueInfo = (MediaQueueInfo) holder.getValue();
      return mediaQueueInfo;
   }

   public static MediaStatus getMediaStatus(CastSession session) {
      RemoteMediaClient remoteMediaClient = getRemoteMediaClient(session);
      if (remoteMediaClient == null) {
         return null;
      }
      MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
      return mediaStatus;
   }

   /**
    * A null session, client or status each give 0, which equals MediaStatus.PLAYER_STATE_UNKNOWN.
    */
   public static int getPlayerState(CastSession session) {
      RemoteMediaClient remoteMediaClient = (session == null) ? null : session.getRemoteMediaClient();
      MediaStatus mediaStatus = (remoteMediaClient == null) ? null : remoteMediaClient.getMediaStatus();
      return (mediaStatus == null) ? 0 : mediaStatus.getPlayerState();
   }

   /**
    * The connection is checked before the client is touched, so a suspended session throws
    * NotConnectedException. A connected session can still give null when no media is loaded.
    */
   public static MediaInfo getMediaInfo(CastSession session) throws NoSessionException, NotConnectedException {
      checkConnected(session);
      MediaInfo mediaInfo = requireRemoteMediaClient(session).getMediaInfo();
      return mediaInfo;
   }

   public static RemoteMediaClient getRemoteMediaClient(CastSession session) {
      RemoteMediaClient remoteMediaClient = (session == null) ? null : session.getRemoteMediaClient();
      return remoteMediaClient;
   }

   /**
    * True as soon as one enabled route has an id that RouteUtil.isCastRoute accepts; an empty
    * route list gives false.
    */
   public static boolean hasCastRoute() {
      List<MediaRouter.RouteInfo> routes = RouteUtil.getRouter().getRoutes();

      for (MediaRouter.RouteInfo route : routes) {
         if (route.isEnabled() && RouteUtil.isCastRoute(route.getId())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Throws whatever checkConnected throws. Otherwise it is true only for the PLAYING and PAUSED
    * states, so BUFFERING, IDLE and UNKNOWN give false.
    */
   public static boolean isPlayingOrPaused(CastSession session) throws NoSessionException, NotConnectedException {
      checkConnected(session);

      int playerState = getPlayerState(session);
      boolean playing = (playerState == MediaStatus.PLAYER_STATE_PLAYING);
      boolean paused = (playerState == MediaStatus.PLAYER_STATE_PAUSED);
      return (playing || paused);
   }

   /**
    * Like isPlayingOrPaused, but BUFFERING counts instead of PAUSED.
    */
   public static boolean isBufferingOrPlaying(CastSession session) throws NoSessionException, NotConnectedException {
      checkConnected(session);

      int playerState = getPlayerState(session);
      boolean playing = (playerState == MediaStatus.PLAYER_STATE_PLAYING);
      boolean buffering = (playerState == MediaStatus.PLAYER_STATE_BUFFERING);
      return (playing || buffering);
   }

   /**
    * The same test that lets checkConnected return normally, answered as a boolean instead of an
    * exception.
    */
   public static boolean hasSession(CastSession session) {
      return (session != null && session.isConnected());
   }

   /**
    * Logs the item id and its media's content id and type. getMedia() must not return null here,
    * because its result is dereferenced directly.
    */
   public static void logQueueItem(MediaQueueItem mediaQueueItem) {
      Logger2.info(TAG, "  MediaQueueItem: itemId=" + mediaQueueItem.getItemId());
      MediaInfo mediaInfo = mediaQueueItem.getMedia();
      Logger2.info(TAG, "    contentId()=" + mediaInfo.getContentId() + ", contentType()=" + mediaInfo.getContentType());
   }

   public static void logQueueItems(MediaQueueItem[] queueItems) {
      Logger2.info(TAG, "MediaQueueItems");
      for (MediaQueueItem mediaQueueItem : queueItems) {
         logQueueItem(mediaQueueItem);
      }
   }

   /**
    * Each mode comes back as its constant name plus the number in parentheses; values outside the
    * four listed fall to the default name.
    */
   public static String repeatModeToString(int repeatMode) {
      final String name;
      switch (repeatMode) {
         case MediaStatus.REPEAT_MODE_REPEAT_OFF: name = "REPEAT_MODE_REPEAT_OFF"; break;
         case MediaStatus.REPEAT_MODE_REPEAT_ALL: name = "REPEAT_MODE_REPEAT_ALL"; break;
         case MediaStatus.REPEAT_MODE_REPEAT_SINGLE: name = "REPEAT_MODE_REPEAT_SINGLE"; break;
         case MediaStatus.REPEAT_MODE_REPEAT_ALL_AND_SHUFFLE: name = "REPEAT_MODE_REPEAT_ALL_AND_SHUFFLE"; break;
         default: name = "UNKNOWN REPEAT MODE"; break;
      }

      return name + " (" + repeatMode + ")";
   }

   /**
    * Same name-plus-number form for the five idle reasons listed.
    */
   public static String idleReasonToString(int idleReason) {
      final String name;
      switch (idleReason) {
         case MediaStatus.IDLE_REASON_NONE: name = "IDLE_REASON_NONE"; break;
         case MediaStatus.IDLE_REASON_CANCELED: name = "IDLE_REASON_CANCELED"; break;
         case MediaStatus.IDLE_REASON_FINISHED: name = "IDLE_REASON_FINISHED"; break;
         case MediaStatus.IDLE_REASON_INTERRUPTED: name = "IDLE_REASON_INTERRUPTED"; break;
         case MediaStatus.IDLE_REASON_ERROR: name = "IDLE_REASON_ERROR"; break;
         default: name = "UNKNOWN PLAYER STATE"; break;
      }

      return name + " (" + idleReason + ")";
   }

   /**
    * Same name-plus-number form for the five player states; getPlayerState's fallback 0 prints as
    * PLAYER_STATE_UNKNOWN.
    */
   public static String playerStateToString(int playerState) {
      final String name;
      switch (playerState) {
         case MediaStatus.PLAYER_STATE_UNKNOWN: name = "PLAYER_STATE_UNKNOWN"; break;
         case MediaStatus.PLAYER_STATE_IDLE: name = "PLAYER_STATE_IDLE"; break;
         case MediaStatus.PLAYER_STATE_PLAYING: name = "PLAYER_STATE_PLAYING"; break;
         case MediaStatus.PLAYER_STATE_PAUSED: name = "PLAYER_STATE_PAUSED"; break;
         case MediaStatus.PLAYER_STATE_BUFFERING: name = "PLAYER_STATE_BUFFERING"; break;
         default: name = "UNKNOWN PLAYER STATE"; break;
      }

      return name + " (" + playerState + ")";
   }
}
