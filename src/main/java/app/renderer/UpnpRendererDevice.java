/*
 * A renderer device that keeps the cling RemoteDevice it was built from, alongside its route info.
 */
package app.renderer;

import org.fourthline.cling.model.meta.RemoteDevice;

import app.upnp7.RouteDevice;

public class UpnpRendererDevice extends RendererDevice {
    private final RemoteDevice remoteDevice;

    public UpnpRendererDevice(RouteDevice info, RemoteDevice remoteDevice) {
        super(info);
        this.remoteDevice = remoteDevice;
    }

    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }


}
