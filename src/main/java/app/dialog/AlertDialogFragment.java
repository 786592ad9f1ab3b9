/*
 * Base class for alert dialogs hosted in a fragment. onCreateDialog inflates the subclass's
 * layout, lets configureBuilder add a title and buttons, shows the dialog, and then passes the
 * shown dialog and the inflated view to setupView. Because setupView runs after show(), subclasses
 * can fetch the dialog's buttons there and replace their click handling.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.ContentApplication;

abstract public class AlertDialogFragment extends AppCompatDialogFragment {

    abstract public int getLayoutResId();

    // Override and chain if needed
    public void configureBuilder(AlertDialog.Builder builder) {
    }

    abstract public void setupView(final AlertDialog dialog, View view, Bundle savedInstanceState);

    /**
     * Uses cancel(), so a cancel listener on the dialog also runs. When no dialog is attached,
     * nothing happens.
     */
    public void dismissDialog() {
        Dialog d = getDialog();
        if (d != null) {
            d.cancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(getLayoutResId(), null);
        builder.setView(v);

        configureBuilder(builder);

        // The dialog is shown here, before setupView, so its buttons already exist when subclasses
        // look them up. The dialog that is returned has already been shown.
        final AlertDialog dialog = builder.show();

        if (v != null) {
            setupView(dialog, v, savedInstanceState);
        } else {
            ContentApplication.assertFail();
        }

        return dialog;
    }
}
