/*
 * Turns a UPnP DIDL item into a playable track for the media library. getChildren converts the
 * item's res entries into TranscodedResource objects, resolving each one's MIME type, URI, size,
 * format, protocol parameters and bitrate. When an audio item yields none, it retries in a more
 * permissive mode. getListeners turns links in the item's description into ArtworkItem entries,
 * and both lists are built on first request under the object's lock and cached. The remaining
 * fields are volatile values written by setResult, notifyChange and setAutoplay and returned by
 * the matching getters.
 */
package app.upnp.audio;

import app.media.DeviceRecord;
import app.media.Item2;
import app.media.MediaLibraryPath;
import app.media.Session.SelectionStatus;
import app.media.Session;
import app.media2.ArtworkItem;
import app.media2.ParentMediaItem;
import app.media2.TranscodedResource;
import app.http.MimeType;
import app.http.UriSpec;
import app.http.UriUtils;
import app.upnp3.UpnpMediaLibrary;
import app.upnp5.DidlFormatter;
import app.util.SyncHolders;
import app.util.XmlTagParser;
import app.media3.MediaLibraryProvider;
import media.format.AudioFormats;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.Item;

import static app.ContentApplication.assertFail;
import static app.util.Logger2.tagFor;
import static app.util.Logger2.warn;

