/*
 * Reads and builds a ten-slot FlatBuffers table of longs, strings, a byte and a boolean. Getters
 * find a field by vtable offset 4 + 2*slot, while adders name the slot directly. A getter and an
 * adder refer to the same field when their slot numbers agree, whatever their names. createRecord
 * writes every slot in one call.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

public final class Record extends Table {

  /**
   * __offset(6) is slot 1, and __offset(4) on the next line is slot 0. Match these numbers against
   * the first argument of each adder.
   */
  public long getSerial() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long getBase() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * Slots 2, 3, 4 and 6 hold strings, so the ints given to addSize, addCount, addFlags and
   * addIndex must be offsets of strings finished before the table was started.
   */
  public String getLabel() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
  public boolean isReady() { int o = __offset(14); return o != 0 ? 0!=this.bb.get(o + this.bb_pos) : false; }
  public String getTitle() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  public byte getKind() { int o = __offset(18); return o != 0 ? bb.get(o + bb_pos) : 0; }
  public String getCode() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * The default here is -1, not 0: addTimestamp(builder, -1) writes nothing and this getter
   * returns -1, while 0 is stored explicitly.
   */
  public long getStamp() { int o = __offset(20); return o != 0 ? bb.getLong(o + bb_pos) : -1L; }
  public String getSummary() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public long getExpiry() { int o = __offset(22); return o != 0 ? bb.getLong(o + bb_pos) : -1L; }

  public static void addSerial(FlatBufferBuilder builder, long serial) { builder.addLong(0, serial, 0L); }
  public static void addBase(FlatBufferBuilder builder, long base) { builder.addLong(1, base, 0L); }
  public static void addSize(FlatBufferBuilder builder, int label) { builder.addOffset(2, label, 0); }
  public static void addCount(FlatBufferBuilder builder, int count) { builder.addOffset(3, count, 0); }
  public static void addFlags(FlatBufferBuilder builder, int flags) { builder.addOffset(4, flags, 0); }
  public static void addActive(FlatBufferBuilder builder, boolean active) { builder.addBoolean(5, active, false); }
  public static void addIndex(FlatBufferBuilder builder, int index) { builder.addOffset(6, index, 0); }
  public static void addKind(FlatBufferBuilder builder, byte kind) { builder.addByte(7, kind, 0); }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(8, timestamp, -1L); }
  public static void addExpiry(FlatBufferBuilder builder, long expiry) { builder.addLong(9, expiry, -1L); }
  public static int endRecord(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createRecord(FlatBufferBuilder builder,
      long serial,
      long base,
      int size,
      int count,
      int flags,
      boolean active,
      int index,
      byte kind,
      long timestamp,
      long expiry) {
    // The longs go in first, then the 4-byte offsets, then the byte and the boolean, so each group
    // is aligned with little padding.
    builder.startTable(10);
    addExpiry(builder, expiry);
    addTimestamp(builder, timestamp);
    addBase(builder, base);
    addSerial(builder, serial);
    addIndex(builder, index);
    addFlags(builder, flags);
    addCount(builder, count);
    addSize(builder, size);
    addKind(builder, kind);
    addActive(builder, active);
    return endRecord(builder);
  }

  public Record assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
}
