/*
 * Encodes a queue into one FlatBuffers message. serialize first walks the given tracks and
 * containers and collects every track, container and playback entity they reach into three maps,
 * so that each one is written once. It then writes the id vectors of the top-level tracks and
 * containers, a record for each collected track and container, and an encoded blob for each
 * entity, and joins them in a root table. The maps are per-call state that serialize rebuilds at
 * its start, so concurrent calls on one instance would share them.
 */
package app.mediaqueue;

import app.ContentApplication;
import app.ads.ItemList;
import app.cast.CastPlayback;
import app.cast.MediaBrowseRequest;
import app.media.Listing;
import app.model.Container2;
import app.model.Entry;
import app.model.QueueItem;
import app.playlist.EntityEncoder;
import app.util.Logger2;
import app.util.SeededRandom;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.queueformat.ByteVectorEncoder;
import app.queueformat.CacheEncoder;
import app.queueformat.ContainerIdsEncoder;
import app.queueformat.ContainerRecordEncoder;
import app.queueformat.ContainerTableEncoder;
import app.queueformat.IdListEncoder;
import app.queueformat.IdsEncoder;
import app.queueformat.ItemEncoder;
import app.queueformat.ItemRecordEncoder;
import app.queueformat.ListEncoder;
import app.queueformat.MessageEncoder;
import app.queueformat.MetadataEncoder;
import app.queueformat.TrackRefEncoder;

public class QueueSerializer {
  public static final String TAG = Logger2.tagFor(QueueSerializer.class);
  public static final boolean DEBUG = ContentApplication.assertionsEnabled();

  /**
   * Collected containers keyed by id; addContainer fills it and writeQueueContainers reads it.
   */
  private Map qContainerMap;
  /**
   * Collected tracks keyed by id; addTrack fills it and writeQueueTracks reads it.
   */
  private Map qAudioTrackMap;
  /**
   * Playback entities keyed by their getFilter() string; a later entity with the same key replaces
   * the earlier one.
   */
  private Map qEntities;

  private void addEntity(Listing entity) {
    qEntities.put(entity.getFilter(), entity);
  }

  /**
   * Registers a track and, through addContainer, everything reachable from it; a track id already
   * present returns at once.
   */
  private void addTrack(QueueItem track) throws IOException {
    if (DEBUG) {
      // This size guard applies only with assertions enabled; without them the map has no bound
      // here.
      if (qAudioTrackMap.size() > 100000) {
        throw new IOException("Too many items in qAudioTrackMap");
      }
    }
    if (qAudioTrackMap.get(track.getId()) != null) {
      return;
    }
    qAudioTrackMap.put(track.getId(), track);
    Container2 qc = track.getContainer();
    if (qc != null) {
      addContainer(qc);
    }
    addEntity(track.getPlaybackSource());
  }

  private void addContainer(Container2 qc) throws IOException {
    // Past 1100 containers, further ones are skipped after an assertion failure instead of the
    // whole serialization failing.
    if (qContainerMap.size() > 1100) {
      ContentApplication.assertFailWithCause(new IllegalStateException("Too many items in qContainerMap"));
      return;
    }
    if (qContainerMap.get(qc.getId()) != null) {
      return;
    }
    // The id is stored before recursing into the parent, the current item and the child lists, so
    // a container reached again through them returns at the check above and cycles end.
    qContainerMap.put(qc.getId(), qc);
    addEntity(qc.getPlaybackInfo());
    Container2 qc2 = qc.getContainer();
    if (qc2 != null) {
      addContainer(qc2);
    }
    QueueItem qat = qc.getCurrentItem();
    if (qat != null) {
      addTrack(qat);
    }
    // Both the current page and the cached rows are walked; any element that is neither a track
    // nor a container aborts with IOException.
    ItemList qal = qc.getSearchRequest();
    if (qal != null) {
      int size = qal.size();
      for (int i = 0; i < size; i++) {
        Entry qe = (Entry) qal.get(i);
        if (qe instanceof QueueItem) {
          addTrack((QueueItem) qe);
        } else if (qe instanceof Container2) {
          addContainer((Container2) qe);
        } else {
          throw new IOException("aaa754");
        }
      }
    }
    List qeList = qc.getFilter().getList();
    for (Iterator i = qeList.iterator(); i.hasNext(); ) {
      Entry qe = (Entry) i.next();
      if (qe instanceof Container2) {
        addContainer((Container2) qe);
      } else if (qe instanceof QueueItem) {
        addTrack((QueueItem) qe);
      } else {
        throw new IOException("dsfs654");
      }
    }
  }

