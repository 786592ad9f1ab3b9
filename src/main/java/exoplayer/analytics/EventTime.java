package exoplayer.analytics;

import h6.q0_2;

import z6.q_2;

/**
 * Information about the playback state at a corresponding event in the playback.
 */
public final class EventTime  {

  /**
   * Time, as returned by the clock, at which the event occurred.
   */
  public final long realtimeMs;
  /**
   * Timeline including the {@link #windowIndex}.
   */
  public final q0_2 timeline;
  /**
   * Window index in the {@link #timeline} this event belongs to.
   */
  public final int windowIndex;
  /**
   * Media period identifier for the media period this event belongs to, or null if the event
   * does not belong to a specific media period.
   */
  public final q_2.a_2 mediaPeriodId;
  /**
   * Position in the window or ad this event belongs to at the time of the event, in milliseconds.
   */
  public final long contentPositionMs;
  /**
   * Current playback position of the player at the time of the event, in milliseconds.
   */
  public final long currentPlaybackPositionMs;
  /**
   * Total buffered duration at the time of the event, in milliseconds.
   */
  public final long totalBufferedDurationMs;

  /**
   * Creates the event time.
   *
   * @param realtimeMs                Time, as returned by {@link p7.b_2#a()}, at which the
   *                                  event occurred.
   * @param timeline                  The timeline of the event.
   * @param windowIndex               Window index in the {@code timeline} this event belongs to.
   * @param mediaPeriodId             Media period identifier for the media period this event belongs to, or
   *                                  null if the event does not belong to a specific media period.
   * @param contentPositionMs         Position in the window or ad this event belongs to, in milliseconds.
   * @param currentPlaybackPositionMs Current playback position of the player, in milliseconds.
   * @param totalBufferedDurationMs   Total buffered duration, in milliseconds.
   */
  public EventTime(long realtimeMs, q0_2 timeline, int windowIndex,
                   q_2.a_2 mediaPeriodId, long contentPositionMs, long currentPlaybackPositionMs, long totalBufferedDurationMs) {
    // All fields are final and set only here. The timeline is stored by reference.
    this.realtimeMs = realtimeMs;
    this.timeline = timeline;
    // The index may lie outside the timeline, because the collector pairs an out-of-range window
    // index with the empty timeline q0_2.a.
    this.windowIndex = windowIndex;
    // Null whenever timeline.q() was true in the collector, even if a period id was passed in.
    this.mediaPeriodId = mediaPeriodId;
    // 0 for an ad that is not the player's current one, and for a non-current window when
    // timeline.q() is true.
    this.contentPositionMs = contentPositionMs;
    this.currentPlaybackPositionMs = currentPlaybackPositionMs;
    this.totalBufferedDurationMs = totalBufferedDurationMs;
  }
}
