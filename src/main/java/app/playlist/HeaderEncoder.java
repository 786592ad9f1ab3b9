/*
 * Builds the finished FlatBuffers Header that PlaylistWriter.writeHeader writes after the magic
 * block.
 */
package app.playlist;

import app.media.DeviceRecord;
import app.schema.Header;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

public abstract class HeaderEncoder
{
  public static ByteBuffer encodeHeader(
    int version,
    String token,
    int numCurrTrack,
    long updated,
    DeviceRecord entries,
    String ownerId)
  {
    // 64 bytes plus the token length is only a starting size; the builder grows if the strings
    // need more.
    FlatBufferBuilder builder = new FlatBufferBuilder(64 + token.length());

    int offset = encodeBase(builder, version, token,
      numCurrTrack, updated, entries, ownerId);
    builder.finish(offset);

    return builder.dataBuffer();
  }

  private static int encodeBase(
    FlatBufferBuilder builder,
    int version,
    String name,
    int eta,
    long updated,
    DeviceRecord kind,
    String ownerId)
  {
    // The three strings are created in argument order before the table starts. Token, kind and
    // ownerId are written unconditionally.
    return Header.createHeader(builder, (short) 1, version,
      builder.createString(name), updated, eta,
      builder.createString(kind.toString()),
      builder.createString(ownerId));
  }
}
