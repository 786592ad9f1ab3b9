/*
 * Writes the playlist stream that PlaylistReader reads back, where each block is a 4-byte
 * big-endian length followed by its bytes. The required order is writeHeader once, which emits the
 * magic signature, the Header and the entries container, then writeEntity for each entity, then
 * writeEnd for the zero-length terminator.
 */
package app.playlist;

import app.media.Browsable;
import app.media.Listing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class PlaylistWriter
{
  //region Fields
  private final int version;
  private final byte[] lengthBuffer;

  private final OutputStream output;
  private boolean headerWritten;
  //endregion

  //region Constructors
  public PlaylistWriter(int version, final OutputStream out)
  {
    this.lengthBuffer = new byte[4];
    this.headerWritten = false;
    this.version = version;
    this.output = out;
  }
  //endregion

  //region Getters
  public boolean isHeaderWritten()
  {
    return headerWritten;
  }
  //endregion

  //region Write methods
  private void writeLength(int value) throws IOException
  {
    // Example: 300 is written as 00 00 01 2C.
    lengthBuffer[0] = (byte) (value >> 24);
    lengthBuffer[1] = (byte) (value >> 16);
    lengthBuffer[2] = (byte) (value >> 8);
    lengthBuffer[3] = (byte) value;
    output.write(lengthBuffer, 0, 4);
  }

  private void writeBuffer(ByteBuffer bb) throws IOException
  {
    int len = bb.remaining();
    writeLength(len);
    // Writes from the buffer's position, since encoded FlatBuffers data does not start at array
    // index 0.
    output.write(bb.array(), bb.position(), bb.remaining());
  }

  public void writeEntity(Listing entity) throws IOException
  {
    writeBuffer(EntityEncoder.encode(version, entity));
  }

  public void writeEnd() throws IOException
  {
    writeLength(0);
  }

  public void writeHeader(
    int version,
    String token,
    int numCurrTrack,
    long updated,
    Browsable entries,
    String ownerId) throws IOException
  {
    final String signature = "hfc-playlist";
    byte[] bytes = signature.getBytes(StandardCharsets.US_ASCII);
    ByteBuffer magic = ByteBuffer.wrap(bytes);
    writeBuffer(magic);

    // The header and the entries container use this method's version argument, while writeEntity
    // uses the one given to the constructor.
    ByteBuffer body = HeaderEncoder.encodeHeader(version, token, numCurrTrack,
      updated, entries.getParent(), ownerId);
    writeBuffer(body);

    body = EntityEncoder.encode(version, entries);
    writeBuffer(body);
    headerWritten = true;
  }
  //endregion
}
