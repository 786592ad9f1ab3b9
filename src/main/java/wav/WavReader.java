package wav;

import app.ContentApplication;
import app.util.Logger2;

import valnoria.BinaryReader;
import valnoria.LittleEndianReader;
import valnoria.TeeStreamReader;

import media.format.AudioFormats;
import media.format.MediaInfo2;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the header of a RIFF/WAVE stream.
 */
public class WavReader {

    private static final String LOG_TAG = Logger2.forClass(WavReader.class);

    private BinaryReader chunkReader;
    private MediaInfo2 info;
    private TeeStreamReader input;

    /**
     * Pass the stream from which the wave header should be read.
     *
     * @param inStream stream to read wav header from
     * @param byteBuf output stream handed to the reader together with {@code inStream}
     */
    public WavReader(InputStream inStream, OutputStream byteBuf) {
        this.chunkReader = new LittleEndianReader();
        // Every parse step uses this one stream reader; its count field is the running byte
        // position that handleChunk and readFmtChunk subtract from.
        this.input = new TeeStreamReader(inStream, byteBuf, null);
        this.info = new MediaInfo2();
    }

    // -2 means the field is not set; -1 is returned when the duration can't be computed
    private long durationMs(MediaInfo2 info) {
        // Worked example: 176400 data bytes, 2 channels, 16 bits and 44100 Hz give
        // 176400*1000/4/44100 = 1000 ms. A bit depth below 8 makes the frame size 0, so -1 is
        // returned.
        return (info.channels != -2 &&
                info.sampleRate != -2 &&
                info.bitDepth != -2 &&
                info.dataSize >= 0 &&
                info.channels * (info.bitDepth / 8) != 0 &&
                info.sampleRate != 0 ?
                (info.dataSize * 1000/(info.channels*(info.bitDepth/8)))/info.sampleRate
                :
                -1L);
    }

    private AudioFormats.Codec toFormatType(int fmt) {
        switch (fmt) {
            // Any tag not listed maps to OTHER, including 65534, which readExtendedFmt then
            // replaces with the sub-format's codec.
            default:
                return AudioFormats.Codec.OTHER;
            case 85: // MPEG layer 3
                return AudioFormats.Codec.MP3;
            case 1: // PCM
                return AudioFormats.Codec.PCM;
            case 3: // IEEE float
                return AudioFormats.Codec.PCM_FLOAT;
        }
    }

    /**
     * The id is the raw four-character tag and may carry a trailing space, as in "fmt ", so
     * comparisons trim it. The size excludes the 8-byte chunk header.
     */
    static class Chunk {
        String chunkId;
        long size;
    }

    public static MediaInfo2 readWithData(InputStream inStream, OutputStream byteBuf) {
        WavReader reader = new WavReader(inStream, byteBuf);
        return reader.parseDataChunk();
    }

    public static MediaInfo2 readWithFmt(InputStream inStream, OutputStream byteBuf) {
        WavReader reader = new WavReader(inStream, byteBuf);
        return reader.parseFmtChunk();
    }

    private boolean handleChunk(Chunk chunk) {
        boolean isWellFormed;
        int start = input.count;
        switch (chunk.chunkId.trim()) {
            case "fmt":
                isWellFormed = readFmtChunk(chunk);
                break;
            case "data":
                // The data body is not consumed, so the stream stays on its first byte.
                info.dataSize = chunk.size;
                return true;
            default:
                isWellFormed = chunkReader.skipBytes(input, chunk.size);
                break;
        }
        if (isWellFormed) {
            // Skipping whatever the handler left unread, plus the pad byte that follows an odd size,
            // keeps the stream on the next chunk header.
            // Reading past the padded size marks the chunk malformed.
            long remain = chunk.size + (chunk.size & 1) - (input.count - start);
            if (remain > 0) {
                isWellFormed = chunkReader.skipBytes(input, remain);
            } else if (remain < 0) {
                isWellFormed = false;
            }
        } else {
            ContentApplication.assertFail();
        }
        return isWellFormed;
    }

    // Position input stream at start of wanted chunk
    private boolean seekChunk(String targetChunkId) {

        // Caps the scan at 20 chunk headers.
        int countToSeekChunk = 20;
        while (countToSeekChunk > 0) {

            Chunk chunk = readChunkHeader();
            if (chunk == null) return false;
            // Every chunk before the target is consumed whole, so each pass starts on a header.
            if (!handleChunk(chunk)) return false;

            if (chunk.chunkId.trim().equals(targetChunkId)) {
                return true;
            }

            --countToSeekChunk;
        }

        return true;
    }

