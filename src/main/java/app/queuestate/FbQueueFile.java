/*
 * Entry point for reading a stored queue: getRoot finds the root table, and state then reaches the
 * queue state.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * Root of the stored queue: slot 0 the format version, slot 1 the queue state (MessageEncoder).
 */
public final class FbQueueFile extends Table {
  public FbQueueFile assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  /**
   * Sets little-endian order on the caller's buffer itself, then reads the root offset at its
   * current position relative to that position.
   */
  public static FbQueueFile getRoot(ByteBuffer _bb) { _bb.order(java.nio.ByteOrder.LITTLE_ENDIAN); return new FbQueueFile().assign(_bb.getInt(_bb.position()) + _bb.position(), _bb); }
  /**
   * Fills the caller's object instead of allocating one, so it can be reused across reads.
   */
  public FbQueueState state(FbQueueState obj) { int o = __offset(6); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }
}
