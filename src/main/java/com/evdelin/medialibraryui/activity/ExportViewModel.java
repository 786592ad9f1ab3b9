/*
 * Writes the playlist decoded from the launching intent to a Uri the user picked, either as a
 * backup stream or as a text playlist in UTF-8 or Latin-1, and reports progress through LiveData.
 * initFromIntent must run first: it sets the playlist, resolves the provider that does the writing
 * and builds the encoding choices that buildFileName, getMimeType and startExport rely on.
 * startExport posts a busy status, runs the export on a background thread and then posts a normal
 * status carrying the success flag and a message. The same ExportStatus and StatusHolder instances
 * are changed in place and posted again each time.
 */
package com.evdelin.medialibraryui.activity;

import com.evdelin.app.upnpcast.R;
import app.ContentApplication;
import app.ads.StatusHolder;
import app.media.Browsable;
import app.media.Listing;
import app.media3.MediaLibraryProvider;
import app.playlist.EntityDecoder;
import app.playlist2.M3uPlaylist;
import app.player.RendererRegistry;
import app.util.Logger2;
import app.util.PurchaseManager;
import app.util.SpinnerUtils;
import app.util.ThreadUtils;
import files.UriFile;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import static app.ads.StatusHolder.Status.STATUS_CODE_BUSY;
import static app.ads.StatusHolder.Status.STATUS_CODE_NORMAL;

public class ExportViewModel extends AndroidViewModel {
    private static final String LOG_TAG = Logger2.tagFor(ExportViewModel.class);
    /**
     * Set from the "is_backup" intent extra; it chooses between the backup writer and the playlist
     * writer and changes the file name that is built.
     */
    private boolean isBackup = false;
    private Browsable playlist;
    /**
     * Resolved from the decoded listing's parent through RendererRegistry; it does the actual
     * stream and file writing.
     */
    private MediaLibraryProvider playlistWriter;
    private SpinnerUtils.SpinnerItem[] outputEncodings;
    private SpinnerUtils.SpinnerItem[] inputEncodings;

    /**
     * Result of an export. success and message are written on the background thread in
     * finishExport and read by observers, which is why those accessors are synchronized.
     */
    public static class ExportStatus {
        private String message = "";
        private boolean success;
        private boolean failed;

        public synchronized String getMessage() { return message; }
        public synchronized boolean isSuccess() { return success; }
        public boolean isFailed() { return failed; }

        public synchronized void setSuccess(boolean success) { this.success = success; }
        public synchronized void setMessage(String message) { this.message = message; }
        public void setFailed(boolean failed) { this.failed = failed; }
    }

    private final ExportStatus status = new ExportStatus();
    private final StatusHolder statusHolder = new StatusHolder(STATUS_CODE_NORMAL, status);
    /**
     * Starts out holding the same holder, so observers see a normal status before any export runs.
     */
    private final MutableLiveData<StatusHolder> liveStatus = new MutableLiveData<>(statusHolder);

    public ExportViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Uses postValue, which may be called from any thread, and posts the same holder object again
     * after its status changes.
     */
    private void setStatus(StatusHolder.Status status) {
        statusHolder.setStatus(status);
        liveStatus.postValue(statusHolder);
    }

    /**
     * The success flag and message are set before the status is posted, so an observer that reacts
     * to the post reads the new result.
     */
    private void finishExport(StatusHolder.Status status, boolean success, String message) {
        this.status.setSuccess(success);
        this.status.setMessage(message);
        statusHolder.setStatus(status);
        liveStatus.postValue(statusHolder);
    }

    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Opens the Uri in "w" mode, and the finally block closes the file even when writing throws.
     */
    private String exportBackup(Uri uri) throws Exception {
        UriFile file = UriFile.open(getApplication(), uri, "w");
        try {
            return this.writeBackup(file.getStream());
        } finally {
            file.close();
        }
    }

