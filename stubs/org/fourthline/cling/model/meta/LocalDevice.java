// Stand-in for org.fourthline.cling.model.meta.LocalDevice: written for this app from its calls.
package org.fourthline.cling.model.meta;

/** A device this program would serve itself; the app only tells it apart from remote ones. */
public class LocalDevice extends Device<DeviceIdentity, LocalDevice, LocalService> {

    public LocalDevice(DeviceIdentity identity) {
        super(identity);
    }

    @Override
    protected LocalDevice[] newDeviceArray(int size) {
        return new LocalDevice[size];
    }

    @Override
    protected LocalService[] newServiceArray(int size) {
        return new LocalService[size];
    }
}
