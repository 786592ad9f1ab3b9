/*
 * Turns ContentDirectory Browse and Search actions on remote UPnP media servers into paged lists
 * of media objects for the rest of the app. Every public entry point first resolves per-device
 * state through getDeviceState, which is keyed by device name and caches capabilities, server type
 * and a table of recently browsed container ids. Before each browse or search of a nested path,
 * browseParentContainers re-browses the root and each ancestor whose history entry is missing or
 * older than 60 seconds, and only non-empty replies refresh that table. Replies are parsed into
 * DIDL objects, which createMediaObject maps onto app listing types using the DIDL class, the
 * server type and title keywords. Random-play requests either pick single indices with a seeded
 * generator or walk containers recursively and shuffle what they collect.
 */
package app.upnp2;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import app.ContentApplication;
import app.http.UriUtils;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Headered;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media.MediaSource;
import app.media.Metadata2;
import app.media.Session;
import app.media2.EpisodeMediaItem;
import app.media2.ParentMediaItem;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;
import app.upnp.DidlContentList;
import app.upnp.action.BrowseRequest;
import app.upnp.action.SearchAction;
import app.upnp.audio.AudioTrackItem;
import app.upnp.audio.BaseDidlItem;
import app.upnp.audio.ContainerEntry;
import app.upnp.audio.UpnpAudioTrack;
import app.upnp.audio.UpnpContainer;
import app.upnp.audio.UpnpMusicAlbum;
import app.upnp3.UpnpMediaLibrary;
import app.upnp5.UpnpUtils;
import app.util.LongParser;
import app.util.Logger2;
import app.util.SeededRandom;
import app.util.StringUtils;
import paging.cursor.RowData;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.MusicGenre;
import org.fourthline.cling.support.model.container.PersonContainer;
import org.fourthline.cling.support.model.container.PlaylistContainer;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Each instance keeps its own device state map, so browse history and capability caches are not
 * shared with other instances. Every action goes through the UPnP service handed to the
 * superclass.
 */
public class MusicContentBrowser extends UpnpServiceDao implements RendererApi {
    public static final String TAG7 = "c";
    private static final boolean DEBUG7 = ContentApplication.assertionsEnabled();

    /**
     * Maps a device name to its DeviceCapabilities; entries are created lazily and never removed
     * here, and every access goes through getDeviceState while holding this map's lock.
     */
    private final Map sessions = new HashMap();

    public MusicContentBrowser(Context context, AndroidUpnpService upnpService) {
        super(context, upnpService);
    }

    /**
     * Reports the result of the device state's supportsClass check for this service; needsRefresh
     * makes the same call.
     */
    private boolean supportsSortedBrowse(DeviceRecord deviceRecord, Service service) throws ActionFailure {
        DeviceCapabilities deviceState = getDeviceState(deviceRecord);
        return deviceState.supportsClass(upnpService, service);
    }

    private Res getResource(AudioItem audioItem) {
        return audioItem.getFirstResource();
    }

    /**
     * Walks a container tree depth first, appending track rows to allItems until it holds
     * recursionLimit entries, and returns an empty result whose finished flag carries isPartial.
     * The shared allItems list is the real output; callers read it after the call.
     */
    private RendererApi.ItemResult collectRandomTracks(DeviceRecord deviceRecord, String containerId, int recursionLimit, List allItems, int nextLevel, boolean rootRandom, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        // Depth guard: levels 0 to 5 are read, so the root plus five nested levels, and anything
        // deeper is ignored without marking the result partial.
        if (nextLevel > 5) {
            return new RendererApi.ItemResult(new RowData[0], 0);
        }
        // Random walks start out marked partial, so a rootRandom result always reports the flag
        // even when every track was collected.
        boolean isPartial = rootRandom;
        // Asks only for as many rows as still fit. With a limit of 150 and 100 rows already
        // collected, fetchLimit is 50; once the list is full it becomes 0.
        int fetchLimit = Math.max(0, recursionLimit - allItems.size());
        RendererApi.ItemResult itemResult = searchItems(deviceRecord, containerId, 0, fetchLimit, false, null, deviceState);
        if (itemResult.hasError()) {
            return itemResult;
        }
        RowData[] items = itemResult.getItems();
        if (rootRandom) {
            // When the container holds more children than one page, a random window is picked
            // instead of always starting at index 0. With 200 matches and fetchLimit 50, maxStart
            // is 150 and the start is drawn from 0 to 150 inclusive.
            if (fetchLimit < itemResult.requireValue()) {
                int maxStart = itemResult.requireValue() - fetchLimit;
                int randomStart = new Random().nextInt(maxStart + 1);
                // A start of 0 reuses the page already fetched, saving a second round trip.
                if (randomStart != 0) {
                    itemResult = searchItems(deviceRecord, containerId, randomStart, fetchLimit, false, null, deviceState);
                    if (itemResult.hasError()) {
                        return itemResult;
                    }
                }
            }
            // Arrays.asList is backed by the array, so shuffling the list reorders the rows before
            // they are copied out again.
            List list = Arrays.asList(itemResult.getItems());
            Collections.shuffle(list);
            items = (RowData[]) list.toArray(new RowData[0]);
        }
        for (RowData rowData : items) {
            // The check runs before each row, so a full list stops both this loop and, through the
            // returned flag, every caller up the recursion.
            if (allItems.size() >= recursionLimit) {
                // Stopping at the limit leaves the result incomplete
                isPartial = true;
                break;
            }
            Listing listing = (Listing) rowData.getObject(0);
            // Only Session listings are collected as tracks; the row fetched from the server is
            // added as is.
            if (listing instanceof Session) {
                RowData rowData2 = new RowData(1);
                rowData2.setValue(0, listing);
                allItems.add(rowData);
            } else if (listing instanceof ContainerEntry) {
                ContainerEntry containerEntry = (ContainerEntry) listing;
                // Separator entries on server type 5 are skipped instead of being descended into.
                if (!isSeparator(deviceRecord, containerEntry)) {
                    // The child is addressed by its full path so that the nested browse can walk
                    // its ancestors first; the same allItems list and limit are passed down, so
                    // all levels share one budget.
                    ItemResult albumItems = collectRandomTracks(deviceRecord, containerEntry.createItemInfo().getFullPath(), recursionLimit, allItems, nextLevel + 1, rootRandom, deviceState);
                    if (albumItems.hasError()) {
                        return albumItems;
                    }
                    // A partial child makes the whole walk partial.
                    if (albumItems.isFinished()) {
                        isPartial = true;
                    }
                }
            } else {
                // Any other listing kind is unexpected here and is reported through the app's
                // assertion hook, then skipped.
                ContentApplication.assertFail();
            }
        }
        // The rows live in allItems, so the returned result carries no rows and a count of 0; only
        // its error state and finished flag matter to getRandomTracks.
        ItemResult itemResult2 = new RendererApi.ItemResult(new RowData[0], 0);
        itemResult2.setFinished(isPartial);
        return itemResult2;
    }

