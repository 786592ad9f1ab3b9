/*
 * Joins two strings created beforehand, collection id in slot 0 and referrer in slot 1.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbAudioTrackState; 0 leaves a string out.
 */
public abstract class TrackRefEncoder {
  public static int writeTrackRef(FlatBufferBuilder builder, int collectionId, int referrer) { builder.startTable(2); builder.addOffset(1, referrer, 0); builder.addOffset(0, collectionId, 0); return builder.endTable(); }
}