    private String exportPlaylist(Uri uri, SpinnerUtils.SpinnerItem encoding) throws Exception {
        FileOutputStream fileOutputStream = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        String message;
        try {
            // A null descriptor is turned into an exception, so startExport reports it as an
            // error.
            parcelFileDescriptor = getApplication().getContentResolver().openFileDescriptor(uri, "w");
            if (parcelFileDescriptor == null) {
                throw new Exception("Error creating file");
            }
            fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            message = this.writeWithEncoding(fileOutputStream, encoding);
        } finally {
            // Closes the stream before its descriptor. Errors while closing are only logged, so a
            // write that succeeded still returns its message, and an exception from the write
            // still propagates.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Exception inner) {
                Logger2.log("a", inner.toString());
            }
        }
        return message;
    }

    /**
     * The ids match outputEncodings from initFromIntent: 1 writes UTF-8 and 2 writes Latin-1. Any
     * other id throws, and startExport shows that as "Error: ...".
     */
    private String writeWithEncoding(FileOutputStream fileOutputStream, SpinnerUtils.SpinnerItem encoding) throws Exception {
        switch (encoding.id) {
            case 1:
                return this.writePlaylist(fileOutputStream, M3uPlaylist.utf8Charset);
            case 2:
                return this.writePlaylist(fileOutputStream, M3uPlaylist.latin1Charset);
            default:
                throw new Exception("Unexpected output encoding: " + encoding.id);
        }
    }

    private String writeBackup(FileOutputStream fileOutputStream) throws IOException {
        this.playlistWriter.exportToStream(this.playlist, fileOutputStream, 1000000);
        return this.getApplication().getString(R.string.backup_saved);
    }

    private String writePlaylist(FileOutputStream fileOutputStream, Charset charSet) throws IOException {
        int count = this.playlistWriter.exportToFile(this.playlist, fileOutputStream, charSet, 1000000);
        // The item count returned by exportToFile is placed into the localized message as text.
        return this.getApplication().getString(R.string.playlist_exported, count + "");
    }

    public Browsable getPlaylist() { return playlist; }

    /**
     * Example: the title " My:List " with encoding id 1 and no backup is trimmed to "My:List",
     * becomes "My-List" and ends as "My-List.m3u8". In backup mode the owner name, with the same
     * characters replaced, comes before the title and is joined with "-".
     */
    public String buildFileName(SpinnerUtils.SpinnerItem encoding) {
        String fileName = this.playlist.getTitle().trim();
        if (this.isBackup) {
            fileName = this.playlistWriter.getOwnerName().replaceAll("[:/\\[\\]]", "-") + "-" +
                    fileName;
        }
        // Replaces colons, slashes and square brackets with "-".
        fileName = fileName.replaceAll("[:/\\[\\]]", "-");
        if (fileName.isEmpty()) {
            fileName = this.isBackup ? "backup" : "export";
        }
        // Backups get ".hfc-playlist". Playlists get ".txt" when there is no encoding, ".m3u8" for
        // id 1 and ".m3u" for any other id.
        fileName += this.isBackup ? ".hfc-playlist" : (
                (encoding == null)
                        ? ".txt"
                        : ((encoding.id == 1)
                        ? ".m3u8"
                        : ".m3u")
        );
        return fileName;
    }

    /**
     * The MIME charset follows the encoding id. A null encoding or an unknown id triggers
     * assertFail and falls back to a generic binary type.
     */
    public String getMimeType(SpinnerUtils.SpinnerItem encoding) {
        if (encoding == null) {
            ContentApplication.assertFail();
            return "application/octet-stream";
        }
        switch (encoding.id) {
            case 1:
                return "audio/x-mpegurl;charset=utf-8";
            case 2:
                return "audio/x-mpegurl;charset=iso-8859-1";
        }
        ContentApplication.assertFail();
        return "application/octet-stream";
    }

    public SpinnerUtils.SpinnerItem[] getOutputEncodings() {
        return outputEncodings;
    }

    public SpinnerUtils.SpinnerItem[] getInputEncodings() {
        return inputEncodings;
    }

    public MutableLiveData<StatusHolder> getStatusLiveData() { return liveStatus; }

    public void initFromIntent(Intent intent) {
        // Only the first call, while playlist is still null, has any effect, so later intents do
        // not replace the chosen playlist. If the decoded listing is not Browsable, playlist and
        // both encoding arrays stay null.
        if (this.playlist == null && intent != null) {
            byte[] bytes = intent.getByteArrayExtra("container");
            if (bytes != null) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                Listing listing = EntityDecoder.decode(buffer);
                if (listing instanceof Browsable) {
                    this.playlist = (Browsable) listing;
                    this.playlistWriter = RendererRegistry.getRenderer(listing.getParent());
                    this.inputEncodings = new SpinnerUtils.SpinnerItem[]{
                            new SpinnerUtils.SpinnerItem(1, "M3U")
                    };
                    this.outputEncodings = new SpinnerUtils.SpinnerItem[]{
                            new SpinnerUtils.SpinnerItem(1, "UTF-8"),
                            new SpinnerUtils.SpinnerItem(2, "Latin-1"),
                    };
                }
            }
            // Read whenever this block runs, even if the container extra was missing or did not
            // decode.
            this.isBackup = intent.getBooleanExtra("is_backup", false);
        }
    }

    public boolean isBackup() { return isBackup; }

    /**
     * Returns true with no status change when PurchaseManager grants access. Otherwise it posts a
     * normal status with the failed flag and the access_required message, and returns false.
     */
    boolean ensureStorage() {
        if (!PurchaseManager.hasAccess()) {
            status.setFailed(true);
            status.setSuccess(true);
            status.setMessage(getApplication().getString(R.string.access_required));
            setStatus(STATUS_CODE_NORMAL);
            return false;
        }
        return true;
    }

    void startExport(Uri uri, SpinnerUtils.SpinnerItem encoding) {
        // A null Uri is reported straight away as a failed export, with no background work.
        if (uri == null) {
            finishExport(STATUS_CODE_NORMAL, false, "ERROR: NULL uri");
            return;
        }
        // Busy is posted before the background task starts. Both outcomes end with a normal
        // status, and the success flag tells them apart.
        setStatus(STATUS_CODE_BUSY);
        ThreadUtils.executeBackground(new Runnable() {
            @Override public void run() {
                try {
                    // The encoding is ignored in backup mode.
                    String message = isBackup
                            ? exportBackup(uri)
                            : exportPlaylist(uri, encoding);
                    finishExport(STATUS_CODE_NORMAL, true, message);
                } catch (Exception exc) {
                    Logger2.log(LOG_TAG, "EFCVM[99]: " + exc.toString());
                    // Only the exception's message reaches the user; the full exception text goes
                    // to the log.
                    finishExport(STATUS_CODE_NORMAL, false, "Error: " + exc.getMessage());
                }
            }
        });
    }
}
