/*
 * A text-input dialog that creates a playlist with the entered name inside a container. The
 * factory stores the container in the arguments and setupView reads it back. isValidInput both
 * checks the name and performs the creation, so a name counts as valid only when the renderer
 * returns a non-null result.
 */
package app.dialogs;

import static app.ContentApplication.assertFail;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.dialog.TextInputDialog;
import app.media.Timed;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;

public class CreatePlaylistDialog extends TextInputDialog {

    /**
     * Stays null until setupView reads it. isValidInput rejects every input while it is null.
     */
    private Timed container;


    public static CreatePlaylistDialog newPlaylistInstance(Timed parent) {
        Bundle args = new Bundle();
        MediaLibraryHelper.putArtwork(parent, args, "container");
        CreatePlaylistDialog fragment = new CreatePlaylistDialog();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected String getEmptyError() {
        return null;
    }


    @Override
    protected String getInputHint(AlertDialog dialog) {
        return "Enter Playlist Name";
    }


    @Override
    protected boolean isValidInput(String input) {
        if(container == null) {
            assertFail();
            return false;
        }


        MediaLibraryProvider renderer = RendererRegistry.getRenderer(container.getParent());
        // Creation happens here, as a side effect of validation. A null result shows a toast, if a
        // context is still attached, and returns false.
        if(renderer.createPlaylist(container, input, null, 60) != null) return true;

        Context ctx = getContext();
        if(ctx != null) {
            Toast.makeText(ctx, "Failed to create playlist", Toast.LENGTH_LONG).show();
        }

        return false;
    }


    @Override
    public void configureBuilder(AlertDialog.Builder b) {
        super.configureBuilder(b);
        b.setTitle(R.string.create_playlist);
    }


    @Override
    public void setupView(AlertDialog dialog, View parentView, Bundle savedState) {
        super.setupView(dialog, parentView, savedState);
        Bundle arg = getArguments();
        // Reads back the container that newPlaylistInstance stored under the "container" key.
        container = (Timed)MediaLibraryHelper.readArtwork(arg, "container");
    }

}
