/*
 * Asks for a playlist name, creates that playlist in the library that owns a pending item, then
 * adds the item, or the list it came with, through BasePlaylistDialog.addItemsToPlaylist. The
 * caller hands the work over with setPending before showing the dialog. The values sit in static
 * fields shared by every instance, so only one request can be pending at a time, and setPending
 * asserts that the item and list slots are empty. setupView reads the pending values to fill the
 * name field and the checkbox. The confirm click passes them to createPlaylistAndAdd, which
 * creates the playlist on an AsyncTask and adds the items and dismisses back on the main thread.
 */
package app.dialogs;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import app.ContentApplication;
import app.http.UriSpec;
import app.media.Browsable;
import app.media.Listing;
import app.media.Timed;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;
import app.util.ToastUtils;

public class AddToPlaylistDialog extends BasePlaylistDialog {

    private EditText titleField;
    private CheckBox checkBox;

    // Handed over through setPending() before the dialog is shown.
    private static Listing pendingItem;
    /**
     * Static, so these values are shared across instances; onCancel clears the item and the list,
     * and the two flags are simply overwritten by the next setPending.
     */
    private static List pendingItems;
    private static boolean pendingAllowDuplicates;
    private static boolean pendingNotify;

    private void createPlaylistAndAdd(final MediaLibraryProvider library,
                                      Listing item,
                                      final List items,
                                      final String name,
                                      final UriSpec cond,
                                      final boolean allowDuplicates) {
        // The playlist is created only for a pending request, so the static item must still be set
        // when confirm is pressed.
        ContentApplication.checkAssertion(pendingItem != null);
        new AsyncTask<Void,Void,Browsable>() {

            @Override
            protected Browsable doInBackground(Void[] voids) {
                List items;
                // UPnP sources pass a different argument to getTopItems than other sources. Either
                // way the result is expected to hold exactly one entry, the Timed item under which
                // createPlaylist makes the new playlist.
                if (library.getSource().isUpnp()) {
                    items = library.getTopItems(53);
                } else {
                    items = library.getTopItems(50);
                }
                // An empty result skips creation and returns null, which onPostExecute reports as
                // an error toast.
                if (items.size() > 0) {
                    ContentApplication.checkAssertion(items.size() == 1);
                    final Timed top = (Timed) items.get(0);
                    if (top != null) {
                        return library.createPlaylist(top, name, cond, 60);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Browsable playlist) {
                if (playlist == null) {
                    ToastUtils.showToast(getActivity(), "Error creating playlist", Toast.LENGTH_LONG);
                } else {
                    addItemsToPlaylist(library, playlist, item, items, allowDuplicates, pendingNotify);
                    // Dismissal happens only after creation succeeds, so after a failure the
                    // dialog stays open and the user can try again.
                    dismissDialog();
                }
            }

        }.execute();
    }

    /**
     * Must be called before the dialog is shown, because setupView asserts that an item is
     * pending. Both slots must be empty, so a second request cannot overwrite one still in
     * progress.
     */
    public void setPending(Listing item, List items, boolean allowDuplicates, boolean notify) {
        ContentApplication.checkAssertion(pendingItem == null);
        ContentApplication.checkAssertion(pendingItems == null);
        pendingItem = item;
        pendingItems = items;
        pendingAllowDuplicates = allowDuplicates;
        pendingNotify = notify;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Clearing these lets the assertions in the next setPending pass.
        pendingItem = null;
        pendingItems = null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.playlist_name_dialog;
    }

    @Override
    public void setupView(AlertDialog dialog, View view, Bundle savedInstanceState) {
        ContentApplication.checkAssertion(pendingItem != null);

        View cancel = view.findViewById(R.id.playlist_dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        // When no item was handed over, the confirm button, the name field and the checkbox are
        // left unconfigured.
        if (pendingItem == null) {
            ContentApplication.assertFail();
            return;
        }
        // The library is looked up once from the item's parent and reused for the checkbox
        // visibility and for the confirm action.
        final MediaLibraryProvider library = RendererRegistry.getRenderer(pendingItem.getParent());

        Button confirm = view.findViewById(R.id.playlist_dialog_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Listing item = pendingItem;
                Context context = getActivity();
                if (item == null || context == null) {
                    dismissDialog();
                    return;
                }
                String name = titleField.getText().toString().trim();
                // A blank name shows a toast and returns without dismissing, so the user can
                // correct it.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, context.getString(R.string.empty_name_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The image is preferred; the cover is used only when getImage() returns null.
                UriSpec cond;
                if (pendingItem.getImage() == null) {
                    cond = pendingItem.getCover();
                } else {
                    cond = pendingItem.getImage();
                }
                createPlaylistAndAdd(library, pendingItem, pendingItems, name, cond, checkBox.isChecked());
            }
        });

        titleField = view.findViewById(R.id.playlist_dialog_name);
        titleField.setText(pendingItem.getTitle());

        checkBox = view.findViewById(R.id.playlist_dialog_checkbox);
        // Shown only when isPlaylistTarget holds. Its starting state comes from the flag passed to
        // setPending, not from the stored preference.
        checkBox.setVisibility(shouldShowCheckbox(library, pendingItem) ? View.VISIBLE : View.GONE);
        checkBox.setChecked(pendingAllowDuplicates);
        // Each click stores the new state through saveCheckboxState, under the preference key
        // shared with isCheckboxChecked.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox != null) {
                    saveCheckboxState(checkBox.isChecked());
                }
            }
        });
    }

}
