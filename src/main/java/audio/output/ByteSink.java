package audio.output;

import java.io.IOException;

/*
 * ByteSink design.
 * A chain of filters is created, allowing various operations on the data as it is written.
 * ByteSink has minimal knowledge of the format of the data, and does not initiate operations.
 */
public interface ByteSink {
    /**
     * Writes len bytes of buffer, beginning at index start.
     */
    void write(byte buffer[], int start, int len) throws IOException;
}
