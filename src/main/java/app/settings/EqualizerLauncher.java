/*
 * Opens the system audio-effect control panel, unless the chosen renderer is a remote device, in
 * which case the user gets a message instead.
 */
package app.settings;

import com.evdelin.app.upnpcast.R;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogHelper;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;

public abstract class EqualizerLauncher {

   public static void openEqualizer(FragmentActivity activity) {
      // With no wanted device the launch goes ahead; only a device whose id RouteStore does not
      // treat as local blocks it.
      RouteDevice device = RouteStore.getWantedDevice(activity);
      boolean allow = true;
      if (device != null) {
         String deviceId = device.getDeviceId();
         if (!RouteStore.isLocalId(deviceId)) {
            // Equalizer is not offered for a remote renderer
            allow = false;
            DialogHelper.showMessage(activity, activity.getString(R.string.equalizer_remote_renderer_message));
         }
      }

      if (allow) {
         int contentType = 0;
         // Content type 0 and request code 1 go with the intent. When no installed app handles the
         // action, the user sees a message rather than an uncaught exception.
         Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
         eqIntent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, contentType);

         try {
            activity.startActivityForResult(eqIntent, 1);
         } catch (ActivityNotFoundException ex) {
            String message = "Could not find equalizer. Try installing an equalizer app from Google Play.";
            DialogHelper.showMessage(activity, message);
         }
      }
   }

}
