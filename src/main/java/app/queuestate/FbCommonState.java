/*
 * Reads the common entry fields in place; a vtable offset of 4 + 2 × slot selects each field, and
 * absent fields give 0 or null.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * Fields every queue entry has (ItemEncoder): id, duration, name and parent id.
 */
public final class FbCommonState extends Table {
  public FbCommonState assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  public long id() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * Slot 1, where ItemEncoder writes its duration argument.
   */
  public long timestamp() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * Slot 2, the name string offset ItemEncoder writes.
   */
  public String playingFrom() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public long parentId() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
}
