/*
 * Configures a stored UPnP media server from an intent carrying its device ID: it loads the
 * device, binds to the UPnP service, browses the server's root container and up to two levels
 * below it, and picks out folders whose titles look like albums, genres, artists, composers, songs
 * and playlists. doConfigure clears the six category fields, assignFolders fills them while
 * browsing, and saveConfiguration turns them into groups on the device, saves the device and
 * reports the result. mediaServer and upnpService must be set before doConfigure or
 * saveConfiguration runs, and onHandleIntent unbinds and clears the service after every intent.
 * Outcomes go out as local broadcasts with status 3 for errors and 2 for completion.
 */
package com.evdelin.upnp.service;

import com.evdelin.app.upnpcast.R;
import app.ContentApplication;
import app.error.BrowseResponse;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media.MediaSource;
import app.media2.DeviceEntryImpl;
import app.media2.DeviceLookup;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;
import app.upnp.audio.ContainerEntry;
import app.upnp2.FakeUpnpDao;
import app.upnp2.RendererApi;
import app.upnp2.UpnpDao;
import app.upnp3.UpnpMediaLibrary;
import app.upnp4.UpnpPrefs;
import app.upnp5.KeywordMediaTypeMatcher;
import app.upnp5.MediaTypeMatcher;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.StringUtils;

import android.app.IntentService;
import android.content.Intent;
import android.content.ServiceConnection;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import paging.cursor.RowData;

import java.util.Locale;

/**
 * Implements RendererApi.Listener so the binding made in handleDeviceIntent can hand the bound
 * service back through setRenderer.
 */
public class UpnpAutoConfigureService extends IntentService implements RendererApi.Listener {

    public static final String TAG = UpnpAutoConfigureService.class.getSimpleName();
    /**
     * Turns on the Logger2 info logging in this class; its value comes from
     * ContentApplication.assertionsEnabled().
     */
    public static final boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * Set by setRenderer once binding succeeds, or to a FakeUpnpDao in test builds. It is nulled
     * after each intent, so it is only valid inside onHandleIntent.
     */
    private RendererApi upnpService;
    private ServiceConnection serviceConnection;

    /**
     * True only while onHandleIntent runs; onStartCommand reads it to drop start requests that
     * arrive meanwhile.
     */
    private boolean running = false;

    /**
     * Loaded per intent by handleDeviceIntent. saveConfiguration, saveCategory and browseChildren
     * dereference it without a check, so it must be non-null before they run.
     */
    @Nullable
    private MediaSource mediaServer;

    private MediaTypeMatcher folderMatcher = new KeywordMediaTypeMatcher();

    /**
     * The container chosen for each category, or null when none has been found. Values persist
     * across matchItems and searchSubContainers calls within one doConfigure, so a later success
     * can combine containers found under different siblings.
     */
    @Nullable
    private ContainerEntry albums = null;
    @Nullable
    private ContainerEntry genres = null;
    @Nullable
    private ContainerEntry artists = null;
    @Nullable
    private ContainerEntry composers = null;
    @Nullable
    private ContainerEntry songs = null;
    @Nullable
    private ContainerEntry playlists = null;

    public UpnpAutoConfigureService() {
        super(UpnpAutoConfigureService.class.getName());
    }

    /**
     * Needs the provider registered for the device to be a UpnpMediaLibrary; otherwise it asserts
     * and returns. It stores the provider's server name as the keep-mode value for that source and
     * then turns keep off for it.
     */
    private void updateServerSettings() {
        MediaSource device = mediaServer;
        if (device == null) {
            ContentApplication.assertFail();
            return;
        }
        MediaLibraryProvider upnpMediaLibrary = RendererRegistry.getRendererFor(device);
        if (!(upnpMediaLibrary instanceof UpnpMediaLibrary)) {
            ContentApplication.assertFail();
            return;
        }

        String fullPath = ((UpnpMediaLibrary)upnpMediaLibrary).getServerName();
        UpnpPrefs.setKeepModeValue(this, upnpMediaLibrary.getSource(), fullPath);
        UpnpPrefs.setKeepEnabled(this, upnpMediaLibrary.getSource(), false);
    }

