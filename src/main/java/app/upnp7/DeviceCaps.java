/*
 * Decides, for one route device, whether a media item may be played and which playability filter
 * accepts it, and lazily resolves that device's transcoding settings. A restricted instance first
 * rejects items whose artwork URI is not remote, then asks each filter in insertion order.
 * isSupported falls back to the transcoding rules returned by getCaps. Settings are read once from
 * the renderer settings store and cached until clearCache or refreshLabel drops them. Public
 * methods synchronize on the instance, and a static counter shared by all instances gives each
 * label a distinct suffix.
 */
package app.upnp7;

import com.evdelin.app.upnpcast.R;
import android.content.Context;

import app.ContentApplication;
import app.http.UriUtils;
import app.media.Item2;
import app.settings.RendererSettingsStore;
import media.format.AudioFormats;

import com.evdelin.mediarenderer.ui.settings.TranscodeRuleMatcher;
import com.evdelin.mediarenderer.ui.settings.TranscodeRules;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceCaps {

    /**
     * Null until the first resolveCaps call, and reset to null so the next getCaps rereads the
     * settings store.
     */
    protected ResolvedCaps cachedResult;
    private String label;
    private final String name;
    private final RouteDevice device;
    /**
     * Copy-on-write list of PlayabilityFilter objects kept in insertion order, which decides which
     * filter findPlayableFilter returns.
     */
    private final List filters;
    /**
     * When true, items whose artwork URI is not remote are refused before any filter is asked.
     */
    private final boolean restricted;

    public DeviceCaps(String name, RouteDevice device, boolean restricted) {
        this.name = name;
        this.device = device;
        this.filters = new CopyOnWriteArrayList();
        this.restricted = restricted;
        // The counter is static, so labels keep rising across all instances; e.g. the third
        // increment of the shared counter for device "LOCAL:0" gives label "LOCAL:0:3".
        counter.incrementAndGet();
        label = buildLabel(device, counter.intValue());
    }

    /**
     * Unrestricted instance with one default filter, so isAllowed returns true for every item.
     */
    public static DeviceCaps createAllowAll(RouteDevice device) {
        DeviceCaps allowAll = new DeviceCaps("AllowAllDeviceCaps", device, false);
        allowAll.filters.add(new PlayabilityFilter());
        return allowAll;
    }

    /**
     * Restricted instance: only items with a remote artwork URI get past isAllowed and
     * findPlayableFilter.
     */
    public static DeviceCaps createHttpOnly(RouteDevice device) {
        DeviceCaps httpOnly = new DeviceCaps("RequiresHttpUrlDeviceCaps", device, true);
        httpOnly.filters.add(new PlayabilityFilter());
        return httpOnly;
    }

    private static String buildLabel(RouteDevice device, int counter) {
        return device.getDeviceId() + ":" + counter;
    }

    public synchronized void addFilter(PlayabilityFilter playabilityFilter) {
        filters.add(playabilityFilter);
    }

    protected synchronized void clearFilters() {
        filters.clear();
    }

    public synchronized void clearCache() {
        cachedResult = null;
    }

    /**
     * Used when the streaming mode is custom; a subclass may override it to load rules from
     * elsewhere.
     */
    protected TranscodeRules.TranscodeRuleList loadSettings(Context context, String deviceId) {
        return RendererSettingsStore.parseCustomRules(context, deviceId);
    }

    /**
     * The default mode yields no rules here, so hasMatchingSetting returns false unless a subclass
     * overrides this.
     */
    protected TranscodeRules.TranscodeRuleList defaultSettings(Context context, String deviceId) {
        return null;
    }

    public synchronized RouteDevice getDevice() {
        return device;
    }

    public synchronized String getLabel() {
        return label;
    }

    /**
     * Returns the first filter, in insertion order, that reports PLAYABLE. The result is null when
     * the instance is restricted and the artwork is local, or when no filter reports PLAYABLE.
     */
    public synchronized PlayabilityFilter findPlayableFilter(Item2 item) {
        boolean isRemote = UriUtils.isRemote(item.getArtwork().getUri());
        if (restricted && !isRemote) {
            return null;
        }

        for (Object o : filters) {
            PlayabilityFilter filter = (PlayabilityFilter) o;
            PlayabilityFilter.Playability playability = filter.isPlayable(item);
            if (playability == PlayabilityFilter.Playability.PLAYABLE) {
                return filter;
            }
        }
        return null;
    }

    public synchronized ResolvedCaps getCaps() {
        return resolveCaps(getDevice().getDeviceId());
    }

    /**
     * On first use, builds the transcoding flag, the rule list chosen by the streaming mode
     * string, and the channel count. An unrecognised mode reports an assertion failure and then
     * falls back to the default rules. Later calls return the cached object even for a different
     * deviceId.
     */
    protected synchronized ResolvedCaps resolveCaps(String deviceId) {
        if (cachedResult == null) {
            Context context = ContentApplication.getAppContext();
            boolean enabled = RendererSettingsStore.isTranscodingEnabled(context, deviceId);

            String settingsSource = resolveSettingsKey(context, deviceId);
            TranscodeRules.TranscodeRuleList settings = null;
            if (settingsSource.equals(context.getString(R.string.settings_mode_default))) {
                settings = defaultSettings(context, deviceId);
            } else if (settingsSource.equals(context.getString(R.string.settings_mode_custom))) {
                settings = loadSettings(context, deviceId);
            } else {
                ContentApplication.assertFail();
                settings = defaultSettings(context, deviceId);
            }
            int playbackChannels = RendererSettingsStore.getPlaybackChannels(context, deviceId);
            cachedResult = new ResolvedCaps(enabled, settings, playbackChannels);
        }
        return cachedResult;
    }

    /**
     * Overridable so a subclass can take the mode from another source; resolveCaps compares the
     * result with the default and custom mode resource strings.
     */
    protected String resolveSettingsKey(Context context, String deviceId) {
        return RendererSettingsStore.getStreamingMode(context, deviceId);
    }

    public synchronized boolean isAllowed(Item2 item) {
        if (restricted == false) {
            return true;
        }

        boolean isRemote = UriUtils.isRemote(item.getArtwork().getUri());
        return isRemote;
    }

    /**
     * MP3 items never match. Otherwise the result is true only when transcoding is enabled, a rule
     * list exists and at least one rule's filters match the item. Calling this loads the settings
     * through getCaps.
     */
    protected synchronized boolean hasMatchingSetting(Item2 item) {
        if (item.getCodec() == AudioFormats.FileFormat.MP3) {
            return false;
        }

        ResolvedCaps caps = getCaps();
        if (caps.enabled) {
            TranscodeRules.TranscodeRuleList settings = caps.settings;
            if (settings != null) {
                if (settings.size() > 0) {
                    Iterator iterator = settings.iterator();
                    while (iterator.hasNext()) {
                        TranscodeRules.TranscodeRule rule = (TranscodeRules.TranscodeRule) iterator.next();
                        if (TranscodeRuleMatcher.matchesRuleFilters(item, rule)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only a filter answering UNKNOWN makes the loop return true; PLAYABLE answers alone do not.
     * After the loop, any matching transcoding rule counts as support.
     */
    public synchronized boolean isSupported(Item2 item) {
        if (restricted == true) {
            boolean isRemote = UriUtils.isNonLocal(item.getArtwork().getUri());
            if (!isRemote) {
                return false;
            }
        }

        for (Object o : filters) {
            PlayabilityFilter filter = (PlayabilityFilter) o;
            PlayabilityFilter.Playability playability = filter.isPlayable(item);
            if (playability == PlayabilityFilter.Playability.UNKNOWN) {
                return true;
            }
        }
        if (hasMatchingSetting(item)) {
            return true;
        }
        return false;
    }

    public synchronized boolean isRestricted() {
        return restricted;
    }

    /**
     * Gives the instance a new label from the shared counter and drops the cached settings, so the
     * next getCaps rereads them.
     */
    public synchronized void refreshLabel() {
        counter.incrementAndGet();
        label = buildLabel(device, counter.intValue());
        clearCache();
    }

    /**
     * Immutable snapshot of one device's resolved settings; limit holds the playback channel count
     * read from the store.
     */
    public static class ResolvedCaps {
        final boolean enabled;
        final TranscodeRules.TranscodeRuleList settings;
        final int limit;

        public ResolvedCaps(boolean enabled, TranscodeRules.TranscodeRuleList settings, int limit) {
            this.enabled = enabled;
            this.settings = settings;
            this.limit = limit;
        }
    }

    /**
     * Shared by all instances; incremented in the constructor and in refreshLabel.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
}
