/*
 * Fetches station and genre listings from a JSON directory service and turns them into browse
 * results for the media library. Every request goes through requestJson, which adds hashed
 * identity headers and turns HTTP or service errors into exceptions. The public getters catch
 * those exceptions and return an error BrowseResult instead of throwing. Request URIs come from
 * buildUri, using a path that SignatureHasher decodes from fixed fragments and key values, plus
 * paging and sort parameters. parseStations turns station responses into playable items.
 * parseGenres fetches the genre tree once, stores it in genres and genreStations, and later calls
 * reuse it.
 */
package app.stations;

import com.evdelin.app.upnpcast.R;
import app.media.Listing;
import app.media.DeviceRecord;

import android.net.Uri;

import app.ads.DelimitedPair;

import app.http.NetworkUtils2;
import app.http.UriSpec;
import app.http.UriUtils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.media3.MediaLibraryProvider;
import app.media3.PreferencesStore;

import app.util.HostKey;
import app.util.HostParts;
import app.util.SignatureHasher;
import app.util.StringUtils;
import app.util.JsonUtils;

import app.ContentApplication;
import app.keys.Keys;
import app.media.Headered;
import app.media.Item2;
import app.media2.ContainerItem;
import app.media2.EpisodeMediaItem;
import app.media2.LocalMediaItem;
import app.media2.TranscodedResource;
import app.error.BrowseResponse;
import media.format.AudioFormats;
import paging.cursor.RowData;

public class ShoutcastClient {
    /**
     * These are the top-level genre containers. An empty list means the tree has not been loaded,
     * which is the test that loadGenres makes.
     */
    final CopyOnWriteArrayList genres = new CopyOnWriteArrayList();
    /**
     * Maps a top-level genre id to its sub-genre containers, led by an [ALL] entry. Only genres
     * that have a sub-genre object appear. Entries are added or replaced but never removed.
     */
    final ConcurrentHashMap genreStations = new ConcurrentHashMap();
    /**
     * These are the path fragments for each endpoint. Each builder joins getSalt(), a prefix, an
     * adjusted Keys value and a suffix, and passes the result to decodeString.
     */
    private volatile String genresPrefix = "4413114513414513213413413714014014113913916014615714716215014";
    private volatile String genresSuffix = "148155159153174160157161159159180166166164163165186171173173173175191178174179179182179";
    private volatile String topPrefix = "4413114513414513213413413714014014113913916014615714716215014415114715414";
    private volatile String topSuffix = "3174160157161159159180166166164163165186172170173190176170";
    private volatile String genrePrefix = "4413114513414513213413413714014014113913916014615714716215014415114715414815515915";
    private volatile String genreSuffix = "7161159159180166166164163165186171167173172176176178175179179181177184180185183187190";
    private volatile String searchPrefix = "4413114513414513213413413714014014113913916014615714716215014415114715414815515";
    private volatile String searchSuffix = "0157161159159180166166164163165186171184174175176173177177179175182178183181185188";
    /**
     * Every item this client creates carries this device record, except the no-results row built
     * in searchStations.
     */
    private final DeviceRecord source;

    public ShoutcastClient(DeviceRecord deviceRecord) {
        this.source = deviceRecord;
    }

