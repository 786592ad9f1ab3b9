/*
 * Rebuilds a saved playback queue from a serialized buffer into linked track and context objects.
 * deserialize runs fixed passes over the stored state, and each pass fills maps that later passes
 * look up by id: decoded library entities keyed by filter, then queue contexts, then audio tracks
 * that point at those contexts and entities, then a second pass over contexts that links parents,
 * current items and entry lists once every object exists. The root's top-level id lists are then
 * resolved against those maps into a PlaybackSnapshot. A missing id, a null part or a wrong entity
 * type aborts the whole read with an IOException. The maps and seenIds are never cleared, so one
 * reader keeps state from every buffer it reads.
 */
package app.mediaqueue;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ads.ItemList;
import app.cast.CastPlayback;
import app.cast.MediaBrowseRequest;
import app.ContentApplication;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.TrackInfo;
import app.media3.MediaLibraryProvider;
import app.model.Item2;
import app.playlist.EntityDecoder;
import app.player.RendererRegistry;
import app.queuestate.FbAudioTrack;
import app.queuestate.FbAudioTrackIdList;
import app.queuestate.FbAudioTrackState;
import app.queuestate.FbCache;
import app.queuestate.FbCommonState;
import app.queuestate.FbContext;
import app.queuestate.FbContextIdList;
import app.queuestate.FbContextState;
import app.queuestate.FbIdList;
import app.queuestate.FbMediaLibraryEntity;
import app.queuestate.FbQueueFile;
import app.queuestate.FbQueueState;
import app.queuestate.FbShuffleConfig;
import app.util.Logger2;
import app.util.SeededRandom;

public class PlaybackStateReader {
    public static final String TAG = Logger2.makeTag(PlaybackStateReader.class);
    public static final boolean DEBUG = ContentApplication.assertionsEnabled();
    private Context context;
    /**
     * Tracks by stored id, filled by loadQueueItems and read by every later track lookup.
     */
    private Map<Long, CastPlayback> queueItems;
    /**
     * Contexts by stored id, filled only by loadQueueContexts with MediaBrowseRequest values,
     * which the cast in findQueueContext depends on.
     */
    private Map<Long, Item2> queueContexts;
    /**
     * Decoded entities keyed by their getFilter value; a later entity with the same key replaces
     * an earlier one.
     */
    private Map<String, Listing> entities;
    /**
     * Context ids already linked in the second pass, so a context listed twice is linked only
     * once.
     */
    private Set<Long> seenIds;

    public PlaybackStateReader(final Context context) {
        this.context = context;
        this.entities = new HashMap<String, Listing>();
        this.queueContexts = new HashMap<Long, Item2>();
        this.queueItems = new HashMap<Long, CastPlayback>();
        this.seenIds = new HashSet<>();
    }

    // Deserializers.

