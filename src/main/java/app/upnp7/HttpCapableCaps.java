/*
 * Renderer device wrapper for a route device that always reports itself as persistent.
 */
package app.upnp7;

import app.renderer.RendererDevice;

public class HttpCapableCaps extends RendererDevice {
    public HttpCapableCaps(RouteDevice device) {
        super(device);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }
}