    /**
     * Throws ActionFailure when the action fails. The browse time is recorded only when the
     * server reported matches or returned rows, so an empty container counts as not yet browsed
     * and is visited again next time.
     */
    private BrowseRequest browseDirectChildren(DeviceRecord deviceRecord, Service service, String containerId, String filter, int ofs, int limit, boolean addMetadata, SortCriterion... sortCriteria) throws ActionFailure, ActionNotImplemented {
        // A fresh BrowseRequest is built per call on the shared control point, so no reply state
        // leaks between browses.
        BrowseRequest browseRequest = new BrowseRequest(service, upnpService.getControlPoint());
        ActionException error = browseRequest.browse(containerId, BrowseFlag.DIRECT_CHILDREN, filter, ofs, limit, addMetadata, sortCriteria);
        if (error != null) {
            throw new ActionFailure(error);
        }
        // The history timestamp uses elapsedRealtime, which keeps counting through device sleep
        // and is not affected by wall-clock changes; isBrowseRequired compares against the same
        // clock.
        if (browseRequest.getTotalMatches() > 0 || browseRequest.getNumberReturned() > 0) {
            if (DEBUG7) {
                Logger2.debug(TAG7, "    saving browse history for container=" + containerId);
            }
            getDeviceState(deviceRecord).sessionCache.put(containerId, SystemClock.elapsedRealtime());
        }
        return browseRequest;
    }

    /**
     * Same contract as browseDirectChildren but for the Search action: errors become
     * ActionFailure, and a non-empty reply stamps containerId in the browse history.
     */
    private SearchAction executeSearch(DeviceCapabilities deviceState, DeviceRecord deviceRecord, Service service, String containerId, String searchFilter, String searchProperty, int ofs, int limit, SortCriterion... sortCriteria) throws ActionFailure, ActionNotImplemented {
        SearchAction searchAction = new SearchAction(service, upnpService.getControlPoint());
        // The device capabilities are passed into the search, so what it sends can depend on what
        // the server has reported.
        ActionException error = searchAction.search(deviceState, containerId, searchFilter, searchProperty, ofs, limit, sortCriteria);
        if (error != null) {
            throw new ActionFailure(error);
        }
        if (searchAction.getTotalMatches() > 0 || searchAction.getNumberReturned() > 0) {
            if (DEBUG7) {
                Logger2.debug(TAG7, "    saving browse history for container=" + containerId);
            }
            getDeviceState(deviceRecord).sessionCache.put(containerId, SystemClock.elapsedRealtime());
        }
        return searchAction;
    }

    private String applyRefIdFilter(DeviceRecord deviceRecord, String containerId, String searchFilter, MediaLibraryProvider.QueryOptions queryOptions) throws ActionFailure, NoSuchDevice, NoSuchService {
        DeviceCapabilities deviceState = getDeviceState(deviceRecord);
        if (deviceState.getServerType() == 4 && "0".equals(containerId) && deviceState.supportsProperty(upnpService, getService2(deviceRecord), "@refID")) {
            return searchFilter + " and @refID exists false";
        }
        return searchFilter;
    }

    private Service getService2(DeviceRecord deviceRecord) throws NoSuchDevice, NoSuchService {
        return getService(deviceRecord);
    }

    /**
     * Collects up to memory tracks by recursive walking. For rootRandom it over-collects five
     * times the requested amount and then keeps a random subset, so a memory of 30 walks up to 150
     * rows and returns at most 30.
     */
    private RendererApi.ItemResult getRandomTracks(DeviceRecord deviceRecord, String containerId, int memory, boolean rootRandom, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        int maxAllowedItems = rootRandom ? memory * 5 : memory;
        List allItems = new ArrayList();
        ItemResult itemResult = collectRandomTracks(deviceRecord, containerId, maxAllowedItems, allItems, 0, rootRandom, deviceState);
        if (itemResult.hasError()) {
            return itemResult;
        }
        // The second shuffle mixes rows from different containers, since collectRandomTracks only
        // shuffles within each page.
        if (rootRandom) {
            Collections.shuffle(allItems);
            allItems = allItems.subList(0, Math.min(allItems.size(), memory));
        }
        // The total reported is the number of rows actually returned, not a server count, and the
        // partial flag from the walk is passed through.
        ItemResult itemResult2 = new RendererApi.ItemResult((RowData[]) allItems.toArray(new RowData[0]), allItems.size());
        itemResult2.setFinished(itemResult.isFinished());
        return itemResult2;
    }

    /**
     * Searches the leaf container of a path for audio items, letting the server find tracks in
     * nested containers instead of browsing level by level. The path's ancestors are browsed first
     * so the server has seen them, and the search always uses the plain audioItem class on server
     * type 8 and the musicTrack class otherwise.
     */
    private RendererApi.ItemResult browseAudioItems(DeviceRecord deviceRecord, String containerId, int ofs, int limit, MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        Service service = getService2(deviceRecord);
        MediaLibraryPath pathStack = MediaLibraryPath.parse(containerId);
        browseParentContainers(deviceRecord, service, pathStack, null);
        String contentId = pathStack.getLeafName();
        DeviceCapabilities deviceState2 = getDeviceState(deviceRecord);
        String searchFilter = applyRefIdFilter(deviceRecord, contentId, deviceState2.getServerType() == 8 ? "upnp:class derivedfrom \"object.item.audioItem\"" : "upnp:class derivedfrom \"object.item.audioItem.musicTrack\"", queryOptions);
        SortCriterion[] buildSortCriteria = buildSortCriteria(deviceRecord, service, queryOptions, deviceState);
        // When buildBrowseResult will sort tracks on the client, up to 500 rows are requested
        // regardless of limit so the whole album set can be ordered in one batch; otherwise the
        // caller's window is used.
        SearchAction searchContainer = executeSearch(deviceState2, deviceRecord, service, contentId, searchFilter, "*", ofs, shouldSortTracks(queryOptions, deviceState) ? 500 : limit, buildSortCriteria);
        DidlContentList result = searchContainer.getResult();
        // A reply without parseable DIDL yields an empty result rather than an error.
        if (result == null) {
            Logger2.error(TAG7, "UDSDI[591]");
            return RendererApi.ItemResult.emptyResult();
        }
        ItemResult buildBrowseResult = buildBrowseResult(service.getDevice(), deviceRecord, containerId, result, searchContainer.getTotalMatches(), null, queryOptions, deviceState);
        // The finished flag mirrors whether the search action adjusted the reported total match
        // count, which browseIndexedItems reads to decide whether index-based picking can be
        // trusted.
        buildBrowseResult.setFinished(searchContainer.isTotalMatchesAdjusted());
        buildBrowseResult.hasError();
        return buildBrowseResult;
    }

