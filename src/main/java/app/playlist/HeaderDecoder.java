/*
 * Wraps Header.getRootHeader so that a malformed buffer is logged and turned into null, which
 * PlaylistReader.readHeader reports as an IOException.
 */
package app.playlist;

import app.schema.Header;
import app.util.Logger2;

import java.nio.ByteBuffer;

public abstract class HeaderDecoder
{
  @SuppressWarnings("ProhibitedExceptionCaught")
  public static Header decodeHeader(ByteBuffer input)
  {
    try
    {
      return Header.getRootHeader(input);
    }
    catch (Exception e)
    {
      Logger2.error("a", e.toString());
      return null;
    }
  }
}
