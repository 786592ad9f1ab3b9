/*
 * Shows a confirmation dialog saying a restart is needed. Confirming with "Close App" cancels the
 * dialog and relaunches the app through BaseApplication.
 */
package app.player;

import android.app.Activity;
import android.content.DialogInterface;

import app.dialog.DialogHelper;
import app.media3.BaseApplication;

public abstract class RestartPrompt {
    public static void showRestartDialog(Activity activity) {
        DialogHelper.showConfirm(
                activity, null,
                "The app needs to be restarted for this change to take effect",
                null, "Close App",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is cancelled first, then the relaunch runs from inside the
                        // click callback.
                        dialog.cancel();
                        BaseApplication.relaunch();
                    }
                }
        );
    }
}
