package app.ads;

import java.io.IOException;
import java.io.Reader;

/// An adaptation of <code>BufferedReader</code> whose line reading also ends lines
/// at a null character and throws an IOException when a line is longer than a given limit.
public class LineBufferedReader extends Reader {
    
    private static int defaultBufferSize = 8192;
    private static int defaultLineLength = 80;
    
    /// Reader object from which to read characters.
    ///
    /// This is set to null once the stream has been closed.
    private Reader in;

    /// The working character buffer.
    private char cb[];
    
    /// The number of usable characters in the buffer starting at 0.
    private int count;
    
    /// The index of the next character to read from the buffer.
    private int pos;
    
    /// The buffer index of the mark.
    /// -1 means no mark has been set on the stream.
    /// >= 0 a mark is currently active and characters from the mark
    /// position are being kept for resetting.
    /// -2 means a mark had been set but has since been invalidated.
    private int markPosition = -1;
    
    /// The read-ahead limit given when the mark was set.
    private int markLimit = 0;
    
    private boolean skipLf = false;
    private boolean markedSkipLf = false;
    
    
    /// Creates a new buffered character-input stream that uses an input
    /// buffer of the specified size.
    ///
    /// @param in   A Reader
    /// @param size Input-buffer size
    ///
    /// @exception IllegalArgumentException: If size <= 0
    public LineBufferedReader(Reader in, int size) {
        super(in);
        
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        
        this.in = in;
        this.cb = new char[size];
        this.count = 0;
        this.pos = 0;
    }
    
    /// Creates a buffered character-input stream from the DefaultBufferSize.
    ///
    public LineBufferedReader(Reader in) {
        this(in, defaultBufferSize);
    }
    
    /// Checks to make sure that the stream has not been closed, throwing an
    /// IOException otherwise.
    private void ensureOpen() {
        if (in == null) {
            throw LineBufferedReader.<RuntimeException>sneakyThrow(new IOException("Stream closed"));
        }
    }
    
    /// Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    private void fill() throws IOException {
        int dst;
        
        if (markPosition > -1) {
            /// Compacting buffer
            int delta = pos - markPosition;
            
            if (delta >= markLimit) {
                /// Buffer limit exceeded, abandon mark
                markPosition = -2;
                markLimit = 0;
                dst = 0;
            } else {
                if (markLimit > cb.length) {
                        /// Need to enlarge the buffer
                        /// Double the buffer size if possible
                        char[] newBuffer = new char[Math.min(markLimit, cb.length * 2)];
                        System.arraycopy(cb, markPosition, newBuffer, 0, delta);
                        cb = newBuffer;
                        markPosition = 0;
                    } else {
                        /// Compact the buffer
                        System.arraycopy(cb, markPosition, cb, 0, delta);
                        markPosition = 0;
                    }
                count = dst = delta;
                pos = delta;
            }
        } else {
            dst = 0;
        }
    
