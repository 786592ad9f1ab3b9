/*
 * Reads the manufacturer and model names of a Cling RemoteDevice. Each method walks from the
 * device to its details and then to the manufacturer or model details, checking for null at each
 * step. A missing device, missing details or a null name all give "" instead of null or an
 * exception.
 */
package app.upnp5;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;

public abstract class RemoteDeviceInfo {

    public static String manufacturerName(RemoteDevice remoteDevice) {
        if (remoteDevice == null) {
            return "";
        }

        String name = null;
        DeviceDetails deviceDetails = remoteDevice.getDetails();
        if (deviceDetails != null) {
            ManufacturerDetails details = deviceDetails.getManufacturerDetails();
            if (details != null) {
                name = details.getManufacturer();
            }
        }
        // Covers both a missing details object and a name that is itself null, so the result is
        // never null.
        if (name == null) {
            name = "";
        }

        return name;
    }

    public static String modelName(RemoteDevice remoteDevice) {
        if (remoteDevice == null) {
            return "";
        }

        String name = null;
        DeviceDetails deviceDetails = remoteDevice.getDetails();
        if (deviceDetails != null) {
            ModelDetails details = deviceDetails.getModelDetails();
            if (details != null) {
                name = details.getModelName();
            }
        }
        if (name == null) {
            name = "";
        }

        return name;
    }
}