public class UpnpAudioTrack extends BaseDidlItem
        implements Session {

    private static final String LOG_TAG = tagFor(UpnpAudioTrack.class);

    // -- Fields -------------------- //

    private final Item didlItem;
    /**
     * Null until getChildren first builds it; it stays null if the DIDL item has no resource list,
     * so the next call tries again.
     */
    private CopyOnWriteArrayList audioResources;
    /**
     * Null until getListeners first builds it; load forwards to the extras only once it exists.
     */
    private CopyOnWriteArrayList extraResources;
    /**
     * Each volatile field is written and read as a single value; no lock keeps them consistent
     * with one another.
     */
    private volatile Item2 item;
    private volatile boolean enabled;
    private volatile SelectionStatus state = SelectionStatus.NONE;
    private volatile String uri = null;
    private volatile String subUri = null;
    private volatile String label = null;

    // -- Methods -------------------- //

    public UpnpAudioTrack(
            final DeviceRecord deviceRecord,
            final Item didlItem,
            final MediaLibraryPath parentPath,
            final int originIndex,
            final UpnpMediaLibrary.MatchPair matchPair) {
        super(deviceRecord, parentPath, originIndex, matchPair);
        this.didlItem = didlItem;
    }

    /**
     * Runs only under getChildren's lock.
     */
    private void loadResources() {
        if (didlItem.getResources() == null) {
            return;
        }
        for (final Res res : (List<Res>) didlItem.getResources()) {
            addResource(res, false);
        }
        // No results; check if the didlItem is misclassified.
        if (audioResources != null && audioResources.size() == 0 && getDidlObject() instanceof AudioItem) {
            for (final Res res : (List<Res>) didlItem.getResources()) {
                addResource(res, true);
            }
            if (audioResources.size() == 0) {
                // Still empty means no resource had a usable MIME type and a resolvable URI.
                assertFail();
            }
        }
    }

    private void addResource(
            final Res res,
            final boolean isMisclassifiedAlbum) {
        // The list is created here, so it exists after the first pass even when every resource is
        // rejected, which the retry check relies on.
        if (audioResources == null) {
            audioResources = new CopyOnWriteArrayList();
        }
        // The flag is passed as resolveMimeType's onlyAudio argument.
        final String mimeTypeStr = resolveMimeType(
                getDidlObject(),
                res,
                isMisclassifiedAlbum);
        if (mimeTypeStr == null) {
            // Not a usable resource.
            return;
        }
        final String uriString = res.getValue();
        if (TextUtils.isEmpty(uriString)) {
            warn(LOG_TAG, "uriString==null");
            assertFail();
            return;
        }
        final Uri uri = Uri.parse(uriString);
        if (uri == null) {
            warn(LOG_TAG, "uriString parse error: " + uriString);
            assertFail();
            return;
        }
        // A URI the library cannot resolve is dropped with a warning only, unlike the empty-URI
        // case.
        final UriSpec uriSpec = UpnpMediaLibrary.resolveUri(
                uri,
                getCallback());
        if (uriSpec == null) {
            warn(LOG_TAG, "failed to get UriEx for uriString=" + uriString);
            return;
        }
        final TranscodedResource resource = new TranscodedResource(
                uriSpec,
                mimeTypeStr);
        {
            final Long fileSizeLong = res.getSize();
            // Missing or non-positive sizes leave the resource's size unset.
            if (fileSizeLong != null && fileSizeLong > 0) {
                resource.setSize(fileSizeLong);
            }
        }
        // Runs after the resource holds its URI, since the format may be derived from that URI's
        // extension.
        applyMimeType(resource, mimeTypeStr);

        {
            // This gives us dlna.org_op etc.
            applyProtocolInfo(resource, res.getProtocolInfo() != null ? res.getProtocolInfo().getAdditionalInfo() : null);
        }

        // Bit depth and sample rate are always passed on; the channel count is set only when
        // positive.
        resource.setState(AudioFormats.BitDepth.fromLong(res.getBitsPerSample()));
        resource.setQuality(AudioFormats.SampleRate.fromLong(res.getSampleFrequency()));
        final Long numChannels = res.getNrAudioChannels();
        if (numChannels != null && numChannels > 0) {
            resource.setPriority(numChannels.intValue());
        }
        // A resource accepted under the audio/unknown fallback takes the MIME type of the codec
        // chosen by applyMimeType, if that codec has one.
        if ("audio/unknown".equals(mimeTypeStr)) {
            final String contentFormat = resource
                    .getCodec()
                    .getMimeType();
            if (contentFormat != null) {
                resource.setMimeType(contentFormat);
            }
        }
        {
            // Bytes per second; values that already look like bit/s or kbit/s are taken as such.
            Long numBytes = res.getBitrate();
            // Examples: 16000 becomes 128000 bits, giving 128; 256000 times 8 exceeds 320000, so
            // 256000 is kept, giving 256; 192 times 8 is 1536, and since 192 is at most 320 it
            // becomes 192000, giving 192.
            if (numBytes != null && numBytes > 0) {
                long refinedBitrate = numBytes * 8;
                if (refinedBitrate > 320_000) {
                    refinedBitrate = numBytes;
                } else if (numBytes <= 320) {
                    refinedBitrate = numBytes * 1000;
                }
                // The stored value is the bit count divided by 1000, truncated.
                final int bitsPerSecond = (int)(refinedBitrate / 1000);
                resource.setBitRate(bitsPerSecond);
            }
        }
        audioResources.add(resource);
    }

    private void applyMimeType(
            final TranscodedResource resource,
            final String mimeTypeStr) {
        resource.setMimeType(mimeTypeStr);
        final AudioFormats.FileFormat fileFormat =
                AudioFormats.FileFormat.fromMimeString(mimeTypeStr);

        final AudioFormats.FileFormat finalFileFormat;
        // An unrecognised MIME type falls back to the extension of the URI string reached through
        // the resource's getArtwork.
        if (fileFormat == AudioFormats.FileFormat.UNKNOWN) {
            final String uriString = resource.getArtwork().getUri().toString();
            final AudioFormats.FileFormat fileFormat2 =
                    AudioFormats.FileFormat.fromExtension(uriString);
            finalFileFormat = fileFormat2;
        } else {
            finalFileFormat = fileFormat;
        }
        // The codec is derived from whichever format was chosen, so both setters receive matching
        // values.
        final AudioFormats.Codec codec = AudioFormats.Codec.fromFormat(finalFileFormat);
        resource.setCodec(finalFileFormat);
        resource.setEncoding(codec);
    }

    private void applyProtocolInfo(
            final TranscodedResource resource,
            final String protoInfo) {
        if (TextUtils.isEmpty(protoInfo)) {
            return;
        }
        // Example: "DLNA.ORG_OP=01;DLNA.ORG_CI=0" gives keys dlna.org_op and dlna.org_ci with
        // values 01 and 0; parts with no '=' or with several are ignored, and values are not
        // trimmed.
        final String[] parts = protoInfo.split(";");
        for (final String part : parts) {
            final String[] subParts = part.split("=");
            if (subParts.length == 2) {
                applyProtocolParam(
                        resource,
                        subParts[0].trim().toLowerCase(Locale.US),
                        subParts[1]);
            }
        }
        // The whole string is stored, not a single parameter, unless it is the wildcard "*".
        if (!protoInfo.equals("*")) {
            resource.setAlbum(protoInfo);
        }
    }

    private void applyProtocolParam(
            final TranscodedResource resource,
            final String key,
            final String value) {
        // Only the dlna.org_op key is acted on; any other key has no effect.
        switch (key) {
            case "dlna.org_op": {
                if (value.length() > 1) {
                    // Example: "01" sets replay gain to true and "10" to false; a one-character
                    // value, or a second character other than 0 or 1, changes nothing.
                    final char paramName = value.charAt(1);
                    if (paramName == '0' || paramName == '1') {
                        resource.setReplayGain(paramName == '1');
                    }
                }
            }
        }
    }

    /**
     * Always returns a list, empty when there is no description.
     */
    private CopyOnWriteArrayList parseExtraResources() {
        final CopyOnWriteArrayList list = new CopyOnWriteArrayList();
        final String description = getDescription();
        if (description == null) {
            return list;
        }
        // Links in the description become extra resources.
        for (final XmlTagParser.XmlTag tag : (List<XmlTagParser.XmlTag>) XmlTagParser.parseTags("a", description)) {
            final String href = (String) tag.attributes.get("href");
            if (!TextUtils.isEmpty(href)) {
                String title = tag.content;
                // A link without text uses its href as the title.
                if (TextUtils.isEmpty(title)) {
                    title = href;
                }
                String mimeTypeStr = (String) tag.attributes.get("type");
                // Without a type attribute the MIME type comes from the href's file extension;
                // links whose type stays empty are skipped.
                if (TextUtils.isEmpty(mimeTypeStr)) {
                    final String extension = UriUtils.getFileExtension(href);
                    if (!TextUtils.isEmpty(extension)) {
                        mimeTypeStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
                if (Uri.parse(href) != null && !TextUtils.isEmpty(mimeTypeStr)) {
                    final UriSpec uriSpec = UpnpMediaLibrary.resolveUri(
                            Uri.parse(href),
                            getCallback());
                    if (uriSpec != null) {
                        list.add(new ArtworkItem(uriSpec, mimeTypeStr, title));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Starts from the protocol info's content format, kept as is when it begins with audio/L16.
     * Otherwise it is lowercased, supported formats get their canonical type, and a still
     * non-audio type is replaced from the URI; "*" becomes audio/unknown for audio items. Returns
     * null for album.thumb, unparsable types and, unless onlyAudio is set, non-audio types.
     */
    static String resolveMimeType(
            final DIDLObject didlObject,
            final Res res,
            final boolean onlyAudio) {
        final String protocolMimeTypeStr = res.getProtocolInfo() != null ? res.getProtocolInfo().getContentFormat() : null;
        String mimeTypeStr = protocolMimeTypeStr;
        if (mimeTypeStr == null || TextUtils.isEmpty(mimeTypeStr)) {
            warn(LOG_TAG, "Missing mime-type or protocol info: " + res.getValue());
            mimeTypeStr = "";
        }
        // Checked before lowercasing, so this prefix keeps its original case, parameters included.
        if (mimeTypeStr.startsWith("audio/L16")) {
            return mimeTypeStr;
        }
        String mimeTypeStr2 = mimeTypeStr.toLowerCase();
        if (!mimeTypeStr2.startsWith("audio/")) {
            final AudioFormats.FileFormat fileFormat =
                    AudioFormats.FileFormat.fromMimeString(mimeTypeStr2);
            // A supported format's own MIME type replaces the string; one with no MIME type fails
            // the assertion and leaves the string unchanged.
            if (fileFormat.isSupported()) {
                final String fixedMimeTypeStr = fileFormat.getMimeType();
                if (fixedMimeTypeStr != null) {
                    mimeTypeStr2 = fixedMimeTypeStr;
                } else {
                    assertFail();
                }
            }
        }
        final String mimeTypeStr3;
        if (!mimeTypeStr2.startsWith("audio/")) {
            // Thumbnail resources are dropped before any fallback is tried.
            if ("album.thumb".equals(mimeTypeStr2)) {
                return null;
            }
            // Fallback, in case the protocol info has no usable mime type.
            final String fallbackMimeTypeStr = MimeType.getMimeTypeFromUri(UriUtils.parseUri(res.getValue()));
            mimeTypeStr3 = fallbackMimeTypeStr != null ? fallbackMimeTypeStr : mimeTypeStr2;
        } else {
            mimeTypeStr3 = mimeTypeStr2;
        }
        String mimeTypeStr4 = mimeTypeStr3;
        // Example: "*" on an AudioItem whose URI gives no type becomes audio/unknown, which
        // addResource then replaces with the codec's type.
        if ("*".equals(mimeTypeStr3) && didlObject instanceof AudioItem) {
            mimeTypeStr4 = "audio/unknown";
        }
        final MimeType mimeType = MimeType.parse(mimeTypeStr4);
        if (mimeType == null) {
            warn(LOG_TAG, "Unexpected mimeTypeStr: " + mimeTypeStr4);
            return null;
        }
        if (!mimeTypeStr4.startsWith("audio/")) {
            // loadResources' second pass sets this flag, so there non-audio entries are kept with
            // a warning.
            if (onlyAudio) {
                warn(LOG_TAG, "Including non-audio resource with mimeTypeStr=" + protocolMimeTypeStr);
            } else {
                warn(LOG_TAG, "Ignoring resource with mimeTypeStr=" + protocolMimeTypeStr);
                return null;
            }
        }
        return mimeTypeStr4;
    }

    @Override
    public void load(
            final MediaLibraryProvider mediaLibraryProvider,
            final SyncHolders.ObjectRef hookRef) {
        super.load(mediaLibraryProvider, hookRef);
        SessionUtils.dispatchUpdate(
                mediaLibraryProvider,
                this,
                hookRef);
        // Checking the field rather than calling getListeners keeps load from triggering the
        // description parse; getListeners then just returns the cached list.
        if (extraResources != null) {
            for (final Object extraResource : getListeners()) {
                ((Item2) extraResource).load(
                        mediaLibraryProvider,
                        hookRef,
                        false);
            }
        }
    }

    @Override
    protected DIDLObject getDidlObject() {
        return didlItem;
    }

    @Override
    public void setResult(
            final SelectionStatus event,
            final String uri) {
        this.state     = event;
        // Leaves item and label untouched, whereas notifyChange replaces all four values.
        this.uri       = uri;
    }

    @Override
    public void notifyChange(
            final Item2 item,
            final SelectionStatus status,
            final String token,
            final String userId) {
        this.item   = item;
        this.state  = status;
        this.uri    = token;
        this.label  = userId;
    }

    /**
     * Synchronized so concurrent first calls parse the description only once.
     */
    @Override
    public synchronized CopyOnWriteArrayList getListeners() {
        if (extraResources == null) {
            extraResources = parseExtraResources();
        }
        return extraResources;
    }

    @Override
    public String getToken() {
        return uri;
    }

    @Override
    public String getLabel() {
        return DidlFormatter.describeItem(didlItem)
                + DidlFormatter.formatXml(getSourceTag());
    }

    /**
     * Shares the lock with setAudioResources, so a lazy load cannot interleave with a replacement
     * list being set.
     */
    @Override
    public synchronized CopyOnWriteArrayList getChildren() {
        if (audioResources == null) {
            loadResources();
        }
        return audioResources;
    }

    @Override
    public Item2 getActive(
            final boolean includeExtras) {
        return SessionUtils.findPlayable(this, includeExtras);
    }

    @Override
    public boolean isActive() {
        return enabled;
    }

    @Override
    public String getSortKey() {
        // Sorts by the DIDL creator field as it is, with no fallback.
        return didlItem.getCreator();
    }

    @Override
    public SelectionStatus getResult() {
        return state;
    }

    @Override
    public String getResourceDeviceId() {
        return label;
    }

    @Override
    public void setAutoplay(
            final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getTitle() {
        return didlItem.getTitle();
    }

    @Override
    public String getRequestId() {
        return ParentMediaItem.resolveAlbumName(this);
    }

    @Override
    public String getErrorMessage() {
        return subUri;
    }

    /**
     * A list set here is returned by getChildren as is, and the DIDL resources are then never
     * loaded.
     */
    public synchronized void setAudioResources(
            final CopyOnWriteArrayList audioResources) {
        this.audioResources = audioResources;
    }

    @Override
    public Item2 getCurrent() {
        return item;
    }

}
