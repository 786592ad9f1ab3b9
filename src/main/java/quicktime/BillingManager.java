/*
 * Reads the atom tree of a QuickTime or MP4 stream in one forward pass, counting bytes itself so
 * atom ends are known without seeking. readAtoms recurses into container atoms, and the last
 * handler atom decides whether sample-table atoms belong to a sound track. Each group of fields is
 * filled once, from the first sound track that has it. The walk ends at the media data once a
 * format is known, or at the end of the stream or a bad atom size, keeping what was read.
 */
package quicktime;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Walks the atoms of a QuickTime/MP4 stream up to the media data and fills the MovieInfo fields
 * MetadataReader.readMp4 reads, from the first sound track: format (the sample entry type), width
 * (channels), height (sample size), depth (sample rate), duration (samples, from the time-to-sample
 * table), rotation (time-to-sample entries), sampleSizesTable, startTime and endTime (smallest and
 * largest frame), selectedTrack (bitrate), sampleCount (codec data length) and timescale (media
 * data length). status is 1 once a sample format and the media data were found, else 0.
 */
final class BillingManager {
    private static final int FTYP = 0x66747970, MOOV = 0x6d6f6f76, TRAK = 0x7472616b, MDIA = 0x6d646961,
            MINF = 0x6d696e66, STBL = 0x7374626c, HDLR = 0x68646c72, STSD = 0x73747364, STTS = 0x73747473,
            STSZ = 0x7374737a, MDAT = 0x6d646174, ESDS = 0x65736473, ALAC = 0x616c6163, SOUN = 0x736f756e;

    private final ParseState state;
    private final MovieInfo movie;
    /**
     * Bytes consumed since the walk began; every read helper and skip advances it, and atom ends
     * are measured against it.
     */
    private long position;
    /**
     * Handler type from the last hdlr atom seen; stsd, stts and stsz are parsed only while it is
     * SOUN.
     */
    private int handler;
    private boolean mediaData;

    private BillingManager(ParseState state, MovieInfo movie) {
        this.state = state;
        this.movie = movie;
    }

    static void readHeaders(QuickTimeInputStream input, ParseState state, MovieInfo movie) {
        // Every read goes through state.reader.input, so the stream is placed there before
        // parsing.
        state.reader.input = input;
        state.movie = movie;
        BillingManager parser = new BillingManager(state, movie);
        try {
            parser.readAtoms(Long.MAX_VALUE);
        } catch (IOException e) {
            // A stream that ends early keeps what was read.
        }
        movie.status = (movie.format != null && parser.mediaData) ? 1 : 0;
    }

