/*
 * Lookup tables for MPEG audio frame headers, indexed by the raw bit fields that a header parser
 * extracts. Version index 3, 2 and 0 select the MPEG-1, MPEG-2 and MPEG-2.5 rows. Index 1 is
 * reserved and, like an index past the end of a table, makes the getters call assertFail and
 * return 0.
 */
package app.mp3;

import static app.ContentApplication.assertFail;

public abstract class MpegTables {
  /**
   * Indexed directly by the 2-bit version field, so position 1 is the reserved value.
   */
  public static final String[] mpegVersionNames = {
      "MPEG-2.5", "MPEG-RESERVED", "MPEG-2", "MPEG-1"
  };

  public static final String [] layerNames = {
      "Layer Reserved", "Layer 3", "Layer 2", "Layer 1"
  };

  // Channel count by channel mode: stereo, joint stereo, dual channel, mono.
  public static final int [] channelCounts = {
      2, 2, 2, 1
  };

  static final int[] bitratesLayer1Mpeg1 = {
  };

  static final int[] bitratesLayer2Mpeg1= {
  };

  static final int[] bitratesLayer3Mpeg1 = {
  };

  static final int [] bitratesLayer1Mpeg2 = {
  };

  static final int [] bitratesLayer2Mpeg2 = {
  };

  static final int [] sampleRatesMpeg1 = {
      44100, 48000, 32000
  };

  static final int [] sampleRatesMpeg2 = {
      22050, 24000, 16000
  };

  static final int [] sampleRatesMpeg25 = {
      11025, 12000, 8000
  };

  // Samples per frame by layer index (reserved, layer 3, layer 2, layer 1).
  static final int [] samplesPerFrameMpeg1 = {
      0, 1152, 1152, 384
  };

  static final int [] samplesPerFrameMpeg2 = {
      0, 576, 1152, 384
  };

  static final int [] samplesPerFrameMpeg25 = {
      0, 576, 1152, 384
  };


  /**
   * Index 0 is the reserved layer and maps to 0. For example, version 3 with layer 1 (Layer 3)
   * gives 1152, and version 2 with layer 1 gives 576. Only the upper bound of layerIndex is
   * checked.
   */
  public static int getSamplesPerFrame(int mpegVersionIndex, int layerIndex) {
    if(layerIndex >= samplesPerFrameMpeg1.length) {
      assertFail();
      return 0;
    }

    switch(mpegVersionIndex) {
    case 3: /* MPEG 1 */
      return samplesPerFrameMpeg1[layerIndex];

    case 2: /* MPEG 2 */
      return samplesPerFrameMpeg2[layerIndex];

    case 0: /* MPEG 2.5 */
      return samplesPerFrameMpeg25[layerIndex];

    default:
      assertFail();
      return 0;
    }
  }

  /**
   * Sample-rate index 3 is past the three-entry tables and is rejected by the length check. For
   * example, version 3 with index 1 gives 48000, and version 0 with index 2 gives 8000.
   */
  public static int getSampleRate(int mpegVersionIndex, int sampleRateIndex) {
    if(sampleRateIndex >= sampleRatesMpeg1.length) {
      assertFail();
      return 0;
    }

    switch(mpegVersionIndex) {
    case 3: /* MPEG1 */
      return sampleRatesMpeg1[sampleRateIndex];

    case 2: /* MPEG2 */
      return sampleRatesMpeg2[sampleRateIndex];

    case 0: /* MPEG2.5 */
      return sampleRatesMpeg25[sampleRateIndex];

    default:
      assertFail();
      return 0;
    }
  }
}
