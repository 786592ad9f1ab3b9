/*
 * Persists media library state in shared preferences and converts tracks to and from media-session
 * metadata. Known devices live as one JSON object under MediaLibrary.DEVICES, keyed by device id
 * string, each holding a name, a description, an enabled flag, a last-updated string and a folders
 * object. readDevices and writeDevice parse and rewrite that whole string on every call.
 * saveSelectedDevice, saveDevice and removeDevice increment MediaLibrary.UPDATE_ID through
 * bumpUpdateId, so readers can detect changes; sort orders use a separate preferences file and
 * leave the counter alone. buildMetadata packs a TrackInfo under custom _CM_ keys, which
 * getAlbumArtUrl and isSameTrack read back.
 */
package app.media3;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ContentApplication;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Item2;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media.MediaSource;
import app.media.Playable;
import app.media.TrackInfo;
import app.media2.ContainerItem;
import app.media2.DeviceEntryImpl;
import app.media2.DeviceLookup;
import app.player.Bookmarks;
import app.player.RendererRegistry;
import app.playlist.EntityDecoder;
import app.playlist.EntityEncoder;
import app.util.LongParser;
import app.util.PrefsHelper;
import media.format.AudioFormats;
import media.library.MediaStoreProvider;

public abstract class MediaLibraryHelper {

    /**
     * Stores the id's string form, which getSelectedDevice parses back with DeviceLookup.parse,
     * then bumps the update counter.
     */
    public static void saveSelectedDevice(Context context, DeviceRecord value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("MediaLibrary.SELECTED_DEVICE",value.toString()).apply();
        bumpUpdateId(context);
    }

    /**
     * Sort orders live in their own preferences file keyed by Browsable.getKey(); getSortOrder
     * reads the same key, and no update counter is bumped.
     */
    public static void saveSortOrder(Context context, Browsable value, String sortOrder) {
        SharedPreferences prefs = PrefsHelper.getPrefs(context, "medialibrarysort");
        prefs.edit().putString(value.getKey(),sortOrder).apply();
    }

