/*
 * Builds and shows alert dialogs. The static helpers create a dialog from a Context and show it at
 * once: a confirm prompt, a plain message, or text with a copy button. EditTextDialog is a
 * fragment with two text fields and a checkbox that makes the second field's text visible. It
 * exposes hooks that run while the dialog is built and when its buttons are clicked.
 * PrefsEditDialog uses those hooks to prefill the first field from the default shared preferences
 * and to store both fields there on save.
 */
package app.dialog;

import com.evdelin.app.upnpcast.R;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;


abstract public class DialogHelper {
    /**
     * The title, confirm text and cancel text are each optional. A null confirmText leaves out the
     * positive button, and a null cancelText leaves out the negative button.
     */
    public static void showConfirm(final Context context, String title, String message, String cancelText,
                            String confirmText,
                            final DialogInterface.OnClickListener confirmListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        builder.setCancelable(true);

        if (confirmText != null) {
            builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // With no confirmListener, the positive button just cancels the dialog.
                    if (confirmListener != null) {
                        confirmListener.onClick(dialogInterface, i);
                    } else {
                        dialogInterface.cancel();
                    }
                }
            });
        }

        if (cancelText != null) {
            // A null listener still closes the dialog, because AlertDialog dismisses after any
            // builder button is clicked.
            builder.setNegativeButton(cancelText, null);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Passes a null title, so the dialog has no title bar.
     */
    public static void showMessage(Context context, String message) {
        showMessageWithTitle(context, null, message);
    }

    /**
     * setCancelable(false) stops back presses and outside touches from closing the dialog, so only
     * the OK and Copy buttons close it. Copy also closes it after placing the text on the
     * clipboard.
     */
    public static void showCopyable(final Context context, final String title, final String text) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(context);
        if (title != null) {
            alert_builder.setTitle(title);
        }
        alert_builder
                .setMessage(text)
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setNeutralButton(android.R.string.copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The title becomes the clip label and may be null.
                        ClipData clipData = ClipData.newPlainText(title, text);
                        // On API 24 and later, an extras bundle marks the clip as not sensitive.
                        // ClipDescription.EXTRA_IS_SENSITIVE only exists from API 33, so older
                        // versions write the same key as a literal string.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            PersistableBundle extras = new PersistableBundle();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
                            } else {
                                extras.putBoolean("android.content.extra.IS_SENSITIVE", false);
                            }
                            clipData.getDescription().setExtras(extras);
                        }
                        clipboard.setPrimaryClip(clipData);
                    }
                });
        AlertDialog alert = alert_builder.create();
        alert.show();
    }

    /**
     * The title is optional. Both OK and back or outside touches close the dialog.
     */
    public static void showMessageWithTitle(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The three view fields are null until onCreateDialog binds them. The overridable hooks run
     * only after that point, so subclasses can use the fields inside them.
     */
    public static class EditTextDialog extends DialogFragment {
        protected EditText primaryInput;
        protected EditText secondaryInput;
        protected CheckBox showPasswordCheck;

        protected String getTitle() {
            return null;
        }

        protected void onDialogCreated(FragmentActivity target) {
        }

        /**
         * The default cancel action cancels the dialog. Subclasses that override this and want the
         * dialog to close must call super.
         */
        protected void onCancelClicked(FragmentActivity target) {
            getDialog().cancel();
        }

        protected void onSave(FragmentActivity target, String textA, String textB) {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();

            String title = getTitle();
            if (title != null) {
                builder.setTitle(title);
            }

            View v = inflater.inflate(R.layout.dialog_two_inputs, null);
            primaryInput = v.findViewById(R.id.primary_input);
            secondaryInput = v.findViewById(R.id.secondary_input);
            showPasswordCheck = v.findViewById(R.id.show_password_check);
            // Switches the second field between hidden and visible password input each time the
            // checkbox is clicked. The first field is never changed.
            showPasswordCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int inputType = 0;
                    if (showPasswordCheck.isChecked()) {
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                    } else {
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    }
                    secondaryInput.setInputType(inputType);
                }
            });

            // Runs after the fields are bound and before the view is attached to the builder, so
            // subclasses can prefill the inputs.
            onDialogCreated(getActivity());

            builder.setView(v);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // onSave is skipped when getActivity() returns null.
                    FragmentActivity target = getActivity();
                    if (target != null) {
                        // Both texts are passed as typed, without trimming. They may be empty
                        // strings.
                        onSave(target, primaryInput.getText().toString(), secondaryInput.getText().toString());
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // If the fragment is detached, getActivity() returns null and the cancel hook
                    // is skipped.
                    FragmentActivity target = getActivity();
                    if (target != null) {
                        onCancelClicked(target);
                    }
                }
            });

            return builder.create();
        }
    }

    /**
     * Subclasses supply two string resource ids, which are resolved to preference key names in the
     * default shared preferences.
     */
    abstract public static class PrefsEditDialog extends EditTextDialog {
        protected abstract int getKeyResId();

        protected abstract int getValueKeyResId();

        protected String encodeValue(String value) {
            return value;
        }

        @Override
        protected void onDialogCreated(FragmentActivity target) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(target);
            // Only the first field is prefilled. The stored value is never read back into the
            // second field.
            String key = prefs.getString(target.getString(getKeyResId()), null);
            if (!TextUtils.isEmpty(key)) {
                primaryInput.setText(key);
            }
        }

        @Override
        protected void onCancelClicked(FragmentActivity target) {
            // Only delegates, so the dialog is cancelled as in EditTextDialog.
            super.onCancelClicked(target);
        }

        @Override
        protected void onSave(FragmentActivity target, String keyText, String valueText) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(target);
            // Both texts must be non-empty, or nothing is written. For example, a key of "user"
            // with an empty value leaves the stored preferences as they were. The two entries are
            // saved through separate edits.
            if (!TextUtils.isEmpty(keyText) && !TextUtils.isEmpty(valueText)) {
                prefs.edit().putString(target.getString(getKeyResId()), keyText).apply();
                // Only the value goes through encodeValue. The default returns it unchanged.
                prefs.edit().putString(target.getString(getValueKeyResId()), encodeValue(valueText)).apply();
            }
            super.onSave(target, keyText, valueText);
        }
    }
}
