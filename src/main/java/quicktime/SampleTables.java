/*
 * Working tables for sample-table parsing. There are six int arrays of 16384 entries and three of
 * 1024, plus counters and indexes that all start at zero. ParseContext creates one per context,
 * and the arrays never grow.
 */
package quicktime;

class SampleTables {
    int chunkCount = 0;
    int sampleIndex = 0;
    int timeIndex = 0;
    int keyframeIndex = 0;
    int trackId = 0;
    OffsetPair chunkOffsets = new OffsetPair();
    /**
     * Declared before the arrays because field initializers run in text order; placed after them,
     * capacity would still read 0 and all six arrays would be empty.
     */
    private int capacity = 0x4000;                    // = 16384
    int[] sampleOffsets = new int[capacity];
    int[] sampleSizes = new int[capacity];
    int[] sampleTimes = new int[capacity];
    int[] chunkSizes = new int[capacity];
    int[] syncSamples = new int[capacity];
    int[] durations = new int[capacity];
    int trackIndex = 0;
    int bufferPos = 0;
    int entryCount = 0;
    int dataOffset = 0;
    int sampleBase = 0;
    int firstChunk = 0;
    int lastChunk = 0;
    int chunkIndex = 0;
    int sampleIndexInChunk = 0;
    int mediaTimescale = 0;
    int sampleDescriptionIndex = 0;
    public int[] timeToSample = new int[0x400];  // = 1024
    public int[] sampleToChunk = new int[0x400];  // = 1024
    public int[] chunkToTrack = new int[0x400];  // = 1024
}
