/*
 * Maintains a playback queue made of two parts: a list of source containers and a flat item store
 * (queueStore). Fetch work goes to a QueueUpdateHandler running on its own HandlerThread. The
 * package-private updateQueueWithChildren, removeContainerWithCallback and failContainer methods
 * assert the main thread and apply fetched results to the store. Top-ups choose the next container
 * in list order, or by weighted random choice under shuffle, and trim the head of the queue once
 * it holds maxQueueSize items. Observers are told of changes through notifyQueueChanged. Shuffle,
 * repeat mode and the selected item id are kept in default SharedPreferences, while containers and
 * items are serialized to mql.bin under the static ioBusy flag.
 */
package app.mediaqueue;

import app.media.Browsable;
import app.media.Browsable.BrowseType;
import app.media.DeviceRecord;
import app.media.ExtendedListing;
import app.media.Listing;
import app.media.TrackInfo;
import app.media.Timed;
import app.media2.ContainerItem;
import app.media2.LocalMediaItem;
import app.media3.EmptyMediaLibrary;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;
import app.cast.CastPlayback;
import app.cast.MediaBrowseRequest;
import app.model.Container2;
import app.model.Container2.Kind;
import app.model.Entry;
import app.model.Queue2;
import app.model.QueueImpl;
import app.model.QueueItem;
import app.ads.ItemList;
import app.ContentApplication;
import app.util.CompletionListener;
import app.util.IoUtils;
import app.util.Logger2;
import app.util.ThreadUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

public class MediaQueue extends PlaybackManager {
	private static final String TAG = "e";
	private static final String PREF_SELECTED_ITEM_ID = "media-queue-selected-item-id-pref-key";
	private static final String PREF_SHUFFLE_KEY = "media-queue-shuffle-pref-key";
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();
	/**
	 * Item-count tiers used by scheduleSave to choose a save delay. The LOW and MID tiers produce
	 * the same delays, 10 or 60 seconds.
	 */
	private static final int HIGH_SONGCOUNT = 100;
	private static final int MID_SONGCOUNT = 50;
	private static final int LOW_SONGCOUNT = 25;

	/**
	 * Static, so every instance shares it. restoreQueues, saveQueues and deleteSavedQueue each
	 * return without touching mql.bin while it is set, and each clears it in a finally block.
	 */
	private static volatile boolean ioBusy = false;
	/**
	 * Starts true so the first dispatchUpdate notifies observers even if the store's modification
	 * time has not moved.
	 */
	private volatile boolean queueModified = true;
	/**
	 * Modification time of queueStore as of the last dispatchUpdate. A difference from the current
	 * value means the items changed since observers were last told.
	 */
	private volatile long listModTime = 0;
	private final List containers = Collections.synchronizedList(new ArrayList());
	private Queue2 queueStore = new QueueImpl();
	/**
	 * Filled by saveQueues with the id of every saved item. The stored value is only a presence
	 * marker. getSongById and setQueueIndex schedule a save when the selected id is missing from
	 * it.
	 */
	private LongSparseArray trackIdIndex = new LongSparseArray();
	private final Set observers = Collections.synchronizedSet(new HashSet());
	private QueueUpdateHandler jobHandler;
	/**
	 * Capacity checked by appendContainer, topUpContainer, loadQueue and isLoading. topUpContainer
	 * trims the queue head once this size is reached.
	 */
	private int maxQueueSize = 500;
	private volatile boolean shuffle = false;
	private volatile boolean autoAdvance = false;
	/**
	 * Cycles 2 → 1 → 0 → 2 in cycleRepeatMode. It is persisted under the "-3" preference key.
	 */
	private volatile int repeatMode = 2;
	private volatile boolean saveEnabled = true;
	private CompletionListener readyListener;
	/**
	 * An item queued ahead of its container's fetch, in startPlayback or connectController.
	 * updateQueueWithChildren swaps it for the matching fetched item once that item arrives.
	 */
	private QueueItem pendingItem;
	private boolean inTransition = false;
	private boolean restored = false;
	/**
	 * Guards readyListener and restored, so that setOutput and the restore task in
	 * restorePreferences agree on which side calls the listener.
	 */
	private final Object lock = new Object();
	/**
	 * When true, the main-thread-only methods assert that they are running on the main thread.
	 */
	private boolean checkThread = true;

	/**
	 * Persists the store's current selection. With nothing selected it stores -1.
	 */
	private void saveSelection() {
		QueueItem selected = this.queueStore.getSelectedItem();
		this.saveSelectedItemId(selected != null ? selected.getId() : -1);
	}

	/**
	 * When persistence is off, the stored id is removed rather than written, so a later
	 * loadSelectedItemId returns -1.
	 */
	private void saveSelectedItemId(long itemId) {
		Context ctx = ContentApplication.getAppContext();
		if(ctx == null) {
			ContentApplication.assertFail();
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			if(this.saveEnabled) {
				sharedPref.edit().putLong(PREF_SELECTED_ITEM_ID, itemId).apply();
			} else {
				sharedPref.edit().remove(PREF_SELECTED_ITEM_ID).apply();
			}

		}
	}

	private void saveShuffle() {
		Context ctx = ContentApplication.getAppContext();
		if(ctx == null) {
			ContentApplication.assertFail();
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			pref.edit().putBoolean(PREF_SHUFFLE_KEY, this.shuffle).apply();
		}
	}

	/**
	 * Asks the job handler for a delayed save, with the delay chosen by queue size. Example: 40
	 * items, not immediate gives 60 s, passed on as 60000 ms. 80 items, immediate gives 30 s. 300
	 * items, not immediate gives 3600 s. Nothing is scheduled when persistence is off or no
	 * handler thread could be started.
	 */
	private void scheduleSave(boolean immediate, String cause) {
		if(!this.saveEnabled) {
			if(DEBUG) {
				Logger2.info(TAG, "Schedule save qlists disabled");
			}

		} else {
			QueueUpdateHandler handler = this.getJobHandler();
			if(handler != null) {
				int count = this.queueStore.getCount();
				long delay;
				if(count <= LOW_SONGCOUNT) {
					delay = immediate?10:60;
				} else if(count <= MID_SONGCOUNT) {
					delay = immediate?10:60;
				} else if(count <= HIGH_SONGCOUNT) {
					delay = immediate?30:1800;
				} else {
					delay = immediate?60:3600;
				}

				if(DEBUG) {
					Logger2.info(TAG, "Scheduling save of qlists: reason=" + cause + ", highPriority=" + immediate + ", delay=" + delay);
				}

				handler.schedulePriorityUpdate(delay * 1000);
			}

		}
	}

