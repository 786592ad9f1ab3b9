package audio.flac;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ContentApplication;
import app.util.Logger2;
import app.util.StringUtils;

import valnoria.BigEndianReader;
import valnoria.BinaryReader;
import valnoria.TeeStreamReader;

import media.format.AudioFormats;
import media.format.MediaInfo2;
import media.format.TagList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * FLAC meta-data parser.
 * <p>
 * Stream metadata will be filled-in from the STREAMINFO metadata block, VORBIS comments will be
 * added to the list as Tags.
 */

public class FlacMetadataReader {

    private final static String TAG = "a";
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * Anchored and case-insensitive, so only comments whose name starts with REPLAYGAIN_ in any
     * case are kept.
     */
    private final static Pattern REPLAYGAIN_PATTERN = Pattern.compile("^REPLAYgain_", Pattern.CASE_INSENSITIVE);

    private static final int METADATA_TYPE_STREAMINFO = 0;
    private static final int METADATA_TYPE_VORBIS_COMMENT = 4;

    /**
     * The reference to the stream object which will be used to
     * read the bytes from.
     */
    private TeeStreamReader streamReader;

    /**
     * Filled in place while parsing and returned by every read method; fields left at -2 were not
     * read.
     */
    private final MediaInfo2 streamInfo;

    /**
     * FLAC header fields are big-endian; Vorbis comment lengths use the little-endian reads
     * instead.
     */
    private BinaryReader streamUtil = new BigEndianReader();

    //-------------------------------------------------------------------------
    static private class MetadataBlockHeader {
        public boolean isLast;
        public int blockType;
        public int dataSize;
    }

    //-------------------------------------------------------------------------

    /**
     * @param in                 the stream to read from
     * @param transparentStream  an optional stream that is to receive a copy of each byte while
     *                           reading is taking place
     * @param transparentCounter an optional listener passed to the reading stream
     */
    public FlacMetadataReader(@NonNull InputStream in, @Nullable OutputStream transparentStream,
                              @Nullable TeeStreamReader.Listener transparentCounter) {
        streamReader = new TeeStreamReader(in, transparentStream, transparentCounter);
        streamInfo = new MediaInfo2();
    }

    /**
     * Duration in milliseconds, or -1 when a needed field is unread or the sample count is
     * negative.
     */
    private long computeDuration(MediaInfo2 trackInfo) {

        // -2 marks a value that has not been read
        if (trackInfo.channels != -2 &&
                trackInfo.sampleRate != -2 &&
                trackInfo.sampleCount >= 0l) {

            // Multiplying before dividing keeps millisecond precision in long arithmetic; e.g.
            // 441000 samples at 44100 Hz give 10000 ms.
            return 1000l * trackInfo.sampleCount / trackInfo.sampleRate;
        }

        return -1L;
    }

    //-------------------------------------------------------------------------
    public static MediaInfo2 parseStreamInfo(@NonNull InputStream in,
                                             @Nullable OutputStream transparentStream,
                                             @Nullable TeeStreamReader.Listener transparentCounter) throws IOException {

        // Each call builds a new reader, since a reader's stream position and info are used up by
        // one parse.
        FlacMetadataReader reader = new FlacMetadataReader(in, transparentStream, transparentCounter);
        return reader.parseStream();
    }

    /**
     * Unlike readInfo, returns the partly filled info rather than null when the marker or a block
     * cannot be read.
     */
    private MediaInfo2 parseStream() throws IOException {
        boolean isHeaderFound = readHeader2();
        if (!isHeaderFound) {
            return streamInfo;
        }

        // Process the meta data blocks; no block type equals 999, so all blocks are read
        streamInfo.tags = new TagList();
        // Block types are 7 bits, at most 127.
        boolean result = parseMetadataBlocks2(999, null);
        if (!result) {
            return streamInfo;
        }

        streamInfo.lossless = false;
        streamInfo.flags = streamReader.count;
        streamInfo.durationMs = computeDuration(streamInfo);

        return streamInfo;
    }