    private List<app.model.Entry> resolveQueueEntries(FbIdList fbIds) throws IOException {
        // A null id list gives null rather than an empty list, so callers can tell an absent list
        // apart: applyQueueEntries skips absent item ids but rejects an absent cache.
        if (fbIds == null) {
            return null;
        }
        int count = fbIds.length();
        List<app.model.Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long id = fbIds.id(i);
            // Each id is looked up among tracks first, then among contexts, so an entry list may
            // mix both; for example ids [4, 9], with 4 a track and 9 a context, give [track 4,
            // context 9], and an id in neither map fails the read.
            app.model.Entry entry = (app.model.Entry) queueItems.get(id);
            if (entry == null) {
                entry = (app.model.Entry) queueContexts.get(id);
                if (entry == null) {
                    throw new IOException("Failed to get QE with id=" + id);
                }
            }
            entries.add(entry);
        }
        return entries;
    }


    private void loadEntities(FbQueueState fbRoot) throws IOException {
        // Must run first, because contexts and tracks find their library entries and collections
        // in this map.
        int mleCount = fbRoot.entitiesLength();
        for (int i = 0; i < mleCount; i++) {
            FbMediaLibraryEntity fbMLE = fbRoot.entities(i);
            if (fbMLE == null) {
                throw new IOException("Null FbMediaLibraryEntityImpl");
            }
            ByteBuffer fbMLEncoded = fbMLE.bytesAsByteBuffer();
            if (fbMLEncoded == null) {
                throw new IOException("Null MLE bytes");
            }
            Listing mle = EntityDecoder.decode(fbMLEncoded);
            if (mle == null) {
                throw new IOException("Failed to deserialise MLE");
            }
            entities.put(mle.getFilter(), mle);
        }
    }

    private CastPlayback readQueueItem(FbAudioTrack fbQueueAudioTrack) throws IOException {
        // Needs contexts and entities already loaded. parentId is looked up without the -1 check
        // that applyParentContext makes, so every stored track must name an existing context or
        // the read fails.
        FbCommonState fbCommonState = fbQueueAudioTrack.commonState();
        FbAudioTrackState fbMediaQueueAudioTrackImpl = fbQueueAudioTrack.trackState();
        MediaBrowseRequest midiaBrowseRequest = findQueueContext(fbCommonState.parentId());
        TrackInfo collection = findCollection(fbMediaQueueAudioTrackImpl.collectionId());
        CastPlayback qat = new CastPlayback(midiaBrowseRequest, collection);
        applyCommonFields(qat, fbCommonState);
        String referrer = fbMediaQueueAudioTrackImpl.referrer();
        qat.setReferer(referrer);
        return qat;
    }

    /**
     * Resolves ids strictly to tracks, keeping stored order and duplicates; an id that is a
     * context or is unknown throws.
     */
    private List<CastPlayback> readQueueItemList(FbAudioTrackIdList fbQueueAudioTracks) throws IOException {
        List<CastPlayback> qats = new ArrayList<CastPlayback>();
        int count = fbQueueAudioTracks.length();
        for (int i = 0; i < count; i++) {
            CastPlayback found = findQueueItem(fbQueueAudioTracks.id(i));
            qats.add(found);
        }
        return qats;
    }

    private void loadQueueItems(FbQueueState fbRoot) throws IOException {
        int count = fbRoot.audioTracksLength();
        for (int i = 0; i < count; i++) {
            FbAudioTrack fbQueueAudioTrack = fbRoot.audioTracks(i);
            CastPlayback readQueueItem = readQueueItem(fbQueueAudioTrack);
            // Keyed by getId after applyCommonFields has set the stored id; a repeated key
            // replaces the earlier track in the map.
            queueItems.put(readQueueItem.getId(), readQueueItem);
        }
    }

    private MediaBrowseRequest readQueueContext(FbContext fbMediaQueueContextImpl) throws IOException {
        FbCommonState fbCommonState = fbMediaQueueContextImpl.commonState();
        FbContextState fbMediaQueueContextState = fbMediaQueueContextImpl.contextState();
        // The entry must be a Browsable entity already decoded by loadEntities; its parent picks
        // the media source through RendererRegistry.
        Browsable current =
                findMediaListEntry(
                        fbMediaQueueContextState.entryId());
        MediaLibraryProvider rendererEntityRole = resolveSource(current.getParent());
        String playingFrom = fbCommonState.playingFrom();
        String queryTypeName = fbMediaQueueContextState.queryTypeName();
        // Both strings are required, and queryTypeName must also match a Container2.Kind constant,
        // since Enum.valueOf throws IllegalArgumentException, not IOException, for an unknown
        // name.
        if (playingFrom == null || queryTypeName == null) {
            throw new IOException("Unexpected null playingFrom or queryTypeName");
        }
        MediaBrowseRequest result =
                new MediaBrowseRequest(rendererEntityRole, current, playingFrom,
                        app.model.Container2.Kind.valueOf(queryTypeName));
        // Only the id, timestamp and scalar state are set here; parent, current item and entry
        // lists wait for loadQueueContextOnce, because they can refer to tracks and contexts not
        // yet built.
        applyCommonFields(result, fbCommonState);
        applyContextState(result, fbMediaQueueContextState);
        return result;
    }

    /**
     * Resolves the top-level context ids in stored order; an unknown id throws.
     */
    private List<MediaBrowseRequest> readQueueContextList(FbContextIdList fbMediaQueueContextList)
            throws IOException {
        List<MediaBrowseRequest> queueContexts = new ArrayList<>();
        int count = fbMediaQueueContextList.length();
        for (int i = 0; i < count; i++) {
            MediaBrowseRequest found = findQueueContext(fbMediaQueueContextList.id(i));
            queueContexts.add(found);
        }
        return queueContexts;
    }

    /**
     * First context pass; it runs before loadQueueItems because each track looks up its parent
     * context.
     */
    private void loadQueueContexts(FbQueueState fbRoot) throws IOException {
        int count = fbRoot.contextsLength();
        for (int i = 0; i < count; i++) {
            FbContext fbMediaQueueContext = fbRoot.contexts(i);
            MediaBrowseRequest readQueueContext = readQueueContext(fbMediaQueueContext);
            queueContexts.put(readQueueContext.getId(), readQueueContext);
        }
    }

    private MediaLibraryProvider resolveSource(DeviceRecord value) {
        return RendererRegistry.getRenderer(value);
    }

    /**
     * A missing id gives null, which fails the instanceof test, so a missing entity ends in the
     * same exception as a wrong-typed one, with value=null.
     */
    private TrackInfo findCollection(String fullId) throws IOException {
        Listing ll = entities.get(fullId);
        TrackInfo result;
        if (ll instanceof TrackInfo) {
            result = (TrackInfo) ll;
            return result;
        }
        throw new IOException("Not a MLC: " +
                "id=" + fullId + ", value=" + ll);
    }

    private Browsable findMediaListEntry(String fullId) throws IOException {
        Listing child = entities.get(fullId);
        if (child == null) {
            throw new IOException("Failed to find MLC");
        }
        if (!(child instanceof Browsable)) {
            throw new IOException("Not a MLC");
        }
        return (Browsable) child;
    }

    private CastPlayback findQueueItem(long id) throws IOException {
        CastPlayback result = queueItems.get(id);
        if (result == null) {
            throw new IOException("NULL QAT");
        }
        return result;
    }

    private MediaBrowseRequest findQueueContext(long id) throws IOException {
        Item2 last = queueContexts.get(id);
        if (last == null) {
            throw new IOException("NULL QCI");
        }
        // The cast holds because loadQueueContexts puts only MediaBrowseRequest values in the map.
        return (MediaBrowseRequest) last;
    }


    /**
     * Load QueueContext data, ensuring that each ID is prevented from being loaded twice.
     */
    private void loadQueueContextOnce(FbContext fbMediaQueueContext) throws IOException {
        MediaBrowseRequest parentQueueContext;
        FbCommonState fbCommonState = fbMediaQueueContext.commonState();
        long id = fbCommonState.id();
        // The id is marked before linking, so it stays marked even if linking throws; a context
        // repeated in the stored list is linked from its first copy only.
        if (seenIds.contains(id)) {
            return;
        }
        seenIds.add(id);
        parentQueueContext = findQueueContext(id);
        // Links the parent unless parentId is -1, then sets the current item and entry lists; both
        // steps need every track and context already in the maps.
        applyParentContext(parentQueueContext, fbCommonState);
        applyQueueEntries(parentQueueContext, fbMediaQueueContext.contextState());
    }

    /**
     * Load the list of all Queue Contexts.
     */
    private void loadAllQueueContexts(FbQueueState fbRoot) throws IOException {
        // Second context pass; it must follow loadQueueItems because current items and cached
        // entries are looked up among tracks.
        int count = fbRoot.contextsLength();
        for (int i = 0; i < count; i++) {
            FbContext fbMediaQueueContext = fbRoot.contexts(i);
            loadQueueContextOnce(fbMediaQueueContext);
        }
    }

    /**
     * Copies the stored scalars. The filter's maximum size comes from the stored cache count and
     * is set here, before applyQueueEntries later loads the cached entries into that same filter.
     */
    private void applyContextState(MediaBrowseRequest context, FbContextState fbMediaQueueContextState) {
        context.setEnabled(fbMediaQueueContextState.enabled());
        context.setStartIndex(fbMediaQueueContextState.startIndex());
        context.setPreviousTotal(fbMediaQueueContextState.previousTotal());
        context.setStashedTotal(fbMediaQueueContextState.stashedTotal());
        context.setPageSize(fbMediaQueueContextState.pageSize());
        context.setIndex(fbMediaQueueContextState.index());
        context.setOffset(fbMediaQueueContextState.offset());
        context.setShuffled(fbMediaQueueContextState.shuffled());
        // Filter.
        context.getFilter().setMaxSize(fbMediaQueueContextState.cache().count());
        // The shuffle configuration is optional; without it the context's sort order is not set.
        // With it, a SeededRandom is rebuilt from the stored fields, copying the seed table into a
        // new array of the stored length, so a stored table of 5 ints fills seedTable[0..4].
        FbShuffleConfig fbConfig = fbMediaQueueContextState.shuffleConfig();
        if (fbConfig != null) {
            SeededRandom.State cfg = new SeededRandom.State();
            cfg.capacity = fbConfig.capacity();
            cfg.limit = fbConfig.limit();
            cfg.rounds = fbConfig.rounds();
            cfg.mask = fbConfig.mask();
            cfg.position = fbConfig.position();
            cfg.seedTable = new int[fbConfig.seedTableLength()];
            for (int i = 0; i < cfg.seedTable.length; i++) {
                cfg.seedTable[i] = fbConfig.seedTable(i);
            }
            context.setSortOrder(new SeededRandom(cfg));
        }
    }

    private void applyQueueEntries(MediaBrowseRequest context, FbContextState fbMediaQueueContextState)
            throws IOException {
        // -1 marks no current item; any other id must be a loaded track, or findQueueItem throws.
        long queueItem =
                fbMediaQueueContextState.currentItemId();
        if (queueItem != -1L) {
            CastPlayback currentItem = findQueueItem(queueItem);
            context.setCurrentItem(currentItem);
        }
        // Item ids are optional and may name tracks or contexts; when present they become the
        // context's ItemList search request.
        List<app.model.Entry> queueItems = resolveQueueEntries(fbMediaQueueContextState.itemIds());
        if (queueItems != null) {
            context.setSearchRequest(new ItemList(queueItems));
        }
        // Unlike the item ids, the cache is required, and a null entry id list throws; its entries
        // and stored start and end bounds are loaded into the filter.
        FbCache fbCache = fbMediaQueueContextState.cache();
        List<app.model.Entry> cachedEntries =
                resolveQueueEntries(fbCache.entryIds());
        if (cachedEntries == null) {
            throw new IOException("Null cached entries");
        }
        context.getFilter().load(cachedEntries, fbCache.start(),
                fbCache.end());
    }

    private void applyCommonFields(Item2 qe, FbCommonState fbCommonState) {
        qe.setId(fbCommonState.id());
        qe.setTimestamp(fbCommonState.timestamp());
    }

    private void applyParentContext(Item2 qe, FbCommonState fbCommonState)
            throws IOException {
        // -1 marks a top-level context with no parent; any other id must be a loaded context.
        long parentQueueContext = fbCommonState.parentId();
        if (parentQueueContext != -1L) {
            MediaBrowseRequest parentQueueContext1 = findQueueContext(parentQueueContext);
            qe.setParent(parentQueueContext1);

        }
    }

    /**
     * Deserialize the stored queue state.
     */
    public PlaybackSnapshot deserialize(ByteBuffer buffer) throws IOException {
        // A root without state yields null rather than an exception; other failures throw
        // IOException.
        FbQueueState fbRoot = FbQueueFile.getRoot(buffer).state(new FbQueueState());
        if (fbRoot == null)
            return null;
        // The order of these four passes matters: entities before contexts, contexts before
        // tracks, and tracks before the linking pass, because each pass looks up objects that
        // earlier passes put in the maps.
        loadEntities(fbRoot);
        loadQueueContexts(fbRoot);
        loadQueueItems(fbRoot);
        loadAllQueueContexts(fbRoot);

        // The top-level lists pick, in stored order, which of the loaded tracks and contexts make
        // up the snapshot.
        FbAudioTrackIdList fbQueueAudioTracks = fbRoot.queueAudioTracks();
        List<CastPlayback> queueItems = readQueueItemList(fbQueueAudioTracks);
        FbContextIdList fbMediaQueueContexts = fbRoot.queueContexts();
        List<MediaBrowseRequest> queueContexts = readQueueContextList(fbMediaQueueContexts);
        PlaybackSnapshot result = new PlaybackSnapshot();
        result.contexts = queueContexts;
        result.items = queueItems;
        return result;
    }

    /**
     * Result holder with the top-level tracks and contexts, already linked to each other.
     */
    static class PlaybackSnapshot {
        public List<CastPlayback> items;
        public List<MediaBrowseRequest> contexts;
    }

}
