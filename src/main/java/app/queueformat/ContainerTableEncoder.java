/*
 * Joins a common-state table (slot 0) and a context-state table (slot 1), both finished before
 * this call.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbContext.
 */
public abstract class ContainerTableEncoder {
  public static int writeContainerRecord(FlatBufferBuilder builder, int commonState, int contextState) { builder.startTable(2); builder.addOffset(1, contextState, 0); builder.addOffset(0, commonState, 0); return builder.endTable(); }
}
