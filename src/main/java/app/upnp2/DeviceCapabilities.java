/*
 * Caches what one media server reports about itself, so that repeated capability checks do not
 * repeat network calls. It keeps the search capabilities (as a lower-cased set and as the raw
 * string), the sort capabilities exposed as "features", a numeric server type, and containers
 * looked up through a MusicContentBrowser. The first call to any search-capability method also
 * records the HTTP Server header and the model name, and derives the server type from them. Until
 * then, getServerType returns 0 and getServerHeader and describeModel report empty strings. reset
 * and clearCache each drop only part of this state.
 */
package app.upnp2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.Service;
import org.seamless.http.Headers;

import app.ContentApplication;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.MediaSource;
import app.media3.MediaLibraryHelper;
import app.upnp.action.SearchCapabilitiesQuery;
import app.upnp.action.SortCapabilitiesQuery;
import app.upnp4.UpnpPrefs;
import app.util.Logger2;

public class DeviceCapabilities {
    private static final String TAG = Logger2.tagFor(DeviceCapabilities.class);

    private final DeviceRecord rootDevice;		    // device
    public final Map sessionCache = new ConcurrentHashMap();
    /**
     * Keyed by full container id, so two paths with the same leaf keep separate entries.
     */
    private final Map containerCache = new HashMap();

    /**
     * Holds at most the "tracks" key. A null container is stored too, so a failed search is not
     * repeated until clearCache runs.
     */
    private final Map tracksCache = new HashMap();
    /**
     * Both start as "" so detectServerType can lower-case and search them without null checks.
     */
    private volatile String serverHeader = "";
    private volatile String modelName = "";
    /**
     * Raw search-capability string, kept for display; null until loaded or after reset.
     */
    private volatile String sourceProtocols;
    private volatile Set protocols;
    private volatile String featureListRaw;
    private volatile Set features;
    private volatile int serverType;               // type of server

    public DeviceCapabilities(DeviceRecord rootDevice) {
        this.rootDevice = rootDevice;
    }

    // cached
    private Set loadSupportedProtocols(AndroidUpnpService service, Service descriptor) throws UpnpDao.ActionFailure {
        // A null cache means not loaded yet. If the query throws, nothing is cached, so the next
        // call queries the server again.
        Set result = this.protocols;
        if (result == null) {
            SearchCapabilitiesQuery query = new SearchCapabilitiesQuery(descriptor, service.getControlPoint());
            ActionException e = query.execute();
            if (e != null) {
                throw new UpnpDao.ActionFailure(e);
            }

            // save all
            result = new HashSet();
            String caps = query.getSearchCaps();

            // With nothing reported, the set stays empty unless the preference adds "*". That
            // wildcard makes supportsTitle, supportsProperty and supportsClass return true.
            if (caps == null || TextUtils.isEmpty(caps.trim())) {
                // no capabilities reported: force wildcard search if the preference says so
                if (UpnpPrefs.isKeepEnabled(ContentApplication.getAppContext(), rootDevice)) {
                    result.add("*");
                }
            }
            else {
                // Entries are trimmed and lower-cased; for example, "dc:title, upnp:class" gives
                // {"dc:title", "upnp:class"}.
                String[] capsSplit = caps.split(",");
                if (capsSplit != null && capsSplit.length > 0) {
                    for (String s1 : capsSplit) {
                        result.add(s1.trim().toLowerCase(Locale.US));
                    }
                }
            }

            // save server HTTP header
            ActionCallback callback = query.getCallback();
            if (callback != null) {
                Headers headers = callback.getResponse().getHeaders();
                if (headers != null) {
                    String server = headers.getFirstHeader("server");
                    if (server != null) {
                        // Lower-cased here, so getServerHeader returns the header in lower case.
                        this.serverHeader = server.toLowerCase(Locale.US);
                    }
                }
            }

            // save model name
            final DeviceDetails deviceDetails = descriptor.getDevice().getDetails();
            if (deviceDetails != null) {
                final ModelDetails modelDetails = deviceDetails.getModelDetails();
                if (modelDetails != null) {
                    final String s = modelDetails.getModelName();
                    if (s != null) {
                        this.modelName = s;
                    }
                }
            }

            // Detect server type
            detectServerType();

            // Transfer to cache AFTER scan is complete
			this.protocols = result;
			this.sourceProtocols = caps;
        }

        return result;
    }

