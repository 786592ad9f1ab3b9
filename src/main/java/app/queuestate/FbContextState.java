/*
 * Reads a context's own fields in place. Each accessor's vtable offset is 4 + 2 × slot, so offsets
 * 4 to 30 cover slots 0 to 13 in the order ContainerRecordEncoder writes them. Absent scalars read
 * as 0 or false, absent strings and tables as null. Strings are decoded again on every call.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A context's own fields, in ContainerRecordEncoder.writeContainer's argument order.
 */
public final class FbContextState extends Table {
  public FbContextState assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  /**
   * Slot 0: offset 4.
   */
  public String entryId() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String queryTypeName() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public int startIndex() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int previousTotal() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int stashedTotal() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int pageSize() { int o = __offset(14); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Slot 6 is a one-byte boolean; any nonzero byte reads as true.
   */
  public boolean enabled() { int o = __offset(16); return o != 0 ? bb.get(o + bb_pos) != 0 : false; }
  /**
   * Nested tables are followed through a stored offset and wrapped anew on each call.
   */
  public FbIdList itemIds() { int o = __offset(18); return o != 0 ? new FbIdList().assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * Slot 8, the one 8-byte field.
   */
  public long currentItemId() { int o = __offset(20); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public int index() { int o = __offset(22); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int offset() { int o = __offset(24); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public boolean shuffled() { int o = __offset(26); return o != 0 ? bb.get(o + bb_pos) != 0 : false; }
  public FbCache cache() { int o = __offset(28); return o != 0 ? new FbCache().assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * Slot 13: offset 4 + 2 × 13 = 30.
   */
  public FbShuffleConfig shuffleConfig() { int o = __offset(30); return o != 0 ? new FbShuffleConfig().assign(__indirect(o + bb_pos), bb) : null; }
}