  private int writeEntity(FlatBufferBuilder builder,
                          Listing entity) throws IOException {
    // Each entity is encoded on its own with the app version code and embedded as an opaque byte
    // vector.
    ByteBuffer buffer = EntityEncoder.encode(ContentApplication.getVersionCode(), entity);
    if (buffer == null) {
      throw new IOException("Failed to serialise mle");
    }
    // Copies only the bytes between the returned buffer's position and limit.
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    int data = ByteVectorEncoder.createBytes(builder, bytes);
    return ByteVectorEncoder.encodeBytes(builder, data);
  }

  private int writeEntities(FlatBufferBuilder builder) throws IOException {
    int[] entityIdArray = new int[qEntities.size()];
    // Vector order follows HashMap iteration, not insertion order.
    Iterator entity = qEntities.values().iterator();
    for (int i = 0; entity.hasNext(); i++) {
      int entityId = writeEntity(builder, (Listing) entity.next());
      entityIdArray[i] = entityId;
    }
    return ListEncoder.createEntityVector(builder, entityIdArray);
  }

  private int writeQueueTrack(FlatBufferBuilder builder,
                              CastPlayback track) {
    int base = writeEntityBase(builder, track);
    int trackData = writeTrackBase(builder, track);
    return ItemRecordEncoder.writeRecord(builder, base, trackData);
  }

  private int writeTrackBase(FlatBufferBuilder builder,
                             CastPlayback track) {
    // The playback source is written as its filter string, the same key qEntities uses.
    int sourceId = builder.createString(track.getPlaybackSource().getFilter());
    String streamKey = track.getStreamKey();
    // Stays 0 when the track has no stream key.
    int streamKeyId = 0;
    if (streamKey != null) {
      // The string is written to the buffer, and the record references it
      streamKeyId = builder.createString(streamKey);
    }
    return TrackRefEncoder.writeTrackRef(builder, sourceId, streamKeyId);
  }

  private int writeTrackList(FlatBufferBuilder builder,
                             List tracks) throws IOException {
    int size = tracks.size();
    long[] idArray = new long[size];
    for (int i = 0; i < tracks.size(); i++) {
      QueueItem track = (QueueItem) tracks.get(i);
      // addTrack here fills the maps that writeQueueTracks later iterates; the ids keep the
      // caller's list order.
      addTrack(track);
      idArray[i] = track.getId();
    }
    int ids = IdsEncoder.createIds(builder, idArray);
    return IdsEncoder.encodeIds(builder, ids);
  }

  private int writeQueueTracks(FlatBufferBuilder builder) throws IOException {
    int[] trackList = new int[qAudioTrackMap.size()];
    int i = 0;
    for (Iterator track = qAudioTrackMap.values().iterator(); track.hasNext(); i++) {
      QueueItem mediaTrack = (QueueItem) track.next();
      // Only CastPlayback supplies the stream key and source this record needs; any other track
      // type aborts the serialization.
      if (!(mediaTrack instanceof CastPlayback)) {
        throw new IOException("Not a QueueAudioTrackImpl");
      }
      int trackId = writeQueueTrack(builder, (CastPlayback) mediaTrack);
      trackList[i] = trackId;
    }
    return ListEncoder.createQueueItemsVector(builder, trackList);
  }

  private int writeQueueContainer(FlatBufferBuilder builder,
                                  MediaBrowseRequest container) {
    int base = writeEntityBase(builder, container);
    int containerData = writeContainerFields(builder, container);
    return ContainerTableEncoder.writeContainerRecord(builder, base, containerData);
  }

  private int writeContainerFields(FlatBufferBuilder builder,
                                   MediaBrowseRequest container) {
    // Every string, vector and nested table is created before writeContainer opens the container
    // table, because a FlatBufferBuilder cannot build a child object while a table is being built.
    int key = builder.createString(container.getPlaybackInfo().getFilter());
    int parent = builder.createString(container.getParent().name());
    int mode = container.getMode();
    int previousOffset = container.getPreviousTotal();
    int nextOffset = container.getStashedTotal();
    int firstChar = container.getSize();
    boolean type = container.isSelectable();
    ItemList rql = container.getSearchRequest();
    // Stays 0 when the container has no current page.
    int resultList = 0;
    if (rql != null) {
      resultList = writeIdList(builder, rql.getItems());
    }
    Entry qat = container.getCurrentItem();
    // -1 marks that there is no current item, the same sentinel writeEntityBase uses when there is
    // no parent.
    long current = -1;
    if (qat != null) {
      current = qat.getId();
    }
    int index = container.getIndex();
    int total = container.getTotalCount();
    boolean hasMore = container.isRefreshable();
    // Embeds the container's item cache: its row ids, window offset, shuffle flag and size cap.
    int cache = writeCache(builder, container.getFilter());
    int metadata = writeMetadata(builder, container.getSortOrder());
    return ContainerRecordEncoder.writeContainer(builder, key, parent, mode, previousOffset,
        nextOffset, firstChar, type, resultList, current, index, total, hasMore, cache, metadata);
  }