	/**
	 * Queues a fetch of the container's next page in APPEND mode. onSaved is called before the
	 * capacity check, so it fires even when the append is refused. Returns false when the queue is
	 * full, calling onQueueFull, or when there is no job handler. In the second case the container
	 * is still added to the list.
	 */
	private boolean appendContainer(Context context, Container2 container, PlayStartMode playbackAction, QueueListener queueListener) {
		container.setEnabled(this.shuffle);
		if(DEBUG) {
			Logger2.verbose(TAG, "updateQueue(): desc=" + container.getDescription());
		}

		if(queueListener != null) {
			queueListener.onSaved();
		}

		if(this.getCurrentPlaylist().getCount() >= this.maxQueueSize) {
			if(DEBUG) {
				Logger2.info(TAG, "Queue is already full, size = " + this.getCurrentPlaylist().getCount());
			}

			if(queueListener != null) {
				queueListener.onQueueFull();
			}

			return false;
		} else {
			// Top-ups pass containers that are already listed, and this check keeps them from
			// being added twice.
			if(!this.containers.contains(container)) {
				this.addContainer(container);
			}

			if(this.getJobHandler() == null) {
				return false;
			} else {
				this.getJobHandler().updateQueue(context, this, container, QueueMode.APPEND, playbackAction, queueListener);
				return true;
			}
		}
	}

	/**
	 * Lists the container. A fetch is requested only when its getMode() is negative. Containers
	 * with a known count are just recorded, not loaded.
	 */
	private void addAndFetch(Context context, Container2 container) {
		this.addContainer(container);
		if(container.getMode() < 0 && this.getJobHandler() != null) {
			this.getJobHandler().updateContainer(context, this, container, null);
		}

	}

	/**
	 * A container without a parent is appended. A child is inserted at its parent's index, which
	 * places it just before the parent. Example: [X, P] plus a child C of P gives [X, C, P]. If
	 * the parent is not listed, nothing is added but a save is still scheduled.
	 */
	private void addContainer(Container2 newContainer) {
		if(DEBUG) {
			Logger2.info(TAG, "addQueueContainerItem: desc=" + newContainer.getDescription());
		}

		newContainer.setEnabled(this.shuffle);
		Container2 topLevelContainer = newContainer.getContainer();
		if(topLevelContainer == null) {
			this.containers.add(newContainer);
			this.queueModified = true;
		} else {
			int index = this.containers.indexOf(topLevelContainer);
			if(index >= 0) {
				this.containers.add(index, newContainer);
				this.queueModified = true;
			} else {
				ContentApplication.assertFail();
			}
		}

		this.scheduleSave(true, "addQueueContainer");
	}

	/**
	 * Adds and fetches newContainer only when the parent's playback info reports a count of
	 * exactly 60. Otherwise it does nothing. The listener is returned unchanged in both cases.
	 */
	private QueueListener addChildContainer(Context context, Container2 parent, Container2 newContainer, QueueListener listener, List newContainers) {
		if(parent.getPlaybackInfo().getCount() != 60) {
			return listener;
		} else {
			if(DEBUG) {
				Logger2.info(TAG, String.format("Adding container from container: %s => %s", new Object[]{parent.getDescription(), newContainer.getDescription()}));
			}

			this.addAndFetch(context, newContainer);
			newContainers.add(newContainer);
			return listener;
		}
	}

	/**
	 * Chooses the container to extend: a weighted random pending container under shuffle,
	 * otherwise the first pending one in list order. Returns false when none qualifies.
	 */
	private boolean topUpQueue(Context context, PlayStartMode playbackAction, QueueListener listener) {
		Container2 container;
		if(this.shuffle) {
			container = this.pickRandomContainer();
		} else {
			container = this.findFirstPendingContainer();
		}

		return container == null?false:this.topUpContainer(context, container, playbackAction, listener);
	}

	private boolean topUpContainer(Context context, Container2 container, PlayStartMode playbackAction, QueueListener listener) {
		if(DEBUG) {
			Logger2.verbose(TAG, "doTopUpContainer(): desc=" + container.getDescription() + ", random=" + container.isSelectable());
		}

		// getSongCount() returns the item count. At capacity, items are trimmed from the
		// head to make room. Example: getMode() 300, getSize() 120 and fetch size 100 give
		// min(180, 100) = 100. A getIndex() of 40 then caps that at 40.
		if(this.getSongCount() >= this.maxQueueSize) {
			int maxItemsToTrim = container.getMode() - container.getSize();
			maxItemsToTrim = Math.min(this.getFetchSize(container), maxItemsToTrim);
			if(container.getIndex() > 0) {
				maxItemsToTrim = Math.min(maxItemsToTrim, container.getIndex());
			}

			// A negative trim count can come from a container that reports fewer available items
			// than its offset. The count is forced to 1 so the queue still shrinks.
			if(maxItemsToTrim < 0) {
				if(DEBUG) {
					ContentApplication.setUserId("MQI: 655");
					Logger2.warn(TAG, "maxItemsToTrim()=" + maxItemsToTrim + ", container.getNumAvailableItems()=" + container.getMode() + ", container.getNextOffset()=" + container.getSize() + ", getTopupFetchSize(container)=" + this.getFetchSize(container));
				}

				maxItemsToTrim = 1;
			}

			if(DEBUG) {
				Logger2.info(TAG, "  trimming items from queue: maxItemsToTrim=" + maxItemsToTrim);
			}

			this.queueStore.trimStart(maxItemsToTrim);
			this.notifyQueueChanged(PlayStartMode.NONE, null);
			// The trim can remove fewer items than the queue is over capacity. If the queue is
			// still full, no new page is requested.
			if(this.getSongCount() >= this.maxQueueSize) {
				if(DEBUG) {
					Logger2.info(TAG, "  not topping up...still too many items in queue");
				}

				return false;
			}
		}

		return this.appendContainer(context, container, playbackAction, listener);
	}

	/**
	 * Returns the first container that still has items to fetch. A container is skipped only when
	 * getMode() is at least 1 and not above getSize(). A zero or negative getMode() therefore
	 * counts as pending.
	 */
	private Container2 findFirstPendingContainer() {
		synchronized(this.containers) {
			Iterator it = this.containers.iterator();

			Container2 container;
			do {
				if(!it.hasNext()) {
					return null;
				}

				container = (Container2)it.next();
			} while(container.getMode() >= 1 && container.getMode() <= container.getSize());

			return container;
		}
	}

