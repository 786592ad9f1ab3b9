/*
 * Groups a data stream with a read position and an eight-byte scratch buffer; each ParseState
 * makes one.
 */
package quicktime;

import java.io.DataInputStream;

class AtomReader {
    public DataInputStream input;
    public int position = 0;
    public byte[] scratch = new byte[8];
}
