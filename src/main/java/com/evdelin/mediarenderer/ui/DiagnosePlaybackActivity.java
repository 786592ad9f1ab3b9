/*
 * Runs a short set of diagnostic checks on the track picked from the playback queue and shows each
 * result as a row in a RecyclerView list below a header. The header is row 0 and shows the track,
 * its renderer owner name and the playback device; rows 1..n mirror completedTests. The header's
 * start button builds a queue of TestItem checks chosen by the device's route type, then runs them
 * one at a time: each executes on a background thread, and then, on the UI thread, its row is
 * refreshed and the next one starts. The checks share the mediaItem field: the URL check sets it,
 * the file access check clears it on failure, and later checks skip with a warning when it is
 * null, so the order in which they are queued matters.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.ContentApplication;
import app.lifecycle.ThemedActivity;
import cast.CastManager;
import media.format.AudioFormats;
import app.http.NetworkUtils2;
import media.library.MediaStoreProvider;
import app.media.Item2;
import app.media.Playable;
import app.media.TrackInfo;
import app.model.QueueItem;
import app.player.RendererRegistry;
import app.mediaqueue.PlaybackManager;
import app.upnp7.CastPlayback;
import app.upnp7.DeviceCaps;
import app.upnp7.ResourceSelector;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.upnp7.RouteUtil;
import app.util.AndroidUtils;
import app.util.AnalyticsTracker;
import app.util.DrawableUtils;
import app.util.ThreadUtils;

import com.evdelin.activity.HelpActivity;
import com.evdelin.mediarenderer.ui.settings.LocalPlaybackDeviceSettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helps the user (via checks & suggestions) solve the most common playback problems.
 * Take care when modifying this class. Some checks make assumptions based on other checks.
 */
public class DiagnosePlaybackActivity extends ThemedActivity {

    /**
     * View types returned by getItemViewType: position 0 is the header and every other position is
     * a test row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Status decides how bindTestItem lays out a row; both TestItem constructors start at Running,
     * and execute later replaces it with a final status.
     */
    enum TestStatus {Running, OK, Warning, Failed, Done, HelpLink, Note }

    /**
     * Row views for one TestItem; the fields are filled in by onCreateViewHolder from the item
     * layout.
     */
    class ResultHolder extends BaseHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView statusView;
        public TextView suggestionView;
        public View progressView;

        public ResultHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Header views; bindHeader shows either trackLayout or messageLayout, never both.
     */
    class HeaderHolder extends BaseHolder {
        View trackLayout;
        View messageLayout;
        TextView trackTitleText;
        TextView trackFormatText;
        TextView trackDeviceText;
        TextView messageText;

        public HeaderHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Common base type, so bindItem can take either holder and dispatch on its concrete class.
     */
    abstract class BaseHolder extends RecyclerView.ViewHolder {
        View itemView;

        public BaseHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * Positions are offset by one: position 0 is the header, and position p ≥ 1 shows
     * completedTests.get(p - 1).
     */
    class DiagnosisAdapter extends RecyclerView.Adapter {

        /**
         * Hides the track details and shows a plain message in their place; used when there is
         * nothing to diagnose.
         */
        private void showHeaderMessage(HeaderHolder holder, String message) {
            holder.trackLayout.setVisibility(View.GONE);
            holder.messageLayout.setVisibility(View.VISIBLE);
            holder.messageText.setText(message);
        }

        private void showTrackHeader(HeaderHolder holder, TrackInfo track, String trackFormat, String deviceName) {
            holder.trackLayout.setVisibility(View.VISIBLE);
            holder.messageLayout.setVisibility(View.GONE);
            // Each line reads "Label: value" with only the label in bold; see boldLabel.
            holder.trackTitleText.setText(boldLabel(getString(R.string.titleLabel), track.getTitle()));
            holder.trackFormatText.setText(boldLabel(getString(R.string.formatLabel), trackFormat));
            holder.trackDeviceText.setText(boldLabel(getString(R.string.deviceLabel), deviceName));
        }

        /**
         * Reads the activity fields at bind time, so a rebind (for example the
         * notifyDataSetChanged in onStart) shows the latest loadPlaybackInfo result.
         */
        public void bindHeader(HeaderHolder holder) {
            TrackInfo queueTrack2 = queueTrack;
            if (queueTrack2 == null) {
                showHeaderMessage(holder, "Cannot diagnose. Nothing selected in playback queue");
                return;
            }

            if (playbackDevice == null) {
                showHeaderMessage(holder, "Cannot diagnose. Internal error getting playback device info. Ooops.");
                return;
            }

            showTrackHeader(holder, queueTrack2, trackFormat, playbackDevice.getDisplayName());
        }

