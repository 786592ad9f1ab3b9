/*
 * Plain record of three int fields for one chunk entry, held in MovieInfo.chunks.
 */
package quicktime;

public class ChunkEntry {
    int chunkNumber;
    int samplesPerChunk;
    int sampleDescriptionId;
}
