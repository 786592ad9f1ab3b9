/*
 * Describes one playback route by id, display name and type. The id is a prefixed string that
 * toMediaDevice maps to a media origin. A lazily created shared instance with id "LOCAL:0" stands
 * for the local device. Only the type can change after construction, and its accessors
 * synchronize.
 */
package app.upnp7;

import com.evdelin.app.upnpcast.R;
import android.content.Context;

import app.ContentApplication;
import app.media.Origin;

public class RouteDevice {
    private String deviceType;
    private final String displayName;
    private final String deviceId;

    public RouteDevice(String id, String name, String type) {
        this.displayName = name;
        this.deviceId = id;
        this.deviceType = type;
    }

    /**
     * Public and static, so other code can replace it; getDefault creates it only while it is
     * null.
     */
    public static RouteDevice defaultDevice;

    public static RouteDevice getDefault() {
        if (defaultDevice == null) {
            String deviceId = "LOCAL:0";
            Context context = ContentApplication.getAppContext();
            String name = context.getString(R.string.local_device_name);
            defaultDevice = new RouteDevice(deviceId, name, "default");
        }
        return defaultDevice;
    }

    public synchronized String getDeviceType() {
        return this.deviceType;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public synchronized String describe() {
        return String.valueOf(this.deviceId) + " => {DeviceType="
                + this.deviceType + ", DisplayName=" + this.displayName + "}";
    }

    /**
     * For example, "UPNP:abc" becomes a UPNP origin with "abc", cast ids keep the whole id, and
     * local ids map to LOCAL with "0".
     */
    public Origin toMediaDevice() {
        String[] parts;
        if (deviceId.startsWith("UPNP:")) {
            parts = deviceId.split(":", 2);
            if (parts.length == 2) {
                return Origin.of(Origin.OriginType.UPNP, parts[1]);
            }
        } else if (RouteStore.isCastId(deviceId)) {
            return Origin.of(Origin.OriginType.CAST, deviceId);
        } else if (RouteStore.isLocalId(deviceId)) {
            return Origin.of(Origin.OriginType.LOCAL, "0");
        }

        // should never reach here
        ContentApplication.assertFail();
        return Origin.of(Origin.OriginType.LOCAL, "0");
    }

    public synchronized void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
