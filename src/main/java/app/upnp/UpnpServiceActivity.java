package app.upnp;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * An activity that has bound the UPnP service; dialogs it hosts (ManualDeviceUrlDialog) reach the
 * service through it, null while it is not bound.
 */
public interface UpnpServiceActivity {
    AndroidUpnpService getUpnpService();
}
