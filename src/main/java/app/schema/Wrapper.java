package app.schema;

import base.DiagnosticsTask;
import base.PlaybackDeviceLabels;

/**
 * Same layout as Branch, except that slot 2, read by getEvent, holds an Event.
 */
public final class Wrapper extends PlaybackDeviceLabels {

  public Flag getLeaf() { return readLeaf(new Flag()); }
  public Flag readLeaf(Flag obj) { int o = offset(6); return o != 0 ? obj.assign(indirect(o + bb_pos), bb) : null; }

  public Detail getMeta() { return readMeta(new Detail()); }
  public Detail readMeta(Detail obj) { int o = offset(4); return o != 0 ? obj.assign(indirect(o + bb_pos), bb) : null; }

  public Event getEvent() { return readEvent(new Event()); }
  public Event readEvent(Event obj) { int o = offset(8); return o != 0 ? obj.assign(indirect(o + bb_pos), bb) : null; }

  public static void addRoot(DiagnosticsTask builder, int rootOffset) { builder.addOffset(0, rootOffset, 0); }
  public static void addRight(DiagnosticsTask builder, int rightOffset) { builder.addOffset(1, rightOffset, 0); }
  public static void addTop(DiagnosticsTask builder, int topOffset) { builder.addOffset(2, topOffset, 0); }
  public static int endWrapper(DiagnosticsTask builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * All three children must be finished on this builder before startTable.
   */
  public static int createWrapper(DiagnosticsTask builder,
      int rootOffset,
      int rightOffset,
      int topOffset) {
    builder.startTable(3);
    addTop(builder, topOffset);
    addRight(builder, rightOffset);
    addRoot(builder, rootOffset);
    return endWrapper(builder);
  }
}