	/**
	 * A single listed container is returned without checking whether it is pending. With more
	 * containers, each pending one owns a span of integers as wide as its remaining count, at
	 * least 1. Example: A with mode 10 and size 4 spans [0,6), and B with mode -1 spans [6,7). A
	 * random value below 7 is mapped through floorKey, so A wins 6 times in 7.
	 */
	private Container2 pickRandomContainer() {
		if(this.containers.size() == 0) {
			return null;
		} else {
			synchronized(this.containers) {
				int size = this.containers.size();
				if(size == 1) {
					return (Container2)this.containers.get(0);
				}
			}

			// Each pending container gets a range weighted by its number of remaining items
			TreeMap rangeStarts = new TreeMap();
			int prevRangeHi = 0;
			synchronized(this.containers) {
				Iterator it = this.containers.iterator();

				while(it.hasNext()) {
					Container2 container = (Container2)it.next();
					if(container.getMode() < 0 || container.getSize() < container.getMode()) {
						rangeStarts.put(Integer.valueOf(prevRangeHi), container);
						prevRangeHi += Math.max(1, container.getMode() - container.getSize());
					}
				}
			}

			// When no container is pending, prevRangeHi stays 0. This return keeps nextInt from
			// being called with a zero bound.
			if(rangeStarts.size() <= 0) {
				return null;
			} else {
				Integer rangeStart = (Integer)rangeStarts.floorKey(Integer.valueOf((new Random()).nextInt(prevRangeHi)));
				if(rangeStart == null) {
					ContentApplication.assertFail();
					return null;
				} else {
					return (Container2)rangeStarts.get(rangeStart);
				}
			}
		}
	}

	private long loadSelectedItemId() {
		Context ctx = ContentApplication.getAppContext();
		if(ctx == null) {
			ContentApplication.assertFail();
			return -1;
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			long itemId = sharedPref.getLong(PREF_SELECTED_ITEM_ID, -1);
			return itemId;
		}
	}

	/**
	 * Builds a one-item container for a single track, titled "title - subtitle" when a subtitle
	 * exists. The start index is set to 1, past the only item, and the page size to 0.
	 */
	public static MediaBrowseRequest createQueueFromItem(TrackInfo track) {
		MediaLibraryProvider renderer = RendererRegistry.getRenderer(track.getParent());
		StringBuilder title = new StringBuilder(track.getTitle());
		if(!TextUtils.isEmpty(track.getSubtitle())) {
			title.append(" - ");
			title.append(track.getSubtitle());
		}

		ContainerItem rootContainer = new ContainerItem(track.getParent(), BrowseType.NONE, "", 0, title.toString());
		MediaBrowseRequest container = new MediaBrowseRequest(renderer, rootContainer, title.toString(), Kind.ITEM);
		List newItems = new ArrayList();
		QueueItem selected = wrapItem(container, track);
		newItems.add(selected);
		container.getFilter().load(newItems, 0, false);
		container.setCurrentItem(selected);
		container.setStartIndex(newItems.size());
		container.setPageSize(0);
		return container;
	}

	/**
	 * Returns null for an empty list. All items are wrapped under one container whose device is
	 * taken from the first track. The current item is the one whose filter equals selectedTrack's
	 * filter, or the first item if none matches.
	 */
	public static MediaBrowseRequest createQueueFromList(List trackList, String desc, TrackInfo selectedTrack) {
		if(trackList.size() < 1) {
			return null;
		} else {
			DeviceRecord device = ((TrackInfo)trackList.get(0)).getParent();
			MediaLibraryProvider renderer = RendererRegistry.getRenderer(device);
			ContainerItem rootContainer = new ContainerItem(device, BrowseType.NONE, "", 0, desc);
			MediaBrowseRequest container = new MediaBrowseRequest(renderer, rootContainer, desc, Kind.ITEM);
			ArrayList newItems = new ArrayList();
			Iterator it = trackList.iterator();

			QueueItem qi2;
			QueueItem queueItem = null;
			while(it.hasNext()) {
				TrackInfo t = (TrackInfo)it.next();
				qi2 = wrapItem(container, t);
				newItems.add(qi2);
				if(selectedTrack != null && selectedTrack.getFilter().equals(t.getFilter())) {
					queueItem = qi2;
				}
			}

			container.setPageSize(0);
			container.getFilter().load(newItems, 0, false);
			container.setCurrentItem(queueItem == null?(QueueItem)newItems.get(0):queueItem);
			container.setStartIndex(newItems.size());
			return container;
		}
	}

	public static QueueItem wrapItem(Container2 queue, TrackInfo t) {
		return new CastPlayback(queue, t);
	}

	/**
	 * Returns null unless the user's container reports hasMore(), so callers must check.
	 * Searchable entries expand to descendant tracks, others to child entities. For an
	 * ExtendedListing, the fetch resumes at its saved position.
	 */
	static Container2 createPlaylistContainer(Container2 userInputContainer, Browsable browsePlaylist) {
		MediaBrowseRequest playlistContainer = null;
		if(userInputContainer.hasMore()) {
			MediaLibraryProvider renderer = userInputContainer.getSource();
			playlistContainer = new MediaBrowseRequest(renderer, browsePlaylist, browsePlaylist.getTitle() + " [via playlist]", browsePlaylist.isSearchable()?Kind.DESCENDENT_TRACKS:Kind.CHILD_ENTITIES);
			playlistContainer.setParent(userInputContainer);
			if(browsePlaylist instanceof ExtendedListing) {
				playlistContainer.setStartIndex(((ExtendedListing)browsePlaylist).getPosition());
			}
		}

		return playlistContainer;
	}

	/**
	 * Observers are always called on the main thread. A call from another thread is posted there
	 * and runs later, after this method returns.
	 */
	private void notifyQueueChanged(PlayStartMode playbackAction, PlayerListener listener) {
		if(ThreadUtils.isMainThread()) {
			this.dispatchUpdate(playbackAction, listener);
		} else {
			ThreadUtils.postToMain(new Runnable() {
				@Override
				public void run() {
					MediaQueue.this.dispatchUpdate(playbackAction, listener);
				}
			});
		}

	}

	/**
	 * Always takes the store's current modification time and clears queueModified, whether or not
	 * anyone is notified. Observers are called only when something changed or a non-NONE action is
	 * passed. The listener passed in is skipped, since that caller made the change itself.
	 */
	private void dispatchUpdate(PlayStartMode playbackAction, PlayerListener listener) {
		if(this.checkThread) {
			ThreadUtils.assertMainThread();
		}

		long savedModTime = this.listModTime;
		boolean savedQueueModified = this.queueModified;
		this.listModTime = this.queueStore.getLastModified();
		this.queueModified = false;
		if(savedQueueModified || savedModTime != this.listModTime || playbackAction != PlayStartMode.NONE) {
			if(DEBUG) {
				Logger2.info(TAG, "Notifying observers: playbackAction=" + playbackAction + ", listModTime=" + savedModTime + "/" + this.listModTime + ", qMod=" + savedQueueModified);
			}

			synchronized(this.observers) {
				Iterator it = this.observers.iterator();

				while(it.hasNext()) {
					PlayerListener l = (PlayerListener)it.next();
					if(listener == null || l != listener) {
						l.onPlaylistChanged(this.queueStore, playbackAction);
					}
				}
			}
		} else if(DEBUG) {
			Logger2.info(TAG, "Not notifying observers: nothing changed && action==NONE");
		}

	}