        int n;
        do {
            n = in.read(cb, dst, cb.length - dst);
        } while (n == 0);
        if (n > 0) {
            count = dst + n;
            pos = dst;
        }
    }

    private int read1(char[] cbuf, int off, int len) throws IOException {
        if (pos >= count) {
            /// Directly read into destination rather than copying
            if (len >= cb.length && markPosition <= -1 && !skipLf) {
                return in.read(cbuf, off, len);
            }
            fill();
        }
        if (pos >= count) {
            return -1;
        }
        
        /// Skip LF after CR
        if (skipLf) {
            skipLf = false;
            if (cb[pos] == '\n') {
                pos++;
                if (pos >= count) {
                    fill();
                }
                if (pos >= count) {
                    return -1;
                }
            }
        }
        
        int n = Math.min(len, count - pos);
        System.arraycopy(cb, pos, cbuf, off, n);
        pos += n;
        return n;
    }
    
    /// Closes the stream and relases any system resources associated with it.
    /// Once the stream has been closed, further read(), ready(), 
    /// mark(), reset() on invocations will throw an IOException. Closing
    /// a previously-closed stream has no effect.
    ///
    /// @throws IOException If an I/O error occurs.
    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (in == null) {
                return;
            }
            try {
                in.close();
            } finally {
                in = null;
                cb = null;
            }
        }
    }
    
    /// Reads a single character.
    ///
    /// @return The character read, as an integer in the range 0 to 65535,
    ///         ie 0x0000 to 0xFFFF, or -1 if the end of stream has been reached.
    ///
    /// @throws IOException If an I/O error occurs.
    @Override
    public int read() throws IOException {
        synchronized (lock) {
            ensureOpen();
            while (true) {
                if (pos >= count) {
                    fill();
                    if (pos >= count) {
                        return -1;
                    }
                }
                
                /// Skip LF after CR
                if (skipLf) {
                    skipLf = false;
                    if (cb[pos] == '\n') {
                        pos++;
                        continue;
                    }
                }
                
                return cb[pos++];
            }
        }
    }
    
    /**
     * Reads characters into a portion of an array.
     *
     * @param cbuf Destination buffer
     * @param off  Offset at which to start storing characters
     * @param len  Maximum number of character to read
     *
     * @return The number of characters read, or -1 if end of stream
     *         has been reached
     *
     * @throws IOException If an I/O error occurs.
     */
    @Override
    public int read(char cbuf[], int off, int len) throws IOException {
        synchronized (lock) {
            ensureOpen();
            if ((off < 0) || (off > cbuf.length) || (len < 0) ||
                ((off + len) > cbuf.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
    
            int n = read1(cbuf, off, len);
            if (n <= 0) return n;
            
            /// If we have remaining characters, keep reading to fill out the buffer,
            /// but only while the underlying reader is ready so that the call does not block
            while (n < len && in.ready()) {
                int n1 = read1(cbuf, off + n, len - n);
                if (n1 <= 0) break;
                n += n1;
            }
            return n;
        }
    }

    /// Reads a line of text. A line ends at a newline character ('\n'),
    /// a carriage return ('\r'), a carriage return followed by a newline,
    /// or a null character ('\0'). Empty lines ended by a null character
    /// are skipped.
    ///
    /// @param maxLength Maximum length of the string returned.
    ///
    /// @return Returns either the line of text read, or null if the end of
    /// the stream has been reached.
    ///
    /// @throws IOException If an I/O error occurs, the line is longer than
    /// <code>maxLength</code> or too many null characters were skipped.
    public String readLine(int maxLength) throws IOException {
        return readLineInternal(false, maxLength, 1000000);
    }
    
    /**
     * Reads a line of text.  A line is considered to be terminated by any one
     * of a line feed ('\n'), a carriage return ('\r'), a carriage return
     * followed immediately by a linefeed, or a null character ('\0').
     *
     * @param ignoreLF  If true, the next '\n' will be skipped
     *
     * @return     A String containing the contents of the line, not including
     *             any line-termination characters, or null if the end of the
     *             stream has been reached
     *
     * @see readLine
     *
     * @throws     IOException  If an I/O error occurs
     */
    String readLineInternal(boolean ignoreLF, int maxLength, int maxSkipped) throws IOException {
        synchronized (lock) {
            ensureOpen();
            boolean omitLF = ignoreLF || skipLf;
            
            int skipped = 0;
            StringBuffer s = null;

            while (true) {
                /// Read new data into buffer
                if (pos >= count) {
                    fill();
                }
                
                /// Handle EOF in buffer
                if (pos >= count) {
                    /// Return any pending partial line at EOF
                    if (s != null && s.length() > 0) {
                        if (s.length() > maxLength) {
                            throw new IOException("Line longer than " + maxLength + " bytes");
                        }
                        return s.toString();
                    } else {
                        return null;
                    }
                }
                
                /// Skip a LF that follows a preceding CR, or any LF when 'ignoreLF' is set.
                if (omitLF && cb[pos] == '\n') {
                    pos++;
                }
                skipLf = false;
                omitLF = false;
                
                /// Scan for EOL
                int startChar = pos;
                boolean isNullCharacter = false;
                boolean isEol = false;
                for (/**/; pos < count; pos++) {
                    char c = cb[pos];
                    if (c == '\n') {
                        isEol = true;
                        break;
                    } else if (c == '\r') {
                        isEol = true;
                        break;
                    } else if (c == '\u0000') {
                        isEol = true;
                        isNullCharacter = true;
                        break;
                    }
                }
                
                /// Store text
                int endChar = pos;
                
                /// If end of line not reached
                if (!isEol) {
                    if (s == null) {
                        s = new StringBuffer(defaultLineLength);
                    }
                    s.append(cb, startChar, endChar - startChar);
                    /// Throw exception if we went over maxLength
                    if (s.length() > maxLength) {
                        throw new IOException("Line longer than " + maxLength + " bytes");
                    }
                
                }  else {
                    /// We found an end of line marker, prepare to report the line
                    String result;
                    
                    /// A null character with no text before it is skipped rather than ending a line
                    if (isNullCharacter && endChar - startChar < 1 && (s == null || s.length() == 0)) {
                        pos++;
                        skipped++;
                        if (skipped > maxSkipped) {
                            throw new IOException("Too many skipped nulls: "+skipped);
                        }
                        
                    } else {
                        /// Create the result string
                        if (s == null) {
                            result = new String(cb, startChar, endChar - startChar);
                        } else {
                            s.append(cb, startChar, endChar - startChar);
                            result = s.toString();
                        }
                        
                    /// Advance past the eol of the buffer (\n, \r, \0).
                    pos++;
                    
                    /// Have LF ignored at start of next read if we just had CR
                    if (cb[endChar] == '\r') {
                        skipLf = true;
                    }
    
                    /// Throw exception if we went over maxLength
                    if (result.length() > maxLength) {
                        throw new IOException("Line longer than " + maxLength + " bytes");
                    }
                    
                    return result;
                    }
                }
            }
        }
    }
    
    /**
     * Tells whether this stream is ready to be read.  A buffered character
     * stream is ready if the buffer is not empty, or if the underlying
     * character stream is ready.
     *
     * @throws     IOException  If an I/O error occurs
     */
    @Override
    public boolean ready() throws IOException {
        synchronized (lock) {
            ensureOpen();
            
            if (skipLf) {
                /**
                 * Lf may follow CR
                 */
                if (pos >= count && in.ready()) {
                    fill();
                }
                if (pos < count) {
                    if (cb[pos] == '\n') pos++;
                    skipLf = false;
                }
            }
            return pos < count || in.ready();
        }
    }
    
    /**
     * Tells whether this stream supports the mark() operation, which it does.
     */
    @Override
    public boolean markSupported() { return true; }
    
    /**
     * Marks the present position in the stream.
     * 
     * @param readAheadLimit   Limit on the number of characters that may be
     *                         read while still preserving the mark.  An attempt
     *                         to reset the stream after reading characters
     *                         up to this limit will fail.  A limit value
     *                         larger than the size of the input buffer may
     *                         cause a larger buffer to be allocated.
     *                         Therefore large values should be used with care.
     *
     * @throws     IllegalArgumentException  If readAheadLimit < 0
     * @throws     IOException  If the stream has been closed
     */
    @Override
    public void mark(int readAheadLimit) {
        if (readAheadLimit < 0) {
            throw new IllegalArgumentException("Read-ahead limit < 0");
        }
        synchronized (lock) {
            ensureOpen();
            markLimit = readAheadLimit;
            markPosition = pos;
            markedSkipLf = skipLf;
        }
    }

    /**
     * Resets the stream to the most recent mark.
     *
     * @throws     IOException  If the stream has never been marked,
     *                          or if the mark has been invalidated
     */
    @Override
    public void reset() {
        synchronized (lock) {
            ensureOpen();
            if (markPosition < 0) {
                throw LineBufferedReader.<RuntimeException>sneakyThrow(
                        new IOException((markPosition == -2) ? "Mark invalid" : "Stream not marked"));
            }
            pos = markPosition;
            skipLf = markedSkipLf;
        }
    }
    
    /**
     * Skips characters.
     *
     * @param n  The number of characters to skip.
     *
     * @return     The number of characters actually skipped
     *
     * @throws IllegalArgumentException  If <code>n</code> is negative.
     * @throws     IOException  If an I/O error occurs
     */
    @Override
    public long skip(long n) throws IOException {
        if (n < 0L) {
            throw new IllegalArgumentException("skip value is negative");
        }
    
        synchronized (lock) {
            ensureOpen();
            long r = n;
            while (r > 0L) {
                if (pos >= count) fill();
                if (pos >= count) break;
    
                if (skipLf) {
                    skipLf = false;
                    if (cb[pos] == '\n') pos++;
                }
    
                long d = count - pos;
                if (r <= d) {
                    pos += (int)r;
                    r = 0;
                    break;
                }
                else {
                    r -= d;
                    pos = count;
                }
            }
            return n - r;
        }
    }
}
