/*
 * Reads and builds a one-field FlatBuffers table holding a 64-bit total in slot 0, which reads
 * back as 0 when absent.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

public final class Counter extends Table {

  public long getTotal() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static void addTotal(FlatBufferBuilder builder, long total) { builder.addLong(0, total, 0L); }
  public static int endCounter(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createCounter(FlatBufferBuilder builder,
      long total) {
    // addTotal drops a total equal to the default 0, so a counter created with 0 stores no field
    // yet still reads back 0.
    builder.startTable(1);
    addTotal(builder, total);
    return endCounter(builder);
  }

  public Counter assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
}
