/*
 * Picks which of a session's media resources to hand to a playback device. It resolves playlists,
 * probes stream formats, reads audio metadata and, when the device accepts none of them, sets up a
 * transcoded copy. selectPreferredResource3, directly or through its async wrapper, runs the steps
 * on a background thread: prepareResources2 resolves a leading playlist and fills metadata,
 * applyUserTranscodeSettings may pick a transcode up front, doSelectPreferredResource2 picks a
 * playable child or records why none fits, and tryTranscode falls back to transcoding. Playlist
 * resolution fetches over HTTP, recurses into nested playlists to a fixed depth, and puts the
 * first usable entry at the head of the session's child list. Outcomes reach callers mainly
 * through the session's notifyChange/setResult and listener callbacks.
 */
package app.upnp7;

import com.evdelin.app.upnpcast.R;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ContentApplication;
import app.http.MimeType;
import app.http.NetworkUtils2;
import app.http.UriSpec;
import app.http.UriUtils;
import app.item.ItemWrapper;
import app.media.DeviceRecord;
import app.media.Item2;
import app.media.Listing;
import app.media.Session;
import app.media.TrackInfo;
import app.media2.LocalMediaItem;
import app.media2.ParentMediaItem;
import app.media2.TranscodedResource;
import app.player.Bookmarks;
import app.player.PlaylistParser;
import app.player.RendererRegistry;
import app.playlist2.Playlist;
import app.settings.RendererSettings;
import app.stream.StreamUtils;
import app.stream2.DlnaStreamServlet;
import app.streams.MyStreamsSource;
import app.upnp.audio.UpnpAudioTrack;
import app.util.CompletionListener;
import app.util.Logger2;
import app.util.StatusListener;
import app.util.StringUtils;
import app.util.SyncHolders;
import app.util.ThreadUtils;
import chromecast.profiles.TranscodingRequest;
import com.evdelin.ff.LibraryLoader;
import com.evdelin.mediarenderer.ui.settings.TranscodeRuleMatcher;
import com.evdelin.mediarenderer.ui.settings.TranscodeRules;
import media.format.AudioFormats.BitDepth;
import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;
import media.format.AudioFormats.SampleRate;
import media.format.MediaInfo2;
import media.format.MetadataReader;

/**
 * Holds no instance state; the only shared mutable state is the static error counter.
 */
public class ResourceSelector {

    private static final String TAG = "q";

    /**
     * Read once when the class loads; it gates debug logging and the debug-only setUserId
     * diagnostics in createResourceFromUrl and parsePlaylist.
     */
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

    /**
     * Shared by all instances and never reset, so only the first metadata failure is sent as a
     * tracked error event; later ones are only logged.
     */
    private static int metadataErrorCount = 0;

