/*
 * Process-wide cache of one MediaLibraryProvider per device, keyed by the device's string form,
 * plus the selected device and a set of listeners. init must run first, because it sets the
 * Context and LibraryFactory that lookups and creation use, and it reads the saved selection.
 * Providers are created on demand by getRenderer or getRendererFor and live until disposeAll.
 * Selection and device-change events reach listeners on the main thread through posted Runnables,
 * while notifyListeners calls them on the caller's thread.
 */
package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.MediaSource;
import app.media2.DeviceEntryImpl;
import app.media3.LibraryFactory;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.util.AndroidUtils;
import app.util.SyncHolders;
import app.util.ThreadUtils;

import media.library.MediaStoreProvider;

public abstract class RendererRegistry {

    /**
     * Written by init and the setters and read from any thread; volatile makes each write visible
     * to other threads.
     */
    private static volatile Context appContext;
    private static volatile DeviceRecord currentRenderer;
    private static volatile LibraryFactory rendererProvider;
    /**
     * Providers are stored under the toString() of a device's root item and looked up under the
     * toString() of a DeviceRecord or root item.
     */
    private static final Map<String, MediaLibraryProvider> renderersById =
            Collections.synchronizedMap(new HashMap<String, MediaLibraryProvider>());
    /**
     * Iteration must hold the set's lock, as Collections.synchronizedSet requires. Callbacks run
     * under that lock, so a listener must not add or remove listeners from inside a callback while
     * the set is being iterated.
     */
    private static final Set<RendererListener> listeners =
            Collections.synchronizedSet(new HashSet<RendererListener>());

    /**
     * Disposes every provider and empties the cache while holding the map lock, so the next lookup
     * builds a fresh provider.
     */
    public static void disposeAll() {
        synchronized(renderersById) {
            for(MediaLibraryProvider device: renderersById.values()) {
                device.dispose();
            }
            renderersById.clear();
        }
    }

