/*
 * Serves a media library from a UPnP server reached through a bound background service. The static
 * factory picks a subclass by matching the source description. Every browse and search method
 * first runs ensureConnected, which binds the service through connectUpnp and may block for
 * several seconds off the main thread. It then checks the engine and the device, and only after
 * that hands the query to the RendererApi held in upnpDao. Failures come back as BrowseResult
 * messages built by handleException2. Resource URIs are tagged by classifyUri against a MatchPair
 * of device addresses, and getImagePath uses the same tags and pair to rebuild an address.
 */
package app.upnp3;

import com.evdelin.app.upnpcast.R;
import app.ContentApplication;
import app.error.BrowseResponse;
import app.http.UriSpec;
import app.http.UriUtils;
import app.httpserver.UpnpMediaService;
import app.media.Browsable;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media.MediaSource;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media3.PlaybackOptions;
import app.upnp2.RendererApi;
import app.upnp2.UpnpDao;
import app.upnp4.UpnpPrefs;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.SyncHolders;
import app.util.ThreadUtils;

import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Set;

public class UpnpMediaLibrary extends MediaLibraryProvider {
	private static String TAG = "a";

	private static final boolean DEBUG = ContentApplication.assertionsEnabled();
	/**
	 * Two known host/port addresses of the device, compared by classifyUri and used by
	 * getImagePath. Either may be null, and a null one never matches.
	 */
	public static class MatchPair {
		public UriUtils.HostPort primary = null;
		public UriUtils.HostPort secondary = null;
	}

	/**
	 * The description is lowercased with Locale.US, so matching does not depend on the device
	 * locale. For example, "ReadyNAS Media" becomes "readynas media" and yields a
	 * ReadyDlnaLibrary. A "minimserver" match is checked first, and a null or unmatched
	 * description falls back to the generic class.
	 */
	public static MediaLibraryProvider create(MediaSource source) {
		MediaLibraryProvider result = null;
		String description = source.getDescription();
		if (description != null) {
			description = description.toLowerCase(Locale.US);
			if (description.contains("minimserver")) {
				result = new MinimServerLibrary(source);
			} else if (description.contains("readydlna") || description.contains("readynas")) {
				result = new ReadyDlnaLibrary(source);
			}
		}
		if (result == null) {
			result = new UpnpMediaLibrary(source);
		}
		return result;
	}

	private volatile ServiceConnection serviceConnection;
	/**
	 * Set and cleared by the listener created in connectUpnp; while it is null, no query can reach
	 * the device.
	 */
	private volatile RendererApi upnpDao;
	private volatile Browsable currentItem;
	private volatile boolean subscribed;
	/**
	 * Memo for getLibraryTitle. Once the flag is true, albumsId is returned without repeating the
	 * device lookup, even when it is null.
	 */
	private volatile boolean albumsQueried = false;
	private volatile String albumsId = null;
	/**
	 * When null, or when it lacks both "upnp:artist" and "dc:creator", getItemMetadata returns
	 * null.
	 */
	private volatile Set creatorTags = null;

	public UpnpMediaLibrary(MediaSource source) {
		super(source.getRootItem(), source.getName(), source.getDescription());
	}

	/**
	 * With no path name the key alone forms the path; otherwise the path name comes first and the
	 * key second.
	 */
	private MediaLibraryPath toUpnpItem(Listing item) {
		String key = item.getKey();
		if (item.getPathName() == null) {
			return new MediaLibraryPath(key);
		}
		String id = item.getPathName();
		return new MediaLibraryPath(id, key);
	}

	/**
	 * Built lazily by getDeviceState and dropped by reset(), so the next use reads the preference
	 * again.
	 */
	private DeviceState deviceState;

	/**
	 * Synchronized so that concurrent first callers share one instance. The sessionId is seeded
	 * from the stored keep-mode index for this source.
	 */
	private synchronized DeviceState getDeviceState(Context context) {
		DeviceState state = deviceState;
		if (state == null) {
			state = new DeviceState();
			state.sessionId = UpnpPrefs.getKeepModeIndex(context, getSource());
			deviceState = state;
		}
		return state;
	}

	public static class DeviceState {
		public int sessionId = 1;
	}

	/**
	 * A null uri gives null. When classifyUri finds no tag, the spec is built with true and no
	 * tag; otherwise it gets false plus the "1"–"4" tag, which getImagePath switches on.
	 */
	public static UriSpec resolveUri(Uri uri, UpnpMediaLibrary.MatchPair cache) {
		if (uri == null) {
			return null;
		}
		String tag = UpnpMediaLibrary.classifyUri(uri, cache);
		if (TextUtils.isEmpty(tag)) {
			return new UriSpec(uri, true);
		} else {
			return new UriSpec(uri, false, tag);
		}
	}