    //-------------------------------------------------------------------------

    public static MediaInfo2 readInfo(@NonNull InputStream in, boolean readVorbisComments)
            throws IOException {

        FlacMetadataReader reader = new FlacMetadataReader(in, null, null);
        if (readVorbisComments) {
            // Only ReplayGain comments are collected into the tags.
            return reader.readWithComments(REPLAYGAIN_PATTERN);
        } else {
            return reader.readStreamInfoOnly();
        }
    }

    //-------------------------------------------------------------------------
    private boolean readHeader2() throws IOException {

        if (DEBUG) {
            Logger2.i(TAG, "readHeader()");
        }
        // The marker is read as three bytes plus one, so the first three can also be tested for an
        // ID3 prefix.
        String streamMarker = streamUtil.readString(streamReader, 3); //  read fLa

        if (DEBUG) {
            Logger2.i(TAG, "  streamMarker=" + streamMarker);
        }

        // Check for ID3 tag header "ID3", if so, skip 3 bytes+ size
        if (streamMarker != null && streamMarker.startsWith("ID3")) {
            boolean id3TagSkipped = skipId3Tag();
            if (!id3TagSkipped) {
                throw new IOException("FLAC file starts with ID3 tag");
            }

            // Reads the marker again from the bytes after the skipped tag.
            streamMarker = streamUtil.readString(streamReader, 3); //  read fLa
            if (DEBUG) {
                Logger2.i(TAG, "  streamMarker (after ID3)=" + streamMarker);
            }

        }

        String streamMarker2 = streamUtil.readString(streamReader, 1); // read C

        // The stream marker should consist of "fLaC"
        if (!TextUtils.equals(streamMarker, "fLa") && !TextUtils.equals(streamMarker2, "C")) {
            if (DEBUG) {
                Logger2.i(TAG, "Invalid stream marker: " + streamMarker + streamMarker2);
            }
            return false;
        }

        return true;
    }

    /**
     * Expects the "ID3" marker to be consumed already; skips the 3 version and flag bytes, then
     * reads the 4 size bytes and skips the tag body.
     */
    private boolean skipId3Tag() {
        // skip the remaining 3 header bytes
        if (!streamUtil.skipBytes(streamReader, 3)) {
            if (DEBUG) {
                Logger2.i(TAG, "  Failed to skip 3 ID3 header bytes");
            }
            return false;
        }
        // next 4 bytes are size

        byte[] sizeBytes = new byte[4];
        int bytesRead = streamUtil.readBytes(streamReader, 4, sizeBytes, 0);
        if (bytesRead != 4) {
            if (DEBUG) {
                Logger2.i(TAG, "  Failed to read ID3 header size bytes");
            }
            return false;
        }

        // each size byte carries 7 bits
        long size = (sizeBytes[3] | (sizeBytes[2] << 7) | (sizeBytes[1] << 14) | (sizeBytes[0] << 21));
        // The size excludes the 10 header bytes already read; e.g. size bytes 00 00 02 01 give 2 *
        // 128 + 1 = 257 bytes to skip.
        boolean skipSucceeded = streamUtil.skipBytes(streamReader, size);
        if (!skipSucceeded) {
            if (DEBUG) {
                Logger2.i(TAG, "  Failed to skip ID3 tag bytes: " + size);
            }
            return false;
        }

        // Set before STREAMINFO is parsed; parseStreamInfoBlock only replaces the codec while it
        // is still UNKNOWN, so this marking survives.
        streamInfo.codec = AudioFormats.Codec.ID3_FLAC;
        return true;

    }

