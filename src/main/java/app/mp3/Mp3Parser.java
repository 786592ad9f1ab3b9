package app.mp3;

import static app.ContentApplication.assertFailWithCause;
import static app.util.ByteUtils.bytesToLong;
import static app.util.ByteUtils.indexOfSequence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import app.ContentApplication;
import app.util.Logger2;
import app.util.StringUtils;
import valnoria.BinaryReader;
import valnoria.TeeStreamReader;

public class Mp3Parser {
  private static final String LOG_TAG = "";
  private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

  public static class Mp3Info {
    public int versionIndex;
    public int layerIndex;

    public int bitrateMode = 0;
    public int bitrate = -2;
    public int sampleRate = -2;
    public int channelCount = -2;
    public long sampleCount = -2;
    public long paddingStart = 0;
    public long paddingEnd = 0;
    public boolean failed = false;
  }

  private Mp3Info info = new Mp3Info();
  private TeeStreamReader input;
  private BinaryReader reader = new BinaryReader();


  private Mp3Info readFrames() throws IOException {

    while(true) {
      byte [] hdr = new byte[4];

      int numRead = reader.readBytes(input, 4, hdr, 0);
      if(numRead != 4) { // * bail
        break;
      }

      // ID3v2 tag
      if (hdr[0] == 'I' && hdr[1] == 'D' && hdr[2] == '3') {
        readId3Tag(hdr);
      }

      else if ((hdr[0] & 255) == 255 && (hdr[1] & 0xE0) == 0xE0) {
        processAudioFrame2(hdr);
        // only the first audio frame is examined
        break;
      }

      else {
        // Unknown element type.. abort.
        if(debugEnabled) Logger2.d(LOG_TAG, "Unknown chunk type: aborting");
        break;
      }
    }

    return info;
  }


  private long readXingFrameCount(byte[] arr) {
    int index = indexOfSequence(arr, new byte[] {'X', 'i', 'n', 'g'});
    if(index < 0) {
      index = indexOfSequence(arr, new byte[] {'I', 'n', 'f', 'o'});
    }

    if(index < 0) {
      if(debugEnabled) Logger2.d(LOG_TAG, "Missing Xing and/or Info labels");
      return 0;
    }

    index += 8; // skip to the length value

    if(arr.length < index + 4) {
      if(debugEnabled) Logger2.d(LOG_TAG, "Array too short to get frame count");
      return 0;
    }

    // read next 4 bytes as unsigned int (MPEG spec refers to this as a uimsbf)
    long num = bytesToLong(arr, index, 4);
    return num;
  }


  private void readLameTag(byte[] arr) {
    // Read the removed start delay info from the Lame Xing tag
    int lameHdrIndex = indexOfSequence(arr, new byte[] {'L', 'A', 'M', 'E'});
    if(lameHdrIndex < 0) {
      lameHdrIndex = indexOfSequence(arr, new byte[] {'L', 'a', 'v', 'f'});
    }
    if(lameHdrIndex < 0) {
      if(debugEnabled) Logger2.d(LOG_TAG, "Missing LAME and/or Lavf labels");
      return;
    }

    // Once we have the index, skip over version number (Lame/Lavf + 4 char long text = 8 or 9 bytes)
    lameHdrIndex += 9;

    //Bit rate derivation
    if(arr.length < lameHdrIndex + 1) {
      if(debugEnabled) Logger2.d(LOG_TAG, "  arr too short to get bitrate method");
      return;
    }

    int flags = arr[lameHdrIndex] & 0xff;
    switch(flags) {
    default:
      info.bitrateMode = 0;
      break;

    case 1:
    case 8:
      info.bitrateMode = 3;
      break;

    case 2:
    case 9:
      info.bitrateMode = 5;
      break;

    case 3:
    case 4:
    case 5:
    case 6:
      info.bitrateMode = 4;
      break;
    }

    // Nominal bitrate
    lameHdrIndex += 11;
    if(arr.length < lameHdrIndex + 1) {
      if(debugEnabled) Logger2.d(LOG_TAG, "  arr too short to get bitrate");
      return;
    }

    int btr = arr[lameHdrIndex] & 0xff;
    if(btr > 0) {
      if(btr == 0xff) btr = 320; // max representable by mp3 format
      info.bitrate = btr;
    }

    // Keep going to get start and end padding
    lameHdrIndex += 1;

    if(arr.length < lameHdrIndex + 3) {
      if(debugEnabled) Logger2.d(LOG_TAG, "  arr too short to get padding counts");
      return;
    }

    info.paddingStart = ((arr[lameHdrIndex] & 0xff) << 4) | ((arr[lameHdrIndex+1] & 0xf0) >>> 4);
    if(debugEnabled) Logger2.i(LOG_TAG, "  numFrontPaddingSamples=" + info.paddingStart);

    info.paddingEnd = ((arr[lameHdrIndex+1] & 0x0f) << 8) | (arr[lameHdrIndex+2] & 0xff);
    if(debugEnabled) Logger2.i(LOG_TAG, "  numEndPaddingSamples=" + info.paddingEnd);
  }