        /**
         * Chooses which of the progress, icon, status and suggestion views are visible from
         * item.status; each branch sets every one of them, so a recycled row keeps no stale
         * visibility.
         */
        public void bindTestItem(ResultHolder holder, final TestItem item) {
            holder.titleView.setText(item.title);
            holder.titleView.setTextColor(textColor);
            // Clears any listener left from an earlier bind, because holders are recycled and only
            // help rows should respond to taps.
            holder.itemView.setOnClickListener(null);

            // While a test runs, only the spinner is shown; runTest refreshes this row once
            // execute returns.
            if (item.status == TestStatus.Running) {
                holder.progressView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.GONE);
                holder.suggestionView.setVisibility(View.GONE);
            }
            else if (item.status == TestStatus.Done) {
                holder.progressView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.GONE);
                holder.suggestionView.setVisibility(View.GONE);
                // The Done row replaces its own title with the testsDone string.
                holder.titleView.setText(R.string.testsDone);
            }
            else if (item.status == TestStatus.HelpLink) {
                holder.progressView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.GONE);
                holder.suggestionView.setVisibility(View.GONE);
                // Help rows look like accent-coloured links; the item supplies its click handler,
                // so a subclass can open a different screen.
                holder.titleView.setTextColor(accentColor);
                if (item instanceof HelpLinkItem) {
                    ((HelpLinkItem) item).bindHelpClick(holder);
                }
            }

