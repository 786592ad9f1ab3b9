/*
 * Imports a playlist file or URL into a target collection that is decoded from the launching
 * intent, or restores a backup into it. In normal mode the work happens in two steps: phase 1 only
 * counts the entries (convertPlaylist), phase 2 really adds them (runImport), and phase 3 is the
 * finished state. Restore skips the check step. Both steps go through importFromSource, format
 * detection, chooseCharset and parseStream. parseStream feeds each parsed entry to a filter that
 * either only counts it or adds a media item to the collection. Background tasks change the shared
 * ImportStatus and post the same StatusHolder again. The state fields are volatile because
 * UI-thread setters write them and background tasks read them. refreshUi recomputes the button and
 * label flags from the phase, the source type and the current input.
 */
package com.evdelin.medialibraryui.activity;

import com.evdelin.app.upnpcast.R;
import app.ContentApplication;
import app.ads.LineBufferedReader;
import app.ads.StatusHolder;
import app.cursor2.CursorUtils;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media.Browsable;
import app.media.Listing;
import app.media.Timed;
import app.media2.BaseMediaItem;
import app.media3.MediaLibraryProvider;
import app.playlist.EntityDecoder;
import app.playlist2.M3uPlaylist;
import app.playlist2.Playlist;
import app.player.MediaSourceResolver;
import app.player.PlaylistParser;
import app.player.RendererRegistry;
import app.streams.MyStreamsSource;
import app.util.SpinnerUtils;
import app.util.SyncHolders;
import app.util.ThreadUtils;
import app.util.FileNames;
import media.format.AudioFormats.FileFormat;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import static app.ads.StatusHolder.Status.STATUS_CODE_BUSY;
import static app.ads.StatusHolder.Status.STATUS_CODE_NORMAL;

public class ImportViewModel extends AndroidViewModel {
    /**
     * Text and flags the UI reads. getTitle returns the hint field, where errors and limit notes
     * go, while getTitleText returns title, which holds the selected file name.
     */
    public static class ImportStatus {
        private boolean buttonEnabled = true;
        private boolean busy = false;
        private boolean finished = false;
        private boolean ready = true;
        private String detail = "";
        String title = "";
        private String hint = "";
        private String message = "";
        private String summary = "";

        public synchronized String getMessage() { return message; }
        public synchronized String getTitle() { return hint; }
        public synchronized String getSummary() { return summary; }
        public synchronized String getTitleText() { return title; }
        public synchronized String getDetail() { return detail; }
        public synchronized boolean isBusy() { return busy; }
        public synchronized boolean isButtonEnabled() { return buttonEnabled; }
        public synchronized boolean isReady() { return ready; }
        public synchronized boolean isFinished() { return finished; }

        public synchronized void setBusy(boolean busy) { this.busy = busy; }
        public synchronized void setMessage(String message) { this.message = message; }
        public synchronized void setHint(String hint) { this.hint = hint; }
        public synchronized void setSummary(String summary) { this.summary = summary; }
        public synchronized void setButtonEnabled(boolean buttonEnabled) {
            this.buttonEnabled = buttonEnabled;
        }
        public synchronized void setReady(boolean ready) { this.ready = ready; }
        public synchronized void setTitle(String value) { this.title = value; }
        public synchronized void setDetail(String detail) { this.detail = detail; }
        public synchronized void setFinished(boolean finished) { this.finished = finished; }
    }

    /**
     * Target collection; its getCount value decides in parseStream where imported entries go.
     */
    private volatile Browsable playlist;
    private volatile MediaLibraryProvider playlistReader;
    private volatile Uri selectedUri;
    private volatile CursorUtils.CursorInfo selectedFileInfo;
    private volatile boolean isRestore;
    /**
     * 1 means check the entries, 2 means import them and 3 means done. Only a successful
     * convertPlaylist (1 to 2) or runImport (to 3) moves it forward.
     */
    private volatile int phase = 1; // TODO: Enum
    /**
     * 1 selects a picked file as the source; any other id, such as 2 from inputEncodings, selects
     * the URL.
     */
    private volatile int sourceType = 1;  // TODO: Enum
    private volatile String url = "";
    private SpinnerUtils.SpinnerItem[] outputEncodings;
    private SpinnerUtils.SpinnerItem[] inputEncodings;

