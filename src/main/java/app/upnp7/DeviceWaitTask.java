/*
 * Blocks on a background thread until a UPnP renderer, identified by a UDN built from the
 * DeviceRecord's name, shows up in the Cling registry, then reports the outcome to a
 * CompletionListener. doInBackground checks its service argument and calls findDevice. findDevice
 * returns at once if the device is already registered; otherwise it repeats waitForDevice for up
 * to ten rounds, and each round polls the registry once a second while sending searches and
 * descriptor pings. Progress, error and cleared status go out as feedback broadcasts under
 * UpnpPlayback.TAG, and the listener receives 0, 1 or 2.
 */
package app.upnp7;

import com.evdelin.app.upnpcast.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.Executor;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UDNHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UDN;

import app.ContentApplication;
import feedback.FeedbackBroadcastReceiver;
import app.media.DeviceRecord;
import app.upnp4.DescriptorSettings;
import app.upnp5.UpnpUtils;
import app.util.CompletionListener;
import app.util.Logger2;
import app.util.ThreadUtils;

public class DeviceWaitTask extends AsyncTask<AndroidUpnpService, String, Boolean> {

    private static final String TAG = Logger2.tagFor(DeviceWaitTask.class);
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    private Context context;
    /**
     * Its name is used both as the UDN string for registry lookups and as the descriptor ping
     * target.
     */
    private DeviceRecord renderer;
    private String deviceName;
    /**
     * Receives 0 on success, 1 on failure and 2 on cancellation.
     */
    private CompletionListener callback;

    public DeviceWaitTask(Context context,
            DeviceRecord renderer,
            String deviceName,
            CompletionListener callback) {
        this.context = context;
        this.renderer = renderer;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    /**
     * Waits for {@link Device} object to be registered in the
     * {@link org.fourthline.cling.registry.Registry}. Sends search requests if device is not found.
     */
    private Device waitForDevice(final AndroidUpnpService service, final String name, UDN udn, UDNHeader udnHeader) {
        // Refresh or ping the renderer's descriptor in the background
        ThreadUtils.executeBackground(new Runnable() {

            @Override
            public void run() {
                // Runs once per waitForDevice call, before polling starts, so every round restarts
                // the descriptor refresh; when UPnP is disabled for the app, only a ping is sent.
                if (DescriptorSettings.isUpnpEnabledForApp()) {
                    UpnpUtils.refreshDescriptor(service, name);
                } else {
                    UpnpUtils.pingDescriptor(ContentApplication.getAppContext(), renderer.getName());
                }
            }

        });
        
        // Formatted with deviceName once and rebroadcast on every iteration, so the status message
        // stays visible while waiting.
        final String progressMessage = ContentApplication.getAppContext().getString(R.string.waiting_for_device, deviceName);

        int iter = 0;
        Device d = null;
        // Up to ten polls with a one-second sleep each; with findDevice's ten rounds, a missing
        // device is awaited for at least about 100 seconds.
        while (d == null && iter < 10) {
            if (isCancelled())
                return null;
            showProgress(progressMessage);
            // Fixed schedule: iterations 0 and 7 search by UDN, 1 and 5 search for AVTransport
            // devices, 4 pings the descriptor in the background, and 2, 3, 6, 8 and 9 only poll.
            switch (iter) {
                case 4:
                    ThreadUtils.executeBackground(new Runnable() {

                        @Override
                        public void run() {
                            UpnpUtils.pingDescriptor(ContentApplication.getAppContext(), name);
                        }

                    });
                    break;
                case 1:
                case 5:
                    service.getControlPoint().search(UpnpUtils.AV_TRANSPORT_HEADER);
                    break;
                case 0:
                case 7:
                    UpnpUtils.searchDevice(service, udnHeader);
                    break;
            }
            // A second check so a cancel that arrives during the searches does not cost another
            // full second of sleep.
            if (isCancelled())
                return null;
            ThreadUtils.sleepQuietly(1000L);
            // The false argument to Cling's getDevice means embedded devices match too, not only
            // root devices.
            d = service.getRegistry().getDevice(udn, false);
            iter++;
        }
        // Null means either a timeout or a cancellation; callers tell them apart with isCancelled.
        return d;
    }

    private void clearStatus() {
        FeedbackBroadcastReceiver.sendCancel(context, UpnpPlayback.TAG);
    }

    private void showError(String text) {
        FeedbackBroadcastReceiver.sendDefault(context, UpnpPlayback.TAG, text);
    }

    /**
     * Progress is sent as a warning-level broadcast; clearStatus cancels it under the same tag.
     */
    private void showProgress(String text) {
        FeedbackBroadcastReceiver.sendWarning(context, UpnpPlayback.TAG, text);
    }

    public Device findDevice(AndroidUpnpService service) {

        String udn = renderer.getName();
        UDN u = new UDN(udn);
        // This fast path runs before the thread assertion, so an already registered device can be
        // returned even on the main thread.
        final Device d = service.getRegistry().getDevice(u, false);
        if (d != null)
            return d;
        // The waiting below sleeps and must stay off the main thread.
        ThreadUtils.assertNotMainThread();

        if (DEBUG) {
            Logger2.info(TAG, "Waiting for UPnP renderer to be registered");
        }

        UDNHeader udnHeader = new UDNHeader(u);
        Device d2 = null;
        int i = 0;
        // Breaks out on cancellation and returns null, which doInBackground treats as a cancel
        // rather than an error.
        while (d2 == null && i < 10) {
            if (isCancelled())
                break;
            d2 = waitForDevice(service, udn, u, udnHeader);
            i++;
        }

        return d2;
    }

    @Override
    protected Boolean doInBackground(AndroidUpnpService... params) {
        AndroidUpnpService service;
        // A missing or null service is an assertion failure and yields false instead of throwing.
        if (params.length < 1) {
            ContentApplication.assertFail();
            return false;
        }
        service = params[0];
        if (service == null) {
            ContentApplication.assertFail();
            return false;
        }

        try {
            final Device d2 = findDevice(service);
            if (d2 == null) {
                // A cancelled wait only clears the progress message; the error text is shown only
                // when the wait actually timed out.
                if (isCancelled()) {
                    clearStatus();
                } else {
                    showError("Could not find " + deviceName);
                }
                return false;
            }
            // Clear the progress message
            clearStatus();
            return true;
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }

    @SuppressLint("NewApi")
    Executor getExecutor() {
        return UpnpPlayback.EXECUTOR;
    }

    protected void notifyResult(boolean result) {
        // Maps the boolean result to listener codes: true gives 0 and false gives 1.
        callback.onComplete(result ? 0 : 1);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the listener gets code
        // 2 and never a success or failure code.
        callback.onComplete(2);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }
}
