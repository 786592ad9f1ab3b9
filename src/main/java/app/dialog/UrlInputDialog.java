/*
 * Alert-dialog fragment that asks for a URL. Subclasses supply the title, hint and optional
 * initial text, plus an optional help message that adds a Help button. On OK, the raw text is
 * parsed by UriUtils.parseUri. A null result shows a toast and keeps the dialog open. Otherwise
 * the parsed Uri goes to onUrlSubmitted, which decides whether the dialog is dismissed.
 */
package app.dialog;

import com.evdelin.app.upnpcast.R;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.ContentApplication;
import app.http.UriUtils;

abstract public class UrlInputDialog extends AlertDialogFragment {
    /**
     * Bound in setupView and read when OK is clicked.
     */
    private EditText urlField;

    public abstract int getTitleResId();

    public abstract int getHintResId();

    /**
     * Returning true lets the click handler call dismissAllowingStateLoss(). Returning false leaves the dialog
     * untouched.
     */
    public abstract boolean onUrlSubmitted(View view, Uri url);

    public String getInitialText()
    {
        return null;
    }

    protected String getHelpMessage()
    {
        return null;
    }

    protected void showHelp(FragmentActivity context)
    {
        if (getHelpMessage() != null) {
            DialogHelper.showMessage(context, getHelpMessage());
        }
    }

    @Override
    public void configureBuilder(AlertDialog.Builder builder) {
        builder.setTitle(getTitleResId());

        // The positive listener is null here because setupView replaces the button's click
        // handling. Cancel keeps the default behaviour and closes the dialog.
        builder
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        // Whether the Help button exists is decided once, while the builder is configured.
        // showHelp checks getHelpMessage again when it is clicked.
        if (getHelpMessage() != null) {
            builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The help is skipped when getActivity() returns null.
                    FragmentActivity s = getActivity();
                    if (s != null) {
                        showHelp(s);
                    }
                }
            });
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_url_input;
    }

    @Override
    public void setupView(final AlertDialog dialog, View view, Bundle savedInstanceState) {
        urlField = view.findViewById(R.id.url_input);
        // The hint is a string resource id, not text.
        urlField.setHint(getHintResId());
        String initialText = getInitialText();
        if (initialText != null) {
            urlField.setText(initialText);
        }

        // The listener is set on the built dialog's button rather than through the builder, so
        // invalid text can return early without dismissAllowingStateLoss() being reached.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    ContentApplication.assertFail();
                    return;
                }

                // The text is passed to parseUri as typed, without trimming.
                String url = urlField.getText().toString();
                Uri parsedUri = UriUtils.parseUri(url);
                // Unparseable text never reaches onUrlSubmitted. The toast appears only when getActivity()
                // is non-null.
                if (parsedUri == null) {
                    FragmentActivity c = getActivity();
                    if (c != null) {
                        Toast.makeText(c, "Invalid URL", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                if (onUrlSubmitted(v, parsedUri)) {
                    // dismissAllowingStateLoss() dismisses even if the activity's state has
                    // already been saved.
                    UrlInputDialog.this.dismissAllowingStateLoss();
                }
            }
        });
    }
}
