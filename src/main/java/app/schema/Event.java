/*
 * Reads and builds a four-slot FlatBuffers table: strings in slots 0 and 1, a short priority in
 * slot 2 with default -1, and a long stamp in slot 3 with default 0. createEvent takes string
 * offsets that are already built and writes all four slots in one call.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

public final class Event extends Table {

  public long getStamp() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * A priority of -1 is never stored, so an absent field and an explicit -1 both read back as -1.
   */
  public short getPriority() { int o = __offset(8); return o != 0 ? bb.getShort(o + bb_pos) : -1; }
  public String getTitle() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(0, nameOffset, 0); }
  public static void addSource(FlatBufferBuilder builder, int sourceOffset) { builder.addOffset(1, sourceOffset, 0); }
  public static void addPriority(FlatBufferBuilder builder, short priority) { builder.addShort(2, priority, -1); }
  public static void addStamp(FlatBufferBuilder builder, long stamp) { builder.addLong(3, stamp, 0L); }
  public static int endEvent(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public Event assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
  public static int createEvent(FlatBufferBuilder builder,
      int nameOffset,
      int sourceOffset,
      short priority,
      long stamp) {
    // The 8-byte stamp goes in first and the 2-byte priority last so that alignment padding
    // between fields stays small.
    builder.startTable(4);
    addStamp(builder, stamp);
    addSource(builder, sourceOffset);
    addName(builder, nameOffset);
    addPriority(builder, priority);
    return endEvent(builder);
  }
}
