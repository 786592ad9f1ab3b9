/*
 * Reads a track table in place from a shared buffer; each accessor follows an offset stored in the
 * table.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A queue track (ItemRecordEncoder): its common fields and its track fields.
 */
public final class FbAudioTrack extends Table {
  public FbAudioTrack assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  /**
   * Returns null when the slot is absent, and a new wrapper on every call.
   */
  public FbCommonState commonState() { int o = __offset(4); return o != 0 ? new FbCommonState().assign(__indirect(o + bb_pos), bb) : null; }
  public FbAudioTrackState trackState() { int o = __offset(6); return o != 0 ? new FbAudioTrackState().assign(__indirect(o + bb_pos), bb) : null; }
}
