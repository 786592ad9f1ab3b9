/*
 * Reads the length-prefixed playlist stream that PlaylistWriter produces, where every block is a
 * 4-byte big-endian length followed by that many bytes. readHeader must run first and consumes the
 * magic block and the Header. readContainer then reads one entity, which must be Browsable, and
 * readEntities reads the rest until a zero length. Each block's length is capped before its bytes
 * are allocated, and any short read or failed decode becomes an IOException.
 */
package app.playlist;

import com.evdelin.app.upnpcast.R;
import app.ContentApplication;
import app.media.Browsable;
import app.media.Listing;
import app.schema.Header;
import app.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class PlaylistReader
{
  //region Fields
  private final int limit;
  /**
   * Reused by every readLength call, so a reader must not be shared between threads.
   */
  private byte[] lengthBuffer;

  private final InputStream input;
  //endregion

  //region Constructors
  public PlaylistReader(int maxVersion, final InputStream in)
  {
    lengthBuffer = new byte[4];
    this.limit = maxVersion;
    this.input = in;
  }
  //endregion

  //region Read methods
  private ByteBuffer readBytes(int len) throws IOException
  {
    byte[] array = new byte[len];
    int n = IoUtils.readFullyRange(input, array, 0, len);
    // readFullyRange may return fewer bytes at the end of the stream, and any shortfall is treated
    // as a truncated file.
    if (n != len)
      throw new IOException("Error reading " + len + " bytes. Got " + n);
    ByteBuffer bb = ByteBuffer.wrap(array);
    ((Buffer) bb).rewind();
    return bb;
  }

  // Reads a big-endian 32-bit length prefix
  private int readLength() throws IOException
  {
    final int len = 4;
    int n = IoUtils.readFullyRange(input, lengthBuffer, 0, len);
    if (n < len)
      throw new IOException("Error reading " + len + " bytes. Got " + n);

    // Example: bytes 00 00 01 2C give 300, and a first byte of 0x80 or more gives a negative
    // value.
    return ((0xff & lengthBuffer[0]) << 24) |
      ((0xff & lengthBuffer[1]) << 16) |
      ((0xff & lengthBuffer[2]) << 8) |
      (0xff & lengthBuffer[3]);
  }

  public Browsable readContainer() throws IOException
  {
    int len = readLength();
    // The cap keeps a corrupt length from allocating a huge array; negative lengths are rejected
    // too.
    if (len < 0 || len > 100000)
      throw new IOException("Error reading container (1)");

    Listing list = EntityDecoder.decode(readBytes(len));
    if (!(list instanceof Browsable))
      throw new IOException("Error reading container (2)");

    return (Browsable) list;
  }

  public int readEntities(
    PlaylistReader.EntityListener listener) throws IOException
  {
    int count = 0;
    int len;
    // A zero length is the terminator from writeEnd, and a negative length also ends the loop. The
    // listener gets a 1-based running count.
    while ((len = readLength()) > 0)
    {
      if (len > 100000)
        throw new IOException("Error reading entity (1)");

      Listing e = EntityDecoder.decode(readBytes(len));
      if (e == null)
        throw new IOException("Error reading entity (2)");
      count++;
      listener.onEntity(count, e);
    }

    return count;
  }

  public Header readHeader() throws IOException
  {
    int len = readLength();
    // Magic
    if (len < 0 || len > 100)
      throw new IOException(ContentApplication.getAppContext()
          .getString(R.string.invalidPlaylist));

    ByteBuffer bb = readBytes(len);
    ((Buffer) bb).rewind();

    // The magic block must decode to exactly the ASCII signature, with no padding or terminator.
    String name = new String(bb.array(), StandardCharsets.US_ASCII);
    if (!"hfc-playlist".equals(name))
      throw new IOException(ContentApplication.getAppContext()
          .getString(R.string.invalidPlaylist));

    // Header
    len = readLength();
    if (len < 0 || len > 1024)
      throw new IOException("Error reading header (1)");

    Header header = HeaderDecoder.decodeHeader(readBytes(len));
    if (header == null)
      throw new IOException("Error reading header (2)");

    return header;
  }
  //endregion

  //region Interface
  public interface EntityListener
  {
    void onEntity(int count, Listing entity);
  }
  //endregion
}