	// Tags the uri by how its host and port match the device's known addresses.
	private static String classifyUri(Uri uri, UpnpMediaLibrary.MatchPair matchPair) {
		// A missing pair is treated as a programming error: the assertion fires and the uri stays
		// untagged.
		if (matchPair == null) {
			ContentApplication.assertFail();
			return null;
		}
		UriUtils.HostPort address = UriUtils.getHostPort(uri);
		// A uri whose host and port cannot be read stays untagged.
		if (address == null) {
			return null;
		}
		int match = 0;
		UriUtils.HostPort prefLocation = matchPair.primary;
		if (prefLocation != null && TextUtils.equals(address.host, prefLocation.host)) {
			if (address.port == matchPair.primary.port) {
				// same host and port as the primary address
				return "1";
			} else {
				// same host as the primary address, other port
				match = 2;
			}
		}
		// An exact secondary match still beats a host-only primary match. For example, with
		// primary h:8000, secondary h:8001 and uri h:8001, match is first 2 and then "3" is
		// returned.
		UriUtils.HostPort altLocation = matchPair.secondary;
		if (altLocation != null && TextUtils.equals(address.host, altLocation.host)) {
			if (address.port == matchPair.secondary.port) {
				// same host and port as the secondary address
				return "3";
			} else if (match == 0) {
				// same host as the secondary address, other port
				match = 4;
			}
		}
		// A result of 0 becomes null, so resolveUri builds the untagged spec.
		return match == 0 ? null : String.valueOf(match);
	}

	/**
	 * Returns null when the device can be queried, otherwise the first error found. The steps run
	 * in order: service bound, controller present, engine repair attempt, device lookup, then
	 * status.
	 */
	private BrowseResponse.BrowseResult ensureConnected() {
		BrowseResponse.BrowseResult errInfo = connectUpnp();
		if (errInfo != null) {
			return errInfo;
		}
		if (upnpDao == null) {
			return new BrowseResponse.BrowseResult("UPnP services not enabled (2). Are you connected to a network?");
		}
		UpnpMediaService engine = UpnpUtils.getUpnpController(upnpDao.getUpnpService());
		if (engine == null) {
			return new BrowseResponse.BrowseResult("UPnP services not enabled (3). Are you connected to a network?");
		}
		// Runs before the device lookup. Any error status the engine still reports afterwards
		// takes precedence over the generic no-such-device message in the catch below.
		engine.getErrorStatusAndTryToFix();
		try {
			// The returned device is ignored; the call matters only for the NoSuchDevice it may
			// throw.
			upnpDao.getDevice(getSource());
			BrowseResponse.BrowseResult result = queryStatus();
			return result;

		} catch(UpnpDao.NoSuchDevice e) {
			String msg = engine.getErrorStatus();
			if (msg != null) {
				return new BrowseResponse.BrowseResult(msg);
			}
			return handleException2(e);
		}
	}

