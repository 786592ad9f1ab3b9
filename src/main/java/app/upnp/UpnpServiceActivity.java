/*
 * A base activity whose subclasses provide the bound UPnP service to the dialogs they host.
 */
package app.upnp;

import org.fourthline.cling.android.AndroidUpnpService;

import app.lifecycle.ThemedActivity;

/**
 * An activity that binds the UPnP service; dialogs it hosts (ManualDeviceUrlDialog, UpnpPathDialog)
 * reach the service through it, null while it is not bound.
 */
public abstract class UpnpServiceActivity extends ThemedActivity {
    public abstract AndroidUpnpService getUpnpService();
}