	/**
	 * Clears the transition flag and refreshes the container before telling observers. Observers
	 * get the container list first, then the item list.
	 */
	private void finishUpdate(Container2 container, PlayStartMode playbackAction) {
		this.setInTransition(false);
		container.refresh();
		this.notifyObservers();
		this.notifyQueueChanged(playbackAction, null);
	}

	/**
	 * Deletion runs on a background thread. If a restore or save holds ioBusy, the call is skipped
	 * rather than queued.
	 */
	private void deleteSavedQueue() {
		if(!ioBusy) {
			ioBusy = true;
			ThreadUtils.executeBackground(new Runnable() {
				@Override
				public void run() {
					try {
						File file = new File(ContentApplication.getAppContext().getFilesDir(), "mql.bin");
						if(!file.delete()) {
							ContentApplication.assertFail();
						}

						PreferenceManager.getDefaultSharedPreferences(ContentApplication.getAppContext()).edit().remove("media-queue-selected-item-id-pref-key").apply();
					} finally {
						MediaQueue.ioBusy = false;
					}

				}
			});
		}

	}

	private void saveRepeatMode() {
		Context ctx = ContentApplication.getAppContext();
		if(ctx == null) {
			ContentApplication.assertFail();
		} else {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("media-queue-repeat-pref-key-3", this.repeatMode).apply();
		}
	}

	/**
	 * Returns saveEnabled, the persistence flag.
	 */
	@Override
	public boolean isShuffling() {
		return this.saveEnabled;
	}

	/**
	 * Returns the shuffle field.
	 */
	@Override
	public boolean isRepeating() {
		return this.shuffle;
	}

	@Override
	public void addSongToQueue(QueueItem qi, int newPosition, PlayerListener listener) {
		this.queueStore.moveItem(qi, newPosition);
		this.notifyQueueChanged(PlayStartMode.NONE, listener);
		PlaybackResetHelper.clearStreamInfo(this.getCurrentSong());
		this.scheduleSave(true, "move - track");
	}

	@Override
	public void addPlaylistToQueue(Container2 playlist, int newPosition, PlayerListener listener) {
		synchronized(this.containers) {
			int index = this.containers.indexOf(playlist);
			if(index >= 0) {
				if(newPosition != index) {
					this.containers.remove(index);
					this.queueModified = true;
					if(newPosition >= 0 && newPosition <= this.containers.size()) {
						this.containers.add(newPosition, playlist);
						this.queueModified = true;
					} else {
						ContentApplication.assertFail();
					}
				}
			} else {
				ContentApplication.assertFail();
			}
		}

		this.notifyQueueChanged(PlayStartMode.NONE, listener);
		this.scheduleSave(true, "move - container");
	}

	@Override
	public void removeSong(QueueItem song, PlayerListener listener) {
		this.queueStore.removeItem(song);
		this.notifyQueueChanged(PlayStartMode.NONE, listener);
		this.scheduleSave(true, "remove - track");
	}

	@Override
	public void playStream(QueueItem item, PlayerListener listener) {
		this.queueStore.selectByItemId(item.getId());
		this.notifyQueueChanged(PlayStartMode.PLAYSELECTED, listener);
	}

	void setInTransition(boolean inTransition) {
		this.inTransition = inTransition;
	}

	@Override
	public void removeContainer(Container2 playlist, PlayerListener listener) {
		this.containers.remove(playlist);
		this.queueModified = true;
		this.notifyQueueChanged(PlayStartMode.NONE, listener);
		this.scheduleSave(true, "remove = container");
	}

	@Override
	public void stop() {
		QueueItem currentItem = this.queueStore.getItemById(-1);
		if(currentItem != null) {
			this.removeSong(currentItem, null);
		}

	}

	/**
	 * Runs on the main thread. The listener is told before observers are notified.
	 */
	void removeContainerWithCallback(Container2 playlist, QueueListener listener) {
		if(this.checkThread) {
			ThreadUtils.assertMainThread();
		}

		this.containers.remove(playlist);
		this.queueModified = true;
		if(listener != null) {
			listener.onComplete();
		}

		this.finishUpdate(playlist, PlayStartMode.NONE);
	}

	@Override
	public void addListener(PlayerListener listener) {
		this.observers.add(listener);
	}

	/**
	 * Handles a failed container the same way as removeContainerWithCallback, except that the
	 * listener receives onError with the message.
	 */
	void failContainer(Container2 playlist, String message, QueueListener listener) {
		if(this.checkThread) {
			ThreadUtils.assertMainThread();
		}

		this.containers.remove(playlist);
		this.queueModified = true;
		if(listener != null) {
			listener.onError(message);
		}

		this.finishUpdate(playlist, PlayStartMode.NONE);
	}

	@Override
	public void startPlayback(Context context, Container2 container, PlayStartMode playbackAction, boolean shuffleEnabled, QueueListener listener) {
		this.setFlags(true, false);
		this.shuffle = shuffleEnabled;
		this.queueModified = true;
		this.saveShuffle();
		if(this.isRepeating() && !container.isSelectable() && !container.isDirty()) {
			QueueItem currentItem = container.getCurrentItem();
			if(currentItem != null) {
				this.pendingItem = currentItem;
				this.queueStore.append(currentItem);
				this.queueStore.ensureSelection();
			}
		}

		this.appendContainer(context, container, playbackAction, listener);
	}

