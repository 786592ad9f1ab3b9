package app.schema;

import base.DiagnosticsTask;
import base.PlaybackDeviceLabels;
import java.nio.ByteBuffer;

/**
 * getName reads slot 0 (addName), getTitle slot 1 (addSource), getPriority slot 2 and getStamp
 * slot 3.
 */
public final class Event extends PlaybackDeviceLabels {

  public long getStamp() { int o = offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public String getName() { int o = offset(4); return o != 0 ? string(o + bb_pos) : null; }
  /**
   * Returns -1 when absent, matching addPriority's fallback.
   */
  public short getPriority() { int o = offset(8); return o != 0 ? bb.getShort(o + bb_pos) : -1; }
  public String getTitle() { int o = offset(6); return o != 0 ? string(o + bb_pos) : null; }

  public static void addName(DiagnosticsTask builder, int nameOffset) { builder.addOffset(0, nameOffset, 0); }
  public static void addSource(DiagnosticsTask builder, int sourceOffset) { builder.addOffset(1, sourceOffset, 0); }
  public static void addPriority(DiagnosticsTask builder, short priority) { builder.addShort(2, priority, -1); }
  public static void addStamp(DiagnosticsTask builder, long stamp) { builder.addLong(3, stamp, 0L); }
  public static int endEvent(DiagnosticsTask builder) {
    int o = builder.endTable();
    return o;
  }

  public Event assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    bb_pos = _i;
    bb = _bb;
  }
  public static int createEvent(DiagnosticsTask builder,
      int nameOffset,
      int sourceOffset,
      short priority,
      long stamp) {
    // The 8-byte stamp goes in first and the 2-byte priority last.
    builder.startTable(4);
    addStamp(builder, stamp);
    addSource(builder, sourceOffset);
    addName(builder, nameOffset);
    addPriority(builder, priority);
    return endEvent(builder);
  }
}
