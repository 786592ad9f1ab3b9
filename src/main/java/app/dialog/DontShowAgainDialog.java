/*
 * Shows a message dialog at most until the user asks for it to stop. showIfNeeded looks up a
 * boolean flag in a dedicated preferences file, stored under "dontshow-" plus the caller's unique
 * key. If the flag is not set, it shows this fragment with the title, message and key passed as
 * arguments. When OK is pressed, the checkbox state is written back under the same key, so later
 * calls with that key are skipped while it is true.
 */
package app.dialog;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ContentApplication;
import app.util.PrefsHelper;

public class DontShowAgainDialog extends AlertDialogFragment {
    /**
     * Argument keys that carry the data from showInternal to configureBuilder, setupView and the
     * OK handler.
     */
    static final String KEY_TITLE = "KEY_TITLE";
    static final String KEY_MESSAGE = "KEY_MESSAGE";
    static final String KEY_DIALOG_UNIQUE_ID = "KEY_DIALOG_UNIQUE_ID";

    CheckBox dontShowCheck;

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_dont_show_again;
    }

    /**
     * Every flag lives in this one named preferences file, separate from the default preferences.
     */
    static SharedPreferences getPrefs(Context context) {
        return PrefsHelper.getPrefs(context, "com.example.dialog.DontShowAgainDialogHelper");
    }

    /**
     * For example, the unique key "intro" is stored as "dontshow-intro".
     */
    private static String prefKey(String uniqueDialogKey) {
        return "dontshow-" + uniqueDialogKey;
    }

    /**
     * A null context counts as not suppressed, so the dialog is shown.
     */
    private static boolean isDontShow(final Context context, String uniqueDialogKey) {
        if (context != null) {
            return getPrefs(context).getBoolean(prefKey(uniqueDialogKey), false);
        } else {
            return false;
        }
    }

    private static void setDontShow(Context context, String uniqueDialogKey, boolean dontShow) {
        // A null key raises an assertion and skips the write.
        ContentApplication.checkAssertion(uniqueDialogKey != null);
        if (context != null && uniqueDialogKey != null) {
            getPrefs(context).edit().putBoolean(prefKey(uniqueDialogKey), dontShow).apply();
        }
    }

    private static void showInternal(FragmentActivity context, String uniqueDialogKey, String title, String message) {
        Bundle args = new Bundle();
        if (title != null) {
            args.putString(KEY_TITLE, title);
        }
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_DIALOG_UNIQUE_ID, uniqueDialogKey);

        FragmentManager fm = context.getSupportFragmentManager();
        // Nothing is shown when fm.isStateSaved() returns true.
        if (!fm.isStateSaved()) {
            DontShowAgainDialog dialog = new DontShowAgainDialog();
            dialog.setArguments(args);
            // The unique key also serves as the fragment tag.
            dialog.show(fm, uniqueDialogKey);
        }
    }

    public static void showIfNeeded(FragmentActivity context,
                                    String uniqueDialogKey, String title, String message) {
        // The flag is read through the application context, not the activity.
        Context appContext = context.getApplicationContext();
        if (!isDontShow(appContext, uniqueDialogKey)) {
            showInternal(context, uniqueDialogKey, title, message);
        }
    }

    @Override
    public void configureBuilder(AlertDialog.Builder builder) {
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString(KEY_TITLE);
            if (title != null) {
                builder.setTitle(title);
            }
        }

        // The flag is written only from the ok button and only when getActivity() is non-null. Leaving the
        // dialog any other way keeps the stored flag unchanged.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (getActivity() != null) {
                    // Writes the checkbox state as it is. An unchecked box stores false, which
                    // clears an earlier true.
                    setDontShow(getContext(), getArguments().getString(KEY_DIALOG_UNIQUE_ID), dontShowCheck.isChecked());
                }
            }
        });
    }

    @Override
    public void setupView(final AlertDialog dialog, View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        String message = args.getString(KEY_MESSAGE);

        TextView txt = view.findViewById(R.id.dont_show_again_message);
        txt.setText(message);

        // The OK handler in configureBuilder reads this checkbox at click time.
        dontShowCheck = view.findViewById(R.id.dont_show_again_check);
    }
}
