/*
 * Runs the screen that imports a file into a container or restores it, driven by ImportViewModel.
 * launch checks purchase access and passes the encoded container and a restore flag in the intent.
 * onCreate hands that intent to the view model, binds the views and spinners, and forwards name
 * edits and source-format choices to the view model. The file button opens the system
 * open-document picker, and the Uri it returns goes to the view model's selectFileAsync. Status
 * updates arrive through LiveData, and updateState shows, hides and labels each widget from the
 * ImportStatus payload. The action button either closes the screen in phase 3 or imports using the
 * selected target encoding.
 */
package com.evdelin.medialibraryui.activity;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import app.ContentApplication;
import app.ads.StatusHolder;
import app.lifecycle.ThemedActivity;
import app.media.Browsable;
import app.playlist.EntityEncoder;
import app.util.PurchaseDialogs;
import app.util.PurchaseManager;
import app.util.SpinnerUtils;

import com.evdelin.activity.HelpActivity;


import java.nio.ByteBuffer;

public class ImportIntoContainerActivity extends ThemedActivity {
    /**
     * Lets onActivityResult recognize the open-document reply started in
     * onSelectFileButtonClicked. The export screen uses 43.
     */
    private static final int FILE_SELECT_IMPORT_REQUEST_CODE = 42;
    private ImportViewModel viewModel;
    private View progressView, contentView, optionsSeparator, optionsPanel;
    private Spinner formatSpinner, targetSpinner;
    private Button actionButton, fileButton;
    private EditText nameInput;
    private TextView titleText, detailText, statusText, summaryText;

    private void onNameChanged() {
        // Runs after every edit, so the view model always holds the field's full current text,
        // including an empty string.
        viewModel.setUrl(nameInput.getText().toString());
    }

    /**
     * Without purchase access, only the purchase prompt appears. Otherwise the container is
     * encoded into the extras along with the is_restore flag.
     */
    public static void launch(Context context, Browsable container, boolean isRestore) {
        if (!PurchaseManager.hasAccess()) {
            PurchaseDialogs.showPurchasePrompt(context);
        } else {
            Intent importIntent = new Intent(context, ImportIntoContainerActivity.class);
            importIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Intent extras take arrays, so the bytes from the buffer's position to its limit are
            // copied into an array of that size.
            ByteBuffer playlistBytes = EntityEncoder.encode(ContentApplication.getVersionCode(), container);
            byte[] playlistBuffer = new byte[playlistBytes.remaining()];
            playlistBytes.get(playlistBuffer);
            importIntent.putExtra("container", playlistBuffer);
            importIntent.putExtra("is_restore", isRestore);
            context.startActivity(importIntent);
        }
    }

