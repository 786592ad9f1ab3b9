/*
 * Opens and writes buffers whose root is this seven-slot FlatBuffers table. getRootHeader locates
 * the root, and the two getters read the string slots 5 and 6. The adders cover slots 0 to 6 with
 * short, int, long and offset values, and createHeader writes all seven slots between startTable
 * and endTable.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Header extends Table {
  // The root table's offset is stored at the buffer's current position.
  public static Header getRootHeader(ByteBuffer _bb) { return getRootHeader(_bb, new Header()); }
  /**
   * Forces little-endian order on the caller's buffer, matching the FlatBuffers wire format.
   * Example: if the int at position 16 holds 12, the table starts at index 28. Because the offset
   * is added to the position, a buffer with bytes before the root still works.
   */
  public static Header getRootHeader(ByteBuffer _bb, Header obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return obj.assign(_bb.getInt(_bb.position()) + _bb.position(), _bb); }

  public String getMagic() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Slot 6 is written by addCount, so the offset given there must point at a string.
   */
  public String getTag() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }

  public static void addMagic(FlatBufferBuilder builder, int magicOffset) { builder.addOffset(5, magicOffset, 0); }
  public static void addCount(FlatBufferBuilder builder, int count) { builder.addOffset(6, count, 0); }
  public static void addVersion(FlatBufferBuilder builder, int version) { builder.addInt(1, version, 0); }
  public static void addStamp(FlatBufferBuilder builder, long stamp) { builder.addLong(3, stamp, 0L); }
  public static void addChecksum(FlatBufferBuilder builder, int checksum) { builder.addInt(4, checksum, 0); }
  public static void addKind(FlatBufferBuilder builder, int kind) { builder.addOffset(2, kind, 0); }
  public static int endHeader(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
      /**
       * A short of 1 is the default and is not stored.
       */
      public static void addShortValue(FlatBufferBuilder builder, short shortValue) { builder.addShort(0, shortValue, 1); }

  public Header assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
  public static int createHeader(FlatBufferBuilder builder,
      short shortValue,
      int version,
      int kind,
      long stamp,
      int checksum,
      int height,
      int count) {
    // The long goes in first and the short last, which keeps alignment padding small. Every offset
    // argument must come from an object finished before this call.
    builder.startTable(7);


    addStamp(builder, stamp);
    addCount(builder, count);
    addMagic(builder, height);
    addChecksum(builder, checksum);
    addKind(builder, kind);
    addVersion(builder, version);
    addShortValue(builder, shortValue);
    return endHeader(builder);
  }
}
