/*
 * Reads one library entity's stored byte vector without copying.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * One library entity as the bytes EntityEncoder wrote (ByteVectorEncoder).
 */
public final class FbMediaLibraryEntity extends Table {
  public FbMediaLibraryEntity assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  /**
   * A view over the vector's bytes in the shared buffer, or null when the vector is absent.
   */
  public ByteBuffer bytesAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
}