            else {
                // Remaining statuses (OK, Warning, Failed, Note) show the status name and the
                // optional message; for example warn("Test skipped due to previous errors") shows
                // "Warning. Test skipped due to previous errors.".
                holder.progressView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(item.status.name());
                if (item.message != null) {
                    holder.statusView.append(". " + item.message + ".");
                }

                // Zero means no icon; Note matches none of the branches below, so its icon stays
                // hidden.
                int iconResId = 0;
                int iconTintColorRes = 0;
                if (item.status == TestStatus.OK) {
                    holder.suggestionView.setVisibility(View.GONE);
                    iconResId = R.drawable.status_ok;
                    iconTintColorRes = android.R.color.holo_green_light;
                }
                else {
                    // A suggestion is shown only for non-OK results; suggestClearQueue is what
                    // sets it in the shown tests.
                    if (!TextUtils.isEmpty(item.suggestion)) {
                        holder.suggestionView.setVisibility(View.VISIBLE);
                        holder.suggestionView.setText("Suggestion: " + item.suggestion + ".");
                    } else {
                        holder.suggestionView.setVisibility(View.GONE);
                    }

                    if (item.status == TestStatus.Warning) {
                        iconResId = R.drawable.status_warning;
                        iconTintColorRes = android.R.color.holo_orange_light;
                    }
                    else if (item.status == TestStatus.Failed) {
                        iconResId = R.drawable.status_failed;
                        iconTintColorRes = android.R.color.holo_red_light;
                    }
                }
                if (iconResId != 0) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    // When the resource cannot be loaded as a vector, create returns null and the
                    // plain resource is set without tint.
                    final VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), iconResId, getTheme());
                    if (vectorDrawable == null) {
                        holder.iconView.setImageResource(iconResId);
                    } else {
                        final Drawable tintedDrawable = DrawableUtils.tintDrawableColorRes(DiagnosePlaybackActivity.this, vectorDrawable, iconTintColorRes);
                        holder.iconView.setImageDrawable(tintedDrawable);
                    }
                }
                else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }
        }

        public void bindItem(BaseHolder holder, int position) {
            if (holder instanceof HeaderHolder) {
                bindHeader((HeaderHolder) holder);
            }
            else if (holder instanceof ResultHolder) {
                // position - 1 turns the adapter position into an index into completedTests,
                // skipping the header.
                final TestItem item = (TestItem) completedTests.get(position - 1);
                bindTestItem((ResultHolder) holder, item);
            }

        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == TYPE_HEADER) {
                final View view = getLayoutInflater().inflate(R.layout.diagnose_playback_header, viewGroup, false);
                final HeaderHolder holder = new HeaderHolder(view);
                holder.trackLayout = view.findViewById(R.id.headerTrackLayout);
                holder.messageLayout = view.findViewById(R.id.headerMessageLayout);
                holder.messageText = (TextView) view.findViewById(R.id.headerMessage);
                holder.trackTitleText = (TextView) view.findViewById(R.id.headerTrackTitle);
                holder.trackFormatText = (TextView) view.findViewById(R.id.headerTrackFormat);
                holder.trackDeviceText = (TextView) view.findViewById(R.id.headerTrackDevice);
                // Start rebuilds the pending queue (which also clears earlier results) and then
                // starts the first test.
                view.findViewById(R.id.headerStartButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buildTestList();
                        runNextTest();
                    }
                });
                // Refresh reloads only the device and track fields; the header picks them up the
                // next time it is bound.
                view.findViewById(R.id.headerRefreshButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPlaybackInfo();
                    }
                });

                return holder;
            }
            else {
                final View view = getLayoutInflater().inflate(R.layout.diagnose_playback_item, viewGroup, false);
                final ResultHolder holder = new ResultHolder(view);
                holder.titleView = (TextView) view.findViewById(R.id.itemTitle);
                holder.statusView = (TextView) view.findViewById(R.id.itemStatus);
                holder.suggestionView = (TextView) view.findViewById(R.id.itemSuggestion);
                holder.progressView = view.findViewById(R.id.itemProgress);
                holder.iconView = (ImageView) view.findViewById(R.id.itemIcon);
                return holder;
            }
        }

        @Override
        public int getItemCount() {
            // The header is always counted, so the count is at least 1 even before any test has
            // run.
            return 1 /* header */ + completedTests.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseHolder) holder, position);
        }
    }

    // ----------------------------------------------------------

    abstract class TestItem {
        public TestStatus status;
        public String title;
        /**
         * Appended after the status name in the row, e.g. "Failed. File is empty. Path=...".
         */
        public String message;
        /**
         * Shown under the status only for non-OK results.
         */
        public String suggestion;     // optional

        public TestItem(int titleRes) {
            this.title = getString(titleRes);
            this.status = TestStatus.Running;
        }

        public TestItem(String title) {
            this.title = title;
            this.status = TestStatus.Running;
        }

        /**
         * Runs on a background thread from runTest; it must leave status at a final value, because
         * the row is redrawn right after it returns.
         */
        public abstract void execute();

        /**
         * Returns queueTrack, or records a failure and returns null, so callers can simply return
         * on null with the failure already in place.
         */
        TrackInfo getTrack() {
            TrackInfo queueTrack2 = queueTrack;
            if (queueTrack2 == null) {
                fail("Cannot find track to test");
                return null;
            }

            return queueTrack2;
        }

        /**
         * fail, warn, pass and passWithNote overwrite both status and message, so the last call
         * wins.
         */
        void fail(String message) {
            status = TestStatus.Failed;
            this.message = message;
        }

        void warn(String message) {
            status = TestStatus.Warning;
            this.message = message;
        }

        /**
         * Clears the message, unlike passWithNote, which keeps one next to the OK status.
         */
        void pass() {
            status = TestStatus.OK;
            message = null;
        }

        void passWithNote(String message) {
            status = TestStatus.OK;
            this.message = message;
        }

        /**
         * Sets only the suggestion text; the status still has to be set through fail or warn.
         */
        void suggestClearQueue() {
            suggestion = "Try clearing the playback queue and refreshing the media library (via the 'Refresh' menu item on the home screen of the app)";
        }
    }

    /**
     * Both compatibility checks share one title; buildTestList queues at most one of them per run.
     */
    abstract class CheckTestItem extends TestItem {
        public CheckTestItem() {
            super(R.string.compatibilityCheckTitle);
        }
    }

    // ------------------------------------------------
    // Test implementations

    class UrlCheckTest extends TestItem {
        public UrlCheckTest() {
            super(R.string.urlCheckTitle);
        }

        @Override
        public void execute() {
            final TrackInfo track = getTrack();
            if (track == null) {
                // Replaces the message that getTrack already recorded.
                fail("Internal Error. Cannot get track info");
                return;
            }

            final RouteDevice playbackDevice2 = playbackDevice;
            if (playbackDevice2 == null) {
                ContentApplication.assertFail();
                fail("Internal Error. Error getting playback device info");
                return;
            }

            // Uses the track's current item if there is one; if not, one is resolved, asking for
            // an HTTP-served item unless the device id is a local one.
            Item2 playableMediaItem = track.getCurrent();
            if (playableMediaItem == null) {
                final boolean useHttpServer = !RouteStore.isLocalId(playbackDevice2.getDeviceId());

                playableMediaItem = track.getActive(useHttpServer);
                if (playableMediaItem == null) {
                    final String message = track.getErrorMessage();
                    fail((message == null) ? "Cannot get media URI" : message);
                    return;
                }
            }

            // The scheme checks below use this URI; a URI with no scheme, such as a bare path,
            // fails right away.
            final Uri parsedUri = playableMediaItem.getArtwork().getUri();
            final String mediaScheme = parsedUri.getScheme();
            if (mediaScheme == null) {
                fail("Unexpected media URL format (" + parsedUri.toString() + " )");
                suggestClearQueue();
                return;
            }

            final String expectedScheme;
            final boolean validScheme;

            if (track.isDownloaded()) {
                // Will download (not cast). Should begin with http or https
                expectedScheme = "http";
                validScheme = mediaScheme.startsWith("http");
            }
            else if ((track.getParent().isFileSystem() || track.getParent().isMediaStore()) && RouteStore.isLocalId(playbackDevice2.getDeviceId())) {
                // Playing locally on Android phone / tablet so file format is mediaStoreUri or file
                expectedScheme = "file or content";
                validScheme = mediaScheme.startsWith("file") || mediaScheme.startsWith("content");
            }
            else if (track.getParent().isMyStreams()) {
                // Don't care
                expectedScheme = null;
                // Tracks from the streams collection pass the scheme check whatever their scheme.
                validScheme = true;
            }
            else {
                // Cast or UPNP
                expectedScheme = "http";
                validScheme = mediaScheme.startsWith("http");
            }

            if (!validScheme) {
                fail("Incorrect media URL (" + parsedUri.toString() + " ). It should start with " + expectedScheme + "://" + " but instead starts with " + mediaScheme + "://");
                suggestClearQueue();
                return; // TEST FAILED !!
            }

            // mediaItem is set only when the URL check passes; every later test reads it and skips
            // when it is null.
            mediaItem = playableMediaItem;
            passWithNote("URL = " + parsedUri.toString());
        }
    }


    class FileAccessTest extends TestItem {
        public FileAccessTest() {
            super(R.string.fileAccessTitle);
        }

        @Override
        public void execute() {
            final Playable playableMedia = mediaItem;
            if (playableMedia == null) {
                warn("Test skipped due to previous errors");
                return;
            }

            Uri testUri = mediaItem.getArtwork().getUri();

            final String scheme = testUri.getScheme();
            // A file URI must exist, be readable and have a non-zero length; each failure clears
            // mediaItem, so the tests after this one skip.
            if ("file".equals(scheme)) {
                final String path = testUri.getPath();
                if (path == null) {
                    fail("File missing path");
                    mediaItem = null;
                    return;
                }

                final File testFile = new File(path);
                if (!testFile.exists()) {
                    fail("File missing. Path=" + testFile.getPath());
                    mediaItem = null;
                    return;
                }

                if (!testFile.canRead()) {
                    fail("File is not readable. Path=" + testFile.getPath());
                    mediaItem = null;
                    return;
                }

                if (testFile.length() == 0) {
                    fail("File is empty. Path=" + testFile.getPath());
                    mediaItem = null;
                    return;
                }
            }

            else {
                // For a localhost URL, CastManager is started first, and the assertion checks that
                // MediaStoreProvider then has a positive local port.
                if (testUri.toString().startsWith("http://localhost:")) {
                    CastManager.getInstance().ensureStarted(getApplicationContext());
                    ContentApplication.checkAssertion(MediaStoreProvider.localPort > 0);
                }

                final TrackInfo track = getTrack();
                if (track == null) {
                    fail("Internal Error. Cannot get track info");
                    return;
                }

                // connectAll may change what the item points to, so the URI is read again from
                // playableMedia after the call.
                RendererRegistry.connectAll(track);
                testUri = playableMedia.getArtwork().getUri();
            }

            // File and non-file URIs both end with this NetworkUtils2 reachability probe; a
            // failure clears mediaItem for the tests that follow.
            if (!NetworkUtils2.isAvailable(testUri,2, 5000)) {
                fail("Cannot access media file. URL=" + testUri.toString());
                mediaItem = null;
                return;
            }

            pass();
        }
    }

    class FormatInfoTest extends TestItem {
        public FormatInfoTest() {
            super(R.string.formatInfoTitle);
        }

        @Override
        public void execute() {
            final Item2 playableMedia = mediaItem;
            // queueTrack is needed as well, because the metadata update below takes it.
            if (playableMedia == null || queueTrack == null) {
                warn("Test skipped due to previous errors");
                return;
            }

            // Metadata is loaded only when incomplete; the load state is then read again to pick
            // the outcome.
            if (playableMedia.getLoadState() != Item2.LoadState.COMPLETE) {
                ResourceSelector.updateResourceMetadata2(queueTrack, playableMedia);
            }

            // Format text is the getAlbum value plus, for container codecs, getPath2 in
            // parentheses, e.g. "X (Y)".
            String formatInfo = playableMedia.getAlbum();
            if (playableMedia.getCodec().isContainer()) {
                formatInfo += " (" + playableMedia.getPath2() + ")";
            }


            // Three outcomes: a complete load passes with the format as a note, except ID3_FLAC,
            // which warns; an error load warns with the value of getBitrate; any other state warns
            // that the information is incomplete.
            if (playableMedia.getLoadState() == Item2.LoadState.COMPLETE) {
                if (playableMedia.getEncoding() == AudioFormats.Codec.ID3_FLAC) {
                    warn("This FLAC file begins with an ID3 tag. This format is incompatible with some devices that can otherwise play FLAC files eg. Some Android phones & tablets.\nFormat = " + formatInfo);
                }
                else {
                    passWithNote("Format = " + formatInfo);
                }
            }

            else if (playableMedia.getLoadState() == Item2.LoadState.ERROR) {
                warn("Hi-Fi Cast could not get complete file format information. Reason=" + playableMedia.getBitrate() +
                        ", Format = " + formatInfo);
            }

            else {
                warn("Hi-Fi Cast could not get complete file format information. Format = " + formatInfo);
            }
        }
    }

    class CastCompatibilityTest extends CheckTestItem {
        @Override
        public void execute() {
            final Item2 testMediaItem = mediaItem;
            if (testMediaItem == null) {
                warn("Test skipped due to previous errors");
                return;
            }

            // getTrack has already recorded the failure, so the test just returns.
            if (getTrack() == null) {
                return;
            }

            // Checks run in order: ALAC, a getIndex value above 2 (reported as multichannel), the
            // codec allow list, then the device capabilities; the first failure ends the test.
            if (testMediaItem.getEncoding() == AudioFormats.Codec.ALAC) {
                fail("Cast devices cannot play ALAC files");
                return;
            }

            if (testMediaItem.getIndex() > 2) {
                fail("Cast devices cannot play multichannel files");
                return;
            }

            // Codecs listed in the cases fall through to break and go on to the device check; any
            // other codec fails in default, with the codec name added for containers.
            switch (testMediaItem.getCodec()) {

                default:
                    if (testMediaItem.getCodec().isContainer()) {
                        fail("Cast devices cannot play this media format: " + testMediaItem.getCodec().name() +
                                " (" + testMediaItem.getPath2() + ")");
                    }
                    else {
                        fail("Cast devices cannot play this media format: " + testMediaItem.getPath2());
                    }
                    return;

                case MP4:
                case MP3:
                case OGG:
                case OPUS:
                case ADTS:
                case FLAC:
                case WAV:
                case M3U8_HLS:
                case RAW:
                    break;
            }


            final RouteDevice device = playbackDevice;
            if (device == null) {
                fail("Unknown playback device");
                return;
            }

            // A null from createQueueHelper, or from findPlayableFilter below, fails the test;
            // passing needs a filter on this device that accepts the item.
            final DeviceCaps castDevice = CastPlayback.createQueueHelper(device);
            if (castDevice == null) {
                fail("Failed getting Cast device info");
                return;
            }

            if (castDevice.findPlayableFilter(testMediaItem) == null) {
                fail("Your cast device cannot play this media format: " + testMediaItem.getAlbum());
                return;
            }

            pass();
        }
    }

    class DecoderSupportTest extends CheckTestItem {
        /**
         * Records its own failure reason and returns false; execute returns as soon as it gets
         * false.
         */
        private boolean isDecoderSupported(MediaFormat format) {
            try {
                // ALL_CODECS lists every codec on the device, not only those meant for regular
                // playback.
                final MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                final String decoderName = codecList.findDecoderForFormat(format);
                if (TextUtils.isEmpty(decoderName)) {
                    fail("Your Android device does not appear to have a decoder that can process this file");
                    return false;
                }

                final String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (TextUtils.isEmpty(mimeType)) {
                    fail("Your Android device cannot determine the file type of this media file");
                    return false;
                }

                // The codec is created only to read its capabilities, and the finally block
                // releases it even if getCapabilitiesForType throws.
                final MediaCodec codec = MediaCodec.createByCodecName(decoderName);
                final MediaCodecInfo.CodecCapabilities codecCapabilities;
                try {
                    codecCapabilities = codec.getCodecInfo().getCapabilitiesForType(mimeType);
                } finally {
                    codec.release();
                }
                if (codecCapabilities == null) {
                    // A null capability object counts as supported rather than as a failure.
                    return true; // No capability info, assume supported
                }
                if (!codecCapabilities.isFormatSupported(format)) {
                    fail("Your Android device does not appear to have a decoder that can process this file format");
                    return false;
                }

                codecCapabilities.getAudioCapabilities();
                return true;
            } catch (Exception e) {
                // Any exception, such as a failure to create the codec, becomes a failure that
                // includes the exception text.
                fail("Error checking if media format is supported: " + e.toString());
                return false;
            }

        }

        @Override
        public void execute() {
            final Playable itemInTest = mediaItem;
            if (itemInTest == null) {
                warn("Test skipped due to previous errors");
                return;
            }

            if (getTrack() == null) {
                return;
            }

            // Declared outside the try so the finally block can close it on every path.
            ParcelFileDescriptor parcelFileDescriptor = null;

            try {
                final Uri mediaUri = itemInTest.getArtwork().getUri();

                final MediaExtractor mediaExtractor = new MediaExtractor();
                // The data source depends on the scheme: a file path, a descriptor from
                // ContentResolver for content URIs, or the URI string for anything else (http).
                if (mediaUri.getScheme().equals("file")) {
                    mediaExtractor.setDataSource(mediaUri.getPath());
                }
                else if (mediaUri.getScheme().equals("content")) {
                    // Errors opening the descriptor are ignored here, which leaves the extractor
                    // without a source; the steps below then decide the outcome.
                    try {
                        parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(mediaUri, "r");
                        if (parcelFileDescriptor != null) {
                            mediaExtractor.setDataSource(parcelFileDescriptor.getFileDescriptor());
                        }
                    } catch (Exception e) {
                        //Ignore
                    }
                }

                else {
                    mediaExtractor.setDataSource(mediaUri.toString()); // http case
                }

                // All tracks are unselected; only their formats are read, and no samples.
                final int trackCount = mediaExtractor.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    mediaExtractor.unselectTrack(i);
                }

                // Exactly one track is checked; more than one track or none at all is a failure.
                if (trackCount == 1) {
                    for (int i = 0; i < trackCount; i++) {
                        final MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        if (!isDecoderSupported(mediaFormat)) {
                            return;
                        }
                    }
                }
                else if (trackCount > 1) {
                    fail("Found more than one track in this media file ... strange!");
                }
                else {
                    fail("Your Android device could not find any tracks in this media file");
                }
            }
            catch (Exception e) {
                // Any extraction exception fails the test; the exception text is added only when
                // assertions are enabled.
                fail(ContentApplication.assertionsEnabled() ?
                        "Your Android device was unable to extract file format information from this file. This probably means the file is not playable by your device: " + e.toString() :
                        "Your Android device was unable to extract file format information from this file. This probably means the file is not playable by your device");
                return;
            }
            finally {
                // Also runs after the early return at the decoder check, so the descriptor is
                // closed on every path.
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        //Ignore
                    }
                }

            }
            // Passes only if nothing above set Warning or Failed, such as the multi-track or
            // no-track branches; otherwise status is still Running at this point.
            if (status != TestStatus.Warning && status != TestStatus.Failed) {
                pass();
            }
        }

    }

    /**
     * A row that opens a help page when tapped; execute only marks it as a HelpLink so
     * bindTestItem styles it as a link.
     */
    class HelpLinkItem extends TestItem {
        private final String helpUrl;

        public HelpLinkItem(String title, String helpUrl) {
            super(title);
            this.helpUrl = helpUrl;
        }

        @Override
        public void execute() {
            status = TestStatus.HelpLink;
        }

        public String getHelpUrl() {
            return helpUrl;
        }

        /**
         * Called from bindTestItem on every bind, after the earlier listener was cleared.
         */
        public void bindHelpClick(ResultHolder holder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpActivity.launch(getActivity(), getHelpUrl());
                }
            });
        }

        final DiagnosePlaybackActivity getActivity() {
            return DiagnosePlaybackActivity.this;
        }
    }

    class HuaweiHonorHelpItem extends HelpLinkItem {
        public HuaweiHonorHelpItem() {
            // Queued only for the device brands matched in buildTestList; its bindHelpClick
            // override opens the local playback device settings instead of HelpActivity.
            super("Some Huawei/Honor devices have defective FLAC/WAV codecs. You may need to change the 'Player' in settings. Tap here.", "NONE");
        }

        @Override
        public void bindHelpClick(ResultHolder holder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalPlaybackDeviceSettingsActivity.start(DiagnosePlaybackActivity.this);
                }
            });
        }
    }

    /**
     * Marker row placed after the checks, so the help rows queued after it appear below it.
     */
    class DoneItem extends TestItem {
        public DoneItem() {
            super("Done");
        }

        @Override
        public void execute() {
            status = TestStatus.Done;
        }
    }

    // ---------------------------------------------------


    private RouteDevice playbackDevice;
    /**
     * The track under diagnosis; null means there is nothing to diagnose, and bindHeader shows a
     * message instead.
     */
    private TrackInfo queueTrack;
    /**
     * Set by UrlCheckTest, cleared by FileAccessTest failures and at the start of buildTestList;
     * written on a background thread and read by the next test only after the previous one has
     * finished.
     */
    private Item2 mediaItem;
    /**
     * Shown in the header until loadPlaybackInfo finds a track; it holds the renderer owner name.
     */
    private String trackFormat = "???";
    /**
     * Theme colours read in onCreate; red is the fallback when the attribute cannot be resolved.
     */
    int textColor;
    int accentColor;
    /**
     * pendingTests holds tests not yet started; completedTests holds tests already started, in
     * display order, including the one running.
     */
    private final List pendingTests = new ArrayList<>();
    private final List completedTests = new ArrayList<>();
    private RecyclerView recyclerView;
    private DiagnosisAdapter adapter;

    /**
     * Fields are reset first, so a refresh that finds no track leaves the header showing the
     * "nothing selected" message.
     */
    private void loadPlaybackInfo() {
        playbackDevice = null;
        queueTrack = null;
        trackFormat = "???";

        // The preferred device is used first; if there is none, the device of the currently
        // selected media route is used.
        playbackDevice = RouteStore.getWantedDevice(this);
        if (playbackDevice == null) {
            playbackDevice = RouteStore.toRouteInfo(this, RouteUtil.getRouter().getSelectedRoute()).getInfo();
        }

        final PlaybackManager playbackManager = PlaybackManager.getInstance();
        // The extra is set by start(); -1 means none was passed, and the current collection is
        // used instead.
        long queueItemId = getIntent().getLongExtra("INTENT_KEY_QUEUE_ITEM_ID", /*defaultValue*/ -1);

        if (queueItemId >= 0) {
            final QueueItem item = playbackManager.getSongByMediaId(queueItemId);
            if (item != null) {
                queueTrack = item.getPlaybackSource();
            }
        }

        if (queueTrack == null) {
            queueTrack = playbackManager.getCurrentCollection();
        }

        if (queueTrack == null) {
            return;
        }

        // The header's format line shows the owner name of the renderer for the track's parent,
        // with its capitalisation adjusted.
        trackFormat = RendererRegistry.getRenderer(queueTrack.getParent()).getOwnerName();
        trackFormat = trackFormat.replace("This Device", "This device");
    }

    /**
     * With no playback device it only shows a toast and leaves both lists as they were.
     */
    private void buildTestList() {
        if (playbackDevice == null) {
            Toast.makeText(this, "Unknown playback device", Toast.LENGTH_LONG).show();
            return;
        }

        boolean showMoreHelp = false;
        boolean showFormatProblems = false;

        mediaItem = null;
        pendingTests.clear();
        pendingTests.add(new UrlCheckTest());
        pendingTests.add(new FileAccessTest());
        pendingTests.add(new FormatInfoTest());

        // Tests follow the route type: a Cast id adds the Cast check and a help link, a UPnP id
        // gets only the three common checks, and any other device adds the local decoder check.
        if (RouteStore.isCastId(playbackDevice.getDeviceId())) {
            showMoreHelp = true;
            pendingTests.add(new CastCompatibilityTest());
        }
        else if (!RouteStore.isUpnpId(playbackDevice.getDeviceId())) {
            showFormatProblems = true;
            pendingTests.add(new DecoderSupportTest());
        }

        // Done is queued before the help rows, so they show below it.
        pendingTests.add(new DoneItem());

        if (showMoreHelp) {
            pendingTests.add(new HelpLinkItem("CHROMECAST TROUBLESHOOTING TIPS", "chromecast_troubleshooting.html"));
        }

        final String deviceBrand = AndroidUtils.getDeviceBrand().toLowerCase(Locale.US);
        // The brand help row needs API 26 or higher, the decoder-check path, and a substring match
        // on the lowercased brand.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && showFormatProblems && (deviceBrand.contains("huawei") || deviceBrand.contains("honor"))) {
            pendingTests.add(new HuaweiHonorHelpItem());
        }

        // Old results are dropped and the whole list is redrawn, leaving only the header until
        // runNextTest adds rows.
        completedTests.clear();
        adapter.notifyDataSetChanged();
    }

    private void runTest(final TestItem test) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                // If the activity was destroyed before this ran, the test is skipped and the chain
                // stops.
                if (recyclerView == null) {
                    return;
                }
                test.execute();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            // indexOf + 1 maps the test to its adapter position; for example the
                            // third test has index 2 and is at position 3.
                            final int itemPosition = completedTests.indexOf(test) + 1;
                            adapter.notifyItemChanged(itemPosition);
                            // Chaining from the UI thread means the next test starts only after
                            // this one's result is shown; after onDestroy, adapter is null and the
                            // chain ends.
                            runNextTest();
                        }
                    }
                });
            }
        });
    }

    /**
     * A null songId adds no extra, so loadPlaybackInfo falls back to the current collection.
     */
    public static void start(Context context, Long songId) {
        final Intent intent = new Intent(context, DiagnosePlaybackActivity.class);
        if (songId != null) {
            intent.putExtra("INTENT_KEY_QUEUE_ITEM_ID", songId);
        }
        context.startActivity(intent);
    }

    private void runNextTest() {
        // When the queue is empty the list scrolls to its last row, and no more tests start.
        if (pendingTests.size() < 1) {
            final int count = adapter.getItemCount();
            if (count > 0) {
                recyclerView.scrollToPosition(count - 1);
            }
            return;
        }

        // Moves the head of the queue into completedTests; its position equals the new size
        // because the header takes position 0, so the first test is inserted at 1.
        final TestItem test = (TestItem) pendingTests.remove(0);
        completedTests.add(test);
        int itemPosition = completedTests.size();
        adapter.notifyItemInserted(itemPosition);

        recyclerView.scrollToPosition(itemPosition);
        runTest(test);
    }

    /**
     * Only the label characters get the bold span; ": " and the value stay normal weight.
     */
    private SpannableString boldLabel(String label, String value) {
        SpannableString spannable = new SpannableString(label + ": " + value);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose_playback);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.diagnosePlaybackTitle);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        textColor = AndroidUtils.getThemeColorOrFallback(this, android.R.attr.textColorPrimary, Color.RED);
        accentColor = AndroidUtils.getThemeColorOrFallback(this, R.attr.accentColor, Color.RED);

        // The adapter is attached before loadPlaybackInfo runs; the header reads the loaded fields
        // when it is bound.
        adapter = new DiagnosisAdapter();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadPlaybackInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling these makes a pending background test skip or stop the chain instead of touching
        // views that are gone.
        recyclerView = null;
        adapter = null;
        pendingTests.clear();
        completedTests.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int i = item.getItemId();
        if (i == android.R.id.home) {
            // Home finishes with the exit transition; the event is still passed on to super.
            androidx.core.app.ActivityCompat.finishAfterTransition(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.create(this).logScreen("DiagnosePlayback");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds the header and rows each time the activity becomes visible, for example after
        // returning from settings or help.
        adapter.notifyDataSetChanged();
    }
}