    // depends on modelName and serverHeader
    private void detectServerType() {
        // try model name first
        this.serverType = 0;
        final String modelNameLower = this.modelName.toLowerCase(Locale.US);

        if (modelNameLower.contains("minimserver")) {
            this.serverType = 2;
        }
        else if (modelNameLower.contains("windows media player sharing")) {
            this.serverType = 3;
        }
        else if (modelNameLower.contains("twonky") || modelNameLower.contains("pvconnect")) {
            this.serverType = 1;
        }
        else if (modelNameLower.contains("mediamonkey")) {
            this.serverType = 7;
        }
        else if (modelNameLower.contains("foobar2000")) {
            this.serverType = 8;
        }
        else {
            // try server header
            final String serverHeaderLower = this.serverHeader.toLowerCase(Locale.US);
            // Some header substrings begin with a space, so they match only after another token in
            // the header, not at its very start.
            if (serverHeaderLower.contains("twonky") || serverHeaderLower.contains("pvconnect")) {
                this.serverType = 1;
            }
            else if (serverHeaderLower.contains(" minidlna/")) {
                this.serverType = 4;
            }
            else if (serverHeaderLower.contains(" ums/")) {
                this.serverType = 5;
            }
            else if (serverHeaderLower.contains("logitech media server")) {
                this.serverType = 6;
            }
        }
    }

    /* Public */

    public boolean hasSupportedProtocols(AndroidUpnpService paramUpnpService, Service descriptor) throws UpnpDao.ActionFailure {
        // True when at least one capability was reported or the wildcard was added.
        return loadSupportedProtocols(paramUpnpService, descriptor).size() > 0;
    }

    public boolean supportsTitle(AndroidUpnpService paramUpnpService, Service descriptor) throws UpnpDao.ActionFailure {
        final Set protocols = loadSupportedProtocols(paramUpnpService, descriptor);
        return protocols.contains("*") || protocols.contains("dc:title");
    }

    public boolean supportsProperty(AndroidUpnpService paramUpnpService, Service descriptor, final String keyName) throws UpnpDao.ActionFailure {
        final Set protocols = loadSupportedProtocols(paramUpnpService, descriptor);
        // The key is lower-cased to match the lower-cased set, and "*" matches any key.
        return protocols.contains("*") || protocols.contains(keyName.toLowerCase(Locale.US));
    }

    public boolean supportsClass(AndroidUpnpService paramUpnpService, Service descriptor) throws UpnpDao.ActionFailure {
        final Set protocols = loadSupportedProtocols(paramUpnpService, descriptor);
        return protocols.contains("*") || protocols.contains("upnp:class");
    }

    public void clearCache() {
        // Only the tracks container is dropped; cached containers and capabilities remain.
        this.tracksCache.clear();
    }

    // uncached
    protected String fetchFeatureList(AndroidUpnpService paramUpnpService, Service descriptor) throws UpnpDao.ActionFailure {
        // The "features" here are the server's sort capabilities; a new query is sent on every
        // call.
        SortCapabilitiesQuery query = new SortCapabilitiesQuery(descriptor, paramUpnpService.getControlPoint());
        ActionException actionException = query.execute();
        if (actionException != null) {
            throw new UpnpDao.ActionFailure(actionException);
        }

        return query.getSortCaps();
    }

    public int getServerType() {
        return this.serverType;
    }

    // may be ""
    public String getServerHeader() {
        return this.serverHeader;
    }

    public String describeModel() {
        return "modelName=" + this.modelName;
    }