    private final ImportStatus importStatus = new ImportStatus();
    private final StatusHolder progress = new StatusHolder(STATUS_CODE_NORMAL, importStatus);
    private final MutableLiveData<StatusHolder> liveStatus = new MutableLiveData<>(progress);

    public ImportViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * @return Number of distinct items imported
     */
    private int importFromUrl(boolean isReal, int prevEncoding) throws Exception {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // A malformed url throws here, and the caller shows its message as the hint.
            URL requestUrl = new URL(url);
            String filePath = requestUrl.getPath();
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            // The format comes from the response Content-Type or the path extension. UNKNOWN is
            // parsed as M3U8, and any other non-playlist format is rejected with a message that
            // names the content type, or the format when there is no content type.
            String contentType = urlConnection.getContentType();
            FileFormat fileFormat = FileFormat.fromMimeOrExtension(contentType, filePath);
            switch (fileFormat) {
                case M3U:
                case M3U8_HLS:
                case M3U8:
                case PLS:
                    break;
                case UNKNOWN:
                    fileFormat = FileFormat.M3U8;
                    break;
                default:
                    if (contentType == null) {
                        contentType = fileFormat.toString();
                    }
                    throw new Exception("Cannot import from file of type " + contentType +
                            ". Please enter a pls, m3u or m3u8 URL.");
            }
            inputStream = urlConnection.getInputStream();
            // The path's extension drives automatic charset choice when prevEncoding is 1.
            Charset encoding = this.chooseCharset(filePath, prevEncoding);
            return this.parseStream(fileFormat, filePath, inputStream, encoding, isReal);
        } finally {
            // The connection is disconnected before the stream is closed, whether or not parsing
            // succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private boolean addEntry(Timed createdPlaylist, Playlist.Item2 entry, Playlist.Source source) {
        // The source URL is the default title, and a non-null entry title replaces it. Returns
        // false and adds nothing when the URL is null, the target's parent is not local, the URL
        // does not parse or no item can be built, so only added entries are counted.
        String title = source.url;
        if (title == null) {
            ContentApplication.assertFail();
            return false;
        }
        if (entry.title != null) {
            title = entry.title;
        }
        if (!this.playlist.getParent().isLocal()) {
            ContentApplication.assertFail();
            return false;
        }
        Uri uri = UriUtils.parseUri(source.url);
        if (uri == null) {
            return false;
        }
        BaseMediaItem mediaItem = MyStreamsSource.buildItem(uri, null, source.videoCodec, source.audioCodec);
        if (mediaItem == null) {
            ContentApplication.assertFail();
            return false;
        }
        mediaItem.setTitle(title);
        mediaItem.setSubtitle(entry.subtitle);
        // One logo URI, when it parses, is used for both the small and the large art.
        Uri logoUri = UriUtils.parseUri(entry.logo);
        if (logoUri != null) {
            UriSpec logoSpec = new UriSpec(logoUri, true);
            mediaItem.setArtSmallUri(logoSpec);
            mediaItem.setArtLargeUri(logoSpec);
        }
        this.playlistReader.addItemTo(createdPlaylist, mediaItem);
        return true;
    }

    private String derivePlaylistName(Playlist playlist, String path) {
        // A non-empty header title wins. Otherwise the file name is used without its last
        // extension and trimmed, so "/music/Rock.Hits.m3u" gives "Rock.Hits". Because of index >
        // 0, a name like ".m3u" keeps its leading dot. Errors here are ignored, and an empty
        // result falls back to "Playlist" plus the current time in milliseconds.
        String name = playlist.getHeader().title;
        if (name != null && !name.isEmpty()) {
            return name;
        }
            try {
                if (path != null) {
                    name = FileNames.nameFromPath(path);
                    if (name != null) {
                        int index = name.lastIndexOf(".");
                        if (index > 0) {
                            name = name.substring(0, index);
                        }
                        name = name.trim();
                    }
                }
            } catch (Exception ignored) {
            }
            if (name == null || name.isEmpty()) {
                name = "Playlist" + System.currentTimeMillis();
            }
        return name;
    }

