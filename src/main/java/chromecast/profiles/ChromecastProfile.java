/*
 * Capability profile for cast devices whose default transcoding rules depend on the device type.
 * defaultSettings maps the type string to a mode, and the mode to one of three fixed rule lists,
 * each built afresh on every call in a copy-on-write list. getCaps resolves the capabilities
 * against the cast preferences category while holding the object's lock.
 */
package chromecast.profiles;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import app.settings.CastPreferences;
import app.upnp7.DeviceCaps;
import app.upnp7.RouteDevice;
import com.evdelin.mediarenderer.ui.settings.TranscodeRules;

public class ChromecastProfile extends DeviceCaps {
    public ChromecastProfile(String version, RouteDevice device) {
        super(version, device, true);
    }

    /**
     * Two rules, used for the cca1 type, for mode -1 and for any type string not listed in the
     * switch.
     */
    private TranscodeRules.TranscodeRuleList buildLowBitrateGroup() {
        CopyOnWriteArrayList<TranscodeRules.TranscodeRule> validRules = new CopyOnWriteArrayList<>();

        validRules.add(new TranscodeRules.TranscodeRule(0, 1, 0, 0, 3, 6, 0, 0, 0));

        validRules.add(new TranscodeRules.TranscodeRule(0, 1, 0, 0, 0, 6, 0, 0, 3));

        TranscodeRules.TranscodeRuleList ruleList = new TranscodeRules.TranscodeRuleList(validRules);
        return ruleList;
    }

    /**
     * Three rules, used only for the ccv1 type.
     */
    private TranscodeRules.TranscodeRuleList buildStereoGroup() {
        CopyOnWriteArrayList<TranscodeRules.TranscodeRule> validRules = new CopyOnWriteArrayList<>();

        validRules.add(new TranscodeRules.TranscodeRule(0, 1, 0, 0, 0, 6, 4, 2, 3));

        validRules.add(new TranscodeRules.TranscodeRule(1, 30, 0, 0, 0, 6, 4, 2, 3));

        validRules.add(new TranscodeRules.TranscodeRule(1, 2, 0, 0, 0, 6, 4, 2, 3));

        TranscodeRules.TranscodeRuleList ruleList = new TranscodeRules.TranscodeRuleList(validRules);
        return ruleList;
    }

    /**
     * Four rules, used for the ccv2 and ccvunk types; the first rule matches the first low-bitrate
     * rule.
     */
    private TranscodeRules.TranscodeRuleList buildMultichannelGroup() {
        CopyOnWriteArrayList<TranscodeRules.TranscodeRule> validRules = new CopyOnWriteArrayList<>();

        validRules.add(new TranscodeRules.TranscodeRule(0, 1, 0, 0, 3, 6, 0, 0, 0));

        TranscodeRules.TranscodeRule supported = new TranscodeRules.TranscodeRule(1, 30, 0, 0, 0, 6, 8, 4, 3);
        validRules.add(supported);
        validRules.add(new TranscodeRules.TranscodeRule(1, 2, 0, 0, 0, 6, 8, 4, 3));

        validRules.add(new TranscodeRules.TranscodeRule(0, 1, 0, 0, 0, 6, 8, 4, 3));

        TranscodeRules.TranscodeRuleList ruleList = new TranscodeRules.TranscodeRuleList(validRules);
        return ruleList;
    }

    private TranscodeRules.TranscodeRuleList buildGroupForVariant() {
        // getDeviceType must not return null here, since a switch on a null string throws a
        // NullPointerException.
        String deviceType = getDevice().getDeviceType();
        int mode;
        switch (deviceType) {
            case "ccvunk":
                mode = 2;
                break;
            case "cca1":
                mode = 3;
                break;
            case "ccv1":
                mode = 0;
                break;
            case "ccv2":
                mode = 1;
                break;
            default:
                mode = -1;
                break;
        }

        // Example: ccv2 maps to mode 1 and ccvunk to 2, and both give the multichannel list; cca1
        // maps to 3 and an unlisted type such as ccunk to -1, and both give the low-bitrate list.
        switch (mode) {
            case 0:
                return buildStereoGroup();

            case 1:
            case 2:
                return buildMultichannelGroup();

            default:
                return buildLowBitrateGroup();
        }
    }

    @Override
    protected TranscodeRules.TranscodeRuleList defaultSettings(Context context, String version) {
        return buildGroupForVariant();
    }

    @Override
    public synchronized ResolvedCaps getCaps() {
        return resolveCaps(CastPreferences.category);
    }
}
