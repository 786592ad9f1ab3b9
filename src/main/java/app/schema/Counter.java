package app.schema;

import base.DiagnosticsTask;
import base.PlaybackDeviceLabels;
import java.nio.ByteBuffer;

public final class Counter extends PlaybackDeviceLabels {

  /**
   * An absent field reads as 0, the same as addTotal's fallback, so a total of 0 reads back the
   * same whether or not it is stored.
   */
  public long getTotal() { int o = offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static void addTotal(DiagnosticsTask builder, long total) { builder.addLong(0, total, 0L); }
  public static int endCounter(DiagnosticsTask builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createCounter(DiagnosticsTask builder,
      long total) {
    builder.startTable(1);
    addTotal(builder, total);
    return endCounter(builder);
  }

  public Counter assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    bb_pos = _i;
    bb = _bb;
  }
}
