/*
 * Shows a toast with a custom view: an icon and a text inflated from a layout, centred vertically
 * on the screen. The icon can optionally be tinted with a colour resource.
 */
package app.dialog;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DrawableUtils;

abstract public class ToastHelper {
    public static void showToast(Activity activity, int iconResId, String text, int duration, int iconTintResId) {
        View mainView = activity.findViewById(android.R.id.content);

        LayoutInflater inflater = activity.getLayoutInflater();
        // R.id.toast_container is looked up under the activity's content view. If it is absent,
        // null is passed as the root.
        View toastRoot = inflater.inflate(R.layout.toast_with_icon, (ViewGroup) mainView.findViewById(R.id.toast_container));

        TextView toastText = toastRoot.findViewById(R.id.toast_text);
        toastText.setText(text);

        ImageView toastIcon = toastRoot.findViewById(R.id.toast_icon);
        toastIcon.setImageResource(iconResId);
        // Only a positive resource id applies a tint. Zero or a negative id leaves the icon
        // untinted.
        if (iconTintResId > 0) {
            DrawableUtils.tintImageDrawableRes(toastIcon, iconTintResId);
        }

        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // duration is passed straight to the Toast, as Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        toast.setDuration(duration);
        toast.setView(toastRoot);
        toast.show();
    }
}