	/**
	 * Applies a fetched page on the main thread. Browsable entities and nested containers may
	 * become child containers. Queue items from the container's search request are appended, or
	 * shuffled in. The current item is matched by identity; a pendingItem is matched by same
	 * container and equal playback-source filter and then replaced. Finally a top-up, observer
	 * notification, a delayed save and the selected id are handled.
	 */
	void updateQueueWithChildren(Context context, Container2 newItemContainer, QueueMode queueMode, PlayStartMode playbackAction, QueueListener listener, List newEntities) {
		if(DEBUG) {
			Logger2.info(TAG, "updateQueueWithContainerChildEntities(): desc=" + newItemContainer.getDescription());
		}

		if(this.checkThread) {
			ThreadUtils.assertMainThread();
		}

		List newContainers = new ArrayList();
		QueueListener uiListener = listener;
		Iterator entityIterator = newEntities.iterator();
		while(entityIterator.hasNext()) {
			Listing entity = (Listing)entityIterator.next();
			if(entity instanceof Browsable) {
				Container2 container = createPlaylistContainer(newItemContainer, (Browsable)entity);
				if(container != null) {
					uiListener = this.addChildContainer(context, newItemContainer, container, uiListener, newContainers);
				}
			}
		}

		List newItems = new ArrayList();
		ItemList filter = newItemContainer.getSearchRequest();
		QueueListener topUpListener = null;
		QueueItem restoredItem;
		QueueItem currentItem;
		if(filter != null) {
			restoredItem = null;
			currentItem = null;
			Iterator itemIterator = newItemContainer.getSearchRequest().getItems().iterator();
			while(itemIterator.hasNext()) {
				Entry entity = (Entry)itemIterator.next();
				if(entity instanceof QueueItem) {
					QueueItem qi2 = (QueueItem)entity;
					if(DEBUG) {
						Logger2.info(TAG, "adding track to queue: name=" + qi2.getPlaybackSource().getTitle());
					}

					newItems.add(qi2);
					if(newItemContainer.getCurrentItem() != null && newItemContainer.getCurrentItem() == entity) {
						currentItem = qi2;
					}

					// Matching by filter string is what ties an item queued early in startPlayback
					// or connectController to its freshly fetched copy. The two are separate
					// objects.
					if(this.pendingItem != null) {
						Container2 entityContainer = this.pendingItem.getContainer();
						if(entityContainer != null && entityContainer == newItemContainer && TextUtils.equals(this.pendingItem.getPlaybackSource().getFilter(), qi2.getPlaybackSource().getFilter())) {
							restoredItem = qi2;
						}
					}
				} else if(entity instanceof Container2) {
					uiListener = this.addChildContainer(context, newItemContainer, (Container2)entity, uiListener, newContainers);
				}
			}
		} else {
			ContentApplication.checkAssertion(newEntities.size() > 0);
			restoredItem = null;
			currentItem = null;
		}

		// The early item is removed because its fetched twin is now in newItems. If the early item
		// was the selection and no current item was found, the twin takes over the selection.
		if(this.pendingItem != null && restoredItem != null) {
			int oldIndex = this.queueStore.indexOfItemId(this.pendingItem.getId());
			if(currentItem == null && oldIndex == this.queueStore.getSelectedIndex()) {
				currentItem = restoredItem;
			}

			this.queueStore.removeItem(this.pendingItem);
			this.pendingItem = null;
		}

		// If no current item was found in the page, the container's own current item is used and
		// remembered as pending, so a later page can swap it out.
		if(newItemContainer.getCurrentItem() instanceof QueueItem && currentItem == null) {
			currentItem = newItemContainer.getCurrentItem();
			this.pendingItem = currentItem;
		}

		// Items are shuffled into the queue only when shuffle is on, more than one container is
		// listed and the queue holds at most 25 songs. Otherwise they are appended in order.
		boolean shuffleAdd = this.shuffle && this.containers.size() > 1 && this.getSongCount() <= 25;
		if(shuffleAdd) {
			if(currentItem != null) {
				this.queueStore.appendAndShuffle(newItems, currentItem);
			} else {
				this.queueStore.addShuffled(newItems);
			}
		} else {
			this.queueStore.appendAll(newItems);
			if(currentItem != null) {
				this.queueStore.selectByItemId(currentItem.getId());
			}
		}

		// The page and current item are consumed here. Clearing them keeps a later call from
		// queueing them again.
		newItemContainer.setSearchRequest(null);
		newItemContainer.setCurrentItem(null);
		this.queueStore.ensureSelection();
		PlayStartMode finishAction;
		// With new child containers, fewer than 2 queued items and a small source (total below 5),
		// a top-up follows at once. If the queue is still empty, the top-up takes over the
		// playback action and the listener, so onQueued is not sent for an empty page.
		if(newContainers.size() > 0 && this.queueStore.getCount() < 2 && newItemContainer.getTotalCount() < 5) {
			PlayStartMode topUpAction = PlayStartMode.NONE;
			if(this.queueStore.getCount() == 0) {
				// Nothing was queued yet: the top-up takes over the playback action and the listener
				finishAction = PlayStartMode.NONE;
				topUpAction = playbackAction;
				topUpListener = uiListener;
				uiListener = null;
			} else {
				finishAction = playbackAction;
			}

			this.restorePlayback(context, topUpAction, topUpListener);
		} else {
			// Otherwise a silent top-up runs only when the queue holds fewer than 3 items and the
			// source total is below 5.
			if(this.queueStore.getCount() < 3 && newItemContainer.getTotalCount() < 5) {
				this.restorePlayback(context, PlayStartMode.NONE, null);
			}

			finishAction = playbackAction;
		}

		if(uiListener != null) {
			uiListener.onQueued(newItems, newContainers);
		}

		this.finishUpdate(newItemContainer, finishAction);
		this.scheduleSave(false, "updateQueueWithChildEntities");
		if(currentItem != null) {
			this.saveSelectedItemId(currentItem.getId());
		}

		if(DEBUG) {
			Logger2.info(TAG, "Finished");
		}

	}

	@Override
	public void connectController(Context context, MediaControllerCompat controller) {
		boolean needRepack = false;
		if(controller == null || controller.getPlaybackState() == null) {
			needRepack = true;
		} else {
			int playerState = controller.getPlaybackState().getState();
			if(playerState != 1 && playerState != 2) {
				needRepack = true;
			}
		}

		QueueItem currentItem = null;
		if(needRepack && this.queueStore.getSelectedIndex() >= 0 && this.queueStore.getCount() > 0) {
			currentItem = this.getCurrentSong();
		}

		boolean allReloaded = true;
		synchronized(this.containers) {
			Iterator it = this.containers.iterator();

			while(it.hasNext()) {
				Container2 container = (Container2)it.next();
				container.setEnabled(this.shuffle);
				// One container that is not dirty is enough to force the top-up path below.
				if(!container.isDirty()) {
					allReloaded = false;
				}
			}
		}

		this.queueStore.clear();
		if(allReloaded) {
			List items = new ArrayList();
			synchronized(this.containers) {
				Iterator it = this.containers.iterator();

				while(it.hasNext()) {
					Container2 container = (Container2)it.next();
					Iterator itemIterator = container.getFilter().getList().iterator();

					while(itemIterator.hasNext()) {
						Entry entry = (Entry)itemIterator.next();
						if(entry instanceof QueueItem) {
							items.add((QueueItem)entry);
						}
					}

					// Marks the container as fully consumed, so top-ups treat it as having nothing
					// left to fetch.
					container.setPageSize(container.getMode());
				}
			}

			if(this.shuffle) {
				if(currentItem != null) {
					this.queueStore.appendAndShuffle(items, currentItem);
				} else {
					this.queueStore.addShuffled(items);
				}
			} else {
				this.queueStore.appendAll(items);
				if(currentItem != null) {
					this.queueStore.selectByItemId(currentItem.getId());
				}
			}

			this.queueStore.ensureSelection();
			this.notifyObservers();
		} else {
			List removedContainers = new ArrayList();
			synchronized(this.containers) {
				Iterator it = this.containers.iterator();

				while(it.hasNext()) {
					Container2 container = (Container2)it.next();
					Container2 playlist = container.getContainer();
					// Children of a Timed parent are dropped, unless they are selectable and
					// shuffle is on. Every other container has its page size reset to 0 so it is
					// fetched again from the start.
					if(playlist != null && playlist.getPlaybackInfo() instanceof Timed) {
						if(container.isSelectable() && this.shuffle) {
							container.setPageSize(0);
						} else {
							removedContainers.add(container);
						}
					} else {
						container.setPageSize(0);
					}
				}
			}

			this.containers.removeAll(removedContainers);
			this.queueModified = true;
			if(currentItem != null) {
				this.pendingItem = currentItem;
				this.queueStore.append(currentItem);
			}

			// A successful top-up brings its own observer updates later. When no top-up is
			// started, observers are notified here instead.
			if(!this.restorePlayback(context, PlayStartMode.NONE, null)) {
				this.notifyObservers();
			}
		}

		this.notifyQueueChanged(PlayStartMode.NONE, null);
		this.scheduleSave(true, "repopulateQueue");
		this.saveSelection();
	}