    private void updateState(StatusHolder appStatus) {
        // While busy, only the progress view shows and the payload is not read. Otherwise every
        // widget below is set from the ImportStatus payload.
        StatusHolder.Status status = appStatus.getStatus();
        if (status == StatusHolder.Status.STATUS_CODE_BUSY) {
            contentView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            ImportViewModel.ImportStatus appPayload = (ImportViewModel.ImportStatus) appStatus.getPayload();
            contentView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);

            // Url

            nameInput.setVisibility(appPayload.isFinished() ? View.VISIBLE : View.GONE);

            // Success action

            actionButton.setVisibility(appPayload.isReady() ? View.VISIBLE : View.GONE);
            // The name input above follows isFinished, while the action button and this summary
            // line both follow isReady.
            summaryText.setVisibility(appPayload.isReady() ? View.VISIBLE : View.GONE);
            summaryText.setText(appPayload.getTitleText());

            // Pickers

            optionsPanel.setVisibility(appPayload.isButtonEnabled() ? View.VISIBLE : View.GONE);
            // The options panel and its separator always share visibility through isButtonEnabled.
            optionsSeparator.setVisibility(appPayload.isButtonEnabled() ? View.VISIBLE : View.GONE);

            // File

            String fileDescription = appPayload.getMessage();
            // An empty message hides the file button. A non-empty message becomes its label, and
            // the button is enabled only while the payload's isBusy is true.
            fileButton.setVisibility(fileDescription.isEmpty() ? View.GONE : View.VISIBLE);
            if (!fileDescription.isEmpty()) {
                fileButton.setEnabled(appPayload.isBusy());
                fileButton.setText(fileDescription);
            }

            // Status

            String title = appPayload.getTitle();
            String scanText = appPayload.getDetail();
            // The status text shows only when the detail is non-empty and the title is empty. For
            // example, a non-empty detail with a non-empty title stays hidden, and the title shows
            // instead.
            boolean scanVisible = !scanText.isEmpty() && title.isEmpty();
            statusText.setVisibility(scanVisible ? View.VISIBLE : View.GONE);
            statusText.setText(appPayload.getDetail());

            titleText.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
            titleText.setText(title);

            // The detail view shows the payload's summary and hides when that summary is empty.
            detailText.setVisibility(appPayload.getSummary().isEmpty() ? View.GONE : View.VISIBLE);
            detailText.setText(appPayload.getSummary());
        }
    }

    public void onActionButtonClicked(View view) {
        // Phase 3 closes the screen. Any other phase imports with the target spinner's item, but
        // only if that item is a SpinnerItem.
        if (viewModel.getPhase() == 3) {
            androidx.core.app.ActivityCompat.finishAfterTransition(this);
        } else {
            Object selectedEncoding = targetSpinner.getSelectedItem();
            if (selectedEncoding instanceof SpinnerUtils.SpinnerItem) {
                viewModel.importWith((SpinnerUtils.SpinnerItem) selectedEncoding);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first, and only this screen's request is handled below.
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == FILE_SELECT_IMPORT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Cancelled picks, a missing reply intent or a null Uri all stop here, before the view
            // model is called.
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // File reading is left to the view model, which reports progress back through
                    // the status LiveData.
                    viewModel.selectFileAsync(uri);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.import_into_container, R.id.toolbar, R.string.importTitle, true);
        // The view model is scoped to this activity, so it outlives configuration changes.
        // initFromIntent still runs on every onCreate.
        viewModel = ViewModelProviders.of(this).get(ImportViewModel.class);
        viewModel.initFromIntent(this.getIntent());

        // Status

        progressView = this.findViewById(R.id.importProgress);
        contentView = this.findViewById(R.id.importContent);
        statusText = this.findViewById(R.id.importStatusText);
        titleText = this.findViewById(R.id.importTitleText);
        actionButton = this.findViewById(R.id.importActionButton);
        summaryText = this.findViewById(R.id.importSummaryText);

        // File

        fileButton = this.findViewById(R.id.importFileButton);
        detailText = this.findViewById(R.id.importDetailText);

        // URL

        nameInput = this.findViewById(R.id.importNameInput);
        // Only afterTextChanged does work. It fires after each edit, and also when the text is set
        // from code.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* no op */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* no op */ }

            @Override
            public void afterTextChanged(Editable s) {
                onNameChanged();
            }
        });

        // Shared pickers

        optionsPanel = this.findViewById(R.id.importOptionsPanel);
        SpinnerUtils.SpinnerItem[] formatVariants = viewModel.getInputEncodings();
        // Unlike the target spinner, the format spinner forwards each choice to the view model as
        // soon as it changes.
        formatSpinner = SpinnerUtils.createSpinner(this, R.id.importFormatSpinner, formatVariants, 0);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the selection from the adapter view rather than from the position, and
                // passes it on only if it is a SpinnerItem.
                Object selected = adapterView.getSelectedItem();
                if (selected instanceof SpinnerUtils.SpinnerItem) {
                    viewModel.setSourceType((SpinnerUtils.SpinnerItem) selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { /* no ops */ }
        });
        optionsSeparator = this.findViewById(R.id.importOptionsSeparator);
        // The target spinner is only read when the action button is clicked, where its item goes
        // to importWith.
        targetSpinner = SpinnerUtils.createSpinner(this, R.id.importTargetSpinner, viewModel.getOutputEncodings(), 0);

        // Restore mode changes only the button label and toolbar title. All widgets stay as in
        // import mode.
        if (viewModel.isRestoreMode()) {
            actionButton.setText(R.string.restoreButton);
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setTitle(R.string.restoreTitle);
        }

        viewModel.getStatusLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(Object status) {
                StatusHolder appStatus = (StatusHolder) status;
                // Null statuses are skipped, so updateState never has to deal with null.
                if (appStatus != null) {
                    updateState(appStatus);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.import_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuImportReadme) {
            // The readme opens only when some activity can handle the view intent, which avoids a
            // crash on devices without a browser. The item counts as handled either way.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://repo.example/radio/blob/master/README.md"));
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }
            return true;
        } else if (item.getItemId() == R.id.menuImportHelp) {
            // Opens the bundled import help page.
            HelpActivity.launch(this, "radio_import.html");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    public void onSelectFileButtonClicked(View view) {
        // The wildcard type lets the user pick a file of any type, and the result comes back
        // through onActivityResult.
        Intent selectIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        selectIntent.addCategory(Intent.CATEGORY_OPENABLE);
        selectIntent.setType("*/*");
        startActivityForResult(selectIntent, FILE_SELECT_IMPORT_REQUEST_CODE);
    }
}
