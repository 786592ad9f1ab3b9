/*
 * Shared base for the playlist dialogs. It adds chosen items to a playlist on a background thread,
 * confirms with a toast, and keeps the checkbox state in the default shared preferences under one
 * key. isPlaylistTarget decides both whether subclasses show the checkbox and whether the caller's
 * allowDuplicates flag is honoured when adding.
 */
package app.dialogs;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.ContentApplication;
import app.dialog.AlertDialogFragment;
import app.dialog.ToastHelper;
import app.media.Browsable;
import app.media.Listing;
import app.media.Session;
import app.media.Timed;
import app.media3.MediaLibraryProvider;
import feedback.FeedbackBroadcastReceiver;

public abstract class BasePlaylistDialog extends AlertDialogFragment {

    protected void addItemsToPlaylist(final MediaLibraryProvider library, Browsable parent,
                                      Listing item, List items, boolean allowDuplicates, final boolean notify) {
        // A parent that is not Timed returns silently, with no add and no toast.
        if (!(parent instanceof Timed)) {
            return;
        }
        final Timed top = (Timed) parent;
        final List list;
        // The caller's false is kept only for a remote library with a searchable Browsable item;
        // every other case becomes true. For example, a local library called with false ends up
        // adding with duplicates allowed.
        if (isPlaylistTarget(library, item) && !allowDuplicates) {
            allowDuplicates = false;
        } else {
            allowDuplicates = true;
        }
        final boolean allow = allowDuplicates;
        // Only the single item is added unless the whole list may be used.
        if (item instanceof Session || items == null || !allowDuplicates) {
            list = new ArrayList<Listing>();
            list.add(item);
        } else {
            list = items;
        }

        // Adding runs off the main thread; failures are reported, not thrown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from the library are caught and sent through
                    // FeedbackBroadcastReceiver.sendError with this class's simple name, so they
                    // never reach the dialog.
                    library.addItemsToPlaylist(top, list, allow, notify);
                } catch (Exception e) {
                    Context context = ContentApplication.getAppContext();
                    FeedbackBroadcastReceiver.sendError(context, BasePlaylistDialog.class.getSimpleName(), e.toString());
                }
            }
        }).start();

        // The toast is shown right after the thread starts and does not wait for the add, so it
        // appears even if the add later fails.
        Context context = getActivity();
        if (context != null) {
            String playlistTitle = top.getTitle();
            String message = context.getString(R.string.added_to_playlist_message, playlistTitle);
            ToastHelper.showToast(getActivity(),
                    R.drawable.playlist_added_icon,
                    message,
                    Toast.LENGTH_SHORT,
                    android.R.color.darker_gray);
        }
    }

    public boolean isPlaylistTarget(MediaLibraryProvider library, Listing item) {
        // True only when the library is remote and the item is a searchable Browsable.
        return library.isRemote()
                && item instanceof Browsable
                && ((Browsable) item).isSearchable();
    }

    /**
     * Returns false when getActivity() is null. Otherwise returns the value stored by saveCheckboxState, or
     * false if nothing was stored.
     */
    public boolean isCheckboxChecked() {
        if (getActivity() == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getBoolean("PlaylistDialogFragmentCheckboxCheckedStatus", false);
    }

    public boolean shouldShowCheckbox(MediaLibraryProvider library, Listing item) {
        // Uses the same rule as addItemsToPlaylist, so the checkbox appears only where its value
        // is honoured.
        return isPlaylistTarget(library, item);
    }

    /**
     * Uses the same key as isCheckboxChecked and is skipped when getActivity() is null. apply() writes
     * without blocking.
     */
    public void saveCheckboxState(boolean value) {
        if (getActivity() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PlaylistDialogFragmentCheckboxCheckedStatus", value);
        editor.apply();
    }

}