    /**
     * postValue works from any thread and posts the same holder object whose fields were just
     * changed.
     */
    private void publishStatus() { liveStatus.postValue(progress); }

    private void setProgressCode(StatusHolder.Status value) {
        // Run from background thread
        progress.setStatus(value);
        liveStatus.postValue(progress);
    }

    /** Restores from a backup playlist file
     *
     * @return Array of ints: track count, new item count
     */
    private int[] countTracks() throws Exception {
        // Used only for restore. The selected file is handed to importPlaylist, whose array
        // runImport reads as total and new counts. The method returns null when the stream cannot
        // be opened or the target is not Timed.
        Uri uri = this.selectedUri;
        if (uri == null) {
            throw new Exception("Input file not selected");
        }

        try (InputStream fileStream = MediaSourceResolver.openStream(getApplication(), uri)) {
            if (fileStream != null && (this.playlist instanceof Timed)) {
                int[] results = this.playlistReader.importPlaylist((Timed) this.playlist, fileStream);
                return results;
            }
        }
        return null;
    }

    /**
     * Runs on a background thread from selectFileAsync. The title shown is the file's display
     * name, or the Uri string when there is none. The cursor info is kept for format and name
     * lookup during import.
     */
    private void onFileSelected(Uri uri) {
        this.selectedUri = uri;
        CursorUtils.CursorInfo info = CursorUtils.queryInfo(getApplication(), uri);
        if (info != null && info.name != null && !info.name.isEmpty()) {
            this.importStatus.setTitle(info.name);
        } else {
            this.importStatus.setTitle(uri.toString());
        }
        this.selectedFileInfo = info;
    }

    /**
     * @return Number of items imported
     */
    private int importFromFile(boolean isRealImport, int prevEncoding) throws Exception {
        Uri uri = this.selectedUri;
        if (uri == null) {
            throw new Exception("Input file not selected");
        }
        CursorUtils.CursorInfo fileInfo = this.selectedFileInfo;
        // The name falls back from the display name to the Uri path and then to the whole Uri
        // string, so it is never null for format detection or chooseCharset.
        String fileName = (fileInfo == null) ? null : fileInfo.name;
        if (fileName == null) {
            fileName = uri.getPath();
            if (fileName == null || fileName.isEmpty()) {
                fileName = uri.toString();
            }
        }
        String mimeType = (fileInfo == null) ? null : fileInfo.mimeType;
        // The same format rules as for URLs apply, but the MIME type comes from the cursor info.
        FileFormat fileFormat = FileFormat.fromMimeOrExtension(mimeType, fileName);
        switch (fileFormat) {
            case M3U:
            case M3U8_HLS:
            case M3U8:
            case PLS:
                break;
            case UNKNOWN:
                fileFormat = FileFormat.M3U8;
                break;
            default:
                if (mimeType == null) {
                    mimeType = fileFormat.toString();
                }
                throw new Exception("Cannot import from file of type: " + mimeType +
                        ". Please select a pls, m3u or m3u8 file.");
        }
        // A null stream yields 0 entries rather than an error.
        try (InputStream fileStream = MediaSourceResolver.openStream(getApplication(), uri)) {
            if (fileStream != null) {
                Charset encoding = this.chooseCharset(fileName, prevEncoding);
                return this.parseStream(fileFormat, fileName, fileStream, encoding,
                        isRealImport);
            }
        }
        return 0;
    }

    /**
     * @return Number of distinct items imported, or if "test only" then total count in file
     * (apart from length restrictions)
     */
    private int importFromSource(boolean isRealImport, int prevEncoding) throws Exception {
        if (this.sourceType == 1) {
            return importFromFile(isRealImport, prevEncoding);
        } else {
            return importFromUrl(isRealImport, prevEncoding);
        }
    }