    // cached
    public Set getFeatures(AndroidUpnpService paramUpnpService, Service descriptor) throws UpnpDao.ActionFailure {
        // Same caching pattern as the search capabilities: an exception leaves the cache empty,
        // and a null or blank reply caches an empty set.
        Set result = this.features;
        if (result == null) {
            String carrier = fetchFeatureList(paramUpnpService, descriptor);

            // map values
            result = new HashSet();
            if (carrier != null && !TextUtils.isEmpty(carrier.trim())) {
                String[] features1 = carrier.split(",");
                if (features1 != null && features1.length > 0) {
                    for (String s : features1) {
                        result.add(s.trim().toLowerCase(Locale.US));
                    }
                }
            }

            // finished
            this.features = result;
            this.featureListRaw = carrier;         // for display
        }

        return result;
    }

    public String getFeatureString(AndroidUpnpService paramUpnpService, Service paramService) throws UpnpDao.ActionFailure {
        getFeatures(paramUpnpService, paramService);
        // "[NULL]" is shown when the server returned no sort-capability string at all.
        return this.featureListRaw == null ? "[NULL]" : this.featureListRaw;
    }

    public Browsable getContainer(final MusicContentBrowser browser, final String containerId) {
        // check cache, then query
        // A failed lookup is logged and not cached, so the next call queries the server again.
        Browsable result = (Browsable) containerCache.get(containerId);
        if (result == null) {
            try {
                result = browser.getContainerMetadata(rootDevice, containerId);
            } 
			catch (Exception e) {
                Logger2.error(TAG, "Error getting container from server (BrowseMetadata): container=" + containerId + "," + "e=" + e);
            }

            if (result != null) {
                this.containerCache.put(containerId, result);
            }
        }

        return result;
    }

    public String getProtocolString(AndroidUpnpService paramUpnpService, Service paramService) throws UpnpDao.ActionFailure {
        loadSupportedProtocols(paramUpnpService, paramService);                 // ignore result
        return this.sourceProtocols == null ? "[NULL]" : this.sourceProtocols;
    }

    // cached
    public boolean supportsAllFeatures(AndroidUpnpService paramUpnpService, Service descriptor, final String... features) throws UpnpDao.ActionFailure {
        // Every requested key must be present after lower-casing. An empty argument list returns
        // true, and unlike supportsProperty a "*" entry matches nothing here.
        final Set supportedFeatures = getFeatures(paramUpnpService, descriptor);
        for (final String key : features) {
            if (!supportedFeatures.contains(key.toLowerCase(Locale.US))) {
                return false;
            }
        }

        return true;
    }

    public Browsable getTracksContainer(final MusicContentBrowser browser) {
        // containsKey is used rather than a null check, so a cached null result is kept.
        if (!this.tracksCache.containsKey("tracks")) {
            final Browsable value = this.findMusicContainer(browser);
            this.tracksCache.put("tracks", value);
        }

        return (Browsable) this.tracksCache.get("tracks");
    }

    public void reset() {
        // Only the search capabilities are cleared. Features, server type, header and model name
        // keep their values until the next load overwrites them.
        this.protocols = null;
        this.sourceProtocols = null;
    }

    // first searchable container of root, "music" and "albums"
    private Browsable findMusicContainer(final MusicContentBrowser browser) {
        // The root lookup goes through the container cache; the "music" and "albums" lookups use
        // resolveObject on every search.
        Browsable result = getContainer(browser, "0");

        if (result != null && result.isSearchable()) {
            // keep root container
        }
        else {
            final MediaSource mediaSource = MediaLibraryHelper.getDevice(browser.getContext(), this.rootDevice);

            if (mediaSource == null) {
                // Without a media source for this device, the fallback lookups cannot run, so
                // nothing is found.
                ContentApplication.assertFail();
                return null;
            }

            result = browser.resolveObject(mediaSource, "music");
            if (result != null && result.isSearchable()) {
                // keep result
            }
            else {
                result = browser.resolveObject(mediaSource, "albums");
                if (result != null && result.isSearchable()) {
                    // keep result
                }
                else {
                    result = null;
                }
            }
        }

        return result;
    }
}
