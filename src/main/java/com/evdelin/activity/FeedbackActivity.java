/*
 * Screen where the user types feedback and sends it through an email app, optionally attaching a
 * system report. The check box drives what systemInfoText shows: onCreate wires it and
 * showSystemInfo fills it. sendFeedbackEmail later copies that displayed text into a cache file
 * and shares the file with the email intent. The toolbar's send item starts the send and its home
 * item closes the screen.
 */
package com.evdelin.activity;

import com.evdelin.app.upnpcast.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import app.ContentApplication;
import app.lifecycle.ThemedActivity;
import app.dialog.DialogHelper;
import app.util.Logger2;

import com.evdelin.misc.ZmpFileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class FeedbackActivity extends ThemedActivity {
    private EditText messageField;
    private TextView systemInfoText;
    private CheckBox systemInfoCheckBox;

    /**
     * Shows the application's error report, followed on a new line by any EXTRA_TEXT the launching
     * intent carried; with no extra, only the report appears.
     */
    private void showSystemInfo() {
        StringBuilder text = new StringBuilder(ContentApplication.getErrorReport(this));

        String extra = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (extra != null) {
            text.append("\n");
            text.append(extra);
        }

        systemInfoText.setText(text.toString());
    }

    private void sendFeedbackEmail() {
        StringBuilder message = new StringBuilder();
        Editable textCS = messageField.getText();
        if (textCS != null) {
            message.append(textCS.toString());
        }

        Uri attachmentUri = null;

        if (systemInfoCheckBox.isChecked()) {
            try {
                // The file is overwritten on each send; it holds a separator header plus whatever
                // systemInfoText currently shows, encoded with the platform default charset.
                File attachment = new File(getCacheDir(), "sysinfo.txt");
                FileOutputStream fos = new FileOutputStream(attachment);
                fos.write(("\n\n\n\n------------------------------------\nSYSTEM INFO\n\n").getBytes());
                fos.write(systemInfoText.getText().toString().getBytes());
                fos.close();

                attachmentUri = ZmpFileProvider.getShareUri(this, attachment);
                message.append("\n\n").append("\n\n------------------\nSystem Info Attached");
            } catch (Exception e) {
                Logger2.logError("a", e, "FA[113]");
                message.append("\n\n")
                        .append("\n\n------------------\nFailed to attach system info: ")
                        .append(e.toString());
            }
        }

        final String feedbackSubject = "Hi-Fi Cast Feedback";
        final String feedbackEmail = "feedback@app.example";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());

        // Read permission is granted only when there is a shared file, so the receiving app can
        // open the content URI.
        if (attachmentUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Checking for a handler first avoids starting an intent that no app can receive; the user
        // sees a message instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            DialogHelper.showMessage(this, "Email app not available");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.title);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        messageField = findViewById(R.id.message);
        systemInfoText = findViewById(R.id.systemInfoText);
        systemInfoCheckBox = findViewById(R.id.systemInfoCheckBox);
        systemInfoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showSystemInfo();
                } else {
                    // Unchecking swaps the report for a fixed label; sendFeedbackEmail never
                    // attaches it in that state because it attaches only while the box is checked.
                    systemInfoText.setText("SYSTEM INFO");
                }
            }
        });

        // The listener fires only on later changes, so a box that is already checked here needs
        // this explicit fill.
        if (systemInfoCheckBox.isChecked()) {
            showSystemInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.feedback, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this);
            return true;
        }

        if (itemId == R.id.send) {
            sendFeedbackEmail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
