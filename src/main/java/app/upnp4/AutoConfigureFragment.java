/*
 * Drives the auto-configure service for one media device and shows its progress, error or
 * completion. newInstance puts the device id in the arguments. onCreate restores three state
 * fields and resolves the device from that id. onStart registers a local broadcast receiver,
 * starts the service and draws the current state. StatusReceiver rewrites the shared fields
 * complete, errorMessage and progressMessage from each broadcast and redraws the screen. onStop
 * unregisters the receiver, and the retry button clears the error and starts the service again.
 */
package app.upnp4;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.media.MediaSource;
import app.media2.DeviceLookup;
import app.media3.MediaLibraryHelper;
import app.util.Logger2;

import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;
import com.evdelin.upnp.service.UpnpAutoConfigureService;

/**
 * See {@link com.evdelin.upnp.service.UpnpAutoConfigureService} for more information.
 */
public class AutoConfigureFragment extends Fragment {

    private static final String TAG = "b";
    /**
     * Read once when the class loads. Besides extra logging, it decides in StatusReceiver whether
     * an error stays on screen or is treated as completion.
     */
    private static final boolean DEBUG_ENABLED = ContentApplication.assertionsEnabled();

    /**
     * Null when the arguments hold no parsable id or the library has no such device. Every drawing
     * and start path checks it.
     */
    private MediaSource deviceInfo;

    private View loadingView;
    private ProgressBar progressBar;
    private TextView titleView;
    private View contentView;
    private TextView messageView;
    private TextView detailView;
    private TextView errorView;
    private Button retryButton;

    /**
     * Non-null only between registerStatusReceiver and unregisterStatusReceiver.
     */
    private StatusReceiver statusReceiver;
    /**
     * These three fields are written by StatusReceiver and onRetryClicked, saved in
     * onSaveInstanceState, and decide which state refreshView draws.
     */
    private String errorMessage;
    private String progressMessage;
    private boolean complete;

    @SuppressWarnings("WeakerAccess")
    public AutoConfigureFragment() {
    }

    /**
     * deviceId must be non-null because toString is called on it. loadDeviceInfo parses the stored
     * string back under the same "device-id" key.
     */
    public static AutoConfigureFragment newInstance(DeviceRecord deviceId) {
        AutoConfigureFragment fragment = new AutoConfigureFragment();
        Bundle arguments = new Bundle();
        arguments.putString("device-id", deviceId.toString());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * States are checked in a fixed order: unknown device, then error, then complete, then
     * progress. An error message therefore wins even if complete is set. It returns early when the
     * fragment is detached, and it relies on the views bound in onCreateView.
     */
    private void refreshView() {
        final UpnpMediaLibrarySettingsActivity activity = (UpnpMediaLibrarySettingsActivity) getActivity();
        if (activity == null) return;

        if (deviceInfo == null) {
            titleView.setText("Unknown Device");

        } else if (errorMessage != null) {
            showErrorState();

        } else if (complete) {
            showCompletedState(activity);
            // Completion closes the hosting settings screen right after the completion message is
            // set.
            activity.finish();

        } else {
            showProgressState(activity);
        }
    }

    /**
     * The progress bar and title are hidden first. The title comes back with the completion text
     * only if the device can still be read from the library by its root item.
     */
    private void showCompletedState(UpnpMediaLibrarySettingsActivity activity) {
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        if (deviceInfo == null) return;
        MediaSource savedDeviceInfo = MediaLibraryHelper.getDevice(activity, deviceInfo.getRootItem());
        if (savedDeviceInfo == null) return;

        titleView.setText(R.string.autoConfigCompleteMessage);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error container, which holds the retry button, in place of the loading container.
     */
    private void showErrorState() {
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        errorView.setText(errorMessage);
    }

    /**
     * The title includes the device name. The message line shows only for a non-empty
     * progressMessage, because TextUtils.isEmpty treats null and "" alike. The detail line is
     * hidden in this state.
     */
    private void showProgressState(UpnpMediaLibrarySettingsActivity activity) {
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);

        if (deviceInfo == null) return;
        titleView.setText(activity.getString(R.string.autoConfigProgressMessage, deviceInfo.getName()));
        if (!TextUtils.isEmpty(progressMessage)) {
            messageView.setText(progressMessage);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        detailView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.i(TAG, "onCreate() : savedInstanceState=" + savedInstanceState);

        // Keys match onSaveInstanceState. On a fresh start all three fields keep their defaults,
        // false and null.
        if (savedInstanceState != null) {
            complete = savedInstanceState.getBoolean("is-complete");
            errorMessage = savedInstanceState.getString("error-msg");
            progressMessage = savedInstanceState.getString("progress-msg");
        }

        deviceInfo = loadDeviceInfo();
        if (deviceInfo != null && savedInstanceState == null) {
            getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both containers start hidden, so nothing shows until onStart calls refreshView and it
        // picks a state.
        View rootView = inflater.inflate(R.layout.auto_configure_fragment, container, false);

        loadingView = rootView.findViewById(R.id.loadingContainer);
        titleView = rootView.findViewById(R.id.title);
        progressBar = rootView.findViewById(R.id.progressBar);
        messageView = rootView.findViewById(R.id.message);
        detailView = rootView.findViewById(R.id.detail);

        contentView = rootView.findViewById(R.id.errorContainer);
        errorView = rootView.findViewById(R.id.errorText);
        retryButton = rootView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRetryClicked();
            }
        });

        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.i(TAG, "UpnpAutoConfigureFragment - onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("is-complete", complete);
        outState.putString("error-msg", errorMessage);
        outState.putString("progress-msg", progressMessage);
    }

    /**
     * The receiver is registered before the service is started, so status broadcasts that arrive
     * while this fragment is started reach it. The view is drawn after the start call.
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger2.i(TAG, "onStart(): mDeviceInfo=" + deviceInfo);

        final UpnpMediaLibrarySettingsActivity activity = (UpnpMediaLibrarySettingsActivity) getActivity();
        if (activity != null) {
            activity.setActionBarTitle(R.string.autoConfigTitle);
            registerStatusReceiver(activity);
        }

        // Its own guards make this a no-op after completion or while an error is pending, so
        // calling it on every start is harmless.
        startAutoConfigureService();
        refreshView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Broadcasts sent while stopped are not received. The state fields keep their last values
        // until the next onStart.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            unregisterStatusReceiver(activity);
        }
    }

    /**
     * Does nothing without an activity or device. Any exception from sending the event is logged
     * and not rethrown, so a failed report cannot break StatusReceiver.onReceive.
     */
    private void trackEvent(String action, String label) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (deviceInfo == null) return;

        try {
            if (DEBUG_ENABLED) Logger2.i(TAG, "Tracking Event: action=" + action + ", label=" + label);

            ContentApplication.sendFullEvent(activity.getApplication(),
                    "Auto Configure Service", action, label, 1,
                    deviceInfo.getOwner(), 4, deviceInfo.getRootItem().toString());

        } catch (Exception e) {
            Logger2.error(TAG, "Exception in trackEvent: " + e.toString());
        }
    }