    //-------------------------------------------------------------------------
    private boolean readMetadataBlock(MetadataBlockHeader blockHeader, Pattern totalPool) {

        boolean skipSucceeded = true;

        final int currentSteamPosition = streamReader.count;
        switch (blockHeader.blockType) {

            case METADATA_TYPE_STREAMINFO:
                skipSucceeded = parseStreamInfoBlock(blockHeader);
                break;

            case METADATA_TYPE_VORBIS_COMMENT: {
                skipSucceeded = parseVorbisComment(blockHeader, totalPool);
                break;
            }

            default:
                // skip other types without processing of them
                if (DEBUG) {
                    Logger2.i(TAG, "Skipping " + blockHeader.dataSize + " bytes ");
                }
                skipSucceeded = streamUtil.skipBytes(streamReader, blockHeader.dataSize);
        }

        // Make sure any remaining bytes in the block are skipped.
        if (skipSucceeded) {
            // These are the bytes of the block the parser did not consume; e.g. dataSize 34 with
            // 30 read leaves 4 to skip, keeping the next header read aligned. A negative value
            // means the parser ran past the block, so parsing fails.
            int remainingBytesToRead = blockHeader.dataSize - (streamReader.count - currentSteamPosition);
            if (remainingBytesToRead > 0) {
                if (DEBUG) {
                    Logger2.i(TAG, "Reading remaining bytes in block: remaining=" + remainingBytesToRead);
                }
                skipSucceeded = skipSucceeded && streamUtil.skipBytes(streamReader, remainingBytesToRead);
            } else if (remainingBytesToRead < 0) {
                skipSucceeded = false;
                if (DEBUG) {
                    Logger2.i(TAG, "Too many bytes in block read");
                }

            }
        } else {
            if (DEBUG) {
                Logger2.i(TAG, "skipBytes failed");
            }
        }

        return skipSucceeded;
    }

    //-------------------------------------------------------------------------

    private boolean parseMetadataBlocks2(int stopAt, @Nullable Pattern totalPool) {

        if (DEBUG) {
            Logger2.i(TAG, "parseMetadataBlocks()");
        }

        // Caps how many blocks are read, so a stream that never flags a last block cannot keep the
        // loop going.
        final int ITERATIONS = 10;
        int iterationsLeft = ITERATIONS;
        do {

            MetadataBlockHeader blockHeader = readMetadataBlockHeader2();

            if (blockHeader == null) {
                return false;
            }

            boolean result = readMetadataBlock(blockHeader, totalPool);

            if (!result) {
                return false;
            }

            // Checked after the body is read, so the stopAt block itself is always fully consumed.
            if (blockHeader.blockType == stopAt || blockHeader.isLast) {
                return true;
            }

        } while (--iterationsLeft > 0);

        return true;
    }

    //-------------------------------------------------------------------------
    private MediaInfo2 readStreamInfoOnly() throws IOException {

        boolean isHeaderFound = readHeader2();
        if (!isHeaderFound) {
            return null;
        }

        // Process the meta data blocks
        parseMetadataBlocks2(METADATA_TYPE_STREAMINFO, null);
        // bitDepth still at -2 means no STREAMINFO block was parsed.
        if (streamInfo.bitDepth == -2) {
            return null;
        }

        streamInfo.lossless = false;
        streamInfo.flags = streamReader.count;
        streamInfo.durationMs = computeDuration(streamInfo);

        return streamInfo;
    }

    private MediaInfo2 readWithComments(Pattern totalPool) throws IOException {

        boolean isHeaderFound = readHeader2();
        if (!isHeaderFound) {
            return null;
        }

        // Created before the loop because addComment discards entries while tags is null.
        streamInfo.tags = new TagList();

        // Process the meta data blocks
        parseMetadataBlocks2(METADATA_TYPE_VORBIS_COMMENT, totalPool);
        if (streamInfo.bitDepth == -2) {
            return null;
        }

        streamInfo.lossless = false;
        streamInfo.flags = streamReader.count;
        streamInfo.durationMs = computeDuration(streamInfo);

        return streamInfo;
    }