    /**
     * Picks limit random tracks by issuing one single-row audio-item search per pick at a chosen
     * index. Returns null when the server's total cannot be relied on, which tells searchContainer
     * to fall back to the recursive walk.
     */
    private RendererApi.ItemResult browseIndexedItems(DeviceRecord deviceRecord, String containerId, int ofs, int limit, MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        if (queryOptions == null) {
            Logger2.error(TAG7, "QueryOptions is null - returning nothing");
            ContentApplication.assertFail();
            return new RendererApi.ItemResult(new RowData[0], 0);
        }
        // queryOptions.offset is used as a cached track count; a negative value means it is
        // unknown and must be probed.
        int trackCount = queryOptions.offset;
        if (trackCount < 0) {
            // The probe asks for a single row just to learn the total match count.
            RendererApi.ItemResult itemResult = browseAudioItems(deviceRecord, containerId, 0, 1, queryOptions, deviceState);
            if (itemResult.hasError()) {
                return itemResult;
            }
            if (itemResult.isFinished()) {
                return null;
            }
            trackCount = itemResult.requireValue();
        }
        // An existing generator on the query options is reused so that later pages continue the
        // same random sequence; a new one is seeded with the track count. With a count of 0 the
        // generator stays null and getStartIndex falls back to sequential indices ofs, ofs+1 and
        // so on.
        SeededRandom rnd = queryOptions.filter;
        if (rnd == null && trackCount > 0) {
            rnd = new SeededRandom(trackCount);
        }
        List results = new ArrayList();
        // Each pick is a separate search of one row, so limit picks cost limit round trips plus
        // their parent browses.
        for (int k = 0; k < limit; k++) {
            ItemResult browseAudioItems = browseAudioItems(deviceRecord, containerId, getStartIndex(rnd, k + ofs), 1, queryOptions, deviceState);
            if (browseAudioItems.hasError()) {
                return browseAudioItems;
            }
            // The count only grows: a later reply with more matches raises it, while a smaller one
            // is ignored.
            if (browseAudioItems.requireValue() > trackCount) {
                trackCount = browseAudioItems.requireValue();
            }
            RowData[] items = browseAudioItems.getItems();
            // Empty replies and null rows are dropped, so the result may hold fewer than limit
            // rows.
            if (items.length > 0) {
                RowData rowData = items[0];
                if (rowData != null) {
                    results.add(rowData);
                }
            }
        }
        RowData[] dataList = new RowData[results.size()];
        for (int i2 = 0; i2 < results.size(); i2++) {
            dataList[i2] = (RowData) results.get(i2);
        }
        // The generator is attached to the result so the caller can store it and resume the same
        // sequence on the next page.
        RendererApi.ItemResult itemResult2 = new RendererApi.ItemResult(dataList, trackCount);
        itemResult2.setTarget(rnd);
        return itemResult2;
    }

    /**
     * Builds a MatchPair whose primary slot holds the host and port of the first URL and whose
     * secondary slot holds those of the second; a null URL leaves its slot unset.
     */
    private static UpnpMediaLibrary.MatchPair createUrlPair(URL url, URL url2) {
        UpnpMediaLibrary.MatchPair urlPair = new UpnpMediaLibrary.MatchPair();
        if (url != null) {
            urlPair.primary = UriUtils.getUrlHostPort(url);
        }
        if (url2 != null) {
            urlPair.secondary = UriUtils.getUrlHostPort(url2);
        }
        return urlPair;
    }

    /**
     * Collects the descriptor URL and presentation URI of a remote device for createUrlPair. Local
     * devices, or remote ones without identity, produce a pair with both slots unset.
     */
    private UpnpMediaLibrary.MatchPair getDeviceUrls(Device device) {
        URL url = null;
        URL url2;
        try {
            if (device instanceof RemoteDevice) {
                RemoteDevice remoteDevice = (RemoteDevice) device;
                if (remoteDevice.getIdentity() != null) {
                    URL url4 = ((RemoteDeviceIdentity) remoteDevice.getIdentity()).getDescriptorURL();
                    // Both URIs go through normalizeURI, so a relative presentation URI is
                    // resolved against the device before its host and port are taken.
                    url = url4 != null ? remoteDevice.normalizeURI(url4.toURI()) : null;
                    if (remoteDevice.getDetails() != null && remoteDevice.getDetails().getPresentationURI() != null) {
                        url2 = remoteDevice.normalizeURI(remoteDevice.getDetails().getPresentationURI());
                    } else {
                        url2 = null;
                    }
                } else {
                    url2 = null;
                }
            } else {
                url2 = null;
            }
        } catch (Exception ex) {
            // On any failure only the presentation URL is dropped; a descriptor URL already
            // resolved before the exception is still used.
            ContentApplication.assertFail();
            url2 = null;
        }
        return createUrlPair(url, url2);
    }

    /**
     * Runs Browse with the METADATA flag on the leaf id of `path`, asking for at most one object
     * after its ancestors have been browsed. Returns null when the DIDL result is missing or holds
     * no entries. Action errors are thrown as ActionFailure.
     */
    private Listing fetchMetadata(DeviceRecord deviceRecord, String path) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        Service service = getService2(deviceRecord);
        BrowseRequest browseRequest = new BrowseRequest(service, upnpService.getControlPoint());
        MediaLibraryPath pathStack = MediaLibraryPath.parse(path);
        browseParentContainers(deviceRecord, service, pathStack, null);