    private JSONObject requestJson(Uri uri, int timeout) throws Exception {
        String instanceId = ContentApplication.getInstanceId();
        // Both signatures join the instance id, the HFC tag, an identifier (getAppPackage() or the
        // hasher's getHash()), the version code and a salt label. Their MD5 hex strings go into
        // the H1 and H2 headers, next to the tag, version code and instance id.
        String firstSignature = new StringBuilder().append(instanceId).append("HFC").append(ContentApplication.getAppPackage()).append(ContentApplication.getVersionCode()).append("HEADER_SALT_1").toString();
        String secondSignature = new StringBuilder().append(instanceId).append("HFC").append(SignatureHasher.getInstance().getHash()).append(ContentApplication.getVersionCode()).append("HEADER_SALT_2").toString();
        String md5Hex = SignatureHasher.getInstance().md5Hex(firstSignature.getBytes());
        String secondMd5Hex = SignatureHasher.getInstance().md5Hex(secondSignature.getBytes());
        HashMap hashMap = new HashMap(5);
        hashMap.put("X-FHDM-APP", "HFC");
        hashMap.put("X-FHDM-V1", "" + ContentApplication.getVersionCode());
        hashMap.put("X-FHDM-H1", md5Hex);
        hashMap.put("X-FHDM-H2", secondMd5Hex);
        hashMap.put("X-FHDM-IID", ContentApplication.getInstanceId());
        // Only the timeout differs between callers: 50000 for the genre tree and 200000 for
        // station lists.
        NetworkUtils2.HttpResponse fetch = NetworkUtils2.fetch(uri, 2, 20000, timeout, hashMap);
        int statusCode = fetch.statusCode;
        byte[] body = fetch.body;
        // A 200 response with a null body also counts as a failure. If there is no exception, the
        // status message and code are reported, e.g. "Not Found (404)". A ConnectException becomes
        // a fixed message, and any other exception is reduced to its simple class name.
        if (statusCode != 200 || body == null) {
            Exception error = fetch.error;
            if (error == null) {
                throw new Exception(fetch.statusMessage + " (" + statusCode + ")");
            } else if (error instanceof ConnectException) {
                throw new Exception("Could not connect to server");
            } else {
                throw new Exception(error.getClass().getSimpleName());
            }
        } else {
            // The body is decoded with the platform charset and must be a JSON object; an array or
            // other value fails the cast with ClassCastException.
            JSONObject response = (JSONObject) new JSONTokener(new String(body)).nextValue();
            // The service can answer with status 200 and an error object. ErrorMessage is used
            // when present; otherwise the code is reported, e.g. "Unknown error (7)".
            if (response.has("ErrorCode")) {
                if (response.has("ErrorMessage")) {
                    throw new Exception(response.getString("ErrorMessage"));
                }
                throw new Exception("Unknown error (" + response.getString("ErrorCode") + ")");
            }
            return response;
        }
    }

    private long getSalt() {
        return 1271291291L;
    }

    private Uri buildSearchUri(String query, int offset, int limit, MediaLibraryProvider.QueryOptions queryOptions) {
        // The query is added as the s parameter, after the paging and filter parameters from
        // buildUri.
        return buildUri(SignatureHasher.getInstance().decodeString(getSalt() + this.searchPrefix + (Keys.fourthKey + 9666514L) + this.searchSuffix), offset, limit, queryOptions).buildUpon().appendQueryParameter("s", query).build();
    }

    private Uri buildGenresUri() {
        // Passing -1 for offset and limit and null options leaves the genre request with no query
        // parameters.
        return buildUri(SignatureHasher.getInstance().decodeString(getSalt() + this.genresPrefix + (Keys.firstKey + 85641L) + this.genresSuffix), -1, -1, (MediaLibraryProvider.QueryOptions) null);
    }

    private Uri buildGenreUri(String genreId, int offset, int limit, MediaLibraryProvider.QueryOptions queryOptions) {
        // The genre id is appended as genreid, after the paging and filter parameters.
        return buildUri(SignatureHasher.getInstance().decodeString(getSalt() + this.genrePrefix + (Keys.thirdKey - 9861179L) + this.genreSuffix), offset, limit, queryOptions).buildUpon().appendQueryParameter("genreid", genreId).build();
    }

    private Uri buildTopUri(int offset, int limit, MediaLibraryProvider.QueryOptions queryOptions) {
        return buildUri(SignatureHasher.getInstance().decodeString(getSalt() + this.topPrefix + (Keys.secondKey - 657237L) + this.topSuffix), offset, limit, queryOptions);
    }

