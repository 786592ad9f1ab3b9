/*
 * Tracks MediaRouter routes, exposes those accepted by isRouteVisible as RouteStore route infos,
 * and tells one Callback when a route is added, changed or removed. setCallback stores the
 * listener and registers the shared router callback with the live-audio selector. start2 pings
 * cast devices and re-registers it with routeSelector. stop unregisters it and drops the listener.
 * The static helpers turn a route into a model key string or a display name, and modelKey also
 * sends analytics.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ContentApplication;
import com.google.android.gms.cast.CastMediaControlIntent;
import app.upnp7.RouteStore;
import app.util.AnalyticsTracker;
import app.util.Logger2;

public class CastRouteSource implements RouteSource {

	private static final String TAG = Logger2.tag(CastRouteSource.class);
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();

	/**
	 * Starts true and is cleared on the first report, so modelKey sends the device-info event only
	 * for the first Cast device it inspects; being static, this holds across every instance.
	 */
	private static volatile boolean analyticsReported = true;
	/**
	 * Only the first unknown model name (count 0) is sent as an error event; later unknown names
	 * just increment the count.
	 */
	private static int unknownModelCount = 0;

	private Context context;
	private MediaRouter mediaRouter;
	private MediaRouteSelector routeSelector;
	private MediaRouteSelector liveAudioSelector;
	private boolean includeGroups;
	private Callback callback;

	public CastRouteSource(Context context, MediaRouter mediaRouter, boolean includeGroups) {
		this.context = context;
		this.mediaRouter = mediaRouter;
		this.includeGroups = includeGroups;

		this.routeSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
				.addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
				.build();

		this.liveAudioSelector = new MediaRouteSelector.Builder()
				.addControlCategory("android.media.intent.category.LIVE_AUDIO")
				.addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
				.addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
				.build();
	}

	private void notifyCallback() {
		// Reading the field into a local means a stop() that clears callback between the null
		// check and the call cannot cause a NullPointerException.
		Callback callback = this.callback;
		if (callback != null) {
			callback.onChanged();
		}
	}

	@Override
	public List getRoutes() {
		List devices = new ArrayList<>();
		// Every router route is checked, and only those isRouteVisible accepts are converted; the
		// list is empty when none pass.
		List<MediaRouter.RouteInfo> routeInfos = mediaRouter.getRoutes();
		int count = routeInfos.size();
		for (int i = 0; i < count; i++) {
			MediaRouter.RouteInfo routeInfo = routeInfos.get(i);
			if (!isRouteVisible(routeInfo)) {
				continue;
			}
			devices.add(RouteStore.toRouteInfo(context, routeInfo));
		}

		return devices;
	}

	@Override
	public void start2() {
		RouteStore.pingCastDevices(ContentApplication.getAppContext());
		// Removing first leaves mRouteCallback registered with routeSelector alone, replacing the
		// live-audio registration made by setCallback.
		mediaRouter.removeCallback(mRouteCallback);
		mediaRouter.addCallback(routeSelector, mRouteCallback, 1);
	}

	@Override
	public void stop() {
		mediaRouter.removeCallback(mRouteCallback);
		// After this, no changes are reported until setCallback supplies a listener again.
		callback = null;
	}

	@Override
	public void setCallback(Callback callback) {
		this.callback = callback;
		mediaRouter.addCallback(liveAudioSelector, mRouteCallback, 1);
	}

	/**
	 * Added, changed and removed events all end in notifyCallback; a selection is only logged in
	 * debug builds.
	 */
	private MediaRouter.Callback mRouteCallback = new MediaRouter.Callback() {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			if (DEBUG) {
				Logger2.info(TAG,"onRouteAdded()");
			}
			notifyCallback();
		}

		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			if (DEBUG) {
				Logger2.info(TAG,"onRouteChanged()");
			}
			notifyCallback();
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			if (DEBUG) {
				Logger2.info(TAG,"onRouteRemoved()");
			}
			notifyCallback();
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			if (DEBUG) {
				Logger2.info(TAG,"onRouteSelected()");
			}
		}

	};

	public boolean isRouteVisible(MediaRouter.RouteInfo route) {
		// When isDefault() is true, visibility depends only on includeGroups; otherwise the route must
		// match routeSelector.
		if (route.isDefault()) {
			return includeGroups;
		} else {
			return route.matchesSelector(routeSelector);
		}
	}

	// == Static methods ==

	public static String modelKey(MediaRouter.RouteInfo routeInfo) {

		// The result is "default" for a null route (after an assertion failure), for the default
		// route, for a non-cast id, or when the extras hold no CastDevice.
		if (routeInfo == null) {
			ContentApplication.assertFail();
			return "default";
		}

		if (routeInfo.isDefault() || !RouteStore.isCastId(routeInfo.getId())) {
			return "default";
		}

		CastDevice castDevice = CastDevice.getFromBundle(routeInfo.getExtras());
		if (castDevice == null) {
			return "default";
		}

		// Lower-cased model name, mapped to a model key below
		String modelName;
		if  (castDevice.getModelName() == null) {
			modelName = null;
		} else {
			// Locale.US keeps the lower-casing independent of the device locale, so the literal
			// comparisons below match on every device.
			modelName = castDevice.getModelName().toLowerCase(Locale.US);
		}

		if (DEBUG) {
			Logger2.log("CCINFO", "ModelName=" + castDevice.getModelName());
			Logger2.log("CCINFO", "DeviceId=" + castDevice.getDeviceId());
			Logger2.log("CCINFO", "DeviceVersion=" + castDevice.getDeviceVersion());
			Logger2.log("CCINFO", "FriendlyName=" + castDevice.getFriendlyName());
			Logger2.log("CCINFO", "AudioOut=" + castDevice.hasCapability(4));
			Logger2.log("CCINFO", "VideoOut=" + castDevice.hasCapability(1));
		}
		if (analyticsReported) {
			analyticsReported = false;
			String eventDelimiter = "Found_Player_CAST";
			String deviceInfo = String.format(Locale.ROOT, "MN=%s,DV=%s,AO=%s,VO=%s",
					castDevice.getModelName(),
					castDevice.getDeviceVersion(),
					"" + castDevice.hasCapability(4),
					"" + castDevice.hasCapability(1));
			AnalyticsTracker.create(ContentApplication.getAppContext()).logEventWithParams(eventDelimiter,
					"DeviceInfo", deviceInfo);
		}
		// Exact names map to fixed keys, and any other name containing "google home" gives
		// "cchome". Unmatched names fall through, so "foo speaker" gives "ccunk:foo speaker".
		if (modelName != null) {
			if (TextUtils.equals(modelName, "chromecast audio")) {
				return "cca1";
			} else if (TextUtils.equals(modelName, "chromecast")) {
				return "ccvunk";
			} else if (TextUtils.equals(modelName, "google home mini")) {
				return "cchomemini";
			} else if (TextUtils.equals(modelName, "google home max")) {
				return "cchomemax";
			} else if (modelName.contains("google home")) {
				return "cchome";
			} else if (unknownModelCount++ < 1) {
				ContentApplication.trackErrorEvent(
						ContentApplication.getInstance(), "Unknown CC Model", modelName);
			}
		}

		// A CastDevice with no model name skips the matching and yields "ccunk:null" through
		// string concatenation.
		return "ccunk:" + modelName;
	}

	public static String routeName(MediaRouter.RouteInfo routeInfo) {

		// A null route gets a placeholder name; the default route raises an assertion failure, but
		// its name is still returned.
		if (routeInfo == null) {
			return "[Unknown]";
		}

		if (routeInfo.isDefault()) {
			ContentApplication.assertFail();
		}

		return routeInfo.getName();
	}

}