    /**
     * The service is not started when configuration is complete, the fragment is detached, an
     * error is pending or the device is unknown. The device root item is passed as a string extra.
     */
    private void startAutoConfigureService() {
        if (complete) return;
        if (getActivity() == null) return;
        if (errorMessage != null) return;
        if (deviceInfo == null) return;

        Logger2.i(TAG, "about to execute task");

        Intent intent = new Intent(getActivity(), UpnpAutoConfigureService.class);
        intent.putExtra("UpnpAutoConfigureService.DEVICEID", deviceInfo.getRootItem().toString());
        getActivity().startService(intent);
    }

    private void registerStatusReceiver(FragmentActivity activity) {
        // The null check makes repeated registration a no-op. LocalBroadcastManager keeps delivery
        // inside this process.
        if (statusReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("UpnpAutoConfigureService.BROADCAST");
            statusReceiver = new StatusReceiver();
            LocalBroadcastManager.getInstance(activity).registerReceiver(statusReceiver, statusFilter);
        }
    }

    private void unregisterStatusReceiver(FragmentActivity activity) {
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusReceiver);
            // Cleared so the next onStart registers a fresh receiver.
            statusReceiver = null;
        }
    }

    /**
     * Missing arguments trip assertFail and give null. A detached fragment, a missing or
     * unparsable id, or a device the library does not hold also give null.
     */
    public MediaSource loadDeviceInfo() {
        if (getArguments() == null) {
            ContentApplication.assertFail();
            return null;
        }

        Activity activity = getActivity();
        if (activity == null) return null;

        String deviceIdString = getArguments().getString("device-id");
        if (deviceIdString != null) {
            DeviceLookup deviceLookup = DeviceLookup.parse(deviceIdString);
            if (deviceLookup != null) {
                return MediaLibraryHelper.getDevice(activity, deviceLookup);
            }
        }

        return null;
    }

    /**
     * Clearing the error first lets startAutoConfigureService pass its guard. refreshView then
     * draws the progress state.
     */
    public void onRetryClicked() {
        errorMessage = null;
        startAutoConfigureService();
        refreshView();
    }

    /**
     * An inner class, so it writes the fragment's state fields directly.
     */
    @SuppressWarnings("WeakerAccess")
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0. Status 0 and any other value besides 1, 2 and 3 change
            // no field but still redraw the screen at the end.
            int status = intent.getIntExtra("UpnpAutoConfigureService.STATUS", 0);

            switch (status) {
                // Progress: the new message replaces the old one and any earlier error is dropped.
                case 1:
                    progressMessage = intent.getStringExtra("UpnpAutoConfigureService.MESSAGE");
                    errorMessage = null;
                    break;
                case 3:
                    errorMessage = intent.getStringExtra("UpnpAutoConfigureService.MESSAGE");
                    progressMessage = null;
                    Logger2.error(TAG, "Error from autoConfigureService=" + errorMessage);
                    if (errorMessage != null) {
                        trackEvent("AutoConfigureServiceError", errorMessage);
                    }
                    // With debugging on, the method returns here so refreshView shows the error
                    // with its retry button, and no completion follows.
                    if (DEBUG_ENABLED) {
                        // With debugging enabled the error stays on screen.
                        complete = false;
                        refreshView();
                        return;
                    }
                    // Otherwise the error is treated as completion.
                case 2:
                    // Reached by status 2 and, when debugging is off, by status 3 falling through.
                    // Either way both messages are cleared, so refreshView draws the completed
                    // state. Example: a status 3 with message "x" is logged and tracked, then ends
                    // exactly like a success.
                    complete = true;
                    progressMessage = null;
                    errorMessage = null;

                    // A zero delay still posts to the end of the queue of the thread running
                    // onReceive. The refreshView call below therefore runs before this finish.
                    final int timeoutMsUntilExit = 0;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the runnable because the fragment can be
                            // detached before it runs.
                            if (getActivity() != null) {
                                getActivity().finish();
                                // Applies the enter and exit animations to the closing transition.
                                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                            }
                        }
                    }, timeoutMsUntilExit);

                    break;
            }
            refreshView();
        }
    }
}