    //-------------------------------------------------------------------------
    private boolean parseStreamInfoBlock(MetadataBlockHeader blockMetaData) {

        if (DEBUG) {
            Logger2.i(TAG, "parseStreamInfoMetadataBlock()");
        }

        streamInfo.format = AudioFormats.FileFormat.FLAC;
        if (streamInfo.codec == AudioFormats.Codec.UNKNOWN) {
            streamInfo.codec = AudioFormats.Codec.FLAC;
        }

        /* read the minimum block size*/
        int minBlockSize = streamUtil.readUint16(streamReader);
        if (DEBUG) {
            Logger2.i(TAG, "  minBlockSize=" + minBlockSize);
        }

        /* read the maximum block size*/
        int maxBlockSize = streamUtil.readUint16(streamReader);
        if (DEBUG) {
            Logger2.i(TAG, "  maxBlockSize=" + maxBlockSize);
        }

        /* read the minimum frame size*/
        int minFrameSize = streamUtil.readUint24(streamReader);
        if (DEBUG) {
            Logger2.i(TAG, "  minFrameSize=" + minFrameSize);
        }

        /* read the maximum frame size*/
        int maxFrameSize = streamUtil.readUint24(streamReader);
        if (DEBUG) {
            Logger2.i(TAG, "  maxFrameSize=" + maxFrameSize);
        }

        /* Check if the reading succeeded.*/
        byte[] freeBytes = new byte[8];
        int numBytesRead = streamUtil.readBytes(streamReader, 8, freeBytes, 0);
        if (numBytesRead != 8) {
            if (DEBUG) {
                Logger2.i(TAG, "  not enought bytes read. Aborting.");
            }
            return false;
        }

        // 20 bits cap the rate at 1048575 Hz.
        int sampleRate = (int) streamUtil.readBits(freeBytes, 0, 20);
        if (DEBUG) {
            Logger2.i(TAG, "  sampleRate=" + sampleRate);
        }
        streamInfo.sampleRate = sampleRate;

        int numChannels = (int) streamUtil.readBits(freeBytes, 20, 3);
        numChannels += 1; //  +1 since stored value is actual_channelsCount-1
        if (DEBUG) {
            Logger2.i(TAG, "  numChannels=" + numChannels);
        }
        streamInfo.channels = numChannels;

        // Stored minus one, so a stored 15 means 16 bits per sample.
        int bitsPerSample = (int) streamUtil.readBits(freeBytes, 23, 5);
        bitsPerSample = bitsPerSample + 1;
        if (DEBUG) {
            Logger2.i(TAG, "  bitsPerSample=" + bitsPerSample);
        }
        streamInfo.bitDepth = bitsPerSample;

        int samplesInStream = (int) streamUtil.readBits(freeBytes, 28, 36);
        streamInfo.sampleCount = samplesInStream;
        if (DEBUG) {
            Logger2.i(TAG, "  samplesInStream=" + streamInfo.sampleCount);
        }

        // skip the remaining 16 bytes of the STREAMINFO block
        streamUtil.skipBytes(streamReader, 16);

        return true;

    }

    //-------------------------------------------------------------------------

