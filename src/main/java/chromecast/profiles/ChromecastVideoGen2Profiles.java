/*
 * Builds the second-generation video device profile: the shared filters, FLAC with any codec up to
 * two channels, WAV with any codec and no channel cap, then the FallbackProfile.
 */
package chromecast.profiles;

import app.upnp7.DeviceCaps;
import app.upnp7.PlayabilityFilter;
import app.upnp7.RouteDevice;
import media.format.AudioFormats;

public class ChromecastVideoGen2Profiles extends BaseProfileBuilder {

    public DeviceCaps buildProfiles(RouteDevice device) {
        // The variable is declared as DeviceCaps, so only DeviceCaps methods are used on the
        // ChromecastProfile that the base builder returns.
        DeviceCaps profile =
                buildProfiles("ChromecastVideoGen2_1_42_172094", device);
        PlayabilityFilter supported;

        supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.FLAC;
        supported.codecType = AudioFormats.Codec.ANY;
        supported.requireStreamInfo = false;
        supported.maxChannelCount = 2;
        profile.addFilter(supported);

        supported = newProfile();
        supported.containerType = AudioFormats.FileFormat.WAV;
        supported.codecType = AudioFormats.Codec.ANY;
        supported.requireStreamInfo = false;
        profile.addFilter(supported);

        profile.addFilter(new FallbackProfile());
        return profile;
    }
}
