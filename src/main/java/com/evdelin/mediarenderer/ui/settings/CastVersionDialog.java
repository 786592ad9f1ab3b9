/*
 * Asks the user to pick cast version "ccv1" or "ccv2" for one route. The choice goes to the
 * hosting SelectOutputDeviceActivity together with the route id and the finish flag. newInstance
 * sets the two fields directly, and onSaveInstanceState and onCreateDialog carry them through
 * recreation.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;


public class CastVersionDialog extends DialogFragment {

    /**
     * A recreated fragment is built with the no-arg constructor, so without the saved bundle these
     * two fields would fall back to null and false.
     */
    private String routeId = null;
    private boolean finishActivity = false;

    public static CastVersionDialog newInstance(String routeId, boolean finish) {

        CastVersionDialog dialog = new CastVersionDialog();
        dialog.routeId = routeId;
        dialog.finishActivity = finish;
        return dialog;
    }

    private void chooseVersion(String castVersion) {
        // The choice is forwarded only when getActivity() returns a SelectOutputDeviceActivity. The dialog
        // is cancelled either way.
        if (getActivity() instanceof SelectOutputDeviceActivity) {
            ((SelectOutputDeviceActivity)(getActivity())).selectDevice(routeId, castVersion,
                    finishActivity);
        }
        getDialog().cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("routeid", routeId);
        outState.putBoolean("finishactivity", finishActivity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null bundle means first creation, where the values set by newInstance are already in
        // place.
        if (savedInstanceState != null) {
            routeId = savedInstanceState.getString("routeid", null);
            finishActivity = savedInstanceState.getBoolean("finishactivity", false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.cast_version_dialog,
                null);
        // The builder adds no buttons of its own; both views call chooseVersion, which also closes
        // the dialog.
        final View v1Button = view.findViewById(R.id.castV1);
        v1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseVersion("ccv1");
            }
        });
        final View v2Button = view.findViewById(R.id.castV2);
        v2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseVersion("ccv2");
            }
        });

        builder.setView(view);
        builder.setTitle(R.string.castVersionTitle);
        AlertDialog dialog = builder.create();
        return dialog;
    }
}