    private boolean readFmtChunk(Chunk fmtChnk) {
        boolean isWellFormed = true;

        int start = input.count;

        info.format = AudioFormats.FileFormat.WAV;
        int fmt = chunkReader.readUint16(input);
        info.codec = toFormatType(fmt);

        // 2 channels
        int channels = chunkReader.readUint16(input);
        info.channels = channels;

        // 4 sampling rate
        int sampleRate = (int)chunkReader.readUint32(input);
        info.sampleRate = sampleRate;

        // 4 byte rate
        chunkReader.readUint32(input);

        // block align
        // should equal: channels * (bits per sample) / 8
        chunkReader.readUint16(input);

        // 2 bits per sample (per channel)
        int bitsPerSample = chunkReader.readUint16(input);
        info.bitDepth = bitsPerSample;

        // read optional block for extended format
        long remain = fmtChnk.size - (input.count - start);
        if (remain == 0) {
            return true;
        }

        // handleChunk skips any extension bytes not read here, using the chunk size.
        int extSize = chunkReader.readUint16(input);
        // 65534: WAVE_FORMAT_EXTENSIBLE
        if (extSize > 0 && fmt == 65534) {
            readExtendedFmt();
        }

        return isWellFormed;
    }

    /**
     * Reads 2 + 4 + 2 + 14 = 22 bytes after the extension size field.
     */
    private void readExtendedFmt() {

        // valid bits per sample
        chunkReader.readUint16(input);

        // speaker position mask
        chunkReader.readUint32(input);

        // GUID, the first two bytes are the fmt field
        int fmt = chunkReader.readUint16(input);
        info.codec = toFormatType(fmt);

        // Read only to advance past the rest of the GUID.
        int[] gu_id4 = new int[14];
        chunkReader.readInts(input, 14, gu_id4, 0);
    }

    private boolean readRiffHeader() {

        // RIFF header
        String riff = chunkReader.readString(input, 4);
        // Only an empty read fails here.
        if (android.text.TextUtils.isEmpty(riff)) {
            // failed reading riff header
            return false;
        }

        // overall file size
        long bytesRemain = chunkReader.readUint32(input);
        if (bytesRemain < 1) {
            // bad file size header
            return false;
        }
        // The RIFF size excludes the 8 bytes of the id and the size field itself, so a stored 1000
        // gives a fileSize of 1008.
        info.fileSize = bytesRemain + 8;

        // format
        String format = chunkReader.readString(input, 4);
        if (android.text.TextUtils.isEmpty(format)) {
            // failed to read chunk format
            return false;
        }

        return true;
    }

    private Chunk readChunkHeader() {
        // chunk header
        String chnkId = chunkReader.readString(input, 4);

        // 4 chunk size, i.e. size of appChunkData, not including chunk header
        long chnkSize = chunkReader.readUint32(input);

        Chunk chnk = null;
        // An empty id or a zero size yields null, which ends the chunk scan in both callers.
        if (!android.text.TextUtils.isEmpty(chnkId) && chnkSize > 0) {
            chnk = new Chunk();
            chnk.chunkId = chnkId;
            chnk.size = chnkSize;
        }

        return chnk;
    }

    /**
     * Parses the wave file header up to the "data" chunk and returns
     * the result.
     * @return parsed metadata if the file appears to be wellFormed, or {@code null} if
     * it appears malformed.
     */
    public MediaInfo2 parseDataChunk() {

        if (!readRiffHeader()) {
            return null;
        }

        // Scan chunks to find "data" chunk
        if (!seekChunk("data")) {
            return null;
        }

        info.lossless = false;
        // This is the byte count read so far. Since the data body is left unread, it is the offset
        // of the first sample byte.
        info.flags = input.count;
        info.durationMs = durationMs(info);

        return info;
    }

    /**
     * Parses the wave file header up to the "fmt" chunk, plus the "data" chunk header if it
     * follows directly, and returns the result. If no data chunk header followed,
     * {@link MediaInfo2#dataSize} is left unset.
     * @return parsed metadata if the file appears to be wellFormed, or {@code null} if
     * it appears malformed.
     */
    public MediaInfo2 parseFmtChunk() {

        if (!readRiffHeader()) {
            return null;
        }

        // Scan chunks to find "fmt" chunk
        if (!seekChunk("fmt")) {
            return null;
        }

        // These 8 header bytes are consumed even when the next chunk is not "data"; the stream is
        // not rewound.
        Chunk peek = readChunkHeader();
        if (peek != null && peek.chunkId != null) {
            if (peek.chunkId.trim().equals("data")) {
                info.dataSize = peek.size;
            }
        }

        info.lossless = false;
        info.flags = input.count;
        info.durationMs = durationMs(info);

        return info;
    }
}