    private Uri buildUri(String path, int offset, int limit, MediaLibraryProvider.QueryOptions queryOptions) {
        // The host is decoded from HostParts and HostKey the same way the paths are. The path is
        // appended as already encoded, so the decoded path must be valid as it stands.
        Uri.Builder encodedPath = new Uri.Builder().scheme("https").encodedAuthority(SignatureHasher.getInstance().decodeString(HostParts.head + (HostKey.value + 111L) + HostParts.middle + HostParts.tail)).appendEncodedPath(path);
        // A negative offset or limit leaves the parameter out, so 0 is sent but -1 is not.
        if (offset >= 0) {
            encodedPath.appendQueryParameter("offset", "" + offset);
        }
        if (limit >= 0) {
            encodedPath.appendQueryParameter("limit", "" + limit);
        }
        // Sort preference "0" supplies mediatype and "1" supplies bitrate. Each is added only when
        // it is non-empty, so a request can carry either, both or neither.
        if (!(queryOptions == null || queryOptions.sortInfo == null)) {
            PreferencesStore preferencesStore = queryOptions.sortInfo;
            String rawValue = preferencesStore.getRawValue("0");
            if (!StringUtils.isNullOrEmpty(rawValue)) {
                encodedPath.appendQueryParameter("mediatype", "" + rawValue);
            }
            String bitrateValue = preferencesStore.getRawValue("1");
            if (!StringUtils.isNullOrEmpty(bitrateValue)) {
                encodedPath.appendQueryParameter("bitrate", "" + bitrateValue);
            }
        }
        return encodedPath.build();
    }

    /**
     * Builds a one-row result whose only item shows the localized message as both title and
     * subheading, placed as a subfooter; the result is marked cancelled.
     */
    private BrowseResponse.BrowseResult errorResult(DeviceRecord deviceRecord, int messageId) {
        String string = ContentApplication.getAppContext().getString(messageId);
        EpisodeMediaItem episodeMediaItem = new EpisodeMediaItem(deviceRecord, "", string);
        episodeMediaItem.setSubheading(string);
        episodeMediaItem.setKind(Headered.Placement.SUBFOOTER);
        RowData[] rows = {new RowData(1)};
        rows[0].setValue(0, episodeMediaItem);
        BrowseResponse.BrowseResult browseResult = new BrowseResponse.BrowseResult(rows, 1);
        browseResult.setCancelled(true);
        return browseResult;
    }

    private BrowseResponse.BrowseResult parseStations(JSONObject response, int offset, int limit) throws JSONException {
        // BaseM3u is required: a response without TuneIn or BaseM3u throws JSONException before
        // any station is read.
        String string = response.getJSONObject("TuneIn").getString("BaseM3u");
        // Throws when the response carries no station list at all
        if (!response.has("Stations")) {
            response.getJSONArray("Stations");
        }
        // A negative limit makes this constructor throw, and callers report that as a parse error.
        ArrayList arrayList = new ArrayList(limit);
        // A Stations key that holds null gives an empty page instead of an error.
        if (!response.isNull("Stations")) {
            JSONArray stations = response.getJSONArray("Stations");
            int length = stations.length();
            for (int i = 0; i < length; i++) {
                JSONObject station = stations.getJSONObject(i);
                String id = JsonUtils.getStringSafe(station, "i", null);
                // Stations without an id are skipped. Other missing fields fall back to UNKNOWN or
                // audio/unknown.
                if (id != null) {
                    String name = JsonUtils.optStringOrDefault(station, "n", "UNKNOWN");
                    String mimeType = JsonUtils.optStringOrDefault(station, "m", "audio/unknown");
                    String bitrate = JsonUtils.optStringOrDefault(station, "b", "UNKNOWN");
                    String genre = JsonUtils.optStringOrDefault(station, "g", "UNKNOWN");
                    String logo = JsonUtils.getStringSafe(station, "l", null);
                    String str = bitrate + "kbps " + genre;
                    AudioFormats.Codec codec = AudioFormats.Codec.UNKNOWN;
                    // The codec comes from the MIME type text: "audio/mpeg" gives MP3,
                    // "audio/aacp" gives AAC, and anything else gives UNKNOWN. With bitrate 128
                    // and genre Jazz, the subtitle is "MP3 128kbps Jazz".
                    if (mimeType.contains("mpeg")) {
                        codec = AudioFormats.Codec.MP3;
                    } else if (mimeType.contains("aac")) {
                        codec = AudioFormats.Codec.AAC;
                    }
                    // The item id is the station id tagged with SCS through DelimitedPair.join.
                    LocalMediaItem mediaItem = new LocalMediaItem(this.source, DelimitedPair.join("SCS", id), name);
                    mediaItem.setSubtitle(codec.name() + " " + str);
                    mediaItem.setSubType((byte) 1);
                    // One UriSpec built from the logo URL serves as the large, small and remote
                    // small art. A logo that does not parse leaves the art unset.
                    if (logo != null && !logo.isEmpty()) {
                        Uri uri = UriUtils.parseUri(logo);
                        if (uri != null) {
                            UriSpec UriSpec = new UriSpec(uri, true);
                            mediaItem.setArtLargeUri(UriSpec);
                            mediaItem.setArtSmallUri(UriSpec);
                            mediaItem.setArtRemoteSmallUri(UriSpec);
                        }
                    }
                    // Playback uses an M3U playlist URI built from the fixed host, the BaseM3u
                    // path and ?id= plus the station id. Its single child resource is marked
                    // COMPLETE, with an unknown audio encoding.
                    Uri playlistUri = UriUtils.parseUri("http://yp.shoutcast.com" + string + "?id=" + id);
                    if (playlistUri != null) {
                        TranscodedResource transcodedResource = new TranscodedResource(new UriSpec(playlistUri, true), "audio/x-m3u");
                        transcodedResource.setCodec(AudioFormats.FileFormat.M3U);
                        transcodedResource.setEncoding(AudioFormats.Codec.UNKNOWN);
                        transcodedResource.setMediaState(Item2.LoadState.COMPLETE);
                        CopyOnWriteArrayList copyOnWriteArrayList = new CopyOnWriteArrayList();
                        copyOnWriteArrayList.add(transcodedResource);
                        mediaItem.setChildren(copyOnWriteArrayList);
                    }
                    arrayList.add(mediaItem);
                }
            }
        }
        // With offset 0 and limit 50, a page of 50 stations gives index 51 and hasMore true, while
        // 20 stations give index 20 and false. A short page sets the index to offset plus the
        // number of items.
        boolean hasMore = false;
        int index;
        if (arrayList.size() < limit) {
            index = offset + arrayList.size();
        } else {
            hasMore = true;
            index = offset + limit + 1;
        }
        BrowseResponse.BrowseResult createResult = MediaLibraryProvider.createResult(index, arrayList);
        createResult.setIndex(index);
        createResult.setFinished(hasMore);
        return createResult;
    }

