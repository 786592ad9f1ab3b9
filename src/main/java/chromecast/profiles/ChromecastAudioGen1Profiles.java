/*
 * Adds two filters for this device to the shared ones: FLAC with any codec up to two channels, and
 * WAV with any codec and no channel cap.
 */
package chromecast.profiles;

import app.upnp7.DeviceCaps;
import app.upnp7.PlayabilityFilter;
import app.upnp7.RouteDevice;
import media.format.AudioFormats;

public class ChromecastAudioGen1Profiles extends BaseProfileBuilder {

    public DeviceCaps buildProfiles(RouteDevice device) {

        // This version string goes to the ChromecastProfile constructor; the resolver picks this
        // builder by a different firmware name.
        DeviceCaps profile =
                buildProfiles("ChromecastAudioGen1_1_20_66189", device);

        PlayabilityFilter supported = newProfile();
        supported.requireStreamInfo = false;
        supported.containerType = AudioFormats.FileFormat.FLAC;
        supported.codecType = AudioFormats.Codec.ANY;
        supported.maxChannelCount = 2;
        profile.addFilter(supported);

        supported = newProfile();
        supported.requireStreamInfo = false;
        supported.containerType = AudioFormats.FileFormat.WAV;
        supported.codecType = AudioFormats.Codec.ANY;
        profile.addFilter(supported);

        return profile;
    }
}
