/*
 * Listing for a playback session. It holds child items, one current item, listeners, a selection
 * result with an error message, and token, request and resource-device ids. SessionUtils loads
 * every child before the current item. It also picks a child to play, optionally requiring artwork
 * with a non-local URI.
 */
package app.media;

import java.util.concurrent.CopyOnWriteArrayList;

import app.http.UriUtils;
import app.media3.MediaLibraryProvider;
import app.util.SyncHolders;

public interface Session extends Listing {
    String getToken();

    void notifyChange(Item2 item, SelectionStatus status, String reason, String text);

    CopyOnWriteArrayList getListeners();

    abstract class SessionUtils {
        /**
         * load both current and children items.
         */
        public static void dispatchUpdate(MediaLibraryProvider xp, Session ti, SyncHolders.ObjectRef cs) {
            CopyOnWriteArrayList<Item2> children = ti.getChildren();
            Item2 current = ti.getCurrent();
            if (children != null) {
                for (Item2 item1 : children) {
                    // The comparison is by reference, so only the very instance returned by
                    // getCurrent is held back for the final load.
                    if (item1 != current) {
                        item1.load(xp, cs, false);
                    }
                }
            }
            // the current item is skipped above and loaded last, with the session's autoplay flag
            if (current != null) {
                current.load(xp, cs, ti.isActive());
            }
        }

        /**
         * With ok false this returns the first child; with ok true, the first child whose artwork
         * URI is non-local. Example: for children A (local artwork) and B (remote artwork), false
         * gives A and true gives B. It returns null for a null session, null children or no match.
         */
        public static Item2 findPlayable(Session ti, boolean ok) {
            Item2 result = null;
            if (ti == null) {
                return result;
            }
            CopyOnWriteArrayList<Item2> children =  ti.getChildren();
            if (children == null) {
                return result;
            }
            for (Item2 item : children) {
                if (!ok) {
                    result = item;
                    break;
                }
                if (UriUtils.isNonLocal(item.getArtwork().getUri())) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

    void setResult(SelectionStatus result, String text);

    String getErrorMessage();

    CopyOnWriteArrayList getChildren();

    SelectionStatus getResult();

    Item2 getCurrent();

    boolean isActive();

    String getResourceDeviceId();

    String getRequestId();

    void setAutoplay(boolean on);

    Item2 getActive(boolean ok);

    /**
     * Stored by setResult and read by getResult; notifyChange also takes one along with an item.
     */
    public enum SelectionStatus {
        NONE, OK, NO_PLAYABLE_FORMAT_FOUND, RESOURCE_SELECTION_ERROR;
    }
}