    private void loadGenres() throws Exception {
        // The genre tree is fetched only while the list is empty, so a loaded tree is reused for
        // the life of this client. A response with no usable genres leaves the list empty, and the
        // next call fetches again.
        if (this.genres.size() <= 0) {
            Uri buildGenresUri = buildGenresUri();
            JSONObject requestJson;
            try {
                requestJson = requestJson(buildGenresUri, 50000);
            } catch (Exception error) {
                throw new Exception("Error getting genres: " + error.getMessage());
            }
            try {
                parseGenres(requestJson);
            } catch (Exception error) {
                throw new Exception("Error parsing genres: " + error.toString());
            }
        }
    }

    public BrowseResponse.BrowseResult getGenres() {
        try {
            loadGenres();
        } catch (Exception error) {
            // Failures come back as an error result that carries the prefixed message, not as an
            // exception.
            return new BrowseResponse.BrowseResult(error.getMessage());
        }
        int size = this.genres.size();
        CopyOnWriteArrayList genreList = this.genres;
        return MediaLibraryProvider.createResultFromItems(size, (Listing[]) genreList.toArray(new Listing[genreList.size()]));
    }

    public BrowseResponse.BrowseResult getStationsForGenre(String genreId) {
        try {
            loadGenres();
        } catch (Exception error) {
            return new BrowseResponse.BrowseResult(error.getMessage());
        }
        // genreId must be a top-level id that had a sub-genre object in the last parse; no other
        // id has a list in the map.
        List list = (List) this.genreStations.get(genreId);
        return MediaLibraryProvider.createResultFromItems(list.size(), (Listing[]) list.toArray(new Listing[list.size()]));
    }

    public BrowseResponse.BrowseResult getGenreStations(String genreId, int offset, int limit, MediaLibraryProvider.QueryOptions queryOptions) {
        Uri buildGenreUri = buildGenreUri(genreId, offset, limit, queryOptions);
        try {
            JSONObject requestJson = requestJson(buildGenreUri, 200000);
            try {
                return parseStations(requestJson, offset, limit);
            } catch (Exception error) {
                return new BrowseResponse.BrowseResult("Error parsing Genre Stations: " + error.toString());
            }
        } catch (Exception error) {
            return new BrowseResponse.BrowseResult("Error getting Genre Stations: " + error.getMessage());
        }
    }

