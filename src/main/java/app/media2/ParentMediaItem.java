/*
 * Extends the base listing entry with session state: a load status and token, a current item, a
 * resource device id, an autoplay flag, a list of children and a lazily created list of listeners.
 * Loading first resolves the entry's own artwork, then passes the session to
 * SessionUtils.dispatchUpdate, and then loads each listener as a Playable outside playback mode.
 * The album name and the active item are derived from the current item and the children through
 * static helpers.
 */
package app.media2;

import app.media.DeviceRecord;
import app.media.Item2;
import app.media.Playable;
import app.media.Session;
import app.media3.MediaLibraryProvider;
import app.util.SyncHolders;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParentMediaItem extends BaseMediaItem implements Session {
    /**
     * Starts as NONE; replaced by both setResult and notifyChange.
     */
    private volatile SelectionStatus loadState = SelectionStatus.NONE;
    private volatile boolean expanded;
    private volatile CopyOnWriteArrayList children;
    /**
     * Returned by getToken; written by setResult and notifyChange.
     */
    private volatile String containerId;
    private volatile String sourceName;
    /**
     * Current item returned by getCurrent; only notifyChange sets it.
     */
    private volatile Item2 album;
    /**
     * Holds the error argument of notifyChange, yet it is returned by getResourceDeviceId.
     */
    private volatile String sourceTitle;
    /**
     * Created on the first getListeners call; load skips listeners while it is still null.
     */
    private volatile CopyOnWriteArrayList observers;

    public ParentMediaItem(DeviceRecord deviceId, String internalId, int entityType, String title) {
        super(deviceId, internalId, entityType, title);
    }


    @Override
    public void load(MediaLibraryProvider provider, SyncHolders.ObjectRef promise) {
        super.load(provider, promise);
        SessionUtils.dispatchUpdate(provider, this, promise);
        // The list is read into a local once, and iterating a CopyOnWriteArrayList walks a
        // snapshot, so listeners added during loading are not visited; every element must be a
        // Playable, or the cast throws ClassCastException.
        CopyOnWriteArrayList listeners = this.observers;
        if (listeners != null) {
            for (Object obj : listeners) {
                ((Playable) obj).load(provider, promise, false);
            }
        }
    }

    @Override
    public void setResult(SelectionStatus result, String params) {
        this.loadState = result;
        this.containerId = params;
    }

    @Override
    public void notifyChange(Item2 item, SelectionStatus message, String status, String error) {
        this.album = item;
        this.loadState = message;
        this.containerId = status;
        this.sourceTitle = error;
    }

    @Override
    public String getRequestId() {
        return resolveAlbumName(this);
    }

    // album of the current item, else of the first child, else empty
    public static String resolveAlbumName(Session source) {
        String result;
        // If no current item is set and the children are [A, B], the result is A's album; with
        // null or empty children it is the empty string.
        Item2 current = source.getCurrent();
        if (current != null) {
            result = current.getAlbum();
        } else {
            List children = source.getChildren();
            if (children == null || children.size() <= 0) {
                result = "";
            } else {
                result = ((Item2) children.get(0)).getAlbum();
            }
        }
        return result;
    }

    @Override
    public SelectionStatus getResult() {
        return loadState;
    }

    @Override
    public Item2 getCurrent() {
        return album;
    }

    @Override
    public CopyOnWriteArrayList getListeners() {
        // Returns the live list, so callers register listeners by adding to it directly.
        if (observers == null) {
            observers = new CopyOnWriteArrayList<>();
        }
        return observers;
    }

    @Override
    public String getResourceDeviceId() {
        return sourceTitle;
    }

    @Override
    public String getToken() {
        return containerId;
    }

    @Override
    public String getErrorMessage() {
        return sourceName;
    }

    @Override
    public String getLabel() {
        // Appends one MIME line per child after the base field dump.
        return super.getLabel() + "\n" + buildChildrenText();
    }

    @Override
    public boolean isActive() {
        return expanded;
    }

    @Override
    public void setAutoplay(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public Item2 getActive(boolean clear) {
        // Delegates to SessionUtils.findPlayable and passes clear through unchanged.
        return SessionUtils.findPlayable(this, clear);
    }

    public String buildChildrenText() {
        CopyOnWriteArrayList<Item2> rechildren = getChildren();
        StringBuilder o = new StringBuilder();
        if (rechildren != null) {
            for (Item2 track : rechildren) {
                o.append(track.getMime()).append("\n");
            }
        }
        return o.toString();
    }

    public void setChildren(CopyOnWriteArrayList children) {
        this.children = children;
    }

    @Override
    public CopyOnWriteArrayList getChildren() {
        return children;
    }
}