    /**
     * Standard keys carry id, title, album, genre and artist, and _CM_ keys carry art, media URI,
     * MIME text, the playing-from label and flags. trackInfo.getParent() must be non-null, because
     * the radio-station flag dereferences it.
     */
    public static MediaMetadataCompat buildMetadata(TrackInfo trackInfo,
                                                    String playingFrom,
                                                    boolean isGapless,
                                                    String artworkUri) {

        String smallArtUri = null;
        String largeArtUri = null;
        if (artworkUri != null) {
            // An explicit artwork URI is used for both sizes.
            smallArtUri = artworkUri;
            largeArtUri = artworkUri;
        } else {
            // Without an explicit URI, small art comes from getImage and large art from getCover;
            // either stays null when absent, and getAlbumArtUrl later falls back to the other
            // size.
            final UriSpec smallArt = trackInfo.getImage();
            if (smallArt != null) smallArtUri = smallArt.getUri().toString();
            final UriSpec largeArt = trackInfo.getCover();
            if (largeArt != null) largeArtUri = largeArt.getUri().toString();
        }

        final Playable playable = trackInfo.getCurrent();
        final String mediaUri;
        final String mimeType;
        // With no current playable, both the media URI key and the MIME key are stored as null.
        if (playable != null) {
            final UriSpec m = playable.getArtwork();
            mediaUri = m != null ? m.getUri().toString() : null;
            mimeType = playable.getUrl();
        } else {
            mediaUri = null;
            mimeType = null;
        }

        // Duration is getTimestamp() times 1000, so 215 becomes 215000. MediaMetadataCompat has no
        // boolean values, so flags are stored as 1L or 0L. The bookmarkable flag is 1 only when
        // getYear() returns exactly 1.
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, trackInfo.getFilter())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackInfo.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackInfo.getAlbumName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, trackInfo.getTimestamp() * 1000L)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, trackInfo.getGenre())
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackInfo.getDurationMs())
                .putString("_CM_KEY_PLAYING_FROM_", playingFrom)

                .putString("_CM_MEDIA_URI_", mediaUri)
                .putString("_CM_MIME_TYPE_", mimeType)
                .putString("_CM_SMALL_ALBUM_ART_URI_", smallArtUri)
                .putString("_CM_LARGE_ALBUM_ART_URI_", largeArtUri)

                .putLong("_CM_IS_RADIO_STATION_", trackInfo.getParent().isStation() ? 1L : 0L)
                .putLong("_CM_IS_GAPLESS_", isGapless ? 1L : 0L)
                .putLong("_CM_IS_XCODING_", trackInfo.isExplicit() ? 1L : 0L)
                .putLong("_CM_IS_BOOKMARKABLE_", trackInfo.getYear() != 1 ? 0L : 1L);

        // Artist is the subtitle only for downloaded tracks that have one; otherwise the sort key
        // is used, even when that is null.
        if (trackInfo.isDownloaded() && trackInfo.getSubtitle() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getSubtitle());
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getSortKey());
        }

        return builder.build();
    }

    /**
     * Rebuilds the device map keyed by the same strings used as JSON keys, which getDevice matches
     * against deviceId.toString(). Entries whose key DeviceLookup.parse rejects are skipped. A
     * JSONException from any malformed entry aborts the whole read and is handled in getDevices.
     */
    private static Map readDevices(Context context) throws JSONException {
        Map map = new HashMap();

        JSONObject devices = loadDevicesJson(context);
        Iterator i = devices.keys();
        while (i.hasNext()) {
            String uuid = (String) i.next();
            JSONObject deviceJson = devices.getJSONObject(uuid);

            String name = deviceJson.getString("name");
            if (name == null) {
                ContentApplication.assertFail();
                name = "UNKNOWN";
            }

            String desc = deviceJson.getString("desc");
            if (desc == null) {
                ContentApplication.assertFail();
                desc = "UNKNOWN";
            }

            // isconf becomes the entry's enabled flag; writeDevice fills this key from
            // isVisible().
            boolean isConfigured = deviceJson.getBoolean("isconf");

            DeviceLookup deviceId = DeviceLookup.parse(uuid);
            if (deviceId != null) {
                MediaSource entry = new DeviceEntryImpl(deviceId, name, desc);
                entry.setEnabled(isConfigured);

                readFolders(entry, deviceJson);

                // lst is optional and stored as decimal text; LongParser is given 0 as its
                // fallback value.
                if (deviceJson.has("lst")) {
                    String lastUpdated = deviceJson.getString("lst");
                    entry.setLastUpdated(LongParser.parseLong(lastUpdated, 0L));
                }

                map.put(uuid,entry);
            }
        }
        return map;
    }

    /**
     * Read-modify-write of the whole device JSON. The entry is merged into its existing object
     * keyed by getRootItem().toString(), so stored keys this method does not set survive. The full
     * string is then saved with apply().
     */
    private static void writeDevice(Context context, MediaSource entry) throws JSONException {
        JSONObject devices = loadDevicesJson(context);
        JSONObject deviceJson = getOrCreateObject(devices,entry.getRootItem().toString());

        deviceJson.put("name",entry.getName());
        deviceJson.put("desc",entry.getDescription());
        deviceJson.put("isconf",entry.isVisible());
        // Stored as a string so readDevices can parse it back through LongParser.
        deviceJson.put("lst",""+entry.getLastUpdated());

        writeFolders(deviceJson,entry);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String updated = devices.toString();
        prefs.edit().putString("MediaLibrary.DEVICES",updated).apply();
    }

    /**
     * The default text {} yields an empty object when nothing is stored. Each call returns a fresh
     * parse, so edits persist only when the caller writes the object back.
     */
    private static JSONObject loadDevicesJson(Context context) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString("MediaLibrary.DEVICES", "{}");

        JSONTokener tokener = new JSONTokener(json);

        return (JSONObject)tokener.nextValue();
    }

    /**
     * Returns the existing child, or attaches a new empty one, so later put calls on it change the
     * parent tree in place.
     */
    private static JSONObject getOrCreateObject(JSONObject parentObject, String childName) throws JSONException {
        JSONObject jsonObject = null;
        if (parentObject.has(childName)) {
            jsonObject = parentObject.getJSONObject(childName);
        } else {
            jsonObject = new JSONObject();
            parentObject.put(childName,jsonObject);
        }
        return jsonObject;
    }

    /**
     * Serialises the listing with the app version code through EntityEncoder and stores it as a
     * byte array; readArtwork reverses this with EntityDecoder.
     */
    public static void putArtwork(Listing listing, Bundle result, String propertyName) {
        ByteBuffer byteBuffer = EntityEncoder.encode(ContentApplication.getVersionCode(), listing);
        // remaining() counts from the buffer's current position, so only the bytes not yet read
        // are copied.
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        result.putByteArray(propertyName, bytes);
    }

    /**
     * Returns null when the item passes, otherwise a reason. The container must be FLAC, WAV, MP4
     * or MP3. Sample rate, bit depth and channel count must all be known. The raw rate must not
     * exceed maxBitrate: for example, 44100 Hz × 16 bits × 2 channels gives 1,411,200.
     */
    public static String validateAudioFormat(Item2 playable) {
        if (playable.getCodec() != AudioFormats.FileFormat.FLAC && playable.getCodec() != AudioFormats.FileFormat.WAV && playable.getCodec() != AudioFormats.FileFormat.MP4 && playable.getCodec() != AudioFormats.FileFormat.MP3)
            return "not FLAC or WAV or MP3 or AAC";
        long maxBitrate = BaseApplication.getInstance2().getStartupTime();
        AudioFormats.SampleRate sampleRate = playable.getQuality();
        if (!sampleRate.isPositive())
            return "Unknown sample rate";
        AudioFormats.BitDepth bitDepth = playable.getState();
        if (!bitDepth.isPositive())
            return "Unknown sample size";
        int channels = playable.getHeight();
        if (channels <= 0)
            return "Unknown number of channels";
        long bitRate = sampleRate.getHz() * bitDepth.getBits() * channels;
        // Only after the rate test passes: MP3, and MP4 only when encoded as AAC, must also report
        // a positive getSize().
        if (bitRate > maxBitrate)
            return "Max bitrate exceeded. Actual="+bitRate+", Max="+maxBitrate;
        else if ((playable.getCodec() == AudioFormats.FileFormat.MP3
                  || playable.getCodec() == AudioFormats.FileFormat.MP4 && playable.getEncoding() == AudioFormats.Codec.AAC)
                && playable.getSize() <= 0)
            return "Missing gapless metadata";
        return null;
    }

    /**
     * Checks in order: downloaded tracks, resumable bookmarks, a missing current item, then the
     * format check. Null means no reason was found.
     */
    public static String getPlaybackError(TrackInfo trackInfo) {
        if (trackInfo.isDownloaded()) {
            return "Audio broadcast";
        }
        final Context context = ContentApplication.getAppContext();
        if (Bookmarks.canResume(context, trackInfo)) {
            return "Bookmarked";
        }
        final Item2 playable = trackInfo.getCurrent();
        if (playable == null) return "No playable resource";
        return MediaLibraryHelper.validateAudioFormat(playable);
    }

    /**
     * Never returns null. A JSON failure fires the assertion hook and yields an empty map, so
     * callers cannot tell a parse failure from having no devices.
     */
    public static Map getDevices(Context context) {
        Map devices = null;
        try {
            devices = readDevices(context);
        } catch (JSONException e) {
            ContentApplication.assertFail();
            e.printStackTrace();
            devices = new HashMap();
        }
        return devices;
    }

    /**
     * A folder is added only when it has a name and both idpath and titlepath parse to paths. An
     * empty name becomes [Name?]. The folder keys become the group keys that writeFolders writes
     * back.
     */
    private static void readFolders(MediaSource entry, JSONObject deviceJson) throws JSONException {
        if (!deviceJson.has("folders")) return;

        JSONObject foldersJson = deviceJson.getJSONObject("folders");

        Iterator i = foldersJson.keys();
        while (i.hasNext()) {
            String id = (String) i.next();
            JSONObject folderJson = foldersJson.getJSONObject(id);

            String name = null;
            if (folderJson.has("name")) {
                name = folderJson.getString("name");
            }

            MediaLibraryPath folderId = readPath(folderJson,"idpath");
            MediaLibraryPath folderPath = readPath(folderJson,"titlepath");

            if (name != null && folderId != null && folderPath != null) {

                if (TextUtils.isEmpty(name)) {
                    name = "[Name?]";
                }
                String key = id;
                DeviceEntryImpl.GroupEntry groupEntry =
                        new DeviceEntryImpl.GroupEntry(name, folderId, folderPath);
                entry.addGroup(key, groupEntry);
            }
        }
    }

    /**
     * Writes each group under its key in the existing folders object, so folders stored earlier
     * but missing from entry.getItems() remain. A key with no matching group fires the assertion
     * hook.
     */
    private static void writeFolders(JSONObject deviceJson, MediaSource entry) throws JSONException {
        JSONObject foldersJson = getOrCreateObject(deviceJson,"folders");

        Set<String> groups = entry.getItems();
        for (String key : groups) {
            MediaSource.Group group = entry.findGroup(key);
            if (group != null) {
                writeFolder(foldersJson, key, group);
            } else {
                ContentApplication.assertFail();
            }
        }
    }

    private static void writeFolder(JSONObject foldersJson, String id,
                                    MediaSource.Group folder) throws JSONException {
        JSONObject folderJson = getOrCreateObject(foldersJson,id);
        folderJson.put("name",folder.getName());

        putPath(folderJson,"idpath", folder.getPath());
        putPath(folderJson,"titlepath", folder.getLocation());
    }

    /**
     * A null path puts a null value, which org.json's put treats as removing the key, so readPath
     * later returns null for it.
     */
    private static void putPath(JSONObject jsonObject, String propertyName,
                                MediaLibraryPath path) throws JSONException {
        String pathText = path == null ? null : path.getFullPath();
        jsonObject.put(propertyName,pathText);
    }

    /**
     * A missing key and an empty string both give null; otherwise MediaLibraryPath.parse decides.
     */
    private static MediaLibraryPath readPath(JSONObject jsonObject, String propertyName) throws JSONException {
        MediaLibraryPath result = null;
        if (jsonObject.has(propertyName)) {
            String s = jsonObject.getString(propertyName);
            if (!TextUtils.isEmpty(s)) {
                result = MediaLibraryPath.parse(s);
            }
        }
        return result;
    }

    /**
     * The counter is bumped only after the write succeeds. On a JSON failure nothing is saved,
     * because the preferences write is the last step of writeDevice.
     */
    public static void saveDevice(Context context, MediaSource entry) {
        try {
            writeDevice(context,entry);
            bumpUpdateId(context);
        } catch (JSONException e) {
            ContentApplication.assertFail();
            e.printStackTrace();
        }
    }

    /**
     * Bumps the counter even when the id was not stored.
     */
    public static void removeDevice(Context context, DeviceRecord deviceId) {
        try {
            String uuid = deviceId.toString();
            JSONObject devices = loadDevicesJson(context);
            if (devices.has(uuid)) {
                devices.remove(uuid);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit().putString("MediaLibrary.DEVICES",devices.toString()).apply();
            }
            bumpUpdateId(context);
        } catch (JSONException e) {
            ContentApplication.assertFail();
            e.printStackTrace();
        }
    }

    /**
     * Parses the whole stored JSON on every call.
     */
    public static MediaSource getDevice(Context context, DeviceRecord deviceId) {
        if (deviceId == null) return null;
        Map devices = getDevices(context);
        return (MediaSource)devices.get(deviceId.toString());
    }

    /**
     * Reads 0 when the counter has never been bumped.
     */
    public static long getUpdateId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("MediaLibrary.UPDATE_ID",0);
    }

    /**
     * A stored UPNP selection that is no longer among the saved devices is dropped. A missing,
     * unparsable or dropped selection falls back to the media store provider id and saves it. This
     * getter may therefore write preferences and bump the update counter.
     */
    public static DeviceRecord getSelectedDevice(Context context) {
        DeviceRecord selected = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedString = prefs.getString("MediaLibrary.SELECTED_DEVICE",null);
        if (selectedString != null) {
            selected = DeviceLookup.parse(selectedString);

            if (selected != null && selected.matchesType("UPNP")
                    && getDevice(context, selected) == null) {
                selected = null;
            }
        }
        if (selected == null) {
            selected = MediaStoreProvider.providerId;
            saveSelectedDevice(context,selected);
        }
        return selected;
    }

    /**
     * Resolves the renderer for the current selection, which getSelectedDevice may reset first.
     */
    public static MediaLibraryProvider getBrowser(Context context) {
        DeviceRecord deviceId = getSelectedDevice(context);
        return RendererRegistry.getRenderer(deviceId);
    }

    /**
     * Returns null for a null bundle or a missing key; otherwise decodes the bytes written by
     * putArtwork.
     */
    public static Listing readArtwork(Bundle extras, String key) {
        if (extras == null) return null;
        byte[] bytes = extras.getByteArray(key);
        return  bytes != null ? EntityDecoder.decode(ByteBuffer.wrap(bytes)) : null;
    }

    /**
     * Falls back to the string default when no order was saved for this key.
     */
    public static String getSortOrder(Context context, Browsable browsable) {
        SharedPreferences prefs = PrefsHelper.getPrefs(context, "medialibrarysort");
        String result = prefs.getString(browsable.getKey(), null);
        return result != null ? result : "default";
    }

    /**
     * Read, increment, write: a stored 4 becomes 5. apply() updates the in-memory preferences at
     * once, so the next getUpdateId already sees 5.
     */
    public static void bumpUpdateId(Context context) {
        long updateId = getUpdateId(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("MediaLibrary.UPDATE_ID",updateId + 1).apply();
    }

    public static Uri getAlbumArtUri(MediaMetadataCompat metadata, boolean large) {
        String uri = getAlbumArtUrl(metadata,large);
        return UriUtils.parseUri(uri);
    }

    /**
     * Prefers the requested size and falls back to the other, and empty strings count as missing.
     * With large=true, large "" and small "s.jpg", the result is "s.jpg". If both are empty, the
     * result is null.
     */
    public static String getAlbumArtUrl(MediaMetadataCompat metadata, boolean large) {

        final String key1 = large ? "_CM_LARGE_ALBUM_ART_URI_" : "_CM_SMALL_ALBUM_ART_URI_";
        final String key2 = large ? "_CM_SMALL_ALBUM_ART_URI_" : "_CM_LARGE_ALBUM_ART_URI_";

        String result = metadata.getString(key1);
        if (result == null || result.isEmpty()) {
            result = metadata.getString(key2);
            if (result != null && result.isEmpty()) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Two nulls are equal, and one null differs. Otherwise each listed string key must match under
     * TextUtils.equals, which treats two nulls as equal. The small art URI and the other _CM_IS_
     * flags are not compared, so changes to them alone leave the tracks equal.
     */
    public static boolean isSameTrack(MediaMetadataCompat lastTrack, MediaMetadataCompat trackInfo) {
        if (lastTrack == null && trackInfo == null) {
            return true;
        } else if (lastTrack == null || trackInfo == null) {
            return false;
        }

        if (!android.text.TextUtils.equals(lastTrack.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID),trackInfo.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
            return false;
        }

        if (!android.text.TextUtils.equals(lastTrack.getString(MediaMetadataCompat.METADATA_KEY_TITLE),trackInfo.getString(MediaMetadataCompat.METADATA_KEY_TITLE))) {
            return false;
        }
        if (!android.text.TextUtils.equals(lastTrack.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),trackInfo.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))) {
            return false;
        }
        if (!android.text.TextUtils.equals(lastTrack.getString(MediaMetadataCompat.METADATA_KEY_ALBUM),trackInfo.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))) {
            return false;
        }
        if (!android.text.TextUtils.equals(lastTrack.getString(MediaMetadataCompat.METADATA_KEY_GENRE),trackInfo.getString(MediaMetadataCompat.METADATA_KEY_GENRE))) {
            return false;
        }
        if (!android.text.TextUtils.equals(lastTrack.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI),trackInfo.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))) {
            return false;
        }
        if (!android.text.TextUtils.equals(lastTrack.getString("_CM_KEY_PLAYING_FROM_"),trackInfo.getString("_CM_KEY_PLAYING_FROM_"))) {
            return false;
        }

        if (!TextUtils.equals(lastTrack.getString("_CM_MEDIA_URI_"),trackInfo.getString("_CM_MEDIA_URI_"))) {
            return false;
        }
        if (!TextUtils.equals(lastTrack.getString("_CM_MIME_TYPE_"),trackInfo.getString("_CM_MIME_TYPE_"))) {
            return false;
        }
        if (!TextUtils.equals(lastTrack.getString("_CM_LARGE_ALBUM_ART_URI_"),trackInfo.getString("_CM_LARGE_ALBUM_ART_URI_"))) {
            return false;
        }

        // getLong returns 0 for a missing key, so an absent value equals an explicit 0.
        if (lastTrack.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != trackInfo.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            return false;
        }
        if (lastTrack.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) != trackInfo.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)) {
            return false;
        }
        if (lastTrack.getLong("_CM_IS_GAPLESS_") != trackInfo.getLong("_CM_IS_GAPLESS_")) {
            return false;
        }
        return true;
    }

    /**
     * The container's id is the leaf of the group's id path, and its parent path is that path's
     * parent. An empty leaf trips the assertion check and returns null.
     */
    public static Browsable createFolderItem(DeviceRecord deviceId, MediaSource.Group group) {
        String id = group.getPath().getLeafName();
        if (TextUtils.isEmpty(id)) {
            ContentApplication.checkAssertion(!TextUtils.isEmpty(id));
            return null;
        }
        ContainerItem result = new ContainerItem(deviceId, id, 1, group.getName());
        result.setParentPath(group.getPath().getParentPath());
        return result;
    }
}