    static String fileTypeName(int type) {
        byte[] b = {(byte) (type >>> 24), (byte) (type >>> 16), (byte) (type >>> 8), (byte) type};
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** Returns true when the media data was reached after the sample format, which ends the walk. */
    private boolean readAtoms(long end) throws IOException {
        while (position + 8 <= end) {
            long start = position;
            long size = readInt() & 0xffffffffL;
            int type = readInt();
            // Size 1 means a 64-bit size follows the type; size 0 means the atom runs to the end
            // of its parent.
            if (size == 1) {
                size = readInt() & 0xffffffffL;
                size = (size << 32) | (readInt() & 0xffffffffL);
            } else if (size == 0) {
                size = end - start;
            }
            long atomEnd = start + size;
            // A size smaller than the header just read, such as 4, or one reaching past the
            // parent, ends the walk through the IOException that readHeaders catches.
            if (size < position - start || atomEnd > end) {
                throw new EOFException("bad atom size");
            }
            switch (type) {
                case MOOV: case TRAK: case MDIA: case MINF: case STBL:
                    state.depth++;
                    // A true result from inside a container is passed straight up, ending the
                    // whole walk.
                    boolean done = readAtoms(atomEnd);
                    state.depth--;
                    if (done) return true;
                    break;
                case FTYP:
                    movie.fileType = readInt();
                    break;
                case HDLR:
                    readInt();
                    readInt();
                    handler = readInt();
                    break;
                case STSD:
                    if (handler == SOUN && movie.format == null) readSampleDescription(atomEnd);
                    break;
                case STTS:
                    // rotation holds the entry count, so a nonzero value marks the table as
                    // already read.
                    if (handler == SOUN && movie.rotation == 0) readTimeToSample();
                    break;
                case STSZ:
                    if (handler == SOUN && movie.sampleSizesTable == null && movie.endTime == 0) readSampleSizes(atomEnd);
                    break;
                case MDAT:
                    mediaData = true;
                    // The bytes left after the header: a 16-byte atom with an 8-byte header gives
                    // 8.
                    movie.timescale = (int) Math.min(Integer.MAX_VALUE, atomEnd - position);
                    // Without a format yet, the walk continues, since the movie atom may follow
                    // the media data.
                    if (movie.format != null) return true;
                    break;
                default:
                    break;
            }
            // Skips whatever part of the atom was not read, so the next header starts at atomEnd.
            skip(atomEnd - position);
        }
        return false;
    }

    private void readSampleDescription(long end) throws IOException {
        readInt();
        if (readInt() < 1) return;
        long entryEnd = position + (readInt() & 0xffffffffL);
        movie.format = fileTypeName(readInt());
        skip(8);
        int version = readShort();
        skip(6);
        movie.width = readShort();
        movie.height = readShort();
        skip(4);
        // The rate is 16.16 fixed point and the shift keeps the whole part, so 44100 << 16 gives
        // 44100.
        movie.depth = readInt() >>> 16;
        if (version == 1) {
            skip(16);
        } else if (version == 2) {
            readInt();
            movie.depth = (int) Double.longBitsToDouble(((long) readInt() << 32) | (readInt() & 0xffffffffL));
            movie.width = readInt();
            readInt();
            movie.height = readInt();
            skip(12);
        }
        entryEnd = Math.min(entryEnd, end);
        while (position + 8 <= entryEnd) {
            long start = position;
            long size = readInt() & 0xffffffffL;
            int type = readInt();
            if (size < 8 || start + size > entryEnd) return;
            if (type == ESDS) {
                movie.sampleCount = (int) (size - 12);
                readEsds();
            } else if (type == ALAC && size >= 36) {
                movie.sampleCount = (int) (size - 12);
                readInt();
                readInt();
                skip(1);
                movie.height = readByte();
                skip(3);
                movie.width = readByte();
                skip(6);
                movie.selectedTrack = readInt();
                movie.depth = readInt();
            }
            skip(start + size - position);
        }
    }

    /** The ES descriptor's decoder config gives the average bitrate, or the maximum when it is 0. */
    private void readEsds() throws IOException {
        readInt();
        if (readByte() != 3) return;
        readDescriptorLength();
        // After the 2-byte ES id, the flag bits announce a dependency id, a URL (a length byte,
        // then the text) and an OCR id, each of which is skipped.
        skip(2);
        int flags = readByte();
        if ((flags & 0x80) != 0) skip(2);
        if ((flags & 0x40) != 0) skip(readByte());
        if ((flags & 0x20) != 0) skip(2);
        if (readByte() != 4) return;
        readDescriptorLength();
        skip(5);
        int maxBitrate = readInt();
        int avgBitrate = readInt();
        movie.selectedTrack = avgBitrate != 0 ? avgBitrate : maxBitrate;
    }

    private int readDescriptorLength() throws IOException {
        int length = 0;
        for (int i = 0; i < 4; i++) {
            int b = readByte();
            // Seven bits per byte, with the high bit meaning another byte follows, up to four
            // bytes: 0x81 0x00 gives 128.
            length = (length << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) break;
        }
        return length;
    }

    private void readTimeToSample() throws IOException {
        readInt();
        int count = readInt();
        movie.rotation = count;
        long samples = 0;
        for (int i = 0; i < count; i++) {
            // Each entry adds its count times its delta, both unsigned: entries (100, 1024) and
            // (1, 500) give 102900.
            samples += (readInt() & 0xffffffffL) * (readInt() & 0xffffffffL);
        }
        movie.duration = samples;
    }

    private void readSampleSizes(long end) throws IOException {
        readInt();
        int fixedSize = readInt();
        int count = readInt();
        // A nonzero fixed size applies to every sample, and no table follows.
        if (fixedSize != 0) {
            movie.startTime = fixedSize;
            movie.endTime = fixedSize;
            return;
        }
        // Clamped to 0 and to the whole 4-byte entries left in the atom: a count of 1000 with 400
        // bytes left reads 100.
        int[] sizes = new int[(int) Math.min(Math.max(count, 0), (end - position) / 4)];
        long min = Long.MAX_VALUE, max = 0;
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = readInt();
            min = Math.min(min, sizes[i] & 0xffffffffL);
            max = Math.max(max, sizes[i] & 0xffffffffL);
        }
        movie.sampleSizesTable = sizes;
        movie.startTime = sizes.length > 0 ? min : 0;
        movie.endTime = max;
    }

    private int readInt() throws IOException {
        position += 4;
        return state.reader.input.readInt();
    }

    private int readShort() throws IOException {
        position += 2;
        return state.reader.input.readUnsignedShort();
    }

    private int readByte() throws IOException {
        position += 1;
        return state.reader.input.readUnsignedByte();
    }

    private void skip(long n) throws IOException {
        while (n > 0) {
            long skipped = state.reader.input.skip(n);
            // The input may skip nothing, so one byte is read instead and every pass advances.
            if (skipped <= 0) {
                state.reader.input.readUnsignedByte();
                skipped = 1;
            }
            n -= skipped;
            position += skipped;
        }
    }
}