    /**
     * Reacts only when the changed device has the same string form as the current one. The
     * provider is looked up before posting, so listeners receive the one that was current at call
     * time.
     */
    public static void onDeviceChanged(DeviceRecord deviceInfo) {
        DeviceRecord savedDevice = RendererRegistry.currentRenderer;
        if (deviceInfo == null || savedDevice == null) {
            return;
        }
        String id = deviceInfo.toString();
        String savedId = savedDevice.toString();
        if (!TextUtils.equals(id, savedId)) {
            return;
        }
        final MediaLibraryProvider provider =
                RendererRegistry.getCurrentRenderer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized(RendererRegistry.listeners) {
                    for(RendererRegistry.RendererListener listener: RendererRegistry.listeners) {
                        listener.onRemoved(provider);
                    }
                }
            }
        });
    }

    /**
     * The assertion requires that no provider exists yet for this id. rendererProvider must
     * already be set by init.
     */
    private static MediaLibraryProvider createRenderer(MediaSource device) {

        if (ContentApplication.assertionsEnabled()) {
            ContentApplication.checkAssertion(
                !renderersById.containsKey(device.getRootItem().toString())
            );
        }

        MediaLibraryProvider library = (MediaLibraryProvider) rendererProvider
            .createLibrary(device);
        renderersById.put(device.getRootItem().toString(), library);

        return library;
    }

    /**
     * Each listing loads into the provider for its own parent. If that provider differs from the
     * previous listing's, an assertion fails and this listing gets a fresh ObjectRef instead of
     * the shared one.
     */
    private static MediaLibraryProvider attachRenderer(
        MediaLibraryProvider provider,
        Listing listing, SyncHolders.ObjectRef ref
    ) {
        MediaLibraryProvider device =
            RendererRegistry.getRenderer(listing.getParent());
        if(provider != null && provider != device) {
            ContentApplication.assertFail();
            ref = new SyncHolders.ObjectRef();
        }
        listing.load(device, ref);
        return device;
    }

    /**
     * Must run off the main thread, and listings load one after another. Example: listings on
     * devices A, A, B share one ref for the two A's, while B asserts and gets its own.
     */
    public static void connectAll(Listing... playResults) {
        ThreadUtils.assertNotMainThread();
        SyncHolders.ObjectRef ref = new SyncHolders.ObjectRef();
        MediaLibraryProvider provider = null;
        for (Listing listing : playResults) {
            MediaLibraryProvider next = attachRenderer(provider, listing, ref);
            provider = next;
        }
    }

    public static MediaLibraryProvider getRenderer(DeviceRecord parent) {
        // The lookup key is parent.toString(), but createRenderer stores under the root item's
        // string, so later cache hits rely on the two agreeing.
        String key = parent.toString();
        MediaLibraryProvider newRenderer = (MediaLibraryProvider)renderersById.get(key);
        if (newRenderer != null) {
            return newRenderer;
        }
        MediaSource device = null;
        // UPnP and remote devices are resolved through MediaLibraryHelper, while local non-UPnP
        // devices skip it. Anything unresolved gets a placeholder entry named "???", so a provider
        // is always returned.
        if (!parent.matchesType("UPNP")) {
            if (!parent.isRemote()) {
                device = null;
            } else {
                device = MediaLibraryHelper.getDevice(
                    appContext, parent
                );
            }
        } else {
            device = MediaLibraryHelper.getDevice(appContext, parent);
        }
        if (device == null) {
            device = new DeviceEntryImpl(parent, "???", "???");
        }
        return createRenderer(device);
    }

    public static MediaLibraryProvider getRendererFor(MediaSource item) {
        // Create renderer if necessary for device ID.
        String key = item.getRootItem().toString();
        MediaLibraryProvider provider = (MediaLibraryProvider)renderersById.get(key);
        if(provider != null) {
            return provider;
        }
        return createRenderer(item);
    }

    /**
     * With no selection, falls back to MediaStoreProvider.providerId and records it as current, so
     * later calls skip this branch.
     */
    public static MediaLibraryProvider getCurrentRenderer() {

        DeviceRecord device = currentRenderer;
        if (device == null) {
            device = MediaStoreProvider.providerId;
            currentRenderer = device;
        }
        return RendererRegistry.getRenderer(device);
    }

    /**
     * Must run before any renderer lookup. The selected device is restored from
     * MediaLibraryHelper's saved choice.
     */
    public static void init(Context context, LibraryFactory rendererProvider1) {
        appContext = context;
        rendererProvider = rendererProvider1;
        currentRenderer = MediaLibraryHelper.getSelectedDevice((context));
    }

    /**
     * Unlike the other notifications, this one runs listeners synchronously on the calling thread.
     */
    public static void notifyListeners(MediaLibraryProvider renderer) {
        synchronized(RendererRegistry.listeners) {
            for (RendererRegistry.RendererListener listener : RendererRegistry.listeners) {
                listener.onChanged(renderer);
            }
        }
    }

    public static void addListener(RendererListener listener) {
        RendererRegistry.listeners.add(listener);
    }

    public static void setContext(Context context) {
        appContext = context;
        AndroidUtils.logContextType(context);
    }

    /**
     * The old provider's cache is cleared before switching, and a null devEntry makes
     * getCurrentRenderer fall back to the media store device. Listeners get onSelected later, on
     * the main thread, with the provider resolved here.
     */
    public static void setCurrentDevice(DeviceRecord devEntry) {
        if(RendererRegistry.currentRenderer != null) {
            MediaLibraryProvider renderer = RendererRegistry.getCurrentRenderer();
            renderer.clearCache();
        }
        RendererRegistry.currentRenderer = devEntry;
        final MediaLibraryProvider provider = RendererRegistry.getCurrentRenderer();
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                synchronized(RendererRegistry.listeners) {
                    for (RendererRegistry.RendererListener listener : RendererRegistry.listeners) {
                        listener.onSelected(provider);
                    }
                }
            }
        });
    }

    public static void removeListener(RendererRegistry.RendererListener listener) {
        RendererRegistry.listeners.remove(listener);
    }

    /**
     * Each callback receives the provider involved. onSelected and onRemoved arrive on the main
     * thread, and onChanged arrives on whichever thread called notifyListeners.
     */
    public abstract static class RendererListener {
        public abstract void onSelected(MediaLibraryProvider provider);
        public abstract void onRemoved(MediaLibraryProvider provider);
        public abstract void onChanged(MediaLibraryProvider provider);
    }
}