	@Override
	public void restoreQueues() {
		if(!this.saveEnabled) {
			if(DEBUG) {
				Logger2.info(TAG, "Restoring qlists disabled");
			}

		} else {
			synchronized(this.containers) {
				boolean queueSize = DEBUG;
				if(queueSize) {
					Logger2.info(TAG, "Restoring qlists");
				}

				if(ioBusy) {
					if(queueSize) {
						Logger2.info(TAG, "  qlists file is busy, do nothing");
					}

				} else {
					ioBusy = true;
					try {
						File file = new File(ContentApplication.getAppContext().getFilesDir(), "mql.bin");
						if(!file.canRead()) {
							if(queueSize) {
								Logger2.info(TAG, "  qlists file not readable, do nothing");
							}
						} else if(file.length() < 1500000) {
							long restoreTime = System.currentTimeMillis();
							byte[] loadTime = FileUtils.readFileToByteArray(file);
							if(queueSize) {
								Logger2.info(TAG, "  qlists size=" + loadTime.length);
							}

							PlaybackStateReader reader = new PlaybackStateReader(ContentApplication.getAppContext());
							PlaybackStateReader.PlaybackSnapshot snapshot = reader.deserialize(ByteBuffer.wrap(loadTime));
							// The queue is replaced only when the snapshot and both of its lists
							// are present, so a partial decode keeps the current queue.
							if(snapshot != null && snapshot.contexts != null && snapshot.items != null) {
								this.containers.clear();
								this.containers.addAll(snapshot.contexts);
								this.queueModified = true;
								this.queueStore.clear();
								this.queueStore.appendAll(snapshot.items);
								long qi = this.loadSelectedItemId();
								if(this.queueStore.selectByItemId(qi) == null) {
									this.queueStore.ensureSelection();
								}

								this.notifyQueueChanged(PlayStartMode.NONE, null);
							} else if(queueSize) {
								Logger2.info(TAG, "  qlists restore failed");
							}

							if(queueSize) {
								long now = System.currentTimeMillis();
								Logger2.info(TAG, "  qlists restore time=" + (now - restoreTime));
							}
						} else if(queueSize) {
							Logger2.info(TAG, "  qlists file size too big - not restoring: size=" + file.length());
						}
					} catch (OutOfMemoryError oom) {
						Logger2.error(TAG, "Out of memory restoring qlists: " + oom);
						if(DEBUG) {
							ContentApplication.setUserId("Out of memory restoring qlists: " + oom);
						}
					} catch (Exception ex) {
						Logger2.error(TAG, "Error restoring qlists: " + ex);
						if(DEBUG) {
							ContentApplication.setUserId("Error restoring qlists: " + ex);
						}
					} finally {
						ioBusy = false;
					}

				}
			}
		}
	}

	@Override
	public void saveQueues() {
		if(!this.saveEnabled) {
			if(DEBUG) {
				Logger2.info(TAG, "Save qlists disabled");
			}

		} else {
			synchronized(this.containers) {
				boolean debug = DEBUG;
				if(debug) {
					Logger2.info(TAG, "Saving qlists");
				}

				if(ioBusy) {
					if(debug) {
						Logger2.info(TAG, "  qlists file is busy, do nothing");
					}

				} else {
					ioBusy = true;
					try {
						long saveTime = System.currentTimeMillis();
						List items = this.queueStore.getItems();
						this.trackIdIndex.clear();
						int fileSize = items.size();

						for(int timeTaken = 0; timeTaken < fileSize; ++timeTaken) {
							this.trackIdIndex.put(((QueueItem)items.get(timeTaken)).getId(), TAG);
						}

						QueueSerializer serializer = new QueueSerializer();
						ByteBuffer buffer = serializer.serialize(this.containers, items);
						if(debug) {
							Logger2.info(TAG, "  qlists size=" + buffer.remaining());
						}

						if(buffer.remaining() > 1500000) {
							Logger2.error(TAG, "  qlists too big to save. size=" + buffer.remaining());
						} else {
							File file = new File(ContentApplication.getAppContext().getFilesDir(), "mql.bin");
							IoUtils.writeToFile(file, buffer, false);
						}

						if(debug) {
							long now = System.currentTimeMillis();
							Logger2.info(TAG, "  qlists save time=" + (now - saveTime));
						}
					} catch (OutOfMemoryError oom) {
						Logger2.error(TAG, "Out of memory saving qlists: " + oom);
					} catch (Exception ex) {
						Logger2.error(TAG, "Error saving qlists: " + ex);
						ContentApplication.assertFailWithCause(ex);
					} finally {
						ioBusy = false;
					}

				}
			}
		}
	}

	@Override
	public QueueItem getSongById(long id) {
		long selectedId = -1;
		QueueItem song = this.queueStore.selectByItemId(id);
		if(song != null) {
			selectedId = song.getId();
			ContentApplication.checkAssertion(id == selectedId);
			if(this.trackIdIndex.get(selectedId) == null) {
				this.scheduleSave(true, "selectByQueueAudioTrackId");
			}
		}

		this.saveSelectedItemId(selectedId);
		return song;
	}