    /**
     * Load playlist into target collection
     * @return Number of distinct items imported, or if "test only" then total count in file
     */
    private int parseStream(FileFormat fileFormat, final String path, InputStream inputStream,
                            Charset encoding, final boolean isRealImport) throws IOException {
        // AtomicInteger serves as a mutable counter that the anonymous filter can change.
        final AtomicInteger totalCount = new AtomicInteger(0);
        final AtomicInteger newEntryCount = new AtomicInteger(0);
        // Holds the new playlist created on the first added entry, so later entries go into the
        // same one.
        final SyncHolders.ObjectHolder playlistHolder = new SyncHolders.ObjectHolder();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encoding);
        // The filter returns false once a count limit is exceeded.
        PlaylistParser.parseEach(fileFormat, new LineBufferedReader(inputStreamReader),
                1024, 50000, new Playlist.Filter() {
            @Override
            @SneakyThrows
            public boolean accept(Playlist playlist, Playlist.Item2 entry) {
                // Only an entry's first source is looked at. Entries with no source or with a URL
                // that is not http or https are skipped without being counted, and parsing
                // continues.
                Playlist.Source source = (entry.sources.size() > 0)
                        ? entry.sources.get(0)
                        : null;
                String sourceUrl = (source != null) ? source.url : null;
                if (sourceUrl != null) {
                    String lowerUrl = sourceUrl.toLowerCase(Locale.ROOT);
                    if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                        // Counts every http(s) entry, including ones addEntry later rejects.
                        int count = totalCount.incrementAndGet();
                        if (isRealImport) {
                            // A real import stops accepting entries after 10000.
                            if (count > 10000) {
                                return false;
                            }
                            if (!(ImportViewModel.this.playlist instanceof Timed)) {
                                throw new IllegalStateException();
                            }
                            Timed outputPlaylist;
                            // A target whose count is 53 gets one new playlist created under it
                            // with a derived name. A target whose count is 51 receives the entries
                            // directly, with a limit of 20. Any other count throws.
                            if (ImportViewModel.this.playlist.getCount() == 53) {
                                // A new local playlist is created on the first accepted entry
                                outputPlaylist = (Timed) playlistHolder.getValue();
                                if (outputPlaylist == null) {
                                    String name = derivePlaylistName(playlist, path);
                                    outputPlaylist = playlistReader.createPlaylist(
                                            (Timed) ImportViewModel.this.playlist, name, null, 60);
                                    if (outputPlaylist == null) {
                                        throw new Exception("Failed to create local playlist");
                                    }
                                    playlistHolder.setValue(outputPlaylist);
                                }
                            } else {
                                if (ImportViewModel.this.playlist.getCount() != 51) {
                                    throw new IllegalStateException();
                                }
                                outputPlaylist = (Timed) ImportViewModel.this.playlist;
                                // The 21st entry triggers assertFail and is refused;
                                // convertPlaylist warns about this limit before phase 2.
                                if (count > 20) {
                                    ContentApplication.assertFail();
                                    return false;
                                }
                            }
                            if (addEntry(outputPlaylist, entry, source)) {
                                newEntryCount.incrementAndGet();
                            }
                        } else {
                            // In a test run the count stops at 101 at most, and convertPlaylist
                            // reports any value above 100 as over the limit. For example, a file
                            // with 150 http entries returns 101.
                            if (count > 100) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        });
        // A real run returns the entries actually added; a test run returns the http(s) entries it
        // counted.
        return isRealImport ? newEntryCount.get() : totalCount.get();
    }

    @UiThread
    public void initFromIntent(Intent intent) {
        // Only the first call, while playlist is null, has any effect, so isRestore and the
        // targets are set once.
        if (this.playlist == null && intent != null) {
            this.isRestore = intent.getBooleanExtra("is_restore", false);
            byte[] bytes = intent.getByteArrayExtra("container");
            if (bytes != null) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                Listing listing = EntityDecoder.decode(buffer);
                if (listing instanceof Browsable) {
                    this.playlist = (Browsable) listing;
                    this.playlistReader = RendererRegistry.getRenderer(listing.getParent());
                    // Here inputEncodings are the source choices (1 file, 2 URL) and
                    // outputEncodings are the charset choices (1 automatic, 2 UTF-8, 3 Latin-1)
                    // that chooseCharset reads.
                    this.inputEncodings = new SpinnerUtils.SpinnerItem[]{
                            new SpinnerUtils.SpinnerItem(1, getApplication().getString(R.string.source_file)),
                            new SpinnerUtils.SpinnerItem(2, getApplication().getString(R.string.source_url))
                    };
                    this.outputEncodings = new SpinnerUtils.SpinnerItem[]{
                            new SpinnerUtils.SpinnerItem(1, getApplication().getString(R.string.encoding_automatic)),
                            new SpinnerUtils.SpinnerItem(2, "UTF-8"),
                            new SpinnerUtils.SpinnerItem(3, "Latin-1"),
                    };
                    // Restore disables the button and forces the file source.
                    if (this.isRestore) {
                        this.importStatus.setSummary(getApplication().getString(R.string.restore_summary));
                        this.importStatus.setButtonEnabled(false);
                        this.sourceType = 1;
                    } else {
                        this.importStatus.setSummary(
                                getApplication().getString(R.string.import_into_summary, this.playlist.getTitle())
                        );
                    }
                }
            }
        }
    }

    public boolean isRestoreMode() { return this.isRestore; }

    @UiThread
    public void importWith(SpinnerUtils.SpinnerItem encoding) {
        // Restore always goes straight to runImport. Otherwise phase 1 runs the check and phase 2
        // runs the import, and phase 3 only asserts. The item id is the charset choice.
        if (this.isRestore) {
            this.runImport(encoding.id);
        } else if (this.phase == 1) {
            this.convertPlaylist(encoding.id);
        } else if (this.phase == 2) {
            this.runImport(encoding.id);
        } else {
            ContentApplication.assertFail();
        }
    }

    @UiThread
    public void selectFileAsync(final Uri uri) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                onFileSelected(uri);
                refreshUi();
            }
        });
    }

    @UiThread
    public void setSourceType(SpinnerUtils.SpinnerItem item) {
        this.sourceType = item.id;
        // Changing the source clears any old hint.
        this.importStatus.setHint("");
        this.refreshUi();
    }

    @UiThread
    public void setUrl(String value) {
        // An unchanged URL returns early, so the hint is kept and nothing is posted again.
        if (this.url.equals(value)) {
            return;
        }
        this.url = value;
        this.importStatus.setHint("");
        this.refreshUi();
    }

    @UiThread
    public void convertPlaylist(final int prevEncoding) {
        // Runs a test import that only counts entries. For example, 30 entries into a target whose
        // count is 51 add the limit note to the hint and stay in phase 1, while 12 entries set the
        // detail text and move to phase 2. Errors go to the hint and leave the phase unchanged.
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    setProgressCode(STATUS_CODE_BUSY);
                    int count = importFromSource(false, prevEncoding);
                    String message;
                    if (count > 100) {
                        message = getApplication().getString(R.string.entries_found_over_limit, 100);
                    } else {
                        message = getApplication().getString(R.string.entries_found, count);
                    }
                    if (count > 20 && playlist.getCount() == 51) {
                        message += " " + getApplication().getString(
                                R.string.import_limit_note, 20);
                        importStatus.setDetail("");
                        importStatus.setHint(message);
                    } else {
                        message += " " + getApplication().getString(
                                R.string.ready_to_import, playlist.getTitle());
                        importStatus.setDetail(message);
                        importStatus.setHint("");
                        ImportViewModel.this.phase = 2;
                    }
                    // The summary is cleared once a count succeeds.
                    importStatus.setSummary("");
                } catch (FileNotFoundException e) {
                    importStatus.setHint("Not found: " + e.getMessage());
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.toString();
                    }
                    importStatus.setHint(message);
                } finally {
                    // refreshUi runs before the normal status is posted, so the final post carries
                    // the updated flags.
                    refreshUi();
                    setProgressCode(STATUS_CODE_NORMAL);
                }
            }
        });
    }

    @UiThread
    public void refreshUi() {
        // ready is true only for a file source in phase 1. Outside restore the button is enabled
        // only in phase 1. busy is set when the current source has input: a selected file, or a
        // non-empty URL.
        boolean isFileSource = this.sourceType == 1;
        this.importStatus.setReady(isFileSource && this.phase == 1);
        if (!this.isRestore) {
            this.importStatus.setButtonEnabled(this.phase == 1);
            this.importStatus.setFinished(!isFileSource && this.phase == 1);
        }

        if (this.phase == 1) {
            this.importStatus.setMessage(ImportViewModel.this.getApplication().getString((isRestore)
                    ? R.string.restore_button
                    : R.string.check_playlist_button));
            if (isFileSource) {
                this.importStatus.setBusy(selectedUri != null);
            } else {
                this.importStatus.setBusy(!this.url.isEmpty());
            }
        } else if (this.phase == 2) {
            this.importStatus.setMessage(ImportViewModel.this.getApplication().getString(R.string.import_button));
        } else {
            this.importStatus.setMessage(ImportViewModel.this.getApplication().getString(R.string.done_button));
        }
        publishStatus();
    }

    @UiThread
    public void runImport(final int prevEncoding) {
        // For restore, counts of [12, 9] give the "12 restored" message plus a line for 3 skipped.
        // Otherwise a real import runs and reports how many entries were added. Phase becomes 3
        // only when no exception is thrown; errors go to the hint.
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    setProgressCode(STATUS_CODE_BUSY);
                    if (isRestore) {
                        final int[] counts = countTracks();
                        if (counts != null) {
                            final int totalCount = counts[0];
                            final int newCount = counts[1];
                            String message = getApplication().getString(
                                    R.string.tracks_restored, totalCount);
                            if (totalCount != newCount) {
                                message += "\n" + getApplication().getString(
                                        R.string.tracks_skipped, totalCount - newCount);
                            }
                            importStatus.setDetail(message);
                        } else {
                            importStatus.setHint("Unknown Error");
                        }
                        importStatus.setSummary(getApplication().getString(R.string.restore_finished));
                    } else {
                        final int newCount = importFromSource(true, prevEncoding);
                        importStatus.setSummary(
                                getApplication().getString(R.string.entries_imported, newCount, playlist.getTitle())
                        );
                        importStatus.setHint("");
                        importStatus.setDetail("");
                    }
                    phase = 3;
                } catch (FileNotFoundException exception) {
                    importStatus.setHint("Not found: " + exception.getMessage());
                } catch (Exception exception) {
                    String message = exception.getMessage();
                    if (message == null) {
                        message = exception.toString();
                    }
                    importStatus.setHint(message);
                } finally {
                    refreshUi();
                    setProgressCode(STATUS_CODE_NORMAL);
                }
            }
        });
    }

    public SpinnerUtils.SpinnerItem[] getOutputEncodings() {
        return this.outputEncodings;
    }

    public int getPhase() { return this.phase; }

    @NonNull
    Charset chooseCharset(String path, int encodingId) {
        // Id 2 means UTF-8 and id 3 means Latin-1. Automatic (1) or any other id decides by
        // extension: "LIST.M3U" is lowercased and read as Latin-1, while "list.m3u8" does not end
        // with ".m3u" and is read as UTF-8.
        if (encodingId == 2) {
            return M3uPlaylist.utf8Charset;
        } else if (encodingId == 3) {
            return M3uPlaylist.latin1Charset;
        } else if (path.toLowerCase(Locale.ROOT).endsWith(".m3u")) {
            return M3uPlaylist.latin1Charset;
        } else {
            return M3uPlaylist.utf8Charset;
        }
    }

    public SpinnerUtils.SpinnerItem[] getInputEncodings() {
        return this.inputEncodings;
    }

    public MutableLiveData<StatusHolder> getStatusLiveData() { return liveStatus; }
}