  private int writeContainerList(FlatBufferBuilder builder,
                                 List containers) throws IOException {
    int size = containers.size();
    long[] idArray = new long[size];
    for (int i = 0; i < containers.size(); i++) {
      Container2 mediaContainer = (Container2) containers.get(i);
      addContainer(mediaContainer);
      idArray[i] = mediaContainer.getId();
    }
    int ids = ContainerIdsEncoder.createIds(builder, idArray);
    return ContainerIdsEncoder.encodeIds(builder, ids);
  }

  private int writeQueueContainers(FlatBufferBuilder builder) throws IOException {
    // Iterating the map adds no containers, so the array sized from it is filled exactly.
    int[] containerList = new int[qContainerMap.size()];
    int i = 0;
    for (Iterator container = qContainerMap.values().iterator(); container.hasNext(); i++) {
      Container2 mediaContainer = (Container2) container.next();
      if (!(mediaContainer instanceof MediaBrowseRequest)) {
        throw new IOException("Not a QueueContainerImpl");
      }
      int containerId = writeQueueContainer(builder, (MediaBrowseRequest) mediaContainer);
      containerList[i] = containerId;
    }
    return ListEncoder.createContainersVector(builder, containerList);
  }

  private int writeEntityBase(FlatBufferBuilder builder,
                              Entry entity) {
    // -1 is written when the entity has no containing entry.
    long parentId = -1;
    Entry parent = entity.getContainer();
    if (parent != null) {
      parentId = parent.getId();
    }
    long id = entity.getId();
    long duration = entity.getDuration();
    int name = builder.createString(entity.getName());
    return ItemEncoder.encode(builder, id, duration, name, parentId);
  }

  private int writeCache(FlatBufferBuilder builder,
                         MediaQueueItemCache items) {
    int mList = writeIdList(builder, items.getList());
    int offset = items.getOffset();
    boolean isShuffled = items.isShuffled();
    int maxSize = items.getMaxSize();
    return CacheEncoder.encode(builder, mList, offset, isShuffled, maxSize);
  }

  private int writeIdList(FlatBufferBuilder builder,
                          List idList) {
    int size = idList.size();
    long[] idArray = new long[size];
    for (int i = 0; i < idList.size(); i++) {
      Entry entity = (Entry) idList.get(i);
      idArray[i] = entity.getId();
    }
    int ids = IdListEncoder.createIds(builder, idArray);
    return IdListEncoder.encodeIds(builder, ids);
  }

  private int writeMetadata(FlatBufferBuilder builder,
                            SeededRandom filter) {
    // A container without a sort order gets offset 0 and no metadata table.
    if (filter == null) {
      return 0;
    }
    SeededRandom.State state = filter.snapshot();
    int seedListId = MetadataEncoder.createSeedTable(builder, state.seedTable);
    return MetadataEncoder.writeMetadata(builder, state.position, state.capacity, state.rounds,
        state.mask, state.limit, seedListId);
  }

  public ByteBuffer serialize(List containers,
                              List elements) throws IOException {
    // New maps are made on each call; the input sizes serve only as initial capacities.
    qEntities = new HashMap(elements.size());
    qContainerMap = new HashMap(containers.size());
    qAudioTrackMap = new HashMap(elements.size());
    FlatBufferBuilder builder = new FlatBufferBuilder(0);
    // The two list writers must run first, because they populate the maps that the three writers
    // after them iterate.
    int trackList = writeTrackList(builder, elements);
    int containerList = writeContainerList(builder, containers);
    int tracks = writeQueueTracks(builder);
    int containerRecords = writeQueueContainers(builder);
    int entities = writeEntities(builder);
    int data = ListEncoder.createRoot(builder, trackList, containerList, tracks, containerRecords, entities);
    // After finish writes the root offset, dataBuffer yields the finished bytes.
    builder.finish(MessageEncoder.finish(builder, (short) 1, data));
    return builder.dataBuffer();
  }
}
