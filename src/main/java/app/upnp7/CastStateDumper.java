/*
 * Builds a plain-text diagnostic report of the Cast framework and media-router state and shows it
 * in a copyable dialog. showCastDetails is the only public entry: it fetches the CastContext, then
 * the dump methods descend from the context to the session manager, the current CastSession, its
 * connection result, metadata, device and RemoteMediaClient, and finally its media queue. The
 * selected MediaRouter route is appended after that. Each dump method returns its own section as a
 * string, headed by a title line, and most write a "== null" marker instead of fields when their
 * input is null, so a missing layer ends that branch instead of throwing. All methods are static
 * and share no state.
 */
package app.upnp7;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import app.dialog.DialogHelper;
import app.settings.CastHelper;
import app.settings.CastPreferences;
import app.settings.MediaQueueInfo;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class CastStateDumper {
    /**
     * Formats the result from CastSession.getApplicationConnectionResult; its metadata is appended
     * through toString, while dumpApplicationMetadata gives the field-by-field view of the
     * session's metadata.
     */
    private static String dumpAppConnectionResult(Cast.ApplicationConnectionResult acr) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nApplicationConnectionResult\n");
        if (acr == null) {
            sb.append("  acr == null\n");
        } else {
            sb.append("  getApplicationStatus()=").append(acr.getApplicationStatus()).append("\n");
            sb.append("  getSessionId()=").append(acr.getSessionId()).append("\n");
            sb.append("  getWasLaunched()=").append(acr.getWasLaunched()).append("\n");
            sb.append("  getStatus()=").append(acr.getStatus()).append("\n");
            sb.append("  getApplicationMetadata()=").append(acr.getApplicationMetadata()).append("\n");
        }
        return sb.toString();
    }

    private static String dumpApplicationMetadata(ApplicationMetadata am) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nApplicationMetadata\n");
        if (am == null) {
            sb.append("  am == null\n");
        } else {
            sb.append("  getApplicationId()=").append(am.getApplicationId()).append("\n");
            sb.append("  getName()=").append(am.getName()).append("\n");
            sb.append("  getSenderAppIdentifier()=").append(am.getSenderAppIdentifier()).append("\n");
            sb.append("  getSupportedNamespaces()=").append(am.getSupportedNamespaces()).append("\n");
            sb.append("  getImages()=").append(am.getImages()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Its header has no leading newline because it is the first section of the report; the session
     * manager is dumped only when the context exists.
     */
    private static String dumpCastContext(CastContext castCtx) {
        StringBuilder sb = new StringBuilder();
        sb.append("CastContext\n");
        if (castCtx == null) {
            sb.append("  castCtx == null\n");
        } else {
            sb.append("  getCastState()=").append(castCtx.getCastState()).append("\n");
            sb.append(dumpSessionManager(castCtx.getSessionManager()));
        }
        return sb.toString();
    }

    /**
     * Lists identity and network details of the device attached to the session, or a null marker
     * when the session has no device.
     */
    private static String dumpCastDevice(CastDevice cd) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCastDevice\n");
        if (cd == null) {
            sb.append("  cd == null\n");
        } else {
            sb.append("  getDeviceId()=").append(cd.getDeviceId()).append("\n");
            sb.append("  getDeviceVersion()=").append(cd.getDeviceVersion()).append("\n");
            sb.append("  getInetAddress()=").append(cd.getInetAddress()).append("\n");
            sb.append("  getModelName()=").append(cd.getModelName()).append("\n");
            sb.append("  getFriendlyName()=").append(cd.getFriendlyName()).append("\n");
            sb.append("  getServicePort()=").append(cd.getServicePort()).append("\n");
            sb.append("  isOnLocalNetwork()=").append(cd.isOnLocalNetwork()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Gets a queue summary from CastHelper.buildQueueInfo and returns early with a retry hint when
     * none is available. Each item gets id, title and custom-data lines; only when allItems is
     * false are autoplay, duration, preload, start time and media lines added. The one caller,
     * dumpRemoteMediaClient, passes true.
     */
    private static String dumpMediaQueue(RemoteMediaClient rmc, boolean allItems) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCastMediaQueueDetails\n");
        MediaQueueInfo mq = CastHelper.buildQueueInfo(rmc);
        if (mq == null) {
            sb.append("  mediaQueue==null: close and try again: fetch pending\n");
            return sb.toString();
        }
        sb.append("  ");
        // The repeat-mode line shows mq.getPosition() rendered through
        // CastHelper.repeatModeToString.
        sb.append(formatLine("getRepeatMode", "" + CastHelper.repeatModeToString(mq.getPosition())));
        sb.append("  ");
        sb.append(formatLine("getCount", "" + mq.getItemCount()));
        sb.append("  ");
        sb.append(formatLine("getCurrentItemPosition", "" + mq.getCurrentIndex()));
        MediaQueueItem curItem = mq.getCurrentItem();
        sb.append("  ");
        // Prints "null" when there is no current item, otherwise the string stored under the Cast
        // metadata title key.
        sb.append(formatLine("getCurrentItem", curItem == null ? "null" : curItem.getMedia().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE")));
        // The warning goes before the item list so a reader sees it before the list, which may be
        // incomplete in that mode.
        if (CastPreferences.isLocalGaplessEnabled()) {
            sb.append("\nDevice queue may not be fully populated due to FLAC/WAV gapless mode being enabled.\n");
        }
        List<MediaQueueItem> items = mq.getItems();
        // When the queue has no item list, the "All Items" block is left out entirely.
        if (items != null) {
            sb.append("  All Items:\n");
            for (MediaQueueItem queueItem : items) {
                // Four spaces before the id and six before each field nest the item's fields under
                // its id in the output.
                sb.append("    ");
                sb.append(formatLine("getItemId", "" + queueItem.getItemId()));
                sb.append("      ");
                sb.append(formatLine("MediaMetadata.KEY_TITLE", queueItem.getMedia().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE")));
                sb.append("      ");
                sb.append(formatLine("getCustomData", "" + queueItem.getMedia().getCustomData()));
                if (!allItems) {
                    sb.append("      ");
                    sb.append(formatLine("getAutoplay", "" + queueItem.getAutoplay()));
                    sb.append("      ");
                    sb.append(formatLine("getPlaybackDuration", "" + queueItem.getPlaybackDuration()));
                    sb.append("      ");
                    sb.append(formatLine("getPreloadTime", "" + queueItem.getPreloadTime()));
                    sb.append("      ");
                    sb.append(formatLine("getStartTime", "" + queueItem.getStartTime()));
                    sb.append("      ");
                    sb.append(formatLine("getMedia", "" + queueItem.getMedia()));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads the router from MediaRouterHolder and returns only the marker when there is none;
     * otherwise it prints the media-session token and the properties of the selected route,
     * indented three spaces under its heading.
     */
    private static String dumpMediaRouter() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nMediaRouter\n");
        MediaRouter mr = MediaRouterHolder.getRouter();
        if (mr == null) {
            sb.append("  mr == null\n");
            return sb.toString();
        }
        sb.append("  getMediaSessionToken()=").append(mr.getMediaSessionToken()).append("\n");
        sb.append("  SelectedRoute.RouteInfo").append("\n");
        MediaRouter.RouteInfo ri = mr.getSelectedRoute();
        sb.append("   getId()=").append(ri.getId()).append("\n");
        sb.append("   getName()=").append(ri.getName()).append("\n");
        sb.append("   getDescription()=").append(ri.getDescription()).append("\n");
        sb.append("   getDeviceType()=").append(ri.getDeviceType()).append("\n");
        sb.append("   getConnectionState()=").append(ri.getConnectionState()).append("\n");
        sb.append("   getPlaybackStream()=").append(ri.getPlaybackStream()).append("\n");
        sb.append("   getPlaybackType()=").append(ri.getPlaybackType()).append("\n");
        sb.append("   getProvider()=").append(ri.getProvider()).append("\n");
        sb.append("   getVolume()=").append(ri.getVolume()).append("\n");
        sb.append("   getVolumeHandling()=").append(ri.getVolumeHandling()).append("\n");
        sb.append("   getVolumeMax()=").append(ri.getVolumeMax()).append("\n");
        sb.append("   isBluetooth()=").append(ri.isBluetooth()).append("\n");
        sb.append("   isEnabled()=").append(ri.isEnabled()).append("\n");
        sb.append("   isSelected()=").append(ri.isSelected()).append("\n");
        sb.append("   isDefault()=").append(ri.isDefault()).append("\n");
        sb.append("   isDeviceSpeaker()=").append(ri.isDeviceSpeaker()).append("\n");
        sb.append("   canDisconnect()=").append(ri.canDisconnect()).append("\n");
        sb.append("   isEnabled()=").append(ri.isEnabled()).append("\n");
        return sb.toString();
    }

    /**
     * Dumps stream positions, player state and flags, then MediaInfo and MediaStatus through their
     * toString, and finally the queue with the short per-item listing.
     */
    private static String dumpRemoteMediaClient(RemoteMediaClient rmc) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nRemoteMediaClient");
        if (rmc == null) {
            sb.append("  rmc == null\n");
        } else {
            sb.append("getApproximateLiveSeekableRangeEnd()=").append(rmc.getApproximateLiveSeekableRangeEnd()).append("\n");
            sb.append("getApproximateAdBreakClipPositionMs()=").append(rmc.getApproximateAdBreakClipPositionMs()).append("\n");
            sb.append("getApproximateLiveSeekableRangeStart()=").append(rmc.getApproximateLiveSeekableRangeStart()).append("\n");
            sb.append("getApproximateStreamPosition()=").append(rmc.getApproximateStreamPosition()).append("\n");
            sb.append("getCurrentItem()=").append(rmc.getCurrentItem()).append("\n");
            sb.append("getIdleReason()=").append(rmc.getIdleReason()).append("\n");
            sb.append("getLoadingItem()=").append(rmc.getLoadingItem()).append("\n");
            sb.append("getNamespace()=").append(rmc.getNamespace()).append("\n");
            sb.append("getPlayerState()=").append(rmc.getPlayerState()).append("\n");
            sb.append("getPreloadedItem()=").append(rmc.getPreloadedItem()).append("\n");
            sb.append("getStreamDuration()=").append(rmc.getStreamDuration()).append("\n");
            sb.append("hasMediaSession").append(rmc.hasMediaSession()).append("\n");
            sb.append("isPaused()=").append(rmc.isPaused()).append("\n");
            sb.append("isPlayingAd()=").append(rmc.isPlayingAd()).append("\n");
            sb.append("isPlaying()=").append(rmc.isPlaying()).append("\n");
            sb.append("isBuffering()=").append(rmc.isBuffering()).append("\n");
            sb.append("isLiveStream()=").append(rmc.isLiveStream()).append("\n");
            sb.append("isLoadingNextItem()=").append(rmc.isLoadingNextItem()).append("\n");
            sb.append("getMediaInfo").append(rmc.getMediaInfo()).append("\n");
            sb.append("getMediaStatus").append(rmc.getMediaStatus()).append("\n");
            sb.append(dumpMediaQueue(rmc, true));
        }
        return sb.toString();
    }

    /**
     * Prints the session's state flags and volume, then nests the connection result, metadata,
     * device and remote client sections in that order, so the report reads from the session down
     * to its queue.
     */
    private static String dumpCastSession(CastSession castSession) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCastSession\n");
        if (castSession == null) {
            sb.append("  castSession == null\n");
        } else {
            sb.append("  getApplicationStatus()=").append(castSession.getApplicationStatus()).append("\n");
            sb.append("  getSessionRemainingTimeMs()=").append(castSession.getSessionRemainingTimeMs()).append("\n");
            sb.append("  getSessionId()=").append(castSession.getSessionId()).append("\n");
            sb.append("  getActiveInputState()=").append(castSession.getActiveInputState()).append("\n");
            sb.append("  getStandbyState()=").append(castSession.getStandbyState()).append("\n");
            sb.append("  getVolume()=").append(castSession.getVolume()).append("\n");
            sb.append("  getCategory()=").append(castSession.getCategory()).append("\n");
            sb.append("  isConnecting()=").append(castSession.isConnecting()).append("\n");
            sb.append("  isConnected()=").append(castSession.isConnected()).append("\n");
            sb.append("  isDisconnecting()=").append(castSession.isDisconnecting()).append("\n");
            sb.append("  isDisconnected()=").append(castSession.isDisconnected()).append("\n");
            sb.append("  isResuming()=").append(castSession.isResuming()).append("\n");
            sb.append("  isSuspended()=").append(castSession.isSuspended()).append("\n");
            sb.append(dumpAppConnectionResult(castSession.getApplicationConnectionResult()));
            sb.append(dumpApplicationMetadata(castSession.getApplicationMetadata()));
            sb.append(dumpCastDevice(castSession.getCastDevice()));
            sb.append(dumpRemoteMediaClient(castSession.getRemoteMediaClient()));
        }
        return sb.toString();
    }

    /**
     * Only the current Cast session is dumped; the manager's other sessions are not listed.
     */
    private static String dumpSessionManager(SessionManager sessionManager) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nSessionManager\n");
        if (sessionManager == null) {
            sb.append("  sm == null\n");
        } else {
            sb.append(dumpCastSession(sessionManager.getCurrentCastSession()));
        }
        return sb.toString();
    }

    /**
     * Joins a key and value into one line, e.g. formatLine("getCount", "3") gives "getCount: 3\n";
     * callers add the indentation in front.
     */
    private static String formatLine(String key, String value) {
        return key + ": " + value + "\n";
    }

    /**
     * Entry point. The assembled report goes to DialogHelper.showCopyable under the title "Cast
     * Details", using the given context.
     */
    public static void showCastDetails(Context context) {
        StringBuilder sb = new StringBuilder();
        CastContext castCtx;
        // Any exception from getCastContext is printed and turned into null, so the report still
        // shows the "castCtx == null" marker and the MediaRouter section.
        try { castCtx = CastHelper.getCastContext(); } catch (Exception ex) { ex.printStackTrace(); castCtx = null; }
        // The Cast section comes first and the router section follows, each starting on its own
        // lines.
        sb.append(dumpCastContext(castCtx)).append(dumpMediaRouter());
        DialogHelper.showCopyable(context, "Cast Details", sb.toString());
    }
}