    /**
     * Runs on a background thread. It first resolves the first child (probing its format and
     * expanding a playlist), then probes every remaining child whose format is still unknown and
     * remote. It stops at the first failure with onMessage; otherwise it ends with onDone. Here
     * the listener must be non-null, unlike in resolveStreamFormat.
     */
    public void resolveStreamFormatAsync(final Session session, final StatusListener listener) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                String msg = resolveStreamFormat(session, listener);
                if (msg != null) {
                    listener.onMessage(msg);
                    return;
                }
                // Fetched again because resolveStreamFormat may have replaced the child list with
                // one headed by the resolved playlist entry.
                List<Item2> resources = session.getChildren();
                if (resources == null) {
                    listener.onDone();
                    return;
                }
                // needsFormatDetection rejects playlists and local URIs, so only unresolved remote
                // streams trigger a network probe.
                for (Item2 stream : resources) {
                    if (needsFormatDetection(stream)) {
                        listener.onProgress(0, 0, "Getting stream format");
                        msg = probeStreamFormat(stream);
                        if (msg != null) {
                            Logger2.error(TAG, msg);
                            listener.onMessage(msg);
                            return;
                        }
                    }
                }
                listener.onDone();
            }
        });
    }

    /**
     * Looks only at the first child. Returns null when there is nothing to do or resolution
     * succeeded, otherwise user-facing error text. listener may be null, as prepareResources2
     * passes it. When the first child is a playlist, the first usable entry found becomes a new
     * first child, ahead of the playlist resource itself.
     */
    private String resolveStreamFormat(Session session, StatusListener listener) {
        CopyOnWriteArrayList<Item2> streams = session.getChildren();
        if (streams == null) {
            return null;
        }
        // The iterator is kept so the children after the first can be appended in order behind the
        // resolved entry; CopyOnWriteArrayList iterators walk a snapshot, so later list changes
        // don't affect it.
        Iterator<Item2> it = streams.iterator();
        if (!it.hasNext()) {
            return null;
        }
        Item2 stream = it.next();
        if (stream == null) {
            return null;
        }
        String msg;
        // An unknown format is probed from the server's Content-Type first, because the playlist
        // check below depends on the format.
        if (stream.getCodec() == FileFormat.UNKNOWN) {
            if (listener != null) {
                listener.onProgress(0, 0, "Getting stream format");
            }
            msg = probeStreamFormat(stream);
            if (msg != null) {
                Logger2.error(TAG, msg);
                if (listener != null) {
                    listener.onMessage(msg);
                }
                return msg;
            }
        }
        FileFormat format = stream.getCodec();
        // Non-playlist streams need no further resolving.
        if (!format.isPlaylist()) {
            return null;
        }
        boolean isStation = session.getParent().isStation();
        if (listener != null) {
            int msgId = isStation ? R.string.resolvingStation : R.string.resolvingStream;
            listener.onProgress(0, 0, ContentApplication.getAppContext().getString(msgId));
        }
        // parsePlaylist hands its chosen resource back through this holder; its return value
        // carries only status or error strings.
        final SyncHolders.ObjectHolder resourceHolder = new SyncHolders.ObjectHolder();
        try {
            msg = parsePlaylist(session.getParent(), stream.getArtwork().getUri(), format, 0, resourceHolder);
        } catch (ResolveException e) {
            return e.getMessage();
        }
        // Two sentinel strings come back from parsePlaylist: "HLS" means the playlist is
        // segmented, so the stream itself is relabelled as HLS and played as-is; "NOTFOUND" means
        // the fetch gave no text with status 404.
        if (msg != null) {
            if ("HLS".equals(msg)) {
                stream.setCodec(FileFormat.M3U8_HLS);
                stream.setLabel("application/vnd.apple.mpegurl");
                return null;
            }
            if ("NOTFOUND".equals(msg)) {
                return (isStation ? "Station not found:  " : "Stream not found: ") + stream.getArtwork().getUri().toString();
            }
            return msg;
        }
        // Example: children [P, X, Y] where playlist P resolves to entry E become [E, P, X, Y].
        // The new list is written back through whichever session type this is; any other type hits
        // an assertion and the list stays unchanged.
        if (resourceHolder.value != null) {
            CopyOnWriteArrayList<Item2> newList = new CopyOnWriteArrayList<>();
            newList.add((Item2) resourceHolder.value);
            newList.add(stream);
            while (it.hasNext()) {
                newList.add(it.next());
            }
            if (session instanceof LocalMediaItem) {
                ParentMediaItem audioItem = (ParentMediaItem) session;
                audioItem.setChildren(newList);
            } else if (session instanceof UpnpAudioTrack) {
                ((UpnpAudioTrack)session).setAudioResources(newList);
            } else if (session instanceof  ItemWrapper) {
                ((ItemWrapper)session).setChildren(newList);
            } else {
                ContentApplication.assertFail();
            }
            return null;
        }
        // No error text and no entry, e.g. the fetch gave no text without a 404, the playlist
        // stayed empty after retries, or no entry produced an audio resource.
        int msgId = isStation ? R.string.stationNotAvailable : R.string.streamNotAvailable;
        return ContentApplication.getAppContext().getString(msgId);
    }

    /**
     * Fills a resource's audio properties by reading the media at its URI, and records the outcome
     * in its load state. The state becomes COMPLETE on success or when the format can't be parsed,
     * and ERROR with a numeric code and text on failure. Tracks that are downloaded return at
     * once, and only TranscodedResource instances are accepted. It handles socket timeouts, so it
     * may do network I/O and belongs on a background thread.
     */
    public static void updateResourceMetadata2(Session session, Item2 resource) {
        if (debugEnabled) {
            Logger2.debug(TAG, "updateResourceMetadata(): " + resource.getPath2()
                    + " : " + resource.getArtwork().getUri().toString());
        }
        if (session instanceof TrackInfo && ((TrackInfo)session).isDownloaded()){
            return;
        }
        UriSpec uri = resource.getArtwork();
        if (!(resource instanceof TranscodedResource)) {
            ContentApplication.assertFail();
            return;
        }
        TranscodedResource resource2 = (TranscodedResource)resource;

        MetadataReader reader = new MetadataReader();
        if (!reader.isSupported(resource.getCodec())) {
            if (debugEnabled) {
                Logger2.debug(TAG, "  not a parsable format, ignoring");
            }
            resource2.setMediaState(Item2.LoadState.COMPLETE);
            return;
        }

        MediaInfo2 info = null;
        // Each failure kind gets its own code: 1 malformed URL, 201 socket timeout, 200 other I/O,
        // 4 anything else including OutOfMemoryError; the text goes into the mime-type field.
        // SocketTimeoutException is an IOException, so it must be caught first to keep its own
        // code. info stays null, so the failure branch below also runs and may overwrite these
        // values.
        try {
            info = reader.readUri(uri.getUri(), resource.getCodec());
        } catch (MalformedURLException e) {
            resource2.setMediaState(Item2.LoadState.ERROR);
            resource2.setMdErc(1);
            resource2.setMimeType("Malformed URL: " + resource.getArtwork());
        } catch (SocketTimeoutException e) {
            resource2.setMediaState(Item2.LoadState.ERROR);
            resource2.setMdErc(201);
            resource2.setMimeType(e.toString());
        } catch (IOException e) {
            resource2.setMediaState(Item2.LoadState.ERROR);
            resource2.setMdErc(200);
            resource2.setMimeType(e.getMessage());
        } catch (OutOfMemoryError | Exception e) {
            resource2.setMediaState(Item2.LoadState.ERROR);
            resource2.setMdErc(4);
            resource2.setMimeType(e.toString());
        }
        if (info != null) {
            if (debugEnabled) {
                Logger2.debug(TAG, "  extracted metadata OK");
            }
            Codec codec = info.codec;
            // Only a supported codec replaces the encoding; otherwise the existing one stays.
            if (codec != null && codec.isSupported()) {
                resource2.setEncoding(codec);
            }
            // Values that map to a non-positive enum are ignored, keeping whatever was set before;
            // channels, size and frame fields below follow the same positive-only rule.
            BitDepth bits = BitDepth.fromBits(info.bitDepth);
            if (bits.isPositive()) {
                resource2.setState(bits);
            }
            SampleRate sampleRate = SampleRate.fromHz(info.sampleRate);
            if (sampleRate.isPositive()) {
                resource2.setQuality(sampleRate);
            }
            if (info.channels > 0) {
                resource2.setPriority(info.channels);
            }
            if (info.fileSize > 0) {
                resource2.setSize(info.fileSize);
            }
            // A sample count of 0 is still stored, unlike the fields around it, which need a
            // positive value.
            if (info.sampleCount >= 0) {
                resource2.setSampleCount(info.sampleCount);
            }
            if (info.minFrameSize > 0) {
                resource2.setDurationMs(info.minFrameSize);
            }
            if (info.maxFrameSize > 0) {
                resource2.setTimestamp(info.maxFrameSize);
            }
            resource2.setReplayGain(info.complete);
            resource2.setMediaState(Item2.LoadState.COMPLETE);
            // The track's own timestamp is taken from the media duration only when it hasn't been
            // set (<= 0).
            if (session instanceof TrackInfo && ((TrackInfo)session).getTimestamp() <= 0) {
                long duration = info.getDuration();
                if (duration > 0) {
                    ((TrackInfo) session).setTimestamp(duration);
                }
            }
            // Runs only when getWidth() is not positive; a bitrate read from the media is used
            // first, and only MP3 has a fallback.
            if (resource2.getWidth() <= 0) {
                if (info.bitrate > 0) {
                    resource2.setBitRate(info.bitrate);
                } else {
                    if (resource.getCodec() == FileFormat.MP3) {
                        long fileSize = 0;
                        if (session instanceof TrackInfo) {
                            fileSize = ((TrackInfo)session).getTimestamp();
                        }
                        long duration = resource.getLength();
                        if (fileSize > 0 && duration > 0) {
                            int avgBitRate = (int)(8 * duration / fileSize / 1000);
                            resource2.setBitRate(avgBitRate);
                        }
                    }
                }
            }
        } else {
            // Post-increment: the test uses the old count, so only the first failure since the
            // class was loaded is reported.
            if (metadataErrorCount++ < 1) {
                String title = resource2.getBitrate() + " " + resource2.getDisplayName();
                ContentApplication.trackErrorEvent(ContentApplication.getInstance(),
                        "Metadata Extraction Error", title);
            }
            Logger2.error(TAG, "Failed to extract metadata: reason=" + resource2.getDisplayName());
            // URIs whose authority ends in ":0" (port 0) are not marked as errors;
            // prepareResources2 and probeStreamFormat also skip such URIs.
            if (StringUtils.isNullOrEmpty(resource2.getDisplayName())) {
                String authority = uri.getUri().getAuthority();
                if (authority == null || !authority.endsWith(":0")) {
                    resource2.setMediaState(Item2.LoadState.ERROR);
                    resource2.setMdErc(1);
                    resource2.setMimeType("Failed to extract metadata: " + resource.getArtwork());
                }
            }
        }
    }

    /**
     * Fallback after normal selection; returns true once a transcoded resource is set up and the
     * session marked OK with autoplay. It proceeds only when transcoding is enabled or the caps
     * limit is 2, and only for TrackInfo sessions. An active session's current TranscodedResource
     * is reused, including one chosen earlier by applyUserTranscodeSettings. Otherwise a matching
     * rule, or in mode 2 a downloaded track, yields a fresh copy.
     */
    private boolean tryTranscode(Session session, DeviceCaps request) {
        DeviceCaps.ResolvedCaps state = request.getCaps();
        if (!state.enabled && state.limit != 2) {
            return false;
        }

        if (!(session instanceof TrackInfo)) {
            return false;
        }

        TranscodedResource resource = null;
        if (session.isActive()) {
            Item2 activeResource = session.getCurrent();
            if (activeResource instanceof TranscodedResource) {
                resource = (TranscodedResource)activeResource;
            } else {
                ContentApplication.assertFail();
            }
        }

        // Rules are tried here only when selection ended with NO_PLAYABLE_FORMAT_FOUND, which
        // doSelectPreferredResource2 sets; the final argument is true here and false in
        // applyUserTranscodeSettings.
        if (state.settings != null && session.getResult() == Session.SelectionStatus.NO_PLAYABLE_FORMAT_FOUND) {
            TranscodeRules.TranscodeRuleList rules = state.settings;
            TranscodeRules.TranscodeRule rule = TranscodeRuleMatcher.findMatchingRule(
                    rules, (TrackInfo) session, request, true);
            if (rule != null) {
                if (resource == null) {
                    resource = cloneForTranscoding((TrackInfo) session, request);
                }
                if (resource != null) {
                    applyTranscodeSettings(resource, rule);
                }
            }
        }

        // The source the transcoded copy reads from; its stream URI is built from it below.
        Item2 resourceToTranscode = session.getActive(request.isRestricted());
        if (resourceToTranscode == null) {
            return false;
        }

        // Mode 2 also transcodes downloaded audio that no rule matched
        if (resource == null && state.limit == 2
                && session instanceof TrackInfo && ((TrackInfo)session).isDownloaded()) {
            // Segmented streams (HLS, DASH) are left out of mode 2.
            FileFormat format = resourceToTranscode.getCodec();
            if (format != FileFormat.M3U8_HLS && format != FileFormat.DASH) {
                resource = cloneForTranscoding((TrackInfo) session, request);
                if (resource != null) {
                    // The listed containers are kept as they are; RAW is kept only with AAC
                    // encoding, otherwise it falls through to default. Everything else becomes MP3
                    // with audio/mpeg, e.g. an MP4 resource.
                    switch (resource.getCodec()) {
                        case WAV:
                        case FLAC:
                        case MP3:
                        case ADTS:
                        case OGG:
                            break;
                        case RAW:
                            if (resource.getEncoding() == Codec.AAC) {
                                break;
                            }
                        default:
                            resource.setCodec(FileFormat.MP3);
                            resource.setEncoding(Codec.MP3);
                            resource.setMimeType("audio/mpeg");
                            break;
                    }
                }
            }
        }
        if (resource == null) {
            return false;
        }
        if (request instanceof TranscodingRequest) {
            ((TranscodingRequest)request).attachResource((TrackInfo) session, resource);
        }
        // A load failure is only recorded through setUserLevel; setup continues regardless.
        if (!LibraryLoader.load()) {
            ContentApplication.setUserLevel("Cannot load ffmpeg", 1009);
        }
        DeviceRecord device = session.getParent();
        // Points the copy's URI at a stream URI built by DlnaStreamServlet from the source and
        // target resources; the device's station flag is passed as isStream.
        setTranscodeSource(resourceToTranscode, resource, request, device.isStation());
        session.notifyChange(resource, Session.SelectionStatus.OK, "Transcoding", request.getLabel());
        session.setAutoplay(true);
        return true;
    }

    /**
     * Only TranscodingRequest devices get a per-device default file size from renderer settings;
     * all others pass 0.
     */
    private Uri buildTranscodeUri(Item2 resource, Item2 destinationResource,
                                  DeviceCaps request, boolean isStream) {
        long defaultFileSize = 0;
        if (request instanceof TranscodingRequest) {
            defaultFileSize = RendererSettings.getDefaultFileSize(
                    ContentApplication.getAppContext(),
                    request.getDevice().getDeviceId());
        }
        return DlnaStreamServlet.buildStreamUri(
                resource, destinationResource, request, defaultFileSize, isStream);
    }

    /**
     * Replaces the output's URI with the built stream URI, so the device fetches the transcoded
     * stream instead of the original source.
     */
    private void setTranscodeSource(final Item2 input,
                                    final Item2 output,
                                    DeviceCaps request, boolean isStream) {
        Uri destinationUri = buildTranscodeUri(input, output, request, isStream);
        output.setArtwork(new UriSpec(destinationUri, false));
    }

    /**
     * True only for non-playlist resources whose format is UNKNOWN or whose getUrl() is
     * "audio/unknown", and whose URI is non-local; playlists go through resolveStreamFormat
     * instead.
     */
    private boolean needsFormatDetection(final Item2 resource) {
        FileFormat codec = resource.getCodec();
        if (codec.isPlaylist()) {
            return false;
        }
        return (codec == FileFormat.UNKNOWN || "audio/unknown".equals(resource.getUrl()))
                && UriUtils.isNonLocal(resource.getArtwork().getUri());
    }

    /**
     * Prepares the children before selection: connects renderers, resolves a leading playlist,
     * probes unknown formats of downloaded tracks, and gathers candidates for metadata reading.
     * Resources already COMPLETE or with a ":0" authority are skipped. With transcoding enabled
     * every other resource is a candidate. Otherwise only device-supported ones, MP4s whose URI is
     * MP4, or any resource of a track that has no timestamp and isn't downloaded qualify.
     */
    private void prepareResources2(Session session, DeviceCaps request,
                                   boolean isTranscodingEnabled) {

        RendererRegistry.connectAll(session);
        List<Item2> source = session.getChildren();
        List<Item2> candidates = new ArrayList<>();
        // The null check comes after connectAll, so renderers are connected even when there are no
        // children.
        if (source == null) {
            return;
        }

        // Resolve a playlist first; this may insert the stream and set its format
        resolveStreamFormat(session, null);
        // The old reference would miss an entry inserted by the call above, so the list is read
        // again.
        source = session.getChildren();

        for (Item2 resource : source) {
            if (session instanceof TrackInfo && ((TrackInfo)session).isDownloaded()
                    && needsFormatDetection(resource)) {
                String msg = probeStreamFormat(resource);
                if (msg != null) {
                    Logger2.error(TAG, msg);
                }
            }
            if (resource.getLoadState() == Item2.LoadState.COMPLETE) {
                continue;
            }
            String authority = resource.getArtwork().getUri().getAuthority();
            if (authority != null && authority.endsWith(":0")) {
                if (debugEnabled) {
                    Logger2.debug(TAG, "Ignoring resource with URI=" + resource.getArtwork().getUri().toString());
                }
                continue;
            }
            if (isTranscodingEnabled) {
                candidates.add(resource);
                continue;
            }
            if (request.isSupported(resource)) {
                candidates.add(resource);
            } else if (resource.getCodec() == FileFormat.MP4 &&
                      UriTypeUtils.isMp4(resource.getArtwork().getUri())) {
                candidates.add(resource);
            } else if (session instanceof TrackInfo && (((TrackInfo)session).getTimestamp() <= 0
                        && !((TrackInfo) session).isDownloaded())) {
                candidates.add(resource);
            }
        }
        if (candidates.size() == 0) {
            return;
        }
        // Downloaded tracks stop before metadata reading; updateResourceMetadata2 would also
        // return early for them.
        if (session instanceof TrackInfo && ((TrackInfo)session).isDownloaded()) {
            return;
        }
        if (debugEnabled) {
            Logger2.debug(TAG, "About to call updateResourceMetadata()");
        }
        updateAllMetadata(session, candidates);
    }

    private void updateAllMetadata(Session session, final List<Item2> resourceList) {
        for (Item2 resource : resourceList) {
            updateResourceMetadata2(session, resource);
        }
    }

    /**
     * Sends an HTTP request to the stream URI and copies the label, format and encoding derived
     * from its Content-Type onto the stream. Returns null on success or when skipped (scheme not
     * starting with "http", which still admits https, or port 0), otherwise error text with the
     * URI appended.
     */
    private String probeStreamFormat(Item2 stream) {
        Uri uri = stream.getArtwork().getUri();
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.toLowerCase(Locale.ROOT).startsWith("http")) {
            return null;
        }
        if (uri.getPort() == 0) {
            return null;
        }
        try {
            Item2 resource = createResourceFromUrl(MyStreamsSource.sourceId, uri);
            if (resource == null) {
                return "Error getting string type";
            }
            stream.setLabel(resource.getUrl());
            stream.setCodec(resource.getCodec());
            stream.setEncoding(resource.getEncoding());
        } catch (ResolveException e) {
            return e.getMessage() + ", uri=" + uri.toString();
        }
        return null;
    }

    /**
     * Returns early when isLoaded() is false; otherwise the renderer registered for the item's
     * parent resets it.
     */
    private void checkItemMetadata2(Listing item) {
        if (debugEnabled) {
            Logger2.debug(TAG, "checkItemMetadata(): isMissingMetadata=" + item.isLoaded());
        }
        if (!item.isLoaded()) {
            return;
        }

        RendererRegistry.getRenderer(item.getParent()).resetItem(item);
    }

    /**
     * Runs selection on AsyncTask's shared thread pool, so it may run alongside other tasks.
     * onPostExecute and onCancelled run on the main thread, passing the result (0 if null), or 2
     * on cancellation.
     */
    public void selectPreferredResourceAsync(final Session session, final DeviceCaps request,
                                             final boolean isTranscodingEnabled, final CompletionListener listener) {
        AsyncTask<Void,Void,Integer> selectResourceTask = new AsyncTask<Void,Void,Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return selectPreferredResource3(session, request, isTranscodingEnabled);
            }
            @Override
            protected void onPostExecute(Integer result) {
                listener.onComplete(result == null ? 0 : result.intValue());
            }
            @Override
            protected void onCancelled(Integer result) {
                listener.onComplete(2);
            }
        };
        selectResourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must not run on the main thread. The steps run in a fixed order and later ones can override
     * earlier ones. A user rule may set a transcode and make the session active, which skips
     * normal selection, yet tryTranscode still runs. An exception from preparation is only logged,
     * and selection continues with whatever state exists. The value returned is 0 on every path.
     */
    public int selectPreferredResource3(Session session, DeviceCaps request,
                                      boolean isTranscodingEnabled) {
        if (debugEnabled) {
            Logger2.debug(TAG, "selectPreferredResource()");
        }
        ThreadUtils.assertNotMainThread();
        try {
            if (debugEnabled) {
                Logger2.debug(TAG, "  calling prepareResources()");
            }
            prepareResources2(session, request, isTranscodingEnabled);
        } catch (Exception e) {
            Logger2.error(TAG, "Error in prepareResources: " + e.toString());
        }

        int result = 0;

        // 1. Set user's transcoding options
        session.setAutoplay(false);
        // Autoplay is cleared just before this; only a successful transcode setup, here or in
        // tryTranscode, turns it back on.
        applyUserTranscodeSettings(session, request);

        // 2. Switch to any playable resource
        if (!session.isActive()) {
            if (debugEnabled) {
                Logger2.debug(TAG, "  calling doSelectPreferredResource()");
            }
            result = doSelectPreferredResource2(session, request);
        }

        // 3. Try to transcode if all else fails
        if (tryTranscode(session, request)) {
            result = 0;
        }

        if (session instanceof TrackInfo) {
            Bookmarks.loadPosition(ContentApplication.getAppContext(), (TrackInfo) session);
        }

        // 4. Check the item's metadata
        if (debugEnabled) {
            Logger2.debug(TAG, "  calling checkItemMetadata()");
        }
        checkItemMetadata2(session);
        return result;
    }

    /**
     * Applies a matching user rule before normal selection. Unlike tryTranscode, it requires
     * transcoding to be enabled (limit 2 alone is not enough) and matches rules whatever the
     * selection status. On a match it copies the active resource, retargets it to the rule's
     * format, attaches it to TranscodingRequest devices and marks the session OK with autoplay on.
     * No stream URI is built here; only tryTranscode calls setTranscodeSource.
     */
    private void applyUserTranscodeSettings(Session session, DeviceCaps request) {
        DeviceCaps.ResolvedCaps state = request.getCaps();
        if (!state.enabled) {
            return;
        }

        if (!(session instanceof TrackInfo)) {
            return;
        }

        TranscodedResource transcodeResource = null;
        if (state.settings != null) {
            TranscodeRules.TranscodeRule rule = TranscodeRuleMatcher.findMatchingRule(
                    state.settings, (TrackInfo) session, request, false);
            if (rule != null) {
                transcodeResource = cloneForTranscoding((TrackInfo) session, request);
                if (transcodeResource != null) {
                    applyTranscodeSettings(transcodeResource, rule);
                } else {
                    // No resource to transcode
                    ContentApplication.assertFail();
                }
            }
        }
        if (transcodeResource == null) {
            return;
        }
        if (request instanceof TranscodingRequest) {
            ((TranscodingRequest)request).attachResource((TrackInfo) session, transcodeResource);
        }
        session.notifyChange(transcodeResource, Session.SelectionStatus.OK, "Transcoding", request.getLabel());
        session.setAutoplay(true);
    }

    /**
     * Copies the resource the session would play and clears the fields that describe the source
     * file: size becomes 0 and reader package and mime become null. Metadata is marked COMPLETE,
     * so prepareResources2 skips the copy. The cast requires the active resource to be a
     * TranscodedResource.
     */
    TranscodedResource cloneForTranscoding(TrackInfo session, DeviceCaps request) {
        Item2 activeResource = session.getActive(request.isRestricted());
        if (activeResource == null) {
            ContentApplication.assertFail();
            return null;
        }
        TranscodedResource transcodeResource = ((TranscodedResource)activeResource).copy();
        transcodeResource.setMediaState(Item2.LoadState.COMPLETE);
        transcodeResource.setSize(0);
        transcodeResource.setReaderPackageName(null);
        transcodeResource.setReaderMimeType(null);
        return transcodeResource;
    }

    /**
     * Maps the rule's numeric codes onto the resource: output format 3 is FLAC, 5 MP3 and 6 WAV,
     * and any other code asserts and falls back to MP3. Sample rate, sample size and channels each
     * use 0 to keep the value, other codes to force or cap it. The encoding is read before it is
     * overwritten so that a DSD source can be detected below.
     */
    private void applyTranscodeSettings(Item2 transcodeResource, TranscodeRules.TranscodeRule rule) {
        Codec currentCodec = transcodeResource.getEncoding();
        String transcodeMime;
        FileFormat fileFormat;
        Codec transcodeEncoding;

        switch (rule.getOutputFormat()) {
            case 3:
                fileFormat = FileFormat.FLAC;
                transcodeEncoding = Codec.FLAC;
                transcodeMime = "audio/flac";
                break;
            case 5:
                fileFormat = FileFormat.MP3;
                transcodeEncoding = Codec.MP3;
                transcodeMime = "audio/mpeg";
                break;
            case 6:
                fileFormat = FileFormat.WAV;
                transcodeMime = "audio/wav";
                transcodeEncoding = Codec.PCM;
                break;
            default:
                ContentApplication.assertFail();
                fileFormat = FileFormat.MP3;
                transcodeEncoding = Codec.MP3;
                transcodeMime = "audio/mpeg";
                break;
        }
        transcodeResource.setCodec(fileFormat);
        transcodeResource.setEncoding(transcodeEncoding);
        transcodeResource.setLabel(transcodeMime);

        // A DSD source with no known sample rate starts from 96 kHz before the rate step; e.g.
        // rule code 2 then lowers it to 44.1 kHz.
        if (currentCodec == Codec.DSD && !transcodeResource.getQuality().isPositive()) {
            transcodeResource.setQuality(SampleRate.SR_96000);
        }

        // Odd codes 1 to 7 force a rate; even codes 2 to 8 only lower it. For a 48 kHz source,
        // code 2 gives 44.1 kHz while code 6 keeps 48 kHz.
        switch (rule.getOutputSampleRate()) {
            case 0:
                break;
            case 1:
                transcodeResource.setQuality(SampleRate.SR_44100);
                break;
            case 2:
                lowerSampleRate(transcodeResource, SampleRate.SR_44100);
                break;
            case 3:
                transcodeResource.setQuality(SampleRate.SR_48000);
                break;
            case 4:
                lowerSampleRate(transcodeResource, SampleRate.SR_48000);
                break;
            case 5:
                transcodeResource.setQuality(SampleRate.SR_88200);
                break;
            case 6:
                lowerSampleRate(transcodeResource, SampleRate.SR_88200);
                break;
            case 7:
                transcodeResource.setQuality(SampleRate.SR_96000);
                break;
            case 8:
                lowerSampleRate(transcodeResource, SampleRate.SR_96000);
                break;
            default:
                ContentApplication.assertFail();
                break;
        }

        // Codes 1 and 3 force 16 or 24 bits; 2 and 4 only reduce, e.g. code 4 leaves a 16-bit
        // source at 16.
        switch (rule.getOutputSampleSize()) {
            case 0:
                break;
            case 1:
                transcodeResource.setState(BitDepth.SS_16);
                break;
            case 2:
                lowerSampleSize(transcodeResource, BitDepth.SS_16);
                break;
            case 3:
                transcodeResource.setState(BitDepth.SS_24);
                break;
            case 4:
                lowerSampleSize(transcodeResource, BitDepth.SS_24);
                break;
            default:
                ContentApplication.assertFail();
                break;
        }

        // Codes 1 and 2 force one or two channels through setPriority, the same setter
        // updateResourceMetadata2 uses for the channel count; code 3 caps the count at 2.
        switch (rule.getOutputChannels()) {
            case 0:
                break;
            case 1:
                transcodeResource.setPriority(1);
                break;
            case 2:
                transcodeResource.setPriority(2);
                break;
            case 3:
                applyChannelLimit(transcodeResource, 2);
                break;
            default:
                ContentApplication.assertFail();
                break;
        }
    }

    /**
     * Strict comparison: the rate changes only when the target is lower, and is never raised.
     */
    private void lowerSampleRate(Item2 output, SampleRate outputSampleRate) {
        if (outputSampleRate.getHz() < output.getQuality().getHz()) {
            output.setQuality(outputSampleRate);
        }
    }

    /**
     * Same lower-only rule for bit depth: equal or higher targets leave the current value.
     */
    private void lowerSampleSize(Item2 output, BitDepth outputSampleScheme) {
        if (outputSampleScheme.getBits() < output.getState().getBits()) {
            output.setState(outputSampleScheme);
        }
    }

    /**
     * Reads the current count through getHeight() and writes it through setPriority, and only ever
     * reduces it; e.g. six channels become 2 and a mono source stays at 1.
     */
    private void applyChannelLimit(Item2 output, final int channelLimit) {
        if (channelLimit < output.getHeight()) { // channels
            output.setPriority(channelLimit);
        }
    }

    /**
     * TranscodingRequest devices are handed to tryStart; for other devices the first child with a
     * playable filter is marked OK. Otherwise NO_PLAYABLE_FORMAT_FOUND is reported on the first
     * allowed child, or on the first child if none is allowed, which is the status tryTranscode
     * looks for. With no children only status NONE is set. Returns 0 on every path.
     */
    private int doSelectPreferredResource2(Session session, final DeviceCaps request) {
        List<Item2> candidates = session.getChildren();
        Item2 invalidResource = null;
        if (null != candidates) {
            if (request instanceof TranscodingRequest) {
                if (((TranscodingRequest)request).tryStart(session)) {
                    ContentApplication.checkAssertion(session.getCurrent() != null);
                    return 0;
                }
            } else {
                for (Item2 candidate : candidates) {
                    if (request.findPlayableFilter(candidate) != null) {
                        if (debugEnabled) {
                            Logger2.debug(TAG, "Setting playable audio resource for: "
                                    + session.getTitle() + " to " + candidate.getPath2());
                        }
                        session.notifyChange(candidate,
                                Session.SelectionStatus.OK, "OK", request.getLabel());
                        return 0;
                    }
                }
            }
            for (Item2 candidate : candidates) {
                if (request.isAllowed(candidate)) {
                    invalidResource = candidate;
                    break;
                }
            }
            if (invalidResource == null && candidates.size() > 0) {
                invalidResource = candidates.get(0);
            }
        }
        String msg;
        Session.SelectionStatus code = Session.SelectionStatus.NO_PLAYABLE_FORMAT_FOUND;
        if (invalidResource != null) {
            msg = "Audio format not supported by your playback device";
            // A restricted device gets the extra HTTP Range reason when the chosen resource is not
            // enabled.
            if (request.isRestricted() && !invalidResource.isEnabled()) {
                msg += ": HTTP Range not supported";
            }
            Logger2.error(TAG, msg + ": " + invalidResource.getMime());
            session.notifyChange(invalidResource, code, msg, request.getLabel());
        } else {
            msg = "Could not find a selectable resource";
            Logger2.error(TAG, msg);
            session.setResult(Session.SelectionStatus.NONE, msg);
        }
        return 0;
    }

    /**
     * Carries user-facing text; fromResponse prefers the server's status message and otherwise
     * uses the code, e.g. "Response Code: 503".
     */
    static class ResolveException extends Exception {
        private ResolveException(String detailMessage) {
            super(detailMessage);
        }

        public static ResolveException fromResponse(NetworkUtils2.HttpResponse response) {
            String detailMessage = response.statusMessage;
            if (detailMessage != null) {
                return new ResolveException(detailMessage);
            }
            return new ResolveException("Response Code: " + response.statusCode);
        }
    }

    /**
     * Fetches the URL and builds a remote TranscodedResource from its Content-Type. A status of
     * 300 or higher throws ResolveException. A missing content type, or a non-audio type that
     * isn't a known file format, returns null. The device is only used for a debug check.
     */
    private Item2 createResourceFromUrl(DeviceRecord device, Uri url) throws ResolveException {
        NetworkUtils2.HttpResponse response = NetworkUtils2.fetch(url, 2, 20000, 32, null);

        if (response.statusCode >= 300) {
            throw ResolveException.fromResponse(response);
        }
        if (response.contentType == null) {
            Logger2.error(TAG, "Server did not supply content type: " + url.toString());
            return null;
        }
        MimeType mimeType = MimeType.parse(response.contentType);
        FileFormat fileFormat = FileFormat.fromMimeString(response.contentType);
        if (fileFormat == FileFormat.UNKNOWN &&
                (mimeType == null || !mimeType.getType().equals("audio"))) {
            Logger2.error(TAG, "Not an audio mime-type for playlist location: "
                    + response.contentType + ", " + url.toString());
            return null;
        }
        Codec encoding = Codec.fromFormat(fileFormat);
        // Encoding comes from the file format first and from the MIME type only when that gives
        // UNKNOWN.
        if (encoding == Codec.UNKNOWN && mimeType != null) {
            encoding = Codec.fromMimeType(mimeType);
        }
        String contentType = response.contentType;
        // With Shoutcast or ICY headers the URL path is normalised and AAC is relabelled as ADTS
        // with audio/vnd.dlna.adts; without them the response's type is kept.
        if (!StreamUtils.hasShoutcastNotice(response.headers) &&
                !StreamUtils.hasIcyAudioInfo(response.headers)) {
            if (debugEnabled && device.isStation()) {
                Logger2.error(TAG, "PRS: 799: Not shoutcast or icecast?" + url.toString());
                ContentApplication.setUserId("Not shoutcast? See log");
            }
        } else {
            url = StreamUtils.ensurePath(url);
            if (encoding == Codec.AAC) {
                fileFormat = FileFormat.ADTS;
                contentType = "audio/vnd.dlna.adts";
            }
        }

        TranscodedResource resource = new TranscodedResource(new UriSpec(url, true), contentType);

        resource.setCodec(fileFormat);
        resource.setEncoding(encoding);
        return resource;
    }

    /**
     * Downloads and parses a playlist, then walks its entries. Nested .m3u/.m3u8 URLs recurse with
     * level+1, and other http, https or file URLs become resources through createResourceFromUrl.
     * It stops at the first entry that leaves a value in resourceHolder. Returns null on success
     * or when nothing is found, a sentinel ("HLS", "NOTFOUND") or error text. ResolveException
     * from an entry's fetch propagates to the caller.
     */
    private String parsePlaylist(DeviceRecord device, Uri url,
                                 final FileFormat inputFormat, final int level,
                                 final SyncHolders.ObjectHolder resourceHolder)
            throws ResolveException {

        // The top call uses level 0, so levels 0 through 3 are parsed and a playlist at level 4 is
        // refused.
        if (level > 3) {
            Logger2.error(TAG, "Too many nested m3u files");
            return "Too many nested m3u files";
        }

        Playlist playlist = null;
        String msg = null;

        // M3U8 is read as UTF-8; every other playlist type as ISO-8859-1.
        Charset charset;
        if (inputFormat == FileFormat.M3U8) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = StandardCharsets.ISO_8859_1;
        }
        // Only a playlist that parses with zero items is fetched again, up to 4 attempts with a
        // sleep after each, 10 seconds of waiting at worst. After the last empty attempt the entry
        // walk finds nothing and null is returned.
        int retryCount = 4;
        int i = 0;
        while (i < retryCount) {
            try {
                NetworkUtils2.HttpResponse response =
                        NetworkUtils2.fetchString(url, 2, 20000, 10000, charset);

                String text = response.getText();
                // No body text: a 404 maps to NOTFOUND and any other status to null, which
                // resolveStreamFormat reports as not available.
                if (text == null) {
                    if (response.statusCode == 404) {
                        return "NOTFOUND";
                    }
                    return null;
                }
                playlist = PlaylistParser.parseText(inputFormat, text);
                if (playlist == null) {
                    Logger2.error(TAG, "Failed to parse playlist file: " + url.toString()
                            + "\n" + StringUtils.safeSubstring(text, 0, 50));
                    return "Failed to parse playlist file";
                }
                if (playlist.getItems().size() > 0) {
                    break;  // Exit retry loop
                }
                // Retry again
                if (debugEnabled && i >= retryCount - 1) {
                    ContentApplication.setUserId("Playlist read retry: " + (i+1));
                }
                i++;
                // Wait 1, 2, 3, 4 seconds between attempts
                ThreadUtils.sleepOnBackground(1000 * i);
            } catch (Exception e) {
                Logger2.error(TAG, "Failed to parse playlist file: "
                        + url.toString() + " : " + e);
                return "Failed to parse playlist file: " + e.getMessage();
            }
        }
        if (playlist == null) {
            return null;
        }
        if (playlist.isSegmented()) {
            return "HLS";
        }
        for (Playlist.Item2 item : playlist.getItems()) {
            if (item.sources == null) {
                continue;
            }
            for (Playlist.Source source : item.sources) {
                String location = source.url;
                if (location == null) {
                    continue;
                }
                // Only absolute http, https or file URLs are followed; relative entries are
                // skipped.
                if (!location.matches("^((https?)|(file))://.*$")) {
                    continue;
                }
                FileFormat itemFormat = FileFormat.UNKNOWN;
                // Nesting is detected only from the URL's ending, so "list.m3u?x=1" is treated as
                // a plain resource.
                if (location.endsWith(".m3u")) {
                    itemFormat = FileFormat.M3U;
                } else if (location.endsWith(".m3u8")) {
                    itemFormat = FileFormat.M3U8;
                }
                Uri itemUri = UriUtils.parseUri(location);
                if (itemUri != null) {
                    if (itemFormat.isPlaylist()) {
                        // Recursive call
                        msg = parsePlaylist(device, itemUri, itemFormat, level + 1, resourceHolder);
                    } else {
                        Item2 resource = createResourceFromUrl(device, itemUri);
                        resourceHolder.setValue(resource);
                    }
                    // The holder is shared with nested calls, so a hit at any depth also ends this
                    // level; a null from createResourceFromUrl leaves the walk going.
                    if (resourceHolder.value != null) {
                        return null; // Return the first playlist entry
                    }
                } else {
                    Logger2.error(TAG, "Ignoring unparse-able location: " + location);
                }
            }
        }
        // Returns the message of the last nested call, or null; messages from earlier nested calls
        // are overwritten.
        return msg;
    }

}
