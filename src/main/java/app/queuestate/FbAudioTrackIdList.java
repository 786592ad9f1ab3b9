/*
 * Reads the track id vector in place; j must be below length(), and a missing vector reads as
 * length 0.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * Ids of the queue's tracks, in queue order (IdsEncoder).
 */
public final class FbAudioTrackIdList extends Table {
  public FbAudioTrackIdList assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  public long id(int j) { int o = __offset(4); return o != 0 ? bb.getLong(__vector(o) + j * 8) : 0L; }
  public int length() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
}
