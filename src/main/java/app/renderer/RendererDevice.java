/*
 * Base for renderer devices, holding the route info plus a name and icon that are null until set.
 * Subclasses override prepare, isAvailable and isPersistent. By default prepare does nothing, the
 * device is always available and it is not persistent.
 */
package app.renderer;

import android.content.Context;
import android.net.Uri;

import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;

public abstract class RendererDevice {
    private RouteDevice info;
    private String name;
    private Uri iconUri;

    public RendererDevice(RouteDevice info) {
        this.info = info;
    }

    public void prepare(Context context) {
    }

    public String getDeviceId() {
        return info.getDeviceId();
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public RouteDevice getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isPersistent() {
        return false;
    }

    /**
     * True when RouteStore does not count the device id as a local id.
     */
    public boolean isIdMissing() {
        return !RouteStore.isLocalId(getDeviceId());
    }

    public void setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
    }

    public void setName(String name) {
        this.name = name;
    }
}