    /**
     * Each category found is registered through saveCategory. Albums, genres and artists count in
     * mpls; composers, songs and playlists count in madds. The summary string tracked at the end
     * is "mpls/madds:" followed by each label and path. For example, if albums, genres and songs
     * were found, it reads "2/1:Albums:p1,Genres:p2,Songs:p3,".
     */
    private void saveConfiguration() {
        StringBuilder sb = new StringBuilder();
        int mpls = 0;
        int madds = 0;
        if (saveCategory("albums", MediaSource.section_title_albums, albums)) {
            ContainerEntry album = albums;
            if (album.getItemInfo() != null) {
                sb.append("Albums:");
                sb.append(album.getItemInfo().getFullPath());
                sb.append(",");
            }
            // When genres and artists were also found, an extra "music" group is added. Its two
            // paths are the parents of the albums container's createItemInfo and getItemInfo
            // paths, and it is skipped if either parent is null.
            if (genres != null && artists != null) {
                MediaLibraryPath genrePath = albums.createItemInfo().getParent();
                MediaLibraryPath artistPath = albums.getItemInfo().getParent();
                if (genrePath != null && artistPath != null) {
                    String label = getString(MediaSource.section_title_library);
                    DeviceEntryImpl.GroupEntry
                            configEntry = new DeviceEntryImpl.GroupEntry(label, genrePath, artistPath);
                    mediaServer.addGroup("music", configEntry);
                }
            }
            ++mpls;
        }

        if (saveCategory("genres", MediaSource.section_title_genres, genres)) {
            ContainerEntry genre = genres;
            if (genre.getItemInfo() != null) {
                sb.append("Genres:");
                sb.append(genre.getItemInfo().getFullPath());
                sb.append(",");
            }
            ++mpls;
        }

        if (saveCategory("artists", MediaSource.section_title_artists, artists)) {
            ContainerEntry artist = artists;
            if (artist.getItemInfo() != null) {
                sb.append("Artists:");
                sb.append(artist.getItemInfo().getFullPath());
                sb.append(",");
            }
            ++mpls;
        }

        if (saveCategory("composers", MediaSource.section_title_composers, composers)) {
            ContainerEntry composer = composers;
            if (composer.getItemInfo() != null) {
                sb.append("Composers:");
                sb.append(composer.getItemInfo().getFullPath());
                sb.append(",");
            }
            ++madds;
        }

        if (saveCategory("songs", MediaSource.section_title_songs, songs)) {
            ContainerEntry song = songs;
            if (song.getItemInfo() != null) {
                sb.append("Songs:");
                sb.append(song.getItemInfo().getFullPath());
                sb.append(",");
            }
            ++madds;
        }

        if (saveCategory("playlists", MediaSource.section_title_playlists, playlists)) {
            ContainerEntry playlist = playlists;
            if (playlist.getItemInfo() != null) {
                sb.append("Playlists:");
                sb.append(playlist.getItemInfo().getFullPath());
                sb.append(",");
            }
            ++madds;
        }

        // the device is saved when it has just been enabled or when any folder was assigned
        boolean update;
        // A device that is not yet visible is enabled and saved even when no folder was found, so
        // running the service always leaves it enabled.
        if (!mediaServer.isVisible()) {
            mediaServer.setEnabled(true);
            update = true;
        } else {
            update = (mpls + madds) > 0;
        }

        if (update) {
            // The timestamp is set before saving so the stored device carries the time of this
            // run.
            mediaServer.setLastUpdated(System.currentTimeMillis());
            MediaLibraryHelper.saveDevice(this, mediaServer);
        }

        // The device save, the settings update and the two tracking calls always run in this
        // order, whether or not anything was found.
        updateServerSettings();

        String text = String.valueOf(mpls) + "/" + madds + ":" + sb;
        saveFolders(text);
        trackCapabilities();
    }

