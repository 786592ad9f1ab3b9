/*
 * Alert-dialog fragment with one text field whose trimmed contents are checked on every edit and
 * on OK. Empty input disables OK and, if getEmptyError returns text, shows that text. Non-empty
 * input is then passed to isValidInput, and the dialog dismisses only when that returns true.
 * configureBuilder must run before setupView, because it captures the error text that
 * validateInput uses.
 */
package app.dialog;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


public class TextInputDialog extends AlertDialogFragment {
    protected Button positiveButton;
    protected EditText inputField;
    protected TextView errorView;
    /**
     * Null means empty input shows no message, and the error view is set to GONE.
     */
    private String errorText;

    protected String getInputHint(AlertDialog dialog) {
        return null;
    }

    private String getInputText() {
        // Surrounding spaces are removed, so "  " counts as empty.
        return inputField.getText().toString().trim();
    }

    protected boolean isValidInput(String input) {
        return true;
    }

    // Returns true if any error was found.
    private boolean validateInput(String input) {
        if (TextUtils.isEmpty(input)) {
            if (errorText != null) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(errorText);
            }
            positiveButton.setEnabled(false);
            return true;
        }

        // When an error message exists, INVISIBLE keeps the view's space, so the layout does not
        // change size as the error appears and disappears.
        errorView.setVisibility(errorText != null ? View.INVISIBLE : View.GONE);
        positiveButton.setEnabled(true);
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_text_input;
    }

    protected String getEmptyError() {
        return null;
    }

    @Override
    public void configureBuilder(AlertDialog.Builder builder) {
        // The positive button gets a null listener here. setupView replaces its click handling so
        // that it can stay open on bad input.
        builder
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);
        errorText = getEmptyError();
    }

    @Override
    public void setupView(final AlertDialog dialog, View view, Bundle savedInstanceState) {
        inputField = view.findViewById(R.id.text_input);
        errorView = view.findViewById(R.id.text_input_error);

        String hint = getInputHint(dialog);
        if (hint != null) {
            inputField.setHint(hint);
        }

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checks after every edit, so OK is enabled only while the trimmed text is
                // non-empty.
                validateInput(getInputText());
            }
        });

        // Handled on the button itself, so a failed check returns without reaching dismiss().
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-validates at click time rather than relying only on the button's
                        // enabled state.
                        String input = getInputText();
                        if (validateInput(input)) {
                            /* There was an error. */
                            return;
                        }

                        // A false from isValidInput returns without dismiss() and shows nothing here.
                        if (!isValidInput(input))  {
                            return;
                        }

                        TextInputDialog.this.dismiss();
                    }
                });

        // Set the initial error and button state.
        validateInput(getInputText());
    }
}
