/*
 * Renames an existing playlist. It reuses the playlist-name layout, switches the heading and
 * confirm label to the rename strings, and hides the checkbox. The caller must pass the playlist
 * to setPending first; it is kept in a static field shared by all instances and cleared in
 * onCancel. On confirm, the trimmed name goes to createNewPlaylist, which calls renamePlaylist on
 * the owning library and then asks the target fragment to reload.
 */
package app.dialogs;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.ContentApplication;
import app.media.Listing;
import app.media.Timed;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;

public class NewPlaylistDialog extends BasePlaylistDialog {

    private EditText titleField;

    // Handed over through setPending() before the dialog is shown.
    private static Listing pendingItem;

    private void createNewPlaylist(String name) {
        // The pending item must be a Timed playlist. Otherwise the assertion fails and nothing is
        // renamed, though the confirm listener still dismisses the dialog.
        if (pendingItem == null || !(pendingItem instanceof Timed)) {
            ContentApplication.assertFail();
        } else {
            // The library is found from the item's parent. A null result shows a toast and skips
            // both the rename and the reload.
            MediaLibraryProvider library = RendererRegistry.getRenderer(pendingItem.getParent());
            if (library != null) {
                library.renamePlaylist((Timed) pendingItem, name);
                // If the fragment from getTargetFragment() is a MediaContainerFragment, it reloads so the new
                // name shows.
                Fragment fragment = getTargetFragment();
                // Any other target fragment, or none, gets no reload.
                if (fragment instanceof MediaContainerFragment) {
                    ((MediaContainerFragment) fragment).loadMusicData2(true);
                }
            } else {
                Toast.makeText(getContext(), "MediaLibrary=null (1)", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void setPending(Listing item) {
        // Only one rename can be pending at a time; onCancel clears the slot for the next call.
        ContentApplication.checkAssertion(pendingItem == null);
        pendingItem = item;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        pendingItem = null;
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

        Button confirm = view.findViewById(R.id.playlist_dialog_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Listing item = pendingItem;
                Context context = getActivity();
                // If the item was cleared or the activity is gone, the dialog closes without
                // renaming.
                if (item == null || context == null) {
                    dismissDialog();
                    return;
                }
                String name = titleField.getText().toString().trim();
                // A blank name keeps the dialog open and shows a toast instead.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, context.getString(R.string.empty_name_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                createNewPlaylist(name);
                // Runs after every rename attempt, including the null-library and assertion paths
                // inside createNewPlaylist.
                dismissDialog();
            }
        });

        Context context = view.getContext();
        // The shared layout's default labels are overwritten so the dialog reads as a rename.
        confirm.setText(context.getString(R.string.rename_playlist_confirm_label));

        TextView title = view.findViewById(R.id.playlist_dialog_heading);
        title.setText(context.getString(R.string.rename_playlist_heading));

        titleField = view.findViewById(R.id.playlist_dialog_name);
        titleField.setText(pendingItem.getTitle());

        View checkbox = view.findViewById(R.id.playlist_dialog_checkbox);
        // Renaming has no duplicates option, so the checkbox is hidden.
        checkbox.setVisibility(View.GONE);
    }

}
