/*
 * Reads the two string slots of a track state, decoding a new String on every call; a slot written
 * as 0 reads back as null.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A track's collection key and referrer (TrackRefEncoder).
 */
public final class FbAudioTrackState extends Table {
  public FbAudioTrackState assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  public String collectionId() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String referrer() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
}
