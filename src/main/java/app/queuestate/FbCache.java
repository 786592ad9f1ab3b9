/*
 * Reads the cache table in place, one accessor per slot: vtable offsets 4, 6, 8 and 10 are slots 0
 * to 3.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A context's item cache (CacheEncoder): entry ids, offset, shuffled flag and maximum size.
 */
public final class FbCache extends Table {
  public FbCache assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  public FbIdList entryIds() { int o = __offset(4); return o != 0 ? new FbIdList().assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * Slot 1 is where CacheEncoder writes its offset argument.
   */
  public int start() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Slot 2, the shuffled flag, stored as one byte; absent reads as false.
   */
  public boolean end() { int o = __offset(8); return o != 0 ? bb.get(o + bb_pos) != 0 : false; }
  /**
   * Slot 3, where CacheEncoder writes maxSize.
   */
  public int count() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
}
