/*
 * Shows a titled dialog with one text field for a station name and, on confirm, sends the trimmed
 * name as a search intent to the class returned by the application's getServiceClass().
 * newInstance stores the browsed item's parent, key and title in the fragment arguments.
 * configureBuilder reads the title from those arguments and wires the positive button to
 * submitStation, and setupView binds the field that submitStation reads. The dialog must be
 * created through newInstance, because configureBuilder throws when the arguments are missing.
 */
package app.dialogs;

import com.evdelin.app.upnpcast.R;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.dialog.AlertDialogFragment;
import app.media.Browsable;
import app.media3.BaseApplication;
import app.util.Logger2;
import app.util.StringUtils;

public class AddStationDialog2 extends AlertDialogFragment {

    private EditText stationNameField;

    /**
     * Builds an ACTION_SEARCH intent with the name as SearchManager.QUERY and the stored "sedi"
     * and "seii" strings, then starts it with FLAG_ACTIVITY_CLEAR_TOP. Nothing is sent when the
     * activity or the arguments are gone.
     */
    private void addStation(String stationName) {
        Context context = getActivity();
        Bundle args = getArguments();
        if (context != null && args != null) {
            BaseApplication application = BaseApplication.getInstance2();
            Class cls = application.getServiceClass();
            Intent intent = new Intent(context, cls);
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, stationName);
            intent.putExtra("sedi", args.getString("sedi"));
            intent.putExtra("seii", args.getString("seii"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public static AddStationDialog2 newInstance(Browsable item) {
        Bundle args = new Bundle();
        // getParent() must not return null, because toString() is called on it here.
        args.putString("sedi", item.getParent().toString());
        args.putString("seii", item.getKey());
        args.putString("cntt", item.getTitle());
        AddStationDialog2 dialog = new AddStationDialog2();
        dialog.setArguments(args);
        return dialog;
    }

    private void submitStation() {
        Context context = getContext();
        if (context != null) {
            // Trimming first means whitespace-only input is treated as empty and rejected below.
            String stationName = stationNameField.getText().toString().trim();
            if (!StringUtils.isNullOrEmpty(stationName)) {
                // An exception while starting the intent is logged and shown as a toast, and the
                // dialog still closes afterwards.
                try {
                    addStation(stationName);
                } catch (Exception e) {
                    Logger2.log("ASDF", "ASDF[63]: " + e.toString());
                    Toast.makeText(context, "Error adding station", Toast.LENGTH_LONG).show();
                }
            } else {
                // Returns before dismissAllowingStateLoss() is reached.
                Toast.makeText(context, R.string.empty_station_message, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Reached after a successful add, after a caught error, or when there is no context; only
        // empty input keeps the dialog open.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.add_station_dialog;
    }

    @Override
    public void configureBuilder(AlertDialog.Builder builder) {
        Bundle args = getArguments();
        // Thrown when the fragment was created without newInstance, since the title and both
        // identifiers come from these arguments.
        if (args == null) {
            throw new IllegalStateException();
        }
        String title = args.getString("cntt");
        builder.setTitle(title);
        builder.setPositiveButton(R.string.add_station_confirm_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitStation();
            }
        });
        builder.setNegativeButton(R.string.add_station_cancel_label, null);
    }

    @Override
    public void setupView(AlertDialog dialog, View view, Bundle savedInstanceState) {
        // submitStation dereferences this field, so the view must be set up before the positive
        // button can be pressed.
        stationNameField = view.findViewById(R.id.add_station_query);
    }

}
