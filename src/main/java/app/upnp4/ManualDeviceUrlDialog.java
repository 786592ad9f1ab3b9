/*
 * Lets the user add a device by typing its descriptor URL. The field is prefilled with the last
 * URL stored under "aurdf_lu" in the default shared preferences. On submit, a background task
 * saves the URL, fetches the descriptor text, pulls the UDN out of it and hands UDN and URL to the
 * host activity's UPnP service. A failed fetch or a missing UDN is shown as a message back on the
 * main thread.
 */
package app.upnp4;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogHelper;
import app.dialog.UrlInputDialog;
import app.http.NetworkUtils2;
import app.upnp.UpnpServiceActivity;
import app.upnp5.UpnpUtils;
import app.util.SyncHolders;
import app.util.ThreadUtils;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.android.AndroidUpnpService;

public class ManualDeviceUrlDialog extends UrlInputDialog {

    @Override
    public String getInitialText() {
        Context context = getContext();
        // With no context, or when no URL has been saved yet, the field starts empty because this
        // returns null.
        if (context == null) return null;

        String initialUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("aurdf_lu", null);
        if (initialUrl != null) {
            return initialUrl;
        }

        return null;
    }

    @Override
    protected String getHelpMessage() {
        return "Manually add a UPnP/DLNA device by entering the device descriptor URL. This is usually not necessary unless normal UPnP multicast " +
                "device discovery is not working on your network.";
    }

    @Override
    public int getHintResId() {
        return R.string.manualDeviceUrlHint;
    }

    @Override
    public int getTitleResId() {
        return R.string.manualDeviceTitle;
    }

    @Override
    public boolean onUrlSubmitted(View view, final Uri url) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                String errorReason = null;
                final SyncHolders.ObjectHolder errorMessageHolder = new SyncHolders.ObjectHolder();
                FragmentActivity activity1 = getActivity();
                // Only a host that is an UpnpServiceActivity can supply the UPnP service. With any
                // other host the task ends without saving or fetching.
                if (!(activity1 instanceof UpnpServiceActivity)) return;
                UpnpServiceActivity activity = (UpnpServiceActivity) activity1;

                // The URL is stored before the fetch, so even a URL that fails is offered again
                // next time.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("aurdf_lu", url.toString()).apply();

                String deviceDescriptor = NetworkUtils2.fetchString(url, 1, 5000, 1000000, Charset.defaultCharset()).getText();
                // A null text here means the fetch failed.
                if (deviceDescriptor != null) {
                    String udn = extractUdn(deviceDescriptor);
                    if (udn != null) {
                        AndroidUpnpService upnpService = activity.getUpnpService();
                        // When no UPnP service is available, the device is not registered and no
                        // message is shown.
                        if (upnpService != null) {
                            UpnpUtils.updateDescriptor(upnpService, udn, url.toString());
                        }
                    } else {
                        errorReason = "Failed to get UDN from URL: " + url.toString();
                    }
                } else {
                    errorReason = "Failed to fetch URL: " + url.toString();
                }

                if (errorReason != null) {
                    // The holder carries the error text across to the main-thread runnable.
                    errorMessageHolder.setValue(errorReason);
                    ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Only show the message while the activity is running.
                            Activity activity = getActivity();
                            // Checked on the main thread because the dialog or its activity may be
                            // gone by the time the fetch ends.
                            if (activity != null && !activity.isFinishing()) {
                                String message = (String) errorMessageHolder.getValue();
                                if (message != null) {
                                    DialogHelper.showMessage(activity, message);
                                }
                            }
                        }
                    });
                }
            }
        });

        return true;
    }

    /**
     * Finds the first element written exactly as <UDN>uuid:...</UDN> and returns the text after
     * "uuid:" up to the next '<'. For example, "<UDN>uuid:abc-123</UDN>" gives "abc-123". The
     * match is case-sensitive, and a UDN without the "uuid:" prefix gives null.
     */
    private String extractUdn(String deviceXml) {
        String regex = "<" + "UDN" + ">" + "uuid:" + "([^<]+)" + "</" + "UDN" + ">";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(deviceXml);
        if (!matcher.find()) {
            return null;
        }
        if (matcher.groupCount() < 1) {
            return null;
        }
        return matcher.group(1);
    }
}