  private void processAudioFrame2(byte [] header) throws IOException {

    if(debugEnabled) Logger2.i(LOG_TAG, "processAudioFrame()");

    // AAAAAAAA AAABBCCD EEEEFFGH IIJJKLMM
    // 11 - Version ID        (2 bits)
    // 13 - Layer             (2 bits)
    // 15 - Protection bit    (1 bit)
    // 16 - Bitrate index     (4 bits)
    // 20 - Sample rate index (2 bits)
    // 22 - Padding bit       (1 bit)
    // 23 - Private           (1 bit)
    // 24 - Channel mode      (2 bits)
    // 26 - Mode extension    (2 bits)
    // 28 - Copyright         (1 bit)
    // 29 - Original/copy     (1 bit)
    // 30 - Emphasis          (2 bits)

    // Note: above offsets include 11 bits for the SYNC word

    info.versionIndex = (int)reader.readBits(header, 11, 2);
    info.layerIndex = (int)reader.readBits(header, 13, 2);

    int sampleRate = (int)reader.readBits(header, 20, 2);
    info.sampleRate = MpegTables.getSampleRate(info.versionIndex, sampleRate);
    if(debugEnabled) Logger2.i(LOG_TAG, "  sampleRate=" + info.sampleRate);

    // Map the channel mode to a channel count
    int channelMode = (int)reader.readBits(header, 24, 2);
    info.channelCount = MpegTables.channelCounts[channelMode];
    if(debugEnabled) Logger2.i(LOG_TAG, "  numChannels=" + info.channelCount);


    // Only compute the sample count if it wasn't already read from the ID3 tag
    if(info.sampleCount > 0) return;

    byte [] xingFrame = new byte[512];

    int numRead = reader.readBytes(input, xingFrame.length, xingFrame, 0);
    if(numRead < xingFrame.length) {
      xingFrame = Arrays.copyOf(xingFrame, numRead);
    }



    long numFrames = readXingFrameCount(xingFrame);
    if(numFrames > 0) {
      int numSamples = MpegTables.getSamplesPerFrame(info.versionIndex, info.layerIndex);
      info.sampleCount = numSamples * numFrames;

      if(debugEnabled) Logger2.i(LOG_TAG, "  numSamples in file=" + info.sampleCount);

      readLameTag(xingFrame);

      info.sampleCount -= info.paddingStart + info.paddingEnd;

      if(debugEnabled) Logger2.i(LOG_TAG, "  numSamples track=" + info.sampleCount);
    }
  }


  private void readId3Tag(byte[] hdr) throws IOException {
    if(debugEnabled) Logger2.i(LOG_TAG, "");

    byte versionMajor = hdr[3];

    byte[] id32hdr = new byte[6];
    int numRead = reader.readBytes(input, 6, id32hdr, 0);
    if (numRead != 6) {
      if(debugEnabled) Logger2.i(LOG_TAG, "  Failed to read remaing ID3 header bytes");
      return;
    }


    long tagLen = (((long) id32hdr[5]) |
        ((long) id32hdr[4]) << 7 |
        ((long) id32hdr[3]) << 14 |
        ((long) id32hdr[2]) << 21);


    long toSkip = Math.min(tagLen, 2048);
    tagLen -= toSkip;

    byte[] tmp = new byte[(int) toSkip];

    numRead = reader.readBytes(input, (int) toSkip, tmp, 0);
    if (numRead != toSkip) {
      if(debugEnabled) Logger2.i(LOG_TAG, "  Failed to read remaining ID3 tag bytes: size=" + toSkip);
      return;
    }

    // Look for encoder info stored as text in the tag
    int index = indexOfSequence(tmp, new byte[] {'i', 'T', 'u', 'n', 'S', 'M', 'P', 'B'});
    if(index > 0) {
      // Read the start/end padding and the number of samples
      if (tmp.length > index + 37 + 16) {
        String strPadIn = new String(tmp, index + 19, 8);
        info.paddingStart = StringUtils.parseHexLong(strPadIn, 0);
        String strPadOut = new String(tmp, index + 28, 8);
        info.paddingEnd = StringUtils.parseHexLong(strPadOut, 0);

        String strSampCount = new String(tmp, index + 37, 16);
        info.sampleCount = StringUtils.parseHexLong(strSampCount, -2);
      }
    }
    reader.skipBytes(input, tagLen);
  }


  public Mp3Info parse(InputStream is)
  {
    input = new TeeStreamReader(is, null, null);
    try {
      readFrames();
    }
    catch(IOException ex) {
      Logger2.error(LOG_TAG, "Error parsing MP3: " + ex.toString());
      assertFailWithCause(ex);
      info.failed = true;
    }

    return info;
  }
}
