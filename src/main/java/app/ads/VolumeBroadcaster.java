/*
 * Sends volume changes as local, in-process broadcasts under a class-specific action. The current
 * volume and maximum travel as extras only when both are valid, so receivers must treat missing
 * extras as a reset with no values. A separate constant holds the platform's system volume-changed
 * action name.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class VolumeBroadcaster {
    public static String volumeChangeAction = VolumeBroadcaster.class.getName() +
            ".ZMP_VOL_CHANGE_BROADCAST_ACTION";
    /**
     * Only defined here; nothing in this file sends it.
     */
    public static String volumeChangedAction = "android.media.VOLUME_CHANGED_ACTION";


    public static String volumeExtraKey = "evk";
    public static String maxVolumeExtraKey = "evmk";

    /**
     * Broadcasts a volume change without volume values.
     */
    public static void broadcastVolumeReset(Context context) {
        // Passing -1 for both fails the validity check, so the intent goes out without extras.
        broadcastVolumeLevels(context, -1, -1);
    }

    public static void broadcastVolumeLevels(Context context, int newVolumePct, int max) {
        // A null context sends nothing.
        if (context == null) return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(volumeChangeAction);

        // values are only sent when both are valid
        if (newVolumePct >= 0 && max > 0) {
            intent.putExtra(volumeExtraKey, newVolumePct);
            intent.putExtra(maxVolumeExtraKey, max);
        }

        broadcastManager.sendBroadcast(intent);
    }


}