    public BrowseResponse.BrowseResult searchStations(String query, int offset, int limit, MediaLibraryProvider.QueryOptions queryOptions) {
        Uri buildSearchUri = buildSearchUri(query, offset, limit, queryOptions);
        try {
            JSONObject requestJson = requestJson(buildSearchUri, 200000);
            try {
                BrowseResponse.BrowseResult parseStations = parseStations(requestJson, offset, limit);
                // When the parsed result's requireValue() is 0, the no-results row is returned
                // instead; it is built for StationDevice.STATIONS rather than for this client's
                // source.
                return parseStations.requireValue() == 0 ? errorResult(StationDevice.STATIONS, R.string.noSearchResults) : parseStations;
            } catch (Exception error) {
                return new BrowseResponse.BrowseResult("Error parsing stations from keyword search: " + error.toString());
            }
        } catch (Exception error) {
            return new BrowseResponse.BrowseResult("Error searching for stations by keyword: " + error.getMessage());
        }
    }

    public BrowseResponse.BrowseResult getTopStations(int offset, int limit, MediaLibraryProvider.QueryOptions queryOptions) {
        Uri buildTopUri = buildTopUri(offset, limit, queryOptions);
        try {
            JSONObject requestJson = requestJson(buildTopUri, 200000);
            try {
                return parseStations(requestJson, offset, limit);
            } catch (Exception error) {
                return new BrowseResponse.BrowseResult("Error parsing Top Stations: " + error.toString());
            }
        } catch (Exception error) {
            return new BrowseResponse.BrowseResult("Error getting Top Stations: " + error.getMessage());
        }
    }

    void parseGenres(JSONObject response) throws JSONException {
        // Genres sit under data.pgl.g; a missing level throws JSONException, which loadGenres
        // reports as a parse error.
        JSONArray genreArray = response.getJSONObject("data").getJSONObject("pgl").getJSONArray("g");
        int length = genreArray.length();
        ArrayList arrayList = new ArrayList(length);
        HashMap hashMap = new HashMap();
        for (int i = 0; i < length; i++) {
            JSONObject genreJson = genreArray.getJSONObject(i);
            String id = JsonUtils.getStringSafe(genreJson, "i", null);
            // Genres with a null or empty id are skipped. Top-level containers are tagged SPG with
            // type 19, and sub-genres are tagged SSG with type 18.
            if (id != null && !id.isEmpty()) {
                String name = JsonUtils.optStringOrDefault(genreJson, "n", "UNKNOWN");
                arrayList.add(new ContainerItem(this.source, DelimitedPair.join("SPG", id), 19, name));
                JSONObject subGenres = genreJson.optJSONObject("sgl");
                if (subGenres != null) {
                    ArrayList subGenreItems = new ArrayList();
                    // The [ALL] entry reuses the parent genre id under the SSG tag and comes ahead
                    // of the named sub-genres.
                    subGenreItems.add(new ContainerItem(this.source, DelimitedPair.join("SSG", id), 18, "[ALL]"));
                    if (subGenres.has("g") && !subGenres.isNull("g")) {
                        JSONArray subGenreArray = subGenres.getJSONArray("g");
                        int subLength = subGenreArray.length();
                        for (int j = 0; j < subLength; j++) {
                            JSONObject subGenreJson = subGenreArray.getJSONObject(j);
                            String subId = JsonUtils.getStringSafe(subGenreJson, "i", null);
                            if (subId != null && !subId.isEmpty()) {
                                String subName = JsonUtils.optStringOrDefault(subGenreJson, "n", "UNKNOWN");
                                subGenreItems.add(new ContainerItem(this.source, DelimitedPair.join("SSG", subId), 18, subName));
                            }
                        }
                    }
                    hashMap.put(id, subGenreItems);
                }
            }
        }
        // Results are built in locals and installed under one lock, so two parses running at once
        // cannot interleave their clear and add. genreStations is merged rather than cleared, so
        // ids from an earlier parse remain.
        synchronized (this.genres) {
            this.genres.clear();
            this.genres.addAll(arrayList);
            this.genreStations.putAll(hashMap);
        }
    }
}