        ActionException actionException = browseRequest.browse(pathStack.getLeafName(), BrowseFlag.METADATA, "*", 0L, 1L, false);
        if (actionException != null) {
            throw new ActionFailure(actionException);
        }
        DIDLContent dIDLContent = browseRequest.getDidlResult();
        // Only containers are accepted, so a metadata reply describing a single item also returns
        // null.
        if (dIDLContent == null || dIDLContent.getContainers().size() < 1) {
            if (DEBUG7) {
                Logger2.info(TAG7, "Browse metadata did not return any containers");
            }
            return null;
        }
        UpnpMediaLibrary.MatchPair devicePair = getDeviceUrls(service.getDevice());
        // The new object is placed under the parent path of the requested one, so its own path
        // rebuilds to the requested full path.
        return createMediaObject(deviceRecord, pathStack.getParentPath(), dIDLContent.getFirstContainer(), browseRequest.getResultXml(), devicePair, null, getDeviceState(deviceRecord).getServerType());
    }

    /**
     * Wraps each DIDL container and item of a reply into a one-column row holding the mapped
     * listing, and reports totalMatches as the result's count. The device is needed only to derive
     * the URL pair shared by every created object.
     */
    private RendererApi.ItemResult buildBrowseResult(Device browsedService, DeviceRecord deviceRecord, String path, DidlContentList didlContentList, long totalMatches, String didlXml, MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) {
        UpnpMediaLibrary.MatchPair devicePair = getDeviceUrls(browsedService);
        List allObjects = didlContentList.getAllObjects();
        RowData[] dataList = new RowData[allObjects.size()];
        // Sorting applies only with query options whose container is a Metadata2 and a device
        // state whose sessionId is 3, the same condition as shouldSortTracks, which is why those
        // callers fetch up to 500 rows.
        if (!(queryOptions == null || deviceState == null || !(queryOptions.container instanceof Metadata2) || deviceState.sessionId != 3)) {
            // Tracks first, ordered by album, track number and title
            Collections.sort(allObjects, new Comparator<DIDLObject>() {
                @Override
                public int compare(DIDLObject dIDLObject, DIDLObject dIDLObject2) {
                    // Tracks compare by album, then original track number, then title. For example
                    // tracks 2 and 10 of the same album order as 2 then 10 because track numbers
                    // compare through LongParser rather than as text.
                    if ((dIDLObject instanceof MusicTrack) && (dIDLObject2 instanceof MusicTrack)) {
                        MusicTrack musicTrack = (MusicTrack) dIDLObject;
                        MusicTrack musicTrack2 = (MusicTrack) dIDLObject2;
                        int compareNullable = StringUtils.compareNullable(musicTrack.getAlbum(), musicTrack2.getAlbum());
                        if (compareNullable == 0) {
                            int compare = LongParser.compare(musicTrack.getOriginalTrackNumber(), musicTrack2.getOriginalTrackNumber());
                            return compare == 0 ? StringUtils.compareNullable(dIDLObject.getTitle(), dIDLObject2.getTitle()) : compare;
                        }
                        return compareNullable;
                    } else if (dIDLObject instanceof MusicTrack) {
                        return -1;
                    } else {
                        // Non-track objects compare equal to each other; Collections.sort is
                        // stable, so they keep the server's order after all tracks.
                        return dIDLObject2 instanceof MusicTrack ? 1 : 0;
                    }
                }
            });
        }
        // The server type is read once and reused for every object instead of per row.
        int serverType = getDeviceState(deviceRecord).getServerType();
        int k = 0;
        for (DIDLObject dIDLObject : (List<DIDLObject>) allObjects) {
            RowData rowData = new RowData(1);
            rowData.setValue(0, createMediaObject(deviceRecord, path, dIDLObject, didlXml, devicePair, queryOptions, serverType));
            dataList[k] = rowData;
            k++;
        }
        // The long total is narrowed to int; the count can differ from the number of rows when the
        // server pages.
        return new RendererApi.ItemResult(dataList, (int) totalMatches);
    }

    private String protocolString(DeviceRecord deviceRecord, Service service) throws ActionFailure {
        return getDeviceState(deviceRecord).getProtocolString(upnpService, service);
    }

    /**
     * Returns the leaf id of the device's tracks container, which scopes searches; null means the
     * device has none. A tracks container of any kind other than ContainerEntry is treated as an
     * internal error.
     */
    private String getRootContainerId(DeviceRecord deviceRecord) throws UpnpDaoException {
        Browsable tracksContainer = getDeviceState(deviceRecord).getTracksContainer(this);
        if (tracksContainer == null) {
            return null;
        }
        if (tracksContainer instanceof ContainerEntry) {
            return ((ContainerEntry) tracksContainer).createItemInfo().getLeafName();
        }
        throw new UpnpDaoException("Internal error (437)");
    }

    /**
     * Same picking scheme as browseIndexedItems, but each pick is a one-row Browse of direct
     * children instead of a Search, for servers where the sorted path is not used.
     */
    private RendererApi.ItemResult browseRandomItems(DeviceRecord deviceRecord, String containerId, int ofs, int maxCount, MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        if (queryOptions == null) {
            Logger2.error(TAG7, "Could not get QueryOptions, returning nothing");
            ContentApplication.assertFail();
            return new RendererApi.ItemResult(new RowData[0], 0);
        }
        int trackCount = queryOptions.offset;
        if (trackCount < 0) {
            // The probe reads up to 30 direct children, more than needed for the total, through
            // the non-random branch of searchItems.
            RendererApi.ItemResult searchItems = searchItems(deviceRecord, containerId, 0, 30, false, null, deviceState);
            if (searchItems.hasError()) {
                return searchItems;
            }
            // An adjusted total here is unexpected, so it is reported through the assertion hook
            // and the probe rows are returned as they are.
            if (searchItems.isFinished()) {
                ContentApplication.assertFail();
                return searchItems;
            }
            trackCount = searchItems.requireValue();
        }
        SeededRandom seededRandom = queryOptions.filter;
        if (seededRandom == null && trackCount > 0) {
            seededRandom = new SeededRandom(trackCount);
        }
        List results = new ArrayList();
        for (int k = 0; k < maxCount; k++) {
            // Passing null query options means no force refresh, no sort criteria and no
            // client-side sorting for these single-row picks.
            ItemResult searchItems2 = browseDirectItems(deviceRecord, containerId, getStartIndex(seededRandom, k + ofs), 1, null, deviceState);
            if (searchItems2.hasError()) {
                return searchItems2;
            }
            if (searchItems2.requireValue() > trackCount) {
                trackCount = searchItems2.requireValue();
            }
            RowData[] items = searchItems2.getItems();
            if (items.length > 0) {
                RowData rowData = items[0];
                if (rowData != null) {
                    results.add(rowData);
                }
            }
        }
        RowData[] dataList = new RowData[results.size()];
        for (int i2 = 0; i2 < results.size(); i2++) {
            dataList[i2] = (RowData) results.get(i2);
        }
        RendererApi.ItemResult itemResult = new RendererApi.ItemResult(dataList, trackCount);
        itemResult.setTarget(seededRandom);
        return itemResult;
    }

    /**
     * Chooses the next index to fetch: with no generator the loop position is used, so picks are
     * sequential; otherwise the generator's next value is used and index is ignored.
     */
    private int getStartIndex(SeededRandom seededRandom, int index) {
        if (seededRandom == null) {
            return index;
        }
        return seededRandom.next();
    }

    private String queryContainerUpdates(DeviceRecord deviceRecord, Service service) throws ActionFailure {
        return getDeviceState(deviceRecord).getFeatureString(upnpService, service);
    }

    /**
     * Chooses server-side sort keys from the query options, returning null to leave the server's
     * order. Every branch only asks for properties the device reports it can sort on, except the
     * title and artist choices.
     */
    private SortCriterion[] buildSortCriteria(DeviceRecord deviceRecord, Service service, MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure {
        SortCriterion[] sortCriterionArr;
        if (queryOptions == null) {
            return null;
        }
        // For a Metadata2 container, album then track number is requested unless the sessionId is
        // 2 or 3; with 3 the tracks are sorted on the client instead.
        if (queryOptions.container instanceof Metadata2) {
            int sessionId = deviceState.sessionId;
            if (sessionId != 2 && sessionId != 3) {
                DeviceCapabilities deviceState2 = getDeviceState(deviceRecord);
                if (deviceState2.supportsAllFeatures(upnpService, service, "upnp:album", "upnp:originalTrackNumber")) {
                    return new SortCriterion[]{new SortCriterion(true, "upnp:album"), new SortCriterion(true, "upnp:originalTrackNumber")};
                }
            }
            return null;
        } else if (queryOptions.container == null || queryOptions.container.getCount() != 16) {
            String str = queryOptions.query;
            if (str == null) {
                return null;
            }
            switch (str) {
                case "title":
                    return new SortCriterion[]{new SortCriterion(true, "dc:title")};
                case "artist":
                    return new SortCriterion[]{new SortCriterion(true, getDeviceState(deviceRecord).getFeatures(getUpnpService(), service).contains("upnp:artist") ? "upnp:artist" : "dc:creator")};
                default:
                    return null;
            }
        } else {
            // Containers whose count is 16, the kind createMediaObject gives storage folders on
            // library-root servers, sort by album, track number and title only when all three are
            // supported.
            DeviceCapabilities deviceState3 = getDeviceState(deviceRecord);
            if (!deviceState3.supportsAllFeatures(upnpService, service, "upnp:album", "upnp:originalTrackNumber", "dc:title")) {
                sortCriterionArr = null;
            } else {
                sortCriterionArr = new SortCriterion[]{new SortCriterion(true, "upnp:album"), new SortCriterion(true, "upnp:originalTrackNumber"), new SortCriterion(true, "dc:title")};
            }
            return sortCriterionArr;
        }
    }

    /**
     * Browses the direct children of the path's leaf id after making sure its ancestors have been
     * browsed, and maps the reply through buildBrowseResult. Query options, when given, can force
     * a history refresh and steer sorting.
     */
    private RendererApi.ItemResult browseDirectItems(DeviceRecord deviceRecord, String containerId, int ofs, int limit, MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        Service service = getService2(deviceRecord);
        MediaLibraryPath pathStack = MediaLibraryPath.parse(containerId);
        browseParentContainers(deviceRecord, service, pathStack, queryOptions);
        SortCriterion[] buildSortCriteria = buildSortCriteria(deviceRecord, service, queryOptions, deviceState);
        // Metadata is requested with every call here, and the 500-row override applies for the
        // same client-side sort case as browseAudioItems.
        BrowseRequest browseDirectChildren = browseDirectChildren(deviceRecord, service, pathStack.getLeafName(), "*", ofs, shouldSortTracks(queryOptions, deviceState) ? 500 : limit, true, buildSortCriteria);
        DidlContentList result = browseDirectChildren.getDidlResult();
        // The request summary is written back into the query options, so callers can read what was
        // actually sent.
        if (queryOptions != null) {
            queryOptions.sortKey = browseDirectChildren.getRequestSummary();
        }
        if (result != null) {
            return buildBrowseResult(service.getDevice(), deviceRecord, containerId, result, browseDirectChildren.getTotalMatches(), browseDirectChildren.getResultXml(), queryOptions, deviceState);
        }
        Logger2.error(TAG7, "UDSDI[307]");
        return RendererApi.ItemResult.emptyResult();
    }

    /**
     * On server type 5, containers whose title starts with "#--" are treated as separators and not
     * walked.
     */
    private boolean isSeparator(DeviceRecord deviceRecord, ContainerEntry albumItem) {
        return getDeviceState(deviceRecord).getServerType() == 5 && albumItem.getTitle().startsWith("#--");
    }

    /**
     * Decides whether containerId must be browsed again before its children can be accessed.
     * Server type 2 never needs it; otherwise an entry newer than 60 seconds means no.
     */
    private boolean isBrowseRequired(DeviceRecord deviceRecord, String containerId) {
        DeviceCapabilities deviceState = getDeviceState(deviceRecord);
        if (deviceState.getServerType() == 2) {
            return false;
        }
        Long elapsedRealtime = (Long) deviceState.sessionCache.get(containerId);
        if (elapsedRealtime == null) {
            if (DEBUG7) {
                Logger2.debug(TAG7, "    browseRequired because no browse history for container=" + containerId);
            }
            return true;
        } else if ((SystemClock.elapsedRealtime() - elapsedRealtime) / 1000 <= 60) {
            return false;
        } else {
            if (DEBUG7) {
                Logger2.debug(TAG7, "    browseRequired because browse history elapsed for container=" + containerId);
            }
            // The stale entry is removed here; it is stamped again only if the next browse returns
            // something.
            deviceState.sessionCache.remove(containerId);
            return true;
        }
    }

    /**
     * True only for a Metadata2 container with sessionId 3, the case in which buildBrowseResult
     * sorts tracks itself; null options or device state give false.
     */
    private boolean shouldSortTracks(MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) {
        return queryOptions != null && deviceState != null && (queryOptions.container instanceof Metadata2) && deviceState.sessionId == 3;
    }

    /**
     * Server types 1, 2 and 3 are the ones where storage folders map to the count-16 kind in
     * createMediaObject.
     */
    private boolean isLibraryRoot(DeviceRecord deviceRecord) {
        int serverType = getDeviceState(deviceRecord).getServerType();
        return serverType == 1 || serverType == 2 || serverType == 3;
    }

    /**
     * Maps one DIDL object onto an app listing, choosing the type by DIDL class first and, for
     * generic containers, by title keywords. The object's path is its id appended to the parent
     * path, or its id alone when there is no parent.
     */
    private Listing createMediaObject(DeviceRecord deviceRecord, String parentContainerId, DIDLObject didlObject, String sourceTag, UpnpMediaLibrary.MatchPair devicePair, MediaLibraryProvider.QueryOptions queryOptions, int serverType) {
        BaseDidlItem baseDidlItem;
        MediaLibraryPath mediaLibraryPath = TextUtils.isEmpty(parentContainerId) ? new MediaLibraryPath(didlObject.getId()) : new MediaLibraryPath(parentContainerId, didlObject.getId());
        BaseDidlItem baseDidlItem2 = null;
        Boolean bool = null;
        // The flag passed to every container constructor is FALSE for non-root containers on
        // server type 6, TRUE for root container "0" on types 7 and 8, and null in every other
        // case. Item constructors do not receive it.
        if (serverType == 6) {
            if (didlObject instanceof Container && !"0".equals(didlObject.getId())) {
                bool = Boolean.FALSE;
            }
        } else if ((serverType == 7 || serverType == 8) && didlObject instanceof Container && "0".equals(didlObject.getId())) {
            bool = Boolean.TRUE;
        }
        // Order matters: MusicAlbum and MusicArtist are checked before their broader container
        // types, so moving a check down would change which listing type they get.
        if (didlObject instanceof MusicAlbum) {
            baseDidlItem2 = new UpnpMusicAlbum(deviceRecord, (MusicAlbum) didlObject, mediaLibraryPath, devicePair, bool);
        } else if (didlObject instanceof MusicArtist) {
            baseDidlItem2 = new UpnpContainer(deviceRecord, (MusicArtist) didlObject, mediaLibraryPath, devicePair, bool);
        } else if (didlObject instanceof PersonContainer) {
            baseDidlItem2 = new ContainerEntry(deviceRecord, (PersonContainer) didlObject, mediaLibraryPath, 5, devicePair, bool);
        } else if (didlObject instanceof PlaylistContainer) {
            baseDidlItem2 = new ContainerEntry(deviceRecord, (Container) didlObject, mediaLibraryPath, 9, devicePair, bool);
        } else if (didlObject instanceof MusicGenre) {
            baseDidlItem2 = new ContainerEntry(deviceRecord, (Container) didlObject, mediaLibraryPath, 6, devicePair, bool);
        } else if (didlObject instanceof StorageFolder && isLibraryRoot(deviceRecord)) {
            baseDidlItem2 = new ContainerEntry(deviceRecord, (Container) didlObject, mediaLibraryPath, 16, devicePair, bool);
        } else if (didlObject instanceof Container) {
            // Guess the container kind from its title
            String str = didlObject.getTitle() == null ? "?????" : didlObject.getTitle().toLowerCase();
            Listing parentListing = queryOptions != null ? queryOptions.container : null;
            int i2 = 13;
            // Under a count-13 parent, a four-digit title such as "1999" or one containing
            // "unknown" gets 14. Otherwise the checks run in order: "Playlists" gives 10, "Music
            // Folders" gives 1 because "folder" wins, and "Album Artists" gives 5 because artist
            // words are checked before "album". Titles starting with "date" or "year" keep 13,
            // while an unmatched title such as "Other" gives 1.
            if (parentListing != null && parentListing.getCount() == 13 && (str.matches("^\\d{4}$") || str.contains("unknown"))) {
                i2 = 14;
            } else if (str.contains("playlists")) {
                i2 = 10;
            } else if (!str.contains("folder")) {
                if (str.contains("artist") || str.contains("composer") || str.contains("conductor")) {
                    i2 = 5;
                } else if (str.contains("album")) {
                    i2 = 3;
                } else if (str.contains("music") || str.contains("items")) {
                    i2 = 8;
                } else if (str.contains("genre")) {
                    i2 = 7;
                } else if (!str.startsWith("date") && !str.startsWith("year")) {
                    i2 = 1;
                }
            } else {
                i2 = 1;
            }
            baseDidlItem2 = new ContainerEntry(deviceRecord, (Container) didlObject, mediaLibraryPath, i2, devicePair, bool);
        } else if (didlObject instanceof AudioItem) {
            AudioItem audioItem = (AudioItem) didlObject;
            // Only the first resource is attached; other resources of the item are not passed to
            // the track object.
            Res resource = getResource(audioItem);
            baseDidlItem2 = new AudioTrackItem(deviceRecord, audioItem, mediaLibraryPath, resource, devicePair);
        } else if (didlObject instanceof Item) {
            // Items that are not audio items still get a track object, with kind 101.
            baseDidlItem2 = new UpnpAudioTrack(deviceRecord, (Item) didlObject, mediaLibraryPath, 101, devicePair);
        }
        if (baseDidlItem2 != null) {
            // The source tag, the raw DIDL XML, is only attached when assertions are enabled; both
            // branches return the same object.
            if (ContentApplication.assertionsEnabled()) {
                baseDidlItem = baseDidlItem2;
                baseDidlItem.setSourceTag(sourceTag);
            } else {
                baseDidlItem = baseDidlItem2;
            }
            return baseDidlItem;
        }
        // Only a DIDL object that is neither a container nor an item reaches here; it becomes a
        // placeholder listing after reporting through the assertion hook.
        ContentApplication.assertFail();
        return new ParentMediaItem(deviceRecord, "", 101, "?");
    }

    /**
     * Shows a message from a string resource, with str appended as a suffix such as a period or a
     * bracketed code.
     */
    private RendererApi.ItemResult createMessageResultById(DeviceRecord deviceRecord, int resId, String str) {
        return createFooterResult(deviceRecord, getContext().getString(resId), str);
    }

    /**
     * Builds a one-row result holding a sub-footer listing whose heading and subheading are str
     * with str2 appended when non-null. The result is marked cancelled.
     */
    private RendererApi.ItemResult createFooterResult(DeviceRecord deviceRecord, String str, String str2) {
        if (str2 != null) {
            str = str + str2;
        }
        EpisodeMediaItem listingItem = new EpisodeMediaItem(deviceRecord, "", str);
        listingItem.setSubheading(str);
        listingItem.setKind(Headered.Placement.SUBFOOTER);
        RowData rowData = new RowData(1);
        rowData.setValue(0, listingItem);
        ItemResult itemResult = new RendererApi.ItemResult(new RowData[]{rowData}, 1);
        itemResult.setCancelled(true);
        return itemResult;
    }

    /**
     * Runs a Search on the leaf of a path with a caller-built filter, after the ancestors have
     * been browsed. The immediate flag does not change anything here.
     */
    private RendererApi.ItemResult searchByFilter(DeviceRecord deviceRecord, String containerId, String searchFilter, int ofs, int maxCount, boolean immediate, MediaLibraryProvider.QueryOptions queryOptions) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        Service service = getService2(deviceRecord);
        MediaLibraryPath pathStack = MediaLibraryPath.parse(containerId);
        browseParentContainers(deviceRecord, service, pathStack, null);
        // No sort criteria are sent, so rows come back in the server's order.
        SearchAction search = executeSearch(getDeviceState(deviceRecord), deviceRecord, service, pathStack.getLeafName(), searchFilter, "*", ofs, maxCount);
        DidlContentList result = search.getResult();
        if (result != null) {
            // Passing a null device state means buildBrowseResult never sorts search results on
            // the client.
            RendererApi.ItemResult buildBrowseResult = buildBrowseResult(service.getDevice(), deviceRecord, containerId, result, search.getTotalMatches(), search.getResultXml(), queryOptions, null);
            buildBrowseResult.setFinished(search.isTotalMatchesAdjusted());
            return buildBrowseResult;
        }
        Logger2.error(TAG7, "UDSDI[1057]");
        return RendererApi.ItemResult.emptyResult();
    }

    /**
     * Searches titles containing the escaped term. When the server reports zero matches, a single
     * footer row saying nothing was found replaces the empty list.
     */
    private RendererApi.ItemResult searchByTitle(DeviceRecord deviceRecord, String containerId, String titleFilter, int ofs, int maxCount, boolean immediate, MediaLibraryProvider.QueryOptions queryOptions) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        ItemResult itemResult2;
        ItemResult searchByFilter = searchByFilter(deviceRecord, containerId, String.format("dc:title contains \"%s\"", UpnpUtils.escapeString(titleFilter)), ofs, maxCount, immediate, queryOptions);
        if (searchByFilter.hasError()) {
            return searchByFilter;
        }
        // A non-zero match count, even with no rows on this page, returns the search result as is.
        if (searchByFilter.requireValue() != 0) {
            return searchByFilter;
        }
        Context context = getContext();
        String resourceString = context.getString(R.string.SEARCH_SUBJECT).toLowerCase();
        itemResult2 = createFooterResult(deviceRecord, context.getString(R.string.NO_RESULTS_FOR, resourceString), null);
        return itemResult2;
    }

    /**
     * Many servers reject access to a nested object until its ancestors have been browsed in the
     * current session, so this browses root "0" and each ancestor id that isn't recently recorded.
     * Each browse asks for at most 10 children with no metadata, and failures are only logged, so
     * the real request still goes ahead.
     */
    private void browseParentContainers(DeviceRecord deviceRecord, Service service, MediaLibraryPath mediaLibraryPath, MediaLibraryProvider.QueryOptions queryOptions) {
        boolean z = DEBUG7;
        if (z) {
            Logger2.debug(TAG7, "Entered browseParentContainersForAccess");
        }
        // A forced refresh empties the whole history for the device, so every ancestor is browsed
        // again.
        if (queryOptions != null && queryOptions.forceRefresh) {
            if (z) {
                Logger2.debug(TAG7, "  clearing browse history because of refresh param set");
            }
            getDeviceState(deviceRecord).sessionCache.clear();
        }
        String[] parentSegments = mediaLibraryPath.getParentSegments();
        // The root is browsed separately only when the path has no ancestors or its first ancestor
        // isn't already "0"; in that case the loop below handles root itself.
        if ((parentSegments.length == 0 || (parentSegments.length > 0 && !TextUtils.equals(parentSegments[0], "0"))) && isBrowseRequired(deviceRecord, "0")) {
            if (z) {
                Logger2.debug(TAG7, "  browsing parent container for access: id=0");
            }
            try {
                browseDirectChildren(deviceRecord, service, "0", "*", 0, 10, false);
            } catch (Exception e) {
                Logger2.warn(TAG7, e, "Error thrown in browseParentContainersForAccess: " + e.toString());
            }
        }
        // Ancestors are visited from the first parent segment to the last, so each parent is
        // browsed before its children.
        for (String str2 : parentSegments) {
            if (isBrowseRequired(deviceRecord, str2)) {
                if (DEBUG7) {
                    Logger2.debug(TAG7, "  browsing parent container for access: id=" + str2);
                }
                try {
                    browseDirectChildren(deviceRecord, service, str2, "*", 0, 10, false);
                } catch (Exception ex) {
                    if (DEBUG7) {
                        Logger2.warn(TAG7, "executeBrowseDirectChildrenAction failed in browseParentContainersForAccess: " + ex.toString());
                    }
                }
            }
        }
        if (DEBUG7) {
            Logger2.debug(TAG7, "Leaving browseParentContainersForAccess");
        }
    }

    /**
     * Server type 2 is the case in which searches are scoped to the path's own leaf instead of the
     * tracks container, and in which isBrowseRequired always returns false.
     */
    private boolean isMetadataOnly(DeviceRecord deviceRecord) {
        return getDeviceState(deviceRecord).getServerType() == 2;
    }

    /**
     * Resolves a group id to a container through the device state of the source's root item;
     * returns null when the group or its path is missing.
     */
    Browsable resolveObject(MediaSource mediaSource, String guid) {
        MediaSource.Group findGroup = mediaSource.findGroup(guid);
        if (findGroup == null || findGroup.getPath() == null) {
            return null;
        }
        MediaLibraryPath path = findGroup.getPath();
        return getDeviceState(mediaSource.getRootItem()).getContainer(this, path.getFullPath());
    }

    /**
     * Returns the capabilities object for a device, creating it on first use. Devices with the
     * same name share one entry; the lock keeps two threads from creating rival entries.
     */
    public DeviceCapabilities getDeviceState(DeviceRecord deviceRecord) {
        DeviceCapabilities deviceCapabilities2;
        synchronized (sessions) {
            String key = deviceRecord.getName();
            DeviceCapabilities deviceCapabilities = (DeviceCapabilities) sessions.get(key);
            deviceCapabilities2 = deviceCapabilities;
            if (deviceCapabilities == null) {
                deviceCapabilities2 = new DeviceCapabilities(deviceRecord);
                sessions.put(key, deviceCapabilities2);
            }
        }
        return deviceCapabilities2;
    }

    /**
     * Fetches one object's metadata and returns it only if it is browsable; null covers both an
     * empty reply and a non-browsable object.
     */
    Browsable getContainerMetadata(DeviceRecord client, String contentId) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        Listing browseMetadata = fetchMetadata(client, contentId);
        if (browseMetadata instanceof Browsable) {
            return (Browsable) browseMetadata;
        }
        return null;
    }

    @Override
    public String getDeviceName(DeviceRecord client) throws ActionFailure, NoSuchDevice, NoSuchService {
        // Returns the device state's protocol string for the content directory service.
        return protocolString(client, getService2(client));
    }

    @Override
    public RendererApi.ItemResult browseDevice(DeviceRecord client) throws ActionFailure, NoSuchDevice, NoSuchService {
        ItemResult ItemResult = new RendererApi.ItemResult(new RowData[0], 0);
        Service service = getService2(client);
        DeviceCapabilities deviceCapabilities = getDeviceState(client);
        // reset runs before the two queries so that they fetch fresh values, and clearCache runs
        // after them.
        deviceCapabilities.reset();
        deviceCapabilities.getProtocolString(upnpService, service);
        deviceCapabilities.getFeatureString(upnpService, service);
        deviceCapabilities.clearCache();
        Browsable tracksContainer = deviceCapabilities.getTracksContainer(this);
        // Only an UpnpMediaLibrary provider can be configured; any other provider is reported
        // through the assertion hook and left untouched.
        MediaLibraryProvider mediaLibraryProvider = RendererRegistry.getRenderer(client);
        if (mediaLibraryProvider instanceof UpnpMediaLibrary) {
            UpnpMediaLibrary upnpMediaLibrary = (UpnpMediaLibrary) mediaLibraryProvider;
            upnpMediaLibrary.setCurrentItem(tracksContainer);
            upnpMediaLibrary.setSubscribed(needsRefresh(client));
            upnpMediaLibrary.setEnabled(true);
            upnpMediaLibrary.setCreatorTags(deviceCapabilities.getFeatures(getUpnpService(), service));
        } else {
            ContentApplication.assertFail();
        }
        return ItemResult;
    }

    @Override
    public String getManufacturer(DeviceRecord client) throws ActionFailure, NoSuchDevice, NoSuchService {
        // Returns the device state's feature string for the content directory service.
        return queryContainerUpdates(client, getService2(client));
    }

    @Override
    public String getModelName(DeviceRecord client) {
        // Returns the server header stored in the device state; no network call is made here.
        return getDeviceState(client).getServerHeader();
    }

    @Override
    public RendererApi.ItemResult browseContainer(DeviceRecord client, String containerId, String filterTerm, int ofs, int limit, boolean element, MediaLibraryProvider.QueryOptions queryOptions) throws UpnpDaoException {
        String format;
        String leafName;
        if (isMetadataOnly(client)) {
            leafName = MediaLibraryPath.parse(containerId).getLeafName();
        } else {
            leafName = getRootContainerId(client);
            if (leafName == null) {
                return new RendererApi.ItemResult(new RowData[0], 0);
            }
        }
        // The term is escaped before being placed inside the quoted filter literal, so quotes in
        // the term don't end the literal early.
        String escapeString = UpnpUtils.escapeString(filterTerm);
        if (getDeviceState(client).getServerType() == 8) {
            format = String.format("(upnp:class = \"object.container.album.musicAlbum\" and upnp:artist contains \"%s\")", escapeString);
        } else {
            format = String.format("(upnp:class = \"object.container.person.musicArtist\" and dc:title contains \"%s\")", escapeString);
        }
        return searchByFilter(client, leafName, applyRefIdFilter(client, leafName, format, queryOptions), ofs, limit, element, queryOptions);
    }

    @Override
    public RendererApi.ItemResult searchItems(DeviceRecord deviceRecord, String containerId, int ofs, int limit, boolean rootRandom, MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        // Non-random calls browse one page of direct children; random calls pick rows by index
        // through browseRandomItems.
        return rootRandom ? browseRandomItems(deviceRecord, containerId, ofs, limit, queryOptions, deviceState) : browseDirectItems(deviceRecord, containerId, ofs, limit, queryOptions, deviceState);
    }

    @Override
    public ServiceTypeHeader getServiceTypeHeader() {
        return UpnpUtils.CONTENT_DIRECTORY_HEADER;
    }

    @Override
    public String getUdn(DeviceRecord client) {
        // Returns the device state's describeModel value; no network call is made here.
        return getDeviceState(client).describeModel();
    }

    @Override
    public RendererApi.ItemResult browseChildren(DeviceRecord client, String containerId, String filterTerm, int ofs, int limit, boolean element, MediaLibraryProvider.QueryOptions queryOptions) throws UpnpDaoException {
        String format;
        String leafName;
        if (isMetadataOnly(client)) {
            leafName = MediaLibraryPath.parse(containerId).getLeafName();
        } else {
            leafName = getRootContainerId(client);
            if (leafName == null) {
                throw new UpnpDaoException("Search not supported");
            }
        }
        String escapeString = UpnpUtils.escapeString(filterTerm);
        if (getDeviceState(client).getServerType() == 8) {
            format = String.format("(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"%s\")", escapeString);
        } else {
            format = String.format("upnp:class derivedfrom \"object.item.audioItem.musicTrack\" and dc:title contains \"%s\"", escapeString);
        }
        return searchByFilter(client, leafName, applyRefIdFilter(client, leafName, format, queryOptions), ofs, limit, element, queryOptions);
    }

    @Override
    public RendererApi.ItemResult browseMetadata(DeviceRecord client, String containerId, String filterTerm, int ofs, int limit, boolean element, MediaLibraryProvider.QueryOptions queryOptions) throws UpnpDaoException {
        String format;
        String leafName;
        if (isMetadataOnly(client)) {
            leafName = MediaLibraryPath.parse(containerId).getLeafName();
        } else {
            leafName = getRootContainerId(client);
            if (leafName == null) {
                return new RendererApi.ItemResult(new RowData[0], 0);
            }
        }
        String escapeString = UpnpUtils.escapeString(filterTerm);
        if (getDeviceState(client).getServerType() == 8) {
            format = String.format("(upnp:class = \"object.container.album.musicAlbum\" and dc:title contains \"%s\")", escapeString);
        } else {
            format = String.format("(upnp:class = \"object.container.album.musicAlbum\" and (dc:creator contains \"%s\" or dc:title contains \"%s\"))", escapeString, escapeString);
        }
        return searchByFilter(client, leafName, applyRefIdFilter(client, leafName, format, queryOptions), ofs, limit, element, queryOptions);
    }

    @Override
    public UpnpMediaLibrary.MatchPair getContentCache(DeviceRecord client) {
        try {
            return getDeviceUrls(getDevice(client));
        } catch (NoSuchDevice e) {
            return new UpnpMediaLibrary.MatchPair();
        }
    }

    @Override
    public ServiceType getServiceType() {
        return UpnpUtils.CONTENT_DIRECTORY_TYPE;
    }

    @Override
    public RendererApi.ItemResult searchContainer(DeviceRecord client, String containerId, int ofs, int limit, boolean rootRandom, MediaLibraryProvider.QueryOptions queryOptions, UpnpMediaLibrary.DeviceState deviceState) throws ActionFailure, ActionNotImplemented, NoSuchDevice, NoSuchService {
        if (supportsSortedBrowse(client, getService2(client)) && queryOptions != null && queryOptions.remote) {
            if (rootRandom) {
                RendererApi.ItemResult browseIndexedItems = browseIndexedItems(client, containerId, ofs, limit, queryOptions, deviceState);
                if (browseIndexedItems != null) {
                    return browseIndexedItems;
                }
                // The fallback walk collects at least 30 tracks even when fewer were requested.
                return getRandomTracks(client, containerId, Math.max(30, limit), rootRandom, deviceState);
            }
            return browseAudioItems(client, containerId, ofs, limit, queryOptions, deviceState);
        }
        return getRandomTracks(client, containerId, limit, rootRandom, deviceState);
    }

    @Override
    public RendererApi.ItemResult listItems(DeviceRecord deviceRecord, String str, int offset, int limit) throws UpnpDaoException {
        Service service = getService2(deviceRecord);
        DeviceCapabilities deviceCapabilities = getDeviceState(deviceRecord);
        if (!deviceCapabilities.hasSupportedProtocols(upnpService, service)) {
            return createMessageResultById(deviceRecord, R.string.SEARCH_UNAVAILABLE, ".");
        }
        if (!deviceCapabilities.supportsTitle(upnpService, service)) {
            return createMessageResultById(deviceRecord, R.string.SEARCH_UNAVAILABLE, " [1].");
        }
        String rootContainerId = getRootContainerId(deviceRecord);
        if (rootContainerId == null) {
            if (getDeviceState(deviceRecord).getServerType() != 7) {
                return createMessageResultById(deviceRecord, R.string.SEARCH_UNAVAILABLE, " [2].");
            }
            // Server type 7 without a tracks container still searches, using a fixed path under
            // root "0".
            rootContainerId = "0\\Music";
        }
        return supportsSortedBrowse(deviceRecord, service) ? null : searchByTitle(deviceRecord, rootContainerId, str, offset, limit, false, null);
    }

    @Override
    protected void onDeviceNotFound(DeviceRecord deviceRecord) {
        super.onDeviceNotFound(deviceRecord);
        if (DEBUG7) {
            Logger2.debug(TAG7, "  clearing browse history because device may have gone offline");
        }
        getDeviceState(deviceRecord).sessionCache.clear();
    }

    /**
     * Makes the same capability check as supportsSortedBrowse; browseDevice uses it to set the
     * library's subscribed flag.
     */
    public boolean needsRefresh(DeviceRecord client) throws ActionFailure, NoSuchDevice, NoSuchService {
        return getDeviceState(client).supportsClass(upnpService, getService2(client));
    }
}
