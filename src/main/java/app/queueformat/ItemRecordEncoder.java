/*
 * Joins a common-state table (slot 0) and a track-state table (slot 1), both finished beforehand.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbAudioTrack.
 */
public abstract class ItemRecordEncoder {
  public static int writeRecord(FlatBufferBuilder builder, int commonState, int trackState) { builder.startTable(2); builder.addOffset(1, trackState, 0); builder.addOffset(0, commonState, 0); return builder.endTable(); }
}
