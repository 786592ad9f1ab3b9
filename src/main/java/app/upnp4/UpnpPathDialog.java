/*
 * A preference dialog that lets the user pick a media-server folder. It finds the UPnP service
 * through the hosting UpnpServiceActivity and builds a MusicContentBrowser. The server is then
 * shown as a lazily expanded tree: the root node has no container, and each expansion browses the
 * chosen container for its sub-containers. On OK it writes the selected container as a PathEntry
 * string back to the UpnpPathPreference.
 */
package app.upnp4;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.fourthline.cling.android.AndroidUpnpService;

import java.util.ArrayList;
import java.util.List;

import app.error.BrowseResponse;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media2.DeviceLookup;
import app.tree.TreeListing;
import app.upnp.UpnpServiceActivity;
import app.upnp.audio.ContainerEntry;
import app.upnp2.MusicContentBrowser;
import app.upnp3.UpnpMediaLibrary;
import app.util.Logger2;
import com.evdelin.upnp.medialibrary.settings.UpnpPathPreference;
import paging.cursor.RowData;

/**
 * Folder picker of a UpnpPathPreference: the media server's containers as a lazy tree; OK stores
 * the chosen container as a PathEntry (its browse path and its title path).
 */
public class UpnpPathDialog extends PreferenceDialogFragmentCompat {
    private static final String TAG = Logger2.tagFor(UpnpPathDialog.class);
    /**
     * The device travels in the arguments as its string form; DeviceLookup.parse reads it back
     * when the view is bound.
     */
    private static final String ARG_DEVICE = "device";

    private DeviceRecord device;
    /**
     * Both stay null when no service or device is available; onDialogClosed treats a null adapter
     * as no selection.
     */
    private MusicContentBrowser browser;
    private PathAdapter adapter;

    public static UpnpPathDialog newInstance(String key, DeviceRecord device) {
        UpnpPathDialog dialog = new UpnpPathDialog();
        Bundle args = new Bundle(2);
        args.putString(ARG_KEY, key);
        // The device must be non-null here, since toString is called on it at once.
        args.putString(ARG_DEVICE, device.toString());
        dialog.setArguments(args);
        return dialog;
    }

    /** A container's browse path (ids) and title path, stored as the preference's value. */
    public static class PathEntry {
        private final MediaLibraryPath parentPath;
        /**
         * The titles of the same path, for display; parentPath holds the ids the browser navigates
         * by.
         */
        private final MediaLibraryPath displayName;

        PathEntry(MediaLibraryPath parentPath, MediaLibraryPath displayName) {
            this.parentPath = parentPath;
            this.displayName = displayName;
        }

        /** Null for a value that is not two paths on two lines. */
        public static PathEntry parse(String value) {
            // Splits on newlines, so "0/3/17\nMusic/Rock/Live" gives two parts, while a value with
            // a third line or a single line is rejected.
            String[] parts = value == null ? new String[0] : value.split("\n");
            // Both parts must be non-empty; "\nMusic" splits into two parts with an empty first
            // one and gives null.
            if (parts.length != 2 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
                return null;
            }
            return new PathEntry(MediaLibraryPath.parse(parts[0]), MediaLibraryPath.parse(parts[1]));
        }

        public MediaLibraryPath getParentPath() {
            return parentPath;
        }

        public MediaLibraryPath getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            // The reverse of parse, so a stored value reads back as the same two paths as long as
            // neither contains a newline.
            return parentPath.getFullPath() + "\n" + displayName.getFullPath();
        }
    }

    static class PathNode extends TreeListing.SimpleNode {
        /**
         * Null only for the root node, which stands for the whole device.
         */
        final ContainerEntry container;

        PathNode(String title, ContainerEntry container) {
            super(title);
            this.container = container;
        }
    }

    class PathAdapter extends TreeListing.LazyTreeAdapter {
        @Override
        public void onLoadStart() {
        }

        /** The root's children come from the server's root, the others from their container. */
        @Override
        public List fetchChildren(int position, TreeListing.SimpleNode node) {
            List<PathNode> children = new ArrayList<>();
            try {
                ContainerEntry parent = ((PathNode) node).container;
                // The root browses the device's top level; any other node searches its container's
                // full path for at most 500 children, starting at 0.
                BrowseResponse.BrowseResult result = parent == null ? browser.browseDevice(device)
                        : browser.searchItems(device, parent.createItemInfo().getFullPath(), 0, 500, false, null, new UpnpMediaLibrary.DeviceState());
                for (RowData row : result.getItems()) {
                    Listing listing = (Listing) row.getObject(0);
                    if (listing instanceof ContainerEntry) {
                        children.add(new PathNode(listing.getTitle(), (ContainerEntry) listing));
                    }
                }
            } catch (Exception e) {
                // Any failure marks the node as errored and returns whatever children were
                // collected before it.
                Logger2.warn(TAG, "browse failed: " + e);
                node.setError(true);
            }
            return children;
        }

        @Override
        public void onChildrenLoaded() {
        }

        @Override
        protected void onChildrenInserted(int position, TreeListing.TreeNode parent, List children) {
            // The children are placed in the rows directly under the parent's row.
            notifyItemRangeInserted(position + 1, children.size());
        }

        @Override
        public void onNodeSelected(int position, TreeListing.TreeNode node) {
            // Selecting or deselecting only redraws that row so its highlight changes.
            notifyItemChanged(position);
        }

        @Override
        public void onNodeDeselected(int position, TreeListing.TreeNode node) {
            notifyItemChanged(position);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Context context = view.getContext();
        // Null when the stored string does not parse.
        device = DeviceLookup.parse(requireArguments().getString(ARG_DEVICE));
        // A host that is not a UpnpServiceActivity, or one whose service is not bound, gives null.
        AndroidUpnpService service = getActivity() instanceof UpnpServiceActivity
                ? ((UpnpServiceActivity) getActivity()).getUpnpService() : null;
        // The dialog then opens with no tree and adapter stays null, so OK saves nothing.
        if (service == null || device == null) {
            return;
        }
        browser = new MusicContentBrowser(context, service);
        adapter = new PathAdapter();
        adapter.setRootNode(new PathNode(device.getName(), null));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        ((ViewGroup) view).addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (adapter != null) {
            // Any browse still running is cancelled before the result is read, whether the user
            // pressed OK or not.
            adapter.cancelLoad();
        }
        PathNode selected = adapter == null ? null : (PathNode) adapter.getSelectedNode();
        // Cancel, no selection, or the root node (which has no container) all leave the preference
        // unchanged.
        if (!positiveResult || selected == null || selected.container == null) {
            return;
        }
        // createItemInfo supplies the id path and getItemInfo the title path; the two are joined
        // as the two lines parse expects.
        String value = new PathEntry(selected.container.createItemInfo(), selected.container.getItemInfo()).toString();
        UpnpPathPreference pref = (UpnpPathPreference) getPreference();
        // The preference's change listener can refuse the value, in which case the path is not
        // stored.
        if (pref.callChangeListener(value)) {
            pref.setPath(value);
        }
    }
}
