/*
 * Runs the screen that exports or backs up a container, driven by ExportViewModel. launch checks
 * purchase access, encodes the container into a byte array and passes it with a backup flag in the
 * intent. onCreate hands that intent to the view model's initFromIntent. The export button opens
 * the system create-document picker, using the chosen format's MIME type and file name. The Uri it
 * returns starts the export in the view model. Status updates arrive as StatusHolder values
 * through LiveData, and updateState shows or hides the progress view, buttons and texts to match.
 * In backup mode the pickers are hidden and the screen is retitled.
 */
package com.evdelin.medialibraryui.activity;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class ExportFromContainerActivity extends ThemedActivity {
    /**
     * Lets onActivityResult recognize the create-document reply started in onExportButtonClicked.
     * The import screen uses 42.
     */
    private static final int FILE_SELECT_EXPORT_REQUEST_CODE = 43;
    private ExportViewModel viewModel;
    private View progressView, contentView;
    private Button exportButton, finishButton;
    private Button upgradeButton;
    private TextView resultText;
    private TextView headerText;
    private Spinner sourceSpinner, formatSpinner;

    /**
     * Returns null when the spinner has no selection (position -1). Both callers check for null
     * before going on.
     */
    private SpinnerUtils.SpinnerItem getSelectedFormat() {
        int selectedPosition = formatSpinner.getSelectedItemPosition();
        return selectedPosition >= 0 ? (SpinnerUtils.SpinnerItem) formatSpinner.getAdapter().getItem(selectedPosition) : null;
    }

    /**
     * Without purchase access, only the purchase prompt appears and no activity starts.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of this screen forward instead of
     * stacking a new one.
     */
    public static void launch(Context context, Browsable container, boolean isBackup) {
        if (!PurchaseManager.hasAccess()) {
            PurchaseDialogs.showPurchasePrompt(context);
        } else {
            Intent exportIntent = new Intent(context, ExportFromContainerActivity.class);
            exportIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Intent extras take arrays, not ByteBuffers. So the bytes from the buffer's position
            // to its limit are copied into an array of exactly that size.
            ByteBuffer playlistBytes = EntityEncoder.encode(ContentApplication.getVersionCode(), container);
            byte[] playlistBuffer = new byte[playlistBytes.remaining()];
            playlistBytes.get(playlistBuffer);
            exportIntent.putExtra("container", playlistBuffer);
            exportIntent.putExtra("is_backup", isBackup);
            context.startActivity(exportIntent);
        }
    }

    private void updateState(StatusHolder appStatus) {
        // A null status counts as an assertion failure and leaves the views unchanged.
        if (appStatus == null) { ContentApplication.assertFail(); return; }
        boolean isBusy = appStatus.getStatus() == StatusHolder.Status.STATUS_CODE_BUSY;
        progressView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        contentView.setVisibility(isBusy ? View.GONE : View.VISIBLE);
        // The payload is cast before the busy check but is read only when the status is not busy.
        ExportViewModel.ExportStatus appPayload = (ExportViewModel.ExportStatus) appStatus.getPayload();

        // Configuration

        if (!isBusy) {
            // Success hides the export button. Finish shows only for success without failure, the
            // result text shows in every other case, and upgrade shows for any failure. Example:
            // success true and failed false shows finish and hides export, the result text and
            // upgrade.
            boolean isSuccess = appPayload.isSuccess();
            boolean isFailed = appPayload.isFailed();
            exportButton.setVisibility(isSuccess ? View.GONE : View.VISIBLE);
            finishButton.setVisibility(isSuccess && !isFailed ? View.VISIBLE : View.GONE);
            resultText.setVisibility(isSuccess && !isFailed ? View.GONE : View.VISIBLE);
            upgradeButton.setVisibility(isFailed ? View.VISIBLE : View.GONE);
            if (isSuccess && !isFailed) {
                // On a clean success, the header shows the view model's message in place of the
                // container title.
                headerText.setText(appPayload.getMessage());
            } else {
                // Otherwise the header names the container through the backup or export string,
                // and the result text carries the message.
                if (viewModel.isBackup()) {
                    headerText.setText(getString(R.string.backupHeader, viewModel.getPlaylist().getTitle()));
                } else {
                    headerText.setText(getString(R.string.exportHeader, viewModel.getPlaylist().getTitle()));
                }
                resultText.setText(appPayload.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only an OK reply to this screen's request that includes a data intent can start the
        // export.
        if (requestCode == FILE_SELECT_EXPORT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri selectedFile = resultData.getData();
                SpinnerUtils.SpinnerItem selectedEncoding = getSelectedFormat();
                // The format is read again here, because the reply arrives after the picker
                // closes. With no selection, nothing is exported.
                if (selectedEncoding != null) viewModel.startExport(selectedFile, selectedEncoding);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.export_from_container, R.id.toolbar, R.string.exportTitle, true);
        // The view model is scoped to this activity, so it outlives configuration changes.
        // initFromIntent still runs on every onCreate.
        viewModel = ViewModelProviders.of(this).get(ExportViewModel.class);
        viewModel.initFromIntent(this.getIntent());

        // Status

        progressView = this.findViewById(R.id.exportProgress);
        contentView = this.findViewById(R.id.exportContent);
        resultText = this.findViewById(R.id.exportResultText);
        exportButton = this.findViewById(R.id.exportButton);
        finishButton = this.findViewById(R.id.exportFinishButton);
        headerText = this.findViewById(R.id.exportHeaderText);

        // Pickers

        sourceSpinner = this.findViewById(R.id.exportSourceSpinner);
        // Both spinners are filled from the view model's encoding lists, with position 0 selected
        // at first.
        SpinnerUtils.createSpinner(this, R.id.exportSourceSpinner, viewModel.getInputEncodings(), 0);
        formatSpinner = this.findViewById(R.id.exportFormatSpinner);
        SpinnerUtils.createSpinner(this, R.id.exportFormatSpinner, viewModel.getOutputEncodings(), 0);
        upgradeButton = this.findViewById(R.id.exportUpgradeButton);
        // The upgrade button stays hidden until updateState sees a failed status.
        upgradeButton.setVisibility(View.GONE);

        // Rename to "backup", and hide unrelated widgets

        if (viewModel.isBackup()) {
            // Backup mode hides both picker sections and renames the button and toolbar title. The
            // format spinner keeps its position 0 selection, which the export button still uses.
            this.findViewById(R.id.exportSourceSection).setVisibility(View.GONE);
            this.findViewById(R.id.exportFormatSection).setVisibility(View.GONE);
            exportButton.setText(R.string.backupButton);
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setTitle(R.string.backupTitle);
        }

        // Observing with this activity as owner delivers the latest status when the screen is
        // recreated and stops delivery once it is destroyed.
        viewModel.getStatusLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(Object appStatus) {
                updateState((StatusHolder) appStatus);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.export_menu, menu);
        return true;
    }

    public void onExportButtonClicked(View view) {
        SpinnerUtils.SpinnerItem selectedEncoding = getSelectedFormat();
        // Stops with a toast when no output format is selected.
        if (selectedEncoding == null) { Toast.makeText(this, "Output format not selected", Toast.LENGTH_LONG).show(); return; }
        // If ensureStorage returns false, the click does nothing more here.
        if (!viewModel.ensureStorage()) return;

        // The create-document picker lets the user choose where to save. Its reply comes back to
        // onActivityResult under this request code.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(viewModel.getMimeType(selectedEncoding));
        intent.putExtra(Intent.EXTRA_TITLE, viewModel.buildFileName(selectedEncoding));
        startActivityForResult(intent, FILE_SELECT_EXPORT_REQUEST_CODE);
    }

    public void onFinishButtonClicked(View view) {
        // Closes the screen, running any exit transition first.
        androidx.core.app.ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuExportHelp) {
            HelpActivity.launch(this, "radio_export.html");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onUpgradeButtonClicked(View view) {
        // Opens the purchase screen and closes this one, so the user does not come back to an
        // export that failed.
        PurchaseManager.showPurchaseScreen(this);
        finish();
    }
}
