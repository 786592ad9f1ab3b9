/*
 * Reads the queue state in place. The two id lists give the queue order. The three table vectors
 * hold the tracks, contexts and entities, each read by index with a matching length accessor.
 * Absent vectors read as length 0, and indexes must stay below their length.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * The queue (ListEncoder.createRoot): the queue's track and context ids, then every track, context and library entity they reach.
 */
public final class FbQueueState extends Table {
  public FbQueueState assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  public FbAudioTrackIdList queueAudioTracks() { int o = __offset(4); return o != 0 ? new FbAudioTrackIdList().assign(__indirect(o + bb_pos), bb) : null; }
  public FbContextIdList queueContexts() { int o = __offset(6); return o != 0 ? new FbContextIdList().assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * Each vector element is a 4-byte offset to a table, so element j is at 4 × j.
   */
  public FbAudioTrack audioTracks(int j) { int o = __offset(8); return o != 0 ? new FbAudioTrack().assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int audioTracksLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
  public FbContext contexts(int j) { int o = __offset(10); return o != 0 ? new FbContext().assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int contextsLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Each call wraps a new entity over the same buffer.
   */
  public FbMediaLibraryEntity entities(int j) { int o = __offset(12); return o != 0 ? new FbMediaLibraryEntity().assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int entitiesLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }
}