	/**
	 * An enabled library returns null at once without contacting the device. Otherwise a browse
	 * result without an error also maps to null, so callers carry on.
	 */
	private synchronized BrowseResponse.BrowseResult queryStatus() {
		if (isEnabled()) {
			return null;
		}
		try {
			BrowseResponse.BrowseResult errInfo = upnpDao.browseDevice(getSource());
			if (errInfo.hasError()) {
				return errInfo;
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger2.warn(TAG, "UML[303]: " + e);
			return handleException2(e);
		}
	}

	/**
	 * Turns an exception into a user-facing result. ActionFailure is described using the context,
	 * NoSuchService and NoSuchDevice map to fixed string resources, and ActionNotImplemented keeps
	 * its own message. Any other type also fires an assertion before using its message.
	 */
	private BrowseResponse.BrowseResult handleException2(Exception e) {
		if (e instanceof UpnpDao.ActionFailure) {
			if (DEBUG) {
				Logger2.error(TAG, "handleException(): " + e.toString() + ": " + ((UpnpDao.ActionFailure) e).getActionException());
			}
			String msg = ((UpnpDao.ActionFailure) e).describe(getContext());
			if (DEBUG) {
				Logger2.error(TAG, "  returning QueryResults with message=" + msg);
			}
			return new BrowseResponse.BrowseResult(msg);
		} else if (e instanceof UpnpDao.NoSuchService) {
			Logger2.error(TAG, "handleException(): " + e.toString());
			return new BrowseResponse.BrowseResult(R.string.no_such_service);
		} else if (e instanceof UpnpDao.NoSuchDevice) {
			if (DEBUG) {
				Logger2.debug(TAG, "handleException(): " + e.toString());
			}
			return new BrowseResponse.BrowseResult(R.string.no_such_device);
		} else if (e instanceof UpnpDao.ActionNotImplemented) {
			if (DEBUG) {
				Logger2.debug(TAG, "handleException(): " + e.toString());
			}
			return new BrowseResponse.BrowseResult(e.getMessage());
		} else {
			if (DEBUG) {
				e.printStackTrace();
			}
			Logger2.error(TAG, "handleException(): " + e.toString());
			ContentApplication.assertFail();
			return new BrowseResponse.BrowseResult(e.getMessage());
		}
	}


	@Override
	public void onRefresh() {
		ensureConnected();
	}


	/**
	 * Must run off the main thread because it sleeps. It is synchronized so that only one caller
	 * binds at a time. It returns null once upnpDao is set, or the not-connected result if the
	 * service never delivered a renderer.
	 */
	private synchronized BrowseResponse.BrowseResult connectUpnp() {
		ThreadUtils.assertNotMainThread();
		if (upnpDao == null) {
			if (DEBUG) {
				Logger2.debug(TAG, "   mUpnpDao = null");
			}
			RendererApi.Listener listener = new RendererApi.Listener() {
				@Override
				public void setRenderer(RendererApi upnpDao) {
					UpnpMediaLibrary.this.upnpDao = upnpDao;
				}

				@Override
				public void clear() {
					// The connection is dropped along with the renderer, so onAttached finds
					// nothing to unbind and the next connectUpnp binds again.
					UpnpMediaLibrary.this.upnpDao = null;
					UpnpMediaLibrary.this.serviceConnection = null;
				}

				@Override
				public RendererApi getRenderer() {
					// Refers to the library's field, not a parameter.
					return upnpDao;
				}
			};
			Context context = getContext();
			this.serviceConnection = UpnpUtils.bindUpnpService(context, listener);

			// wait up to ten seconds for the service to connect
			try {
				// Sleeps before each check, so even an immediate bind costs one second. The wait
				// is at most ten seconds in total.
				for (int i = 0; i < 10; i++) {
					if (DEBUG) {
						Logger2.debug(TAG, "   waiting for connection to upnp service");
					}
					Thread.sleep(1000);
					if (upnpDao != null) {
						break;
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the null check below then decides the result.
				e.printStackTrace();
			}
		}
		if (upnpDao == null) {
			Logger2.error(TAG, "   mUpnpDao is still null");
			return new BrowseResponse.BrowseResult(R.string.upnp_not_connected);
		}
		return null;
	}


	@Override
	public void onAttached() {
		// Read once into a local, so the check and the unbind use the same object even if the
		// listener clears the field meanwhile.
		ServiceConnection serviceConnection = this.serviceConnection;
		if (serviceConnection != null) {
			UpnpUtils.unbindUpnpService(getContext(), serviceConnection);
			this.serviceConnection = null;
		}
	}

	@Override
	public BrowseResponse.BrowseResult queryAlbums(Browsable container, String filter, int skip, int take, boolean needCount, QueryOptions qo) {
		BrowseResponse.BrowseResult status = ensureConnected();
		if (status != null) {
			return status;
		}
		try {
			MediaLibraryPath upnpItem = toUpnpItem(container);
			// Albums come from a metadata browse at the container's full path.
			BrowseResponse.BrowseResult browseResult = upnpDao.browseMetadata(getSource(), upnpItem.getFullPath(), filter, skip, take, needCount, qo);
			return browseResult;
		} catch (Exception e) {
			return handleException2(e);
		}
	}

	@Override
	public BrowseResponse.BrowseResult queryArtists(Browsable container, String filter, int skip, int take, boolean needCount, QueryOptions qo) {
		BrowseResponse.BrowseResult status = ensureConnected();
		if (status != null) {
			return status;
		}
		try {
			MediaLibraryPath upnpItem = toUpnpItem(container);
			// Artists come from a container browse at the container's path.
			return upnpDao.browseContainer(getSource(), upnpItem.getFullPath(), filter, skip, take, needCount, qo);

		} catch (Exception e) {
			return handleException2(e);
		}
	}

	@Override
	public BrowseResponse.BrowseResult searchAllPaged(Browsable filtered, String filter, int skip, int take) {
		BrowseResponse.BrowseResult status = ensureConnected();
		if (status != null) {
			return status;
		}
		try {
			// The device search ignores the filtered item. A null result from the device falls
			// back to the inherited search, which does receive it.
			BrowseResponse.BrowseResult result = upnpDao.listItems(getSource(), filter, skip, take);
			if (result == null) {
				result = super.searchAllPaged(filtered, filter, skip, take);
			}
			return result;
		} catch (Exception e) {
			return handleException2(e);
		}
	}

	@Override
	public BrowseResponse.BrowseResult queryTracks(Browsable container, String filter, int skip, int take, boolean needCount, QueryOptions qo) {
		BrowseResponse.BrowseResult status = ensureConnected();
		if (status != null) {
			return status;
		}
		try {
			MediaLibraryPath upnpItem = toUpnpItem(container);
			// Tracks come from a children browse at the container's path.
			return upnpDao.browseChildren(getSource(), upnpItem.getFullPath(), filter, skip, take, needCount, qo);
		} catch (Exception e) {
			return handleException2(e);
		}
	}


	@Override
	public String getTypeName() {
		// Copied to a local so that the title and key below come from the same item.
		Listing currentItem = this.currentItem;
		StringBuilder info = new StringBuilder();
		info.append("UPnP Media Library: ").append(getSource()).append(":").append(getServerType()).append("\n");
		info.append("  sTS=").append(subscribed).append(", ");
		info.append("tSCFT=").append(currentItem == null ? null : currentItem.getTitle() + ":" + currentItem.getKey());
		info.append(", rTCIII=").append(albumsQueried);
		info.append(", RTCII=").append(albumsId).append(", ");
		info.append("SMFAT=").append(UpnpPrefs.getKeepModeValue(ContentApplication.getAppContext(), getSource())).append("\n");
		// The device is only queried when the library is enabled and a renderer is bound. A
		// UpnpDaoException is written into the text instead of being thrown.
		if (!isEnabled()) {
			info.append("  initialised=false").append("\n");
		} else {
			if (upnpDao != null) {
				try {
					if (upnpDao.isAvailable(getSource())) {
						info.append("  searchCaps=").append(upnpDao.getDeviceName(getSource())).append("\n");
						info.append("  sortCaps=").append(upnpDao.getManufacturer(getSource())).append("\n");
						info.append("  serverHeader=").append(upnpDao.getModelName(getSource())).append("\n");
						info.append("  serverDescriptor: ").append(upnpDao.getUdn(getSource())).append("\n");
					} else {
						info.append("  device not in registry. cannot get caps.").append("\n");
					}
				} catch (UpnpDao.UpnpDaoException e) {
					info.append("  caps exception: ").append(e).append("\n");
				}
			} else {
				info.append("  dao=null").append("\n");
			}
		}
		return info.toString();
	}


	@Override
	public String getLibraryId() {
		return "0";
	}

	@Override
	public String getLibraryTitle() {
		if (!isEnabled()) {
			return null;
		}
		if (albumsQueried) {
			return albumsId;
		}
		albumsQueried = true;
		MediaSource device = MediaLibraryHelper.getDevice(getContext(), getSource());
		String id = null;
		if (device != null) {
			MediaSource.Group daliCategory = device.findGroup("albums");
			if (daliCategory != null) {
				id = daliCategory.getPath().getLeafName();
			}
		}
		if (TextUtils.isEmpty(id)) {
			return null;
		} else {
			albumsId = id;
			return albumsId;
		}
	}

	/**
	 * Clears the device state, so the next page load re-reads the session preference, and also
	 * clears the inherited cache.
	 */
	public void reset() {
		deviceState = null;
		clearCache();
	}

	@Override
	public BrowseResponse.BrowseResult loadDefaultPage(Browsable item, int skip, int take, boolean needCount, QueryOptions qo) {
		BrowseResponse.BrowseResult status = ensureConnected();
		if (status != null) {
			return status;
		}
		try {
			// A caller-supplied options object is modified in place: its container is set to this
			// item.
			if (qo == null) {
				qo = new QueryOptions();
			}
			qo.container = item;

			MediaLibraryPath upnpItem = toUpnpItem(item);
			String root = upnpItem.getFullPath();
			Context cx = ContentApplication.getAppContext();
			BrowseResponse.BrowseResult result = upnpDao.searchItems(getSource(), root, skip, take, needCount, qo, getDeviceState(cx));
			// Only for recursive queries: when result.requireValue() is 15 or less, a default item
			// is appended. For example, 12 appends one and 16 does not.
			if (qo.recursive) {
				int total = result.requireValue();
				if (total <= 15) {
					appendDefaultItem(result);
				}
			}
			return result;
		} catch (Exception e) {
			return handleException2(e);
		}
	}

	public String getServerName() {
		Context cx = ContentApplication.getAppContext();
		return cx.getString(R.string.upnp_server_name);
	}

	@Override
	public BrowseResponse.BrowseResult loadGenericPage(Browsable item, int skip, int take, boolean needCount, QueryOptions qo) {
		BrowseResponse.BrowseResult status = ensureConnected();
		if (status != null) {
			return status;
		}
		try {
			if (qo == null) {
				qo = new QueryOptions();
				// Only options created here take their remote flag from the item; caller-supplied
				// options are used unchanged.
				qo.remote = item.isSearchable();
			}
			MediaLibraryPath upnpItem = toUpnpItem(item);
			BrowseResponse.BrowseResult result = upnpDao.searchContainer(getSource(), upnpItem.getFullPath(), skip, take, needCount, qo, getDeviceState(ContentApplication.getAppContext()));
			return result;
		} catch (Exception e) {
			return handleException2(e);
		}
	}

	@Override
	public boolean isRemote() {
		return subscribed;
	}


	/**
	 * May block for up to ten seconds inside connectUpnp. Its error result is ignored and only the
	 * renderer is checked, so null means no service is bound.
	 */
	MatchPair loadMatchPair() {
		connectUpnp();
		if (upnpDao == null) {
			return null;
		}
		UpnpMediaLibrary.MatchPair contentCache = upnpDao.getContentCache(getSource());
		return contentCache;
	}


	@Override
	public String getImagePath(UriSpec resUri, SyncHolders.ObjectRef cookie) {
		String path = null;
		String match = resUri.getExtra();
		if (match == null) {
			return null;
		}
		Object ref = cookie.value;
		UpnpMediaLibrary.MatchPair matchPair = null;
		if (ref instanceof UpnpMediaLibrary.MatchPair) {
			matchPair = (UpnpMediaLibrary.MatchPair) ref;
		} else {
			matchPair = loadMatchPair();
			if (matchPair == null) {
				// The cookie stays untouched here, so the next call tries loading again.
				ContentApplication.assertFail();
				return null;
			}
			// remember for next time
			cookie.value = matchPair;
		}

		switch (match) {
			case "1":
				// the primary address itself
				if (matchPair.primary != null) {
					path = matchPair.primary.toAddress();
				}
				break;
			case "2":
				// the uri's address with the primary host
				if(matchPair.primary != null) {

					UriUtils.HostPort address = UriUtils.getHostPort(resUri.getUri());
					if (address != null) {
						path = address.withHost(matchPair.primary.host);
					}
				}
				break;
			case "3":
				// the secondary address itself
				if (matchPair.secondary != null) {
					path = matchPair.secondary.toAddress();
				}
				break;
			case "4":
				// the uri's address with the secondary host
				if (matchPair.secondary != null) {
					UriUtils.HostPort address = UriUtils.getHostPort(resUri.getUri());
					if (address!=null) {
						path = address.withHost(matchPair.secondary.host);
					}
				}
				break;
			// An unknown tag leaves the path null.
			default:
				break;
		}

		return path;
	}

	/**
	 * Overridden by the MinimServer and ReadyDLNA subclasses; the value appears in getTypeName.
	 */
	protected String getServerType() {
		return "generic";
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public void setCreatorTags(Set creatorTags) {
		this.creatorTags = creatorTags;
	}

	@Override
	public PlaybackOptions getItemMetadata(Listing listing) {
		if (!isEnabled()) {
			return null;
		} else if (creatorTags == null) {
			return null;
		} else if (!creatorTags.contains("upnp:artist") && !creatorTags.contains("dc:creator")) {
			return null;
		} else if (listing.getCount() == 50 || listing.getCount() == 60) {
			return null;
		}
		PlaybackOptions po = new PlaybackOptions(true, true, true, false, false, false, false);
		return po;
	}

	@Override
	public String getEmptyMessage() {
		if (!isEnabled()) {
			return null;
		}
		Listing item = this.currentItem;
		if (item == null) {
			return null;
		}
		return item.getKey();
	}

	public void setCurrentItem(Browsable item) {
		this.currentItem = item;
	}



}
