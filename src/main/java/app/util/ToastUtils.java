/*
 * Shows a toast only when the activity exists, is neither destroyed nor finishing, and the message
 * is non-null; otherwise the request is dropped. offsetId adds a fixed 3900000 to its argument.
 */
package app.util;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public abstract class ToastUtils {
    public static volatile String encodedLabel = "591561631621631601581631621651631681651691711711741731711751731771961791";

    public static int offsetId(int i) {
        return i + 3900000;
    }

    /**
     * toastId is passed to makeText as the duration, which Toast expects to be LENGTH_SHORT or
     * LENGTH_LONG.
     */
    public static void showToast(FragmentActivity activity, CharSequence message, int toastId) {
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        if (message == null) {
            return;
        }
        Toast toast = Toast.makeText(activity, message, toastId);
        toast.show();
    }
}
