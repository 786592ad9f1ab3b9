/*
 * Reads a context as two nested tables, each returned as a new wrapper, or null when absent.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A queue context (ContainerTableEncoder): its common fields and its context fields.
 */
public final class FbContext extends Table {
  public FbContext assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  public FbCommonState commonState() { int o = __offset(4); return o != 0 ? new FbCommonState().assign(__indirect(o + bb_pos), bb) : null; }
  public FbContextState contextState() { int o = __offset(6); return o != 0 ? new FbContextState().assign(__indirect(o + bb_pos), bb) : null; }
}
