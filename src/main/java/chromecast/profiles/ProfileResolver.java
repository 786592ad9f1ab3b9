/*
 * Picks the capability profile for a route device. Non-cast devices get null. Cast devices without
 * a type are given the placeholder type ccunk and saved. The type is then mapped to a firmware
 * name, and that name selects one of three profile builders.
 */
package chromecast.profiles;

import android.text.TextUtils;

import app.ContentApplication;
import app.upnp7.DeviceCaps;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;

public class ProfileResolver {
    public DeviceCaps resolveProfile(RouteDevice service) {
        if (!RouteStore.isCastId(service.getDeviceId())) {
            return null;
        }

        String mtype = service.getDeviceType();
        // The replacement type is written back through RouteStore before the profile is built.
        if (TextUtils.isEmpty(mtype) || mtype.equals("default")) {
                if (RouteStore.isCastId(service.getDeviceId())) {
                    service.setDeviceType("ccunk");
                    RouteStore.saveDeviceSafely(
                            ContentApplication.getAppContext(), service);
                    mtype = "ccunk";
                } else {
                    return DeviceCaps.createAllowAll(service);
                }
        }

        // Example: ccv1 gives the VideoGen1 firmware name, ccv2 the VideoGen2 one, and ccunk or
        // any other type the AudioGen1 one, so names from mapFirmwareName never reach the default
        // case below.
        String version = mapFirmwareName(mtype);
        switch (version) {
            case "ChromecastFirmwareAudioGen1_1_42_172094":
                return new ChromecastAudioGen1Profiles()
                        .buildProfiles(service);

            case "ChromecastFirmwareVideoGen2_1_42_172094":
                return new ChromecastVideoGen2Profiles()
                        .buildProfiles(service);

            case "ChromecastFirmwareVideoGen1_1_36_159268":
                return new ChromecastVideoGen1Profiles()
                        .buildProfiles(service);

            default:
                ContentApplication.assertFail();
                return DeviceCaps.createHttpOnly(service);
        }
    }

    public String mapFirmwareName(String mtype) {
        // A null type would throw here; resolveProfile replaces null and empty types before
        // calling this.
        switch (mtype) {
            case "ccv1":
                return "ChromecastFirmwareVideoGen1_1_36_159268";

            case "ccv2":
                return "ChromecastFirmwareVideoGen2_1_42_172094";

            default:
                return "ChromecastFirmwareAudioGen1_1_42_172094";
        }
    }
}
