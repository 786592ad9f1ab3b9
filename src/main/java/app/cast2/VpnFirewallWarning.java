/*
 * Dialog that warns that VPN or firewall apps can break playback of local media to renderers. It
 * appears only when MusicService reports ads disabled and a tun/tap network interface is present.
 */
package app.cast2;

import android.content.Context;

import app.ads.ConditionDialogManager;
import app.http.NetworkUtils2;

import com.evdelin.mediarenderer.service.MusicService;

public class VpnFirewallWarning extends ConditionDialogManager.PendingDialog {

    public VpnFirewallWarning() {
        super(1, "VPN/Firewall Information",
                "Hi-Fi Cast has detected a tap/tun/ppp network interface on this device." +
                " If you are running a firewall or VPN app then playback of media stored on this device to a Chromecast or UPnP renderer may fail." +
                " Also, Chromecast gapless playback may fail." +
                " Please turn off your VPN/firewall on this device if you have problems with playback.",
                true,true);
    }

    @Override
    protected boolean shouldShow(Context mContext) {
        // The ads check comes first, so the interface scan runs only when ads are disabled.
        if (!MusicService.isAdsDisabled()) {
            return false;
        }
        return NetworkUtils2.hasTunTapInterface();
    }

}