    /**
     * Returns false when the container is null, or asserts and returns false when it has no
     * display path. Otherwise it adds a group under key, made from the label resource, the
     * container's browse path and its display path, and returns true so the caller appends the
     * path and bumps its count.
     */
    private boolean saveCategory(String key, int nameId, ContainerEntry albums2) {
        if (albums2 == null) {
            return false;
        }
        MediaLibraryPath path = albums2.getItemInfo();
        if (path == null) {
            ContentApplication.assertFail();
            return false;
        }
        if (DEBUG) {
            Logger2.i(TAG, "Saving configuration: " + StringUtils.joinStrings(", ", path.toSegments()));
        }
        String label = getString(nameId);
        DeviceEntryImpl.GroupEntry
                configEntry = new DeviceEntryImpl.GroupEntry(label, albums2.createItemInfo(), path);
        mediaServer.addGroup(key, configEntry);
        return true;
    }

    /**
     * Returns true if any container row's title, lowercased with the US locale, matches the
     * playlist keyword or the folder check. Non-container rows are skipped. doConfigure then skips
     * all matching and saves straight away.
     */
    private boolean hasIgnoredItem(RowData[] rowDatas) {
        for (RowData rowData : rowDatas) {
            Listing item = (Listing) rowData.getObject(0);
            if (!(item instanceof ContainerEntry)) {
                continue;
            }
            String title = item.getTitle().toLowerCase(Locale.US);
            if (folderMatcher.isPlaylistKeyword(title)) {
                return true;
            }
            if (folderMatcher.isFolder(title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Browses the children of each container in containers and hands them to matchItems, returning
     * true at the first success. With findMusicFolder set, only containers whose lowercased title
     * passes isMusic are browsed. A failed browse (null) skips that container, while UPnP
     * exceptions propagate to the caller.
     */
    private boolean searchSubContainers(RowData[] containers, boolean findMusicFolder, boolean descendDeep) throws UpnpDao.ActionFailure, UpnpDao.ActionNotImplemented, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        for (RowData rowData : containers) {
            Listing listing = (Listing) rowData.getObject(0);
            if (!(listing instanceof ContainerEntry)) {
                continue;
            }
            if (findMusicFolder) {
                Listing item = listing;
                String title = item.getTitle().toLowerCase();
                if (!folderMatcher.isMusic(title)) {
                    continue;
                }
            }
            ContainerEntry item = (ContainerEntry) listing;
            RowData[] items = browseChildren(item.createItemInfo(), item.getItemInfo());
            if (items == null) {
                continue;
            }
            if (matchItems(item.getItemInfo(), items, descendDeep)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each container row, the row's display path is set to the parent's path plus its title,
     * using "???" when titlePath is null. When descendDeep is set, containers whose title fails
     * isMusic are skipped. assignFolders is then called on the container alone, so it browses that
     * container's own children. The method returns true as soon as one of these calls completes
     * the albums, genres and artists set.
     */
    private boolean matchItems(@Nullable MediaLibraryPath titlePath, RowData[] items, boolean descendDeep) throws UpnpDao.ActionFailure, UpnpDao.ActionNotImplemented, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        for (RowData item : items) {
            Listing listing = (Listing) item.getObject(0);
            if (!(listing instanceof ContainerEntry)) {
                continue;
            }
            ContainerEntry item2 = (ContainerEntry) listing;
            String path = (titlePath == null) ? "???" : titlePath.getFullPath();
            String title = item2.getTitle();
            MediaLibraryPath newTitlePath = new MediaLibraryPath(path, title);
            item2.setItemInfo(newTitlePath);
            title = item2.getTitle();
            if (descendDeep) {
                String lowerTitle = title.toLowerCase();
                if (!folderMatcher.isMusic(lowerTitle)) {
                    continue;
                }
            }
            if (assignFolders(item2, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Browses the container named by browseCommand's full path under the device's root item. On an
     * error result it logs "ERROR" and returns null, which callers treat as "skip". On success it
     * logs the container titles and returns the rows, which may be empty.
     */
    @Nullable
    private RowData[] browseChildren(MediaLibraryPath browseCommand, MediaLibraryPath titlePath) throws UpnpDao.ActionFailure, UpnpDao.ActionNotImplemented, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        String command2 = browseCommand.getFullPath();
        BrowseResponse.BrowseResult result = upnpService.searchItems(mediaServer.getRootItem(), command2, 0, 15, false, null, new UpnpMediaLibrary.DeviceState());
        if (result.hasError()) {
            logContainerChildren(titlePath, null, "ERROR");
            return null;
        }
        RowData[] rowDatas = result.getItems();
        logContainerChildren(titlePath, rowDatas, null);
        return rowDatas;
    }

    private void broadcastStatus(int code, int textId) {
        broadcastMessage(code, getString(textId));
    }

    /**
     * Sends the message through LocalBroadcastManager, so only receivers in this app see it. The
     * action is "UpnpAutoConfigureService.BROADCAST", with MESSAGE and STATUS extras.
     */
    private void broadcastMessage(int code, String message) {
        if (DEBUG) {
            Logger2.i(TAG, "sendMessage: " + message);
        }
        Intent intent = new Intent("UpnpAutoConfigureService.BROADCAST")
                .putExtra("UpnpAutoConfigureService.MESSAGE", message)
                .putExtra("UpnpAutoConfigureService.STATUS", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A null item array paired with failure text tracks only that text. Otherwise it tracks the
     * path followed by the titles of the container rows. The separator becomes "/" after the first
     * row of any kind. For example, [container "Music", item, container "Video"] under "Root"
     * gives "Root => Music/Video", while rows with no containers give "Root => [NO CONTAINERS]".
     */
    private void logContainerChildren(@Nullable MediaLibraryPath path, @Nullable RowData[] items, String failureText) {
        if (items == null && failureText != null) {
            trackEvent("Get Container Children", failureText);
            return;
        }
        StringBuilder sb = new StringBuilder((path == null)
                ? "NULLTITLEPATH"
                : path.getFullPath());
        String separator = " => ";
        String postfix = " => [NO CONTAINERS]";
        if (items == null) {
            sb.append(separator);
            sb.append("[NULL]");
        } else if (items.length <= 0) {
            sb.append(separator);
            sb.append("[EMPTY]");
        } else {
            for (RowData item : items) {
                Listing listing = (Listing) item.getObject(0);
                if (listing instanceof ContainerEntry) {
                    sb.append(separator);
                    sb.append(listing.getTitle());
                    postfix = "";
                }
                separator = "/";
            }
            sb.append(postfix);
        }
        trackEvent("Get Container Children", sb.toString());
    }

    /**
     * Reports the device name reported by the service as the "GetSearchCapabilities" event. Any
     * exception is logged and not rethrown, so a failure here cannot undo the save done before it.
     */
    private void trackCapabilities() {
        RendererApi upnpService = this.upnpService;
        if ((upnpService != null) && (mediaServer != null)) {
            try {
                String deviceName = upnpService.getDeviceName(mediaServer.getRootItem());
                trackEvent("GetSearchCapabilities", deviceName);
            } catch (Exception e) {
                Logger2.c(TAG, "Exception in trackDeviceCapabilities" + e.toString());
            }
        }
    }

    /**
     * Every exception is caught and logged here, including one caused by a null mediaServer, so
     * tracking never interrupts configuration.
     */
    private void trackEvent(String action, String label) {
        try {
            if (DEBUG) {
                Logger2.i(TAG, "Tracking Event: action=" + action + ", label=" + label);
            }
            ContentApplication.sendFullEvent(getApplication(), "Auto Configure Service", action, label,
                    1, mediaServer.getOwner(),
                    4, mediaServer.getRootItem().toString());
        } catch (Exception e) {
            Logger2.c(TAG, "Exception in trackEvent: " + e.toString());
        }
    }

    private void saveFolders(String label) {
        trackEvent("Save Folders", label);
    }

    /**
     * When items is null, titleItem is required, and its children are browsed; a failed browse
     * returns false. Each container child gets a display path under titleItem's path, or under the
     * music-category string when titleItem is null. Its title, with spaces removed and lowercased,
     * is then classified; "All Artists", for instance, becomes "allartists". The method returns
     * true only when albums, genres and artists are all set, while the other three categories are
     * optional.
     */
    private boolean assignFolders(@Nullable ContainerEntry titleItem, @Nullable RowData[] items) throws UpnpDao.ActionFailure, UpnpDao.ActionNotImplemented, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        if (items == null) {
            if (titleItem == null) {
                ContentApplication.assertFail();
                return false;
            }

            items = browseChildren(titleItem.createItemInfo(), titleItem.getItemInfo());
            if (items == null) {
                return false;
            }
        }
        for (RowData item : items) {
            Listing listing = (Listing) item.getObject(0);
            String title = listing.getTitle().replace(" ", "");
            title = title.toLowerCase();
            if (listing instanceof ContainerEntry) {
                ContainerEntry item2 = (ContainerEntry) listing;
                MediaLibraryPath fullPath;
                if (titleItem != null) {
                    if (titleItem.getItemInfo() != null) {
                        fullPath = new MediaLibraryPath(titleItem.getItemInfo().getFullPath(), item2.getTitle());
                    } else {
                        ContentApplication.assertFail();
                        fullPath = new MediaLibraryPath("???");
                    }
                } else {
                    fullPath = new MediaLibraryPath(getString(R.string.server_root_musiccategory), item2.getTitle());
                }

                item2.setItemInfo(fullPath);
                // Exact-name matches are checked first, and the first one that fits wins,
                // overwriting any container assigned to that category earlier.
                if (folderMatcher.isAlbumName(title)) {
                    albums = item2;
                } else if (folderMatcher.isGenreName(title)) {
                    genres = item2;
                } else if (folderMatcher.isArtistName(title)) {
                    artists = item2;
                } else if (folderMatcher.isComposerAlias(title)) {
                    composers = item2;
                } else if (folderMatcher.isTrackName(title)) {
                    songs = item2;
                } else if (folderMatcher.isPlaylist(title)) {
                    playlists = item2;
                } else {
                    // Titles with no exact name match fall back to keyword checks. These only fill
                    // categories that are still empty, so one title can fill several of them at
                    // once.
                    if (albums == null && folderMatcher.isAlbum(title)) {
                        albums = item2;
                    }
                    if (genres == null && folderMatcher.isGenre(title)) {
                        genres = item2;
                    }
                    if (artists == null && folderMatcher.isArtist(title)) {
                        artists = item2;
                    }
                    if (composers == null && folderMatcher.isComposer(title)) {
                        composers = item2;
                    }
                    if (songs == null && folderMatcher.isTrackKeyword(title)) {
                        songs = item2;
                    }
                    if (playlists == null && folderMatcher.isPlaylistKeyword(title)) {
                        playlists = item2;
                    }
                }
            }
        }
        return (albums != null && genres != null && artists != null);
    }

    @Override
    public void setRenderer(RendererApi service) {
        upnpService = service;
    }

    @Override
    public void clear() {
        // Drops only the connection reference; upnpService is left as it is.
        serviceConnection = null;
    }

    @Override
    public RendererApi getRenderer() {
        return upnpService;
    }

    /**
     * Returns null on success or a user-facing message on failure. NoSuchDevice and ActionFailure
     * get specific messages, and other failures fall through to the general branches.
     */
    public String runConfiguration() {
        try {
            doConfigure();
            return null;
        } catch (UpnpDao.NoSuchDevice e) {
            return getApplicationContext().getString(R.string.upnp_error_nosuchdevice);
        } catch (UpnpDao.ActionFailure e) {
            return e.describe(getApplicationContext());
        } catch (UpnpDao.UpnpDaoException e) {
            return getApplicationContext().getString(R.string.upnp_error_general_failure);
        } catch (Exception e) {
            return "Unexpected error: " + e.toString();
        }
    }

    /**
     * Clears the category fields so nothing carries over from a previous intent. Root "0" is the
     * UPnP ContentDirectory root object ID, and titlePath is only the display path used for labels
     * and logging.
     */
    @VisibleForTesting
    public void doConfigure() throws UpnpDao.ActionFailure, UpnpDao.ActionNotImplemented, UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        albums = null;
        genres = null;
        artists = null;
        composers = null;
        songs = null;
        playlists = null;
        String title = getString(R.string.server_root_musiccategory);
        MediaLibraryPath titlePath = new MediaLibraryPath(title);
        // browse the server's root container
        MediaLibraryPath musicPath = new MediaLibraryPath("0");
        RowData[] scratch = browseChildren(musicPath, titlePath);
        // A failed root browse, or a root that contains folder or playlist-keyword containers,
        // skips matching, but the device is still saved and enabled.
        if (scratch == null || hasIgnoredItem(scratch)) {
            saveConfiguration();
            return;
        }
        // Tries several strategies in order until one succeeds. First it browses the music-titled
        // root children; next it classifies the root children themselves; then it browses the
        // music-titled grandchildren under music-titled root children, and finally all
        // grandchildren under them.
        boolean matchFound = matchItems(titlePath, scratch, true);
        if (!matchFound) {
            matchFound = assignFolders(null, scratch);
        }
        if (!matchFound) {
            matchFound = searchSubContainers(scratch, true, true);
            if (!matchFound) {
                matchFound = searchSubContainers(scratch, true, false);
            }
        }
        if (!matchFound) {
            // As a last resort it browses every root child, then every grandchild, with no title
            // filter. The result of this pass is not checked, because saveConfiguration saves
            // whatever was found.
            if (!matchItems(titlePath, scratch, false)) {
                searchSubContainers(scratch, false, false);
            }
        }
        saveConfiguration();
    }

    /**
     * Each failure on the way to configuration broadcasts status 3 and returns before any
     * configuration is attempted.
     */
    protected void handleDeviceIntent(Intent intent) {
        String deviceId = intent.getStringExtra("UpnpAutoConfigureService.DEVICEID");
        if (TextUtils.isEmpty(deviceId)) {
            broadcastMessage(3, "Device ID missing from Intent");
            return;
        }
        DeviceLookup device = DeviceLookup.parse(deviceId);
        if (device == null) {
            broadcastMessage(3, "Error in device ID: " + deviceId);
            return;
        }
        mediaServer = MediaLibraryHelper.getDevice(this, device);
        if (mediaServer == null) {
            int devicefailtextId = R.string.configure_devicefail;
            broadcastStatus(3, devicefailtextId);
            return;
        }

        serviceConnection = UpnpUtils.bindUpnpService(this, this);
        if (serviceConnection == null) {
            broadcastMessage(3, "Failed to bind to UPnp service");
            return;
        }

        // Test builds replace the bound service with FakeUpnpDao, so no wait for the real binding
        // happens.
        if (ContentApplication.isTestBuild()) {
            upnpService = new FakeUpnpDao(getApplicationContext());
        } else {
            // Binding results arrive through setRenderer; a null service after waiting is treated
            // as failure.
            UpnpUtils.waitForService(this);
            if (upnpService == null) {
                broadcastMessage(3, getString(R.string.error_unexpected));
                return;
            }
        }

        String result = runConfiguration();
        // On a configuration error, whatever categories were found before the exception are still
        // saved before the error is broadcast.
        if (result != null) {
            saveConfiguration();
            broadcastMessage(3, result);
        } else {
            broadcastMessage(2, "Complete");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (DEBUG) {
            Logger2.i(TAG, "onHandleIntent() - started");
        }

        running = true;

        try {
            handleDeviceIntent(intent);
        } catch (Exception e) {
            ContentApplication.assertFail();
            broadcastMessage(3, "Unexpected error: " + e.toString());
        }

        try {
            UpnpUtils.unbindUpnpService(this, serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        upnpService = null;
        serviceConnection = null;

        running = false;

        if (DEBUG) {
            Logger2.i(TAG, "onHandleIntent() - finished");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            if (DEBUG) {
                Logger2.i(TAG, "Service is already running - ignoring start command");
            }
            return START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

}
