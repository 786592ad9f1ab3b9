/* Stand-in for org.fourthline.cling.registry.DefaultRegistryListener: written for this app from its calls. */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

/** A listener that does nothing; subclasses override what they need. */
public class DefaultRegistryListener implements RegistryListener {
    @Override
    public void i(Registry registry, RemoteDevice device) {
    }

    @Override
    public void e(Registry registry, RemoteDevice device) {
    }

    @Override
    public void f(Registry registry, RemoteDevice device, Exception ex) {
    }

    @Override
    public void c(Registry registry, LocalDevice device) {
    }

    @Override
    public void d(Registry registry, LocalDevice device) {
    }
}