	@Override
	public void setShuffle(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	@Override
	public void setOutput(CompletionListener listener) {
		synchronized(this.lock) {
			this.readyListener = listener;
			if(listener != null && this.restored) {
				listener.onComplete(0);
			}

		}
	}

	@Override
	public void setRepeat(boolean saveEnabled) {
		this.saveEnabled = saveEnabled;
		if(saveEnabled) {
			if(DEBUG) {
				Logger2.info(TAG, "Save qlists set to enabled");
			}

			this.scheduleSave(true, "setting changed");
			this.setQueueIndex(this.getCurrentPosition());
		} else {
			if(DEBUG) {
				Logger2.info(TAG, "Save qlists set to disabled");
			}

			this.deleteSavedQueue();
		}

	}

	@Override
	public void setQueueIndex(int queueIndex) {
		int newIndex = this.queueStore.selectIndex(queueIndex);
		QueueItem selectedItem = this.queueStore.getItemAt(newIndex);
		long selectedId = -1;
		if(selectedItem != null) {
			selectedId = selectedItem.getId();
			if(this.trackIdIndex.get(selectedItem.getId()) == null) {
				this.scheduleSave(true, "setSelectedItemIndex");
			}
		}

		this.saveSelectedItemId(selectedId);
	}

	@Override
	public int cycleRepeatMode() {
		switch(repeatMode) {
			case 0:
			default:
				repeatMode = 2;
				break;
			case 1:
				repeatMode = 0;
				break;
			case 2:
				repeatMode = 1;
		}

		queueModified = true;
		saveRepeatMode();
		notifyRepeatMode(repeatMode);
		return repeatMode;
	}

	@Override
	public boolean bindController(Context context, MediaControllerCompat controller) {
		shuffle = !shuffle;
		queueModified = true;
		saveShuffle();
		connectController(context, controller);
		PlaybackResetHelper.clearStreamInfoOnUiThread(getCurrentSong());
		return shuffle;
	}

	@Override
	public boolean restorePlayback(Context context, PlayStartMode playbackAction, QueueListener listener) {
		if(this.containers.size() < 1) {
			return false;
		} else {
			boolean result = false;
			int maxIterations = 1;
			if(this.shuffle) {
				maxIterations = 3;
			}

			for(int i = 0; i < maxIterations; ++i) {
				if(i > 0) {
					playbackAction = PlayStartMode.NONE;
				}

				boolean topUpResult = this.topUpQueue(context, playbackAction, listener);
				if(topUpResult) {
					result = true;
				}
			}

			return result;
		}
	}

	@Override
	public void saveQueue(Context context) {
		int threshold = 100;
		int selectedIndex = this.queueStore.getSelectedIndex();
		if(this.queueStore.getCount() - selectedIndex <= threshold) {
			this.restorePlayback(context, PlayStartMode.NONE, null);
		}

	}

	@Override
	public void removeListener(PlayerListener listener) {
		this.observers.remove(listener);
	}

	@Override
	public void loadQueue(Context context, Container2 container, QueueListener listener) {
		if(!this.shuffle && this.isEmpty()) {
			this.addAndFetch(context, container);
		} else if(this.queueStore.getCount() >= this.maxQueueSize) {
			this.addAndFetch(context, container);
		} else {
			this.appendContainer(context, container, PlayStartMode.NONE, listener);
		}

	}

	@Override
	public void clearQueue() {
		this.setFlags(true, true);
	}

	@Override
	public void setFlags(boolean notify, boolean shouldSchedule) {
		synchronized(this.containers) {
			this.pendingItem = null;
			this.queueModified = true;
			Iterator it = this.containers.iterator();

			while(it.hasNext()) {
				Container2 container = (Container2)it.next();
				container.refresh();
				container.onDestroy();
			}
			this.containers.clear();
		}

		this.getCurrentPlaylist().clear();
		this.notifyQueueChanged(PlayStartMode.STOP, null);
		if(notify) {
			if(shouldSchedule) {
				QueueUpdateHandler handler = this.getJobHandler();
				if(handler != null) {
					handler.schedulePriorityUpdate(0);
				}
			} else {
				this.scheduleSave(true, "clearQueue");
			}
		}

	}

	@Override
	public int getQueueSize() {
		return this.containers.size();
	}

	@Override
	public List getQueue() {
		return Collections.unmodifiableList(this.containers);
	}

	/**
	 * Single-item containers load one entry. Other containers load 2 or 30 when enabled, and 30 or
	 * 200 when not, with the smaller value used under shuffle.
	 */
	int getLoadLimit(Container2 container) {
		if(container.getParent() == Kind.ITEM) {
			return 1;
		} else if(container.isEnabled()) {
			return this.shuffle?2:30;
		} else {
			return this.shuffle?30:200;
		}
	}

	@Override
	public QueueItem findSongByTitle(String trackTitle) {
		return this.queueStore.findByTag(trackTitle);
	}

	/**
	 * Starts the handler thread on first use. If the thread has no looper, null is returned, and
	 * every caller checks for null.
	 */
	protected QueueUpdateHandler getJobHandler() {
		if(this.jobHandler == null) {
			HandlerThread handlerThread = new HandlerThread("MediaQueueJobThread", 1);
			handlerThread.start();
			if(handlerThread.getLooper() != null) {
				this.jobHandler = new QueueUpdateHandler(handlerThread.getLooper());
			}
		}

		return this.jobHandler;
	}

	@Override
	public QueueItem findSongByPath(String streamName) {
		return this.queueStore.findByReferer(streamName);
	}

	/**
	 * With a current item and no shuffle, the whole list is allowed. A downloaded current item
	 * allows 5. Otherwise the limit is 2 under shuffle and 25 without.
	 */
	public int getMaxItems(Container2 container) {
		QueueItem currentItem = container.getCurrentItem();
		if(currentItem != null && !this.shuffle) {
			return container.getFilter().getList().size();
		} else if(currentItem != null && currentItem.getPlaybackSource().isDownloaded()) {
			return 5;
		} else {
			return this.shuffle?2:25;
		}
	}

	@Override
	public int getSongCount() {
		return this.queueStore.getCount();
	}

	/**
	 * Linear scan under the list lock. Returns null when no container has this id.
	 */
	public Container2 findContainerById(long queueId) {
		synchronized(this.containers) {
			Iterator it = this.containers.iterator();

			Container2 container;
			do {
				if(!it.hasNext()) {
					return null;
				}

				container = (Container2)it.next();
			} while(container.getId() != queueId);

			return container;
		}
	}

	@Override
	public List getPlayHistory() {
		return this.queueStore.getSnapshot();
	}

	@Override
	public QueueItem findSongByTitleAndArtist(String trackTitle, String artist) {
		QueueItem currentSong = this.queueStore.getItemById(-1);
		if(currentSong != null && TextUtils.equals(currentSong.getPlaybackSource().getTitle(), trackTitle)) {
			return currentSong;
		} else {
			if(DEBUG) {
				Logger2.info(TAG, "Creating fake media queue item for: " + trackTitle);
			}

			LocalMediaItem mediaItem = new LocalMediaItem(EmptyMediaLibrary.EMPTY_ID, trackTitle, "TITLE");
			MediaBrowseRequest container = createQueueFromItem(mediaItem);
			if(currentSong != null) {
				this.queueStore.removeItem(currentSong);
			}

			CastPlayback queueItem = new CastPlayback(container, mediaItem);
			queueItem.setId(-1L);
			queueItem.setName(artist);
			this.queueStore.addToStart(queueItem);
			return queueItem;
		}
	}

	@Override
	public QueueItem getSongAt(int index) {
		return this.queueStore.getItemAt(index);
	}

	/**
	 * Example: a non-item container that is enabled fetches 1 per top-up under shuffle, or 100
	 * without. A disabled one fetches 2 or 20. topUpContainer uses this value to bound head
	 * trimming.
	 */
	int getFetchSize(Container2 container) {
		if(container.getParent() == Kind.ITEM) {
			return 1;
		} else if(container.isEnabled()) {
			return this.shuffle?1:100;
		} else {
			return this.shuffle?2:20;
		}
	}

	@Override
	public Queue2 getCurrentPlaylist() {
		return this.queueStore;
	}

	/**
	 * Loads shuffle and repeat mode, then the persistence and auto-advance flags. A legacy boolean
	 * repeat key is migrated: true becomes 2 and false becomes 0, the new key is written and the
	 * old key removed. If neither key exists, repeat mode is set to 2. restoreQueues then runs in
	 * the background, and the ready listener fires once it is done.
	 */
	public void restorePreferences() {
		Context ctx = ContentApplication.getAppContext();
		if(ctx == null) {
			ContentApplication.assertFail();
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			this.shuffle = sharedPref.getBoolean("media-queue-shuffle-pref-key", false);
			this.repeatMode = sharedPref.getInt("media-queue-repeat-pref-key-3", -1);
			if(this.repeatMode == -1 && sharedPref.contains("media-queue-repeat-pref-key")) {
				this.repeatMode = sharedPref.getBoolean("media-queue-repeat-pref-key", true)?2:0;
				this.saveRepeatMode();
				sharedPref.edit().remove("media-queue-repeat-pref-key").apply();
			}

			if(this.repeatMode < 0) {
				this.repeatMode = 2;
				this.saveRepeatMode();
			}

			// saveEnabled and autoAdvance take their values from the keys named
			// key_playback_repeat and key_playback_shuffle.
			this.saveEnabled = sharedPref.getBoolean(ctx.getString(R.string.key_playback_repeat), true);
			this.autoAdvance = sharedPref.getBoolean(ctx.getString(R.string.key_playback_shuffle), false);
			ThreadUtils.executeBackground(new Runnable() {
				@Override
				public void run() {
					MediaQueue.this.restoreQueues();
					CompletionListener completionListener = null;
					// restored is set and readyListener is read under the lock shared with
					// setOutput. The listener is then called outside the lock.
					synchronized(MediaQueue.this.lock) {
						MediaQueue.this.restored = true;
						if(MediaQueue.this.readyListener != null) {
							completionListener = MediaQueue.this.readyListener;
						}
					}

					if(completionListener != null) {
						completionListener.onComplete(0);
					}

				}
			});
		}
	}

	@Override
	public QueueItem getSongByMediaId(long itemId) {
		return this.queueStore.getItemById(itemId);
	}

	@Override
	public int getRepeatMode() {
		return this.repeatMode;
	}

	@Override
	public int getCurrentPosition() {
		return this.queueStore.getSelectedIndex();
	}

	@Override
	public QueueItem getCurrentSong() {
		return this.queueStore.getSelectedItem();
	}

	@Override
	public TrackInfo getCurrentCollection() {
		QueueItem currentSong = this.getCurrentSong();
		return currentSong != null?currentSong.getPlaybackSource():null;
	}

	/**
	 * Sends the read-only container list to every observer. Unlike dispatchUpdate, it has no
	 * change check and no listener exclusion.
	 */
	void notifyObservers() {
		if(this.checkThread) {
			ThreadUtils.assertMainThread();
		}

		synchronized(this.observers) {
			Iterator it = this.observers.iterator();

			while(it.hasNext()) {
				PlayerListener l = (PlayerListener)it.next();
				l.onQueueChanged(this.getQueue());
			}

		}
	}

	@Override
	public void initialize(Context context, Container2 container, QueueListener listener) {
		if(DEBUG) {
			ContentApplication.checkAssertion(container.isDirty());
			ContentApplication.checkAssertion(container.getMode() == 1);
		}

		ItemList nextItems = container.getFilter().getItems(0, 1, container.getFilter().isShuffled());
		if(nextItems.size() > 0) {
			container.setSearchRequest(nextItems);
			container.setPageSize(1);
			Entry nextItem = (Entry)nextItems.get(0);
			if(nextItem instanceof QueueItem) {
				int currentIndex = 0;
				QueueItem currentItem = this.getCurrentSong();
				if(currentItem != null) {
					Container2 parent = currentItem.getContainer();
					if(parent != null) {
						currentIndex = this.containers.indexOf(parent);
						++currentIndex;
					}
				}

				// Guards against an index outside the list. Such an index only triggers an
				// assertion, and the insertion then falls back to the front.
				if(currentIndex < 0 || currentIndex > this.containers.size()) {
					ContentApplication.assertFail();
					currentIndex = 0;
				}

				this.containers.add(currentIndex, container);
				this.queueModified = true;
				this.queueStore.insertNext((QueueItem)nextItem);
				if(listener != null) {
					listener.onQueued(Collections.singletonList((QueueItem)nextItem), Collections.singletonList(container));
				}

				this.notifyChanged();
				this.scheduleSave(true, "insertNext");
				return;
			}
		}

		if(listener != null) {
			listener.onError("ERROR (23)");
		}

	}

	public void notifyChanged() {
		this.notifyQueueChanged(PlayStartMode.NONE, null);
	}

	@Override
	public boolean isPlaying() {
		// Returns autoAdvance.
		return this.autoAdvance;
	}

	@Override
	public boolean isPaused() {
		// Returns inTransition, which finishUpdate clears.
		return this.inTransition;
	}

	@Override
	public boolean isLoading() {
		return this.queueStore.getCount() >= this.maxQueueSize;
	}

	void notifyRepeatMode(int repeatMode) {
		if(this.checkThread) {
			ThreadUtils.assertMainThread();
		}

		synchronized(this.observers) {
			Iterator it = this.observers.iterator();

			while(it.hasNext()) {
				PlayerListener l = (PlayerListener)it.next();
				l.onIndexChanged(repeatMode);
			}

		}
	}

	@Override
	public boolean hasNext() {
		return this.restored;
	}

	@Override
	public boolean hasPrevious() {
		return !this.containers.isEmpty();
	}

	@Override
	public boolean isEmpty() {
		synchronized(this.containers) {
			Iterator it = this.containers.iterator();

			Container2 container;
			do {
				if(!it.hasNext()) {
					return false;
				}

				container = (Container2)it.next();
			} while(container.isFinished());

			return true;
		}
	}
}