    private boolean parseVorbisComment(MetadataBlockHeader blockHeader, @Nullable Pattern totalPool) {

        // Offsets for remainingInBlock are measured from here, the first byte of the block body.
        final int blockStart = streamReader.count;

        /* read the comment vendor string size in bytes*/
        long vendorStringSize = streamUtil.readLittleEndianUint32(streamReader);
        if (vendorStringSize > remainingInBlock(blockHeader, blockStart)) {
            if (DEBUG) {
                Logger2.i(TAG, "  vendor string size exceeds block: " + vendorStringSize);
            }
            return false;
        }

        // read past the vendor string
        streamUtil.readEncodedString(streamReader, (int) vendorStringSize, "UTF-8");

        //  read NumComments
        long commentListLength = (int) streamUtil.readLittleEndianUint32(streamReader);

        // With no comments, any remaining bytes are skipped by readMetadataBlock.
        if (commentListLength <= 0) {
            return true;
        }

        // every comment takes at least its 4 byte length field
        if (commentListLength > remainingInBlock(blockHeader, blockStart) / 4) {
            if (DEBUG) {
                Logger2.i(TAG, "  comment count exceeds block: " + commentListLength);
            }
            return false;
        }

        //  read each comment in the list
        for (int i = 0; i < commentListLength; i++) {
            //  Read length of this comment
            long commentLength = streamUtil.readLittleEndianUint32(streamReader);
            if (commentLength > remainingInBlock(blockHeader, blockStart)) {
                if (DEBUG) {
                    Logger2.i(TAG, "  comment length exceeds block: " + commentLength);
                }
                return false;
            }
            // Read the content of the comment i.e. comment itself
            String comment = streamUtil.readEncodedString(streamReader, (int) commentLength, "UTF-8");
            if (comment == null) {
                continue;
            }

            // The pattern is matched against the whole NAME=value text, so an anchored pattern
            // tests the name.
            if (totalPool != null && !totalPool.matcher(comment).find()) {
                continue;
            }
            // Comments without '=' are dropped; the split limit of 2 keeps later '=' in the value,
            // e.g. "A=b=c" gives name A and value "b=c".
            boolean malformedComment = comment.split("=", 2).length != 2;
            if (malformedComment) {
                continue;
            }

            addComment(comment);
        }

        return true;
    }

    /**
     * Bytes of the block body still unread; e.g. dataSize 100 with 40 read since blockStart leaves
     * 60.
     */
    private int remainingInBlock(MetadataBlockHeader blockHeader, int blockStart) {
        return blockHeader.dataSize - (streamReader.count - blockStart);
    }

    //-------------------------------------------------------------------------------------------
    private MetadataBlockHeader readMetadataBlockHeader2() {

        if (DEBUG) {
            Logger2.i(TAG, "readMetadataBlockHeader()");
        }
        //  read the first byte with info if block is last and block type
        byte[] firstByte = new byte[1];
        int numBytesRead = streamUtil.readBytes(streamReader, 1, firstByte, 0);
        if (numBytesRead != 1) {
            if (DEBUG) {
                Logger2.i(TAG, "  error reading first byte");
            }
            return null;
        }

        if (DEBUG) {
            Logger2.i(TAG, "  firstByte=" + StringUtils.toBinary8(firstByte[0]));
        }

        // First bit: if we are at last metadata block before audio start
        boolean isLastMetadataBlock = ((firstByte[0] & 0x80) > 0);
        if (DEBUG) {
            Logger2.i(TAG, "  isLastMetadataBlock=" + isLastMetadataBlock);
        }

        //  Reading block type: 7 bits
        int blockType = (firstByte[0] & (byte) 0x7F);
        if (DEBUG) {
            Logger2.i(TAG, "  blockType=" + blockType);
        }

        //  Reading metadata block: 24 bits  (or 3 bytes)
        int blockDataSize = streamUtil.readUint24(streamReader);

        if (DEBUG) {
            Logger2.i(TAG, "  blockDataSize=" + blockDataSize);
        }

        MetadataBlockHeader blockHeader = new MetadataBlockHeader();
        blockHeader.blockType = blockType;
        blockHeader.isLast = isLastMetadataBlock;
        blockHeader.dataSize = blockDataSize;
        return blockHeader;
    }

    //-------------------------------------------------------------------------

    /**
     * Processes the comment and put it into streamInfo.
     *
     * @param comment Comment read from the meta-data block.
     */
    void addComment(String comment) {

        //  split the comment into name and value
        String[] commentNameAndValue = comment.split("=", 2);

        if (commentNameAndValue.length == 2) {
            String name = commentNameAndValue[0];
            String value = commentNameAndValue[1];

            // Comments with a blank name are dropped.
            if (name == null || name.trim().isEmpty()) {
                return;
            }

            if (value == null) {
                value = "";
            }

            // tags stays null when only stream info is requested, so comments are then dropped.
            if (streamInfo.tags != null) {
                streamInfo.tags.addEntry(name, value);
            }

        }

    }

}
