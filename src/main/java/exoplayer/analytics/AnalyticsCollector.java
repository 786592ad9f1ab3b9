/*
 * Mirrors the player's media periods in MediaPeriodQueue and, on each callback, builds an
 * EventTime stamped with the clock and with positions read from the player. Callbacks D, i, G, f
 * and h change the queue before building the time, so it reflects the new state, while
 * onSeekStarted and x build it first and change the queue after. Most other callbacks only pick a
 * record, the playing, reading, loading or last one, or the one named by a window index and period
 * id, and pass it through generateEventTimeForInfo or generateEventTimeForWindow, both of which
 * end in generateEventTime. The player must be non-null before any callback that builds a time,
 * because generateEventTime reads from it on every path.
 */
package exoplayer.analytics;

import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;

import h6.f0_2;
import h6.h0_2;
import h6.q0_2;

import j6.p_2;
import j6.x_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import k6.g_2;

import q7.f_2;
import q7.n_2;

import u6.d_2;

import z6.q_2;
import z6.z_2;

/**
 * Tracks the media period queue of a player to compute the time of its events.
 */
public class AnalyticsCollector
        implements h0_2.a_2,
        d_2,
        x_2,
        n_2,
        z_2,
        o7.d_2.a_2,
        f_2,
        p_2 {
    // Nothing adds to this set; a listener in it would make the event methods throw.
    private final CopyOnWriteArraySet listeners;
    /**
     * Its a() value becomes realtimeMs of every EventTime built here.
     */
    private final p7.b_2 clock;
    /**
     * Out-argument reused by timeline.m in generateEventTime so no object is allocated per event;
     * building times on two threads at once would share it.
     */
    private final q0_2.c_2 window;
    /**
     * Holds the playing, reading, loading and last records; only the callbacks and
     * releaseAllMediaPeriods below change it.
     */
    private final MediaPeriodQueue mediaPeriodQueue;
    /**
     * Not final, and left null when the constructor gets null; generateEventTime calls it without
     * a null check.
     */
    private h0_2 player;

    /**
     * Creates an analytics collector for the specified player.
     *
     * @param player A {@link h0_2}, or null.
     * @param clock  A {@link p7.b_2} to use for generating timestamps.
     */
    protected AnalyticsCollector(h0_2 player, p7.b_2 clock) {
        if (player != null)
            this.player = player;
        this.clock = (p7.b_2) p7.a_2.e(clock);
        listeners = new CopyOnWriteArraySet();
        mediaPeriodQueue = new MediaPeriodQueue();
        window = new q0_2.c_2();
    }

    // Internal methods.
    protected EventTime generateEventTime(q0_2 timeline, int windowIndex, q_2.a_2 mediaPeriodId) {
        // When q() is true the id is dropped, so the event carries no period and the b() branch
        // below cannot run.
        if (timeline.q())
            mediaPeriodId = null;

        long realtimeMs = clock.a();
        q0_2 currentTimeline = this.player.h();
        // Reference comparison: only the very object returned by player.h() counts, together with
        // a windowIndex equal to player.e().
        boolean isInCurrentWindow = timeline == currentTimeline && windowIndex == this.player.e();

        long contentPositionMs = 0;

        // Case order: an id whose b() is true takes player.i() only if the window is current and
        // player.g() and player.d() equal the id's b and c fields, else 0; otherwise a current
        // window takes player.f(); another window reads its value through timeline.m; anything
        // left, such as a timeline whose q() is true, stays 0.
        if (mediaPeriodId != null && mediaPeriodId.b()) {
            boolean isCurrentAdInCurrentWindow =
                    isInCurrentWindow && player.g() == mediaPeriodId.b && player.d() == mediaPeriodId.c;
            contentPositionMs = isCurrentAdInCurrentWindow ? player.i() : 0;
        } else if (isInCurrentWindow) {
            contentPositionMs = player.f();
        } else if (!timeline.q()) {
            contentPositionMs = timeline.m(windowIndex, window).a();
        }

        // The last two values are read from the player the same way on every path, independent of
        // timeline, windowIndex and mediaPeriodId.
        return new EventTime(
                realtimeMs,
                timeline,
                windowIndex,
                mediaPeriodId,
                contentPositionMs,
                player.i(),
                player.a());
    }

    private EventTime generateEventTimeForInfo(MediaPeriodInfo mediaPeriodInfo) {
        p7.a_2.e(this.player);
        // A null record falls back to the one queued period found in window player.e(); if none or
        // several match, the event gets no period and uses player.h(), or q0_2.a when the index is
        // not below p().
        if (mediaPeriodInfo == null) {
            int windowIndex = this.player.e();
            MediaPeriodInfo lastPeriodInfo = mediaPeriodQueue.findPeriodByWindowIndex(windowIndex);
            if (lastPeriodInfo != null) {
                mediaPeriodInfo = lastPeriodInfo;
            } else {
                q0_2 timeline = this.player.h();
                // With p() of 3, index 3 gives q0_2.a while index 2 keeps player.h().
                boolean windowIsInTimeline = windowIndex < timeline.p();
                return generateEventTime(windowIsInTimeline ? timeline : q0_2.a, windowIndex, null);
            }
        }
        return generateEventTime(
                mediaPeriodInfo.timeline, mediaPeriodInfo.windowIndex, mediaPeriodInfo.mediaPeriodId);
    }

    private EventTime generateEventTimeForWindow(int windowIndex, q_2.a_2 mediaPeriodId) {
        p7.a_2.e(this.player);
        // A known id reuses its stored timeline and window, ignoring the windowIndex argument; an
        // unknown id keeps the id but pairs it with q0_2.a and the given index.
        if (mediaPeriodId != null) {
            MediaPeriodInfo info = mediaPeriodQueue.getPeriodInfo(mediaPeriodId);
            return info != null
                    ? generateEventTimeForInfo(info)
                    : generateEventTime(q0_2.a, windowIndex, mediaPeriodId);
        }
        // Without an id the same p() bound check as in generateEventTimeForInfo picks the
        // timeline.
        q0_2 timeline = this.player.h();
        boolean windowIsInTimeline = windowIndex < timeline.p();
        return generateEventTime(windowIsInTimeline ? timeline : q0_2.a, windowIndex, null);
    }

    private EventTime generatePlayingInfo() {
        return generateEventTimeForInfo(mediaPeriodQueue.getPlayingPeriod());
    }

    private EventTime generateLastInfo() {
        return generateEventTimeForInfo(mediaPeriodQueue.getLastPeriod());
    }

    /**
     * getLoadingPeriod returns null during a pending seek or while the queue's timeline has q()
     * true, so such events take the fallback in generateEventTimeForInfo.
     */
    private EventTime generateLoadingInfo() {
        return generateEventTimeForInfo(mediaPeriodQueue.getLoadingPeriod());
    }

    private EventTime generateReadingInfo() {
        return generateEventTimeForInfo(mediaPeriodQueue.getReadingPeriod());
    }

    @Override
    public final void s(boolean playWhenReady, int playbackState) {
        // s, b, e, G, r, f, o, E and v all stamp with the loading record.
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void b(f0_2 playbackParameters) {
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void e(boolean isLoading) {
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void G(q0_2 timeline, Object manifest, int reason) {
        // Rebinding the queue first lets the loading record refer to the new timeline.
        mediaPeriodQueue.onTimelineChanged(timeline);
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void r(TrackGroupArray trackGroups, n7.g_2 trackSelections) {
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void a(int playbackState) {
        // a, k, j, c, g, z, n, y, C and B stamp with the reading record, which i sets and
        // removePeriod or onTimelineChanged may replace.
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void f(int reason) {
        // The playing record moves to the queue head before the time is built.
        mediaPeriodQueue.onPositionDiscontinuity(reason);
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void F(h6.g_2 error) {
        // error.k equal to 0 selects the most recently enqueued record; any other value selects
        // the loading record.
        EventTime eventTime = error.k == 0 ? generateLastInfo() : generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void w() {}

    @Override
    public final void k(Surface surface) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public void j(float volume) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void c(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : this.listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void m(int bufferSizeMs, long bufferAddress, long clockMs) {
        // m stamps with the most recently enqueued record rather than the reading one.
        EventTime eventTime = generateLastInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void g(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void l(g_2 counters) {
        // l, u and q stamp with the playing record.
        EventTime eventTime = generatePlayingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void z(Format format) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void u(g_2 counters) {
        EventTime eventTime = generatePlayingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void h() {
        // Acts only after onSeekStarted set the flag; clearing it first lets getLoadingPeriod
        // return the queue head again for this event.
        if (mediaPeriodQueue.isLoading()) {
            mediaPeriodQueue.onLoadingFinished();
            EventTime eventTime = generateLoadingInfo();
            for (Object listener : listeners) {
                android.support.v4.media.a_2.a(listener);
                throw null;
            }
        }
    }

    @Override
    public final void q(int windowIndex, long positionMs) {
        EventTime eventTime = generatePlayingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    public final void onSeekStarted() {
        // A second seek before h() is ignored; the time is built before the flag is set because
        // getLoadingPeriod returns null once isLoading is true.
        if (!mediaPeriodQueue.isLoading()) {
            EventTime eventTime = generateLoadingInfo();
            mediaPeriodQueue.onSeekStarted();
            for (Object listener : listeners) {
                android.support.v4.media.a_2.a(listener);
                throw null;
            }
        }
    }

    @Override
    public final void n(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void y(Format format) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void o(Metadata metadata) {
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void H(int windowIndex, q_2.a_2 mediaPeriodId, z_2.b_2 loadEventInfo, z_2.c_2 mediaLoadData) {
        // H, d, p, t and A stamp with the record named by windowIndex and mediaPeriodId rather
        // than a queue position.
        EventTime eventTime = generateEventTimeForWindow(windowIndex, mediaPeriodId);
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void d(int windowIndex, q_2.a_2 mediaPeriodId, z_2.b_2 loadEventInfo, z_2.c_2 mediaLoadData) {
        EventTime eventTime = generateEventTimeForWindow(windowIndex, mediaPeriodId);
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void p(int windowIndex, q_2.a_2 mediaPeriodId, z_2.b_2 loadEventInfo, z_2.c_2 mediaLoadData) {
        EventTime eventTime = generateEventTimeForWindow(windowIndex, mediaPeriodId);
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void t(
            int windowIndex,
            q_2.a_2 mediaPeriodId,
            z_2.b_2 loadEventInfo,
            z_2.c_2 mediaLoadData,
            IOException error,
            boolean wasCanceled) {
        EventTime eventTime = generateEventTimeForWindow(windowIndex, mediaPeriodId);
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void D(int windowIndex, q_2.a_2 mediaPeriodId) {
        // Enqueuing first lets generateEventTimeForWindow find the id in periodByMediaId and use
        // the stored record.
        mediaPeriodQueue.enqueueNextPeriod(windowIndex, mediaPeriodId);
        EventTime eventTime = generateEventTimeForWindow(windowIndex, mediaPeriodId);
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void i(int windowIndex, q_2.a_2 mediaPeriodId) {
        // readingPeriod is set before the time is built; an id not in the queue sets it to null.
        mediaPeriodQueue.onReadingStarted(mediaPeriodId);
        EventTime eventTime = generateEventTimeForWindow(windowIndex, mediaPeriodId);
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public void C(int windowIndex, int droppedEvents) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void B(int windowIndex, long mediaStartTimeMs, long mediaEndTimeMs) {
        EventTime eventTime = generateReadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void E(g_2 counters) {
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void v(g_2 counters) {
        EventTime eventTime = generateLoadingInfo();
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void A(int windowIndex, q_2.a_2 mediaPeriodId, z_2.c_2 mediaLoadData) {
        EventTime eventTime = generateEventTimeForWindow(windowIndex, mediaPeriodId);
        for (Object listener : listeners) {
            android.support.v4.media.a_2.a(listener);
            throw null;
        }
    }

    @Override
    public final void x(int windowIndex, q_2.a_2 mediaPeriodId) {
        // Built before removePeriod so the id still maps to its stored record; for an id not in
        // the queue, removePeriod returns false and changes nothing.
        EventTime eventTime = generateEventTimeForWindow(windowIndex, mediaPeriodId);
        if (mediaPeriodQueue.removePeriod(mediaPeriodId)) {
            for (Object listener : listeners) {
                android.support.v4.media.a_2.a(listener);
                throw null;
            }
        }
    }

    public final void releaseAllMediaPeriods() {
        // Copy first, since x() removes entries from the queue.
        for (MediaPeriodInfo info : new ArrayList<MediaPeriodInfo>(mediaPeriodQueue.queue)) {
            // Each x call removes one record; if it was the reading one, readingPeriod moves to
            // the next head.
            x(info.windowIndex, info.mediaPeriodId);
        }
    }

    /**
     * Contains information about the current media period queue and which media period holds the
     * current loading and reading positions, as well as the currently playing media period.
     */
    private static final class MediaPeriodQueue {

        /**
         * Records in enqueue order; index 0 serves as playing and loading record, the last index
         * as the last period.
         */
        private final ArrayList queue = new ArrayList();
        /**
         * Maps each queued id to the same object held in queue; onTimelineChanged replaces both
         * with one new object.
         */
        private final HashMap periodByMediaId = new HashMap();
        /**
         * Out-argument for timeline.f, reused so lookups do not allocate.
         */
        private final q0_2.b_2 tempPeriod = new q0_2.b_2();

        /**
         * Starts as q0_2.a and is replaced only by onTimelineChanged.
         */
        private q0_2 timeline;
        /**
         * Set only by updatePlayingPeriod, which leaves it as is when the queue is empty, so it
         * can still point at a removed record.
         */
        private MediaPeriodInfo playingPeriod;
        private MediaPeriodInfo readingPeriod;
        /**
         * True from onSeekStarted until onLoadingFinished.
         */
        private boolean isLoading;

        public MediaPeriodQueue() {
            timeline = q0_2.a;
        }

        /**
         * Returns the media period info of the currently playing media period in the queue.
         */
        public MediaPeriodInfo getPlayingPeriod() {
            return playingPeriod;
        }

        public MediaPeriodInfo getLastPeriod() {
            // Null when empty; otherwise the most recently enqueued record.
            return queue.isEmpty() ? null : (MediaPeriodInfo) queue.get(queue.size() - 1);
        }

        public MediaPeriodInfo getPeriodInfo(q_2.a_2 mediaPeriodId) {
            // Null for an id never enqueued or already removed.
            return (MediaPeriodInfo) periodByMediaId.get(mediaPeriodId);
        }

        /**
         * Returns the media period info of the currently loading media period in the queue.
         */
        public MediaPeriodInfo getLoadingPeriod() {
            // Null when the queue is empty, the timeline's q() is true or a seek is pending;
            // otherwise the head.
            return queue.isEmpty() || timeline.q() || isLoading ? null : (MediaPeriodInfo) queue.get(0);
        }

        /**
         * Returns the media period info of the currently reading media period in the queue.
         */
        public MediaPeriodInfo getReadingPeriod() {
            return readingPeriod;
        }

        public boolean isLoading() {
            return isLoading;
        }

        /**
         * Enqueues a media period info with the specified media period id and window index.
         *
         * @param windowIndex   The window index to which the media period belongs.
         * @param mediaPeriodId The media period id of the media period.
         */
        public void enqueueNextPeriod(int windowIndex, q_2.a_2 mediaPeriodId) {
            // When timeline.b on the id's a field gives -1, the record is bound to q0_2.a; a later
            // onTimelineChanged may rebind it.
            boolean containsTimeline = timeline.b(mediaPeriodId.a) != -1;
            MediaPeriodInfo mediaPeriodInfo =
                    new MediaPeriodInfo(mediaPeriodId, containsTimeline ? timeline : q0_2.a, windowIndex);
            queue.add(mediaPeriodInfo);
            periodByMediaId.put(mediaPeriodId, mediaPeriodInfo);
            // Only the first record enqueued into a timeline whose q() is false becomes playing at
            // once; later ones wait for f, h or G to call updatePlayingPeriod.
            if (queue.size() == 1 && !timeline.q()) {
                updatePlayingPeriod();
            }
        }

        public boolean removePeriod(q_2.a_2 mediaPeriodId) {
            MediaPeriodInfo info = (MediaPeriodInfo) periodByMediaId.remove(mediaPeriodId);
            if (info == null) {
                return false;
            }
            queue.remove(info);
            // Removing the reading record moves reading to the new head, or null when the queue is
            // now empty; removing any other record leaves it.
            if (readingPeriod != null && mediaPeriodId.equals(readingPeriod.mediaPeriodId)) {
                readingPeriod = !queue.isEmpty() ? (MediaPeriodInfo) queue.get(0) : null;
            }
            return true;
        }

        public void onPositionDiscontinuity(int positionDiscontinuityReason) {
            updatePlayingPeriod();
        }

        public void onReadingStarted(q_2.a_2 mediaPeriodId) {
            readingPeriod = (MediaPeriodInfo) periodByMediaId.get(mediaPeriodId);
        }

        public void onLoadingFinished() {
            isLoading = false;
            updatePlayingPeriod();
        }

        public void onSeekStarted() {
            isLoading = true;
        }

        /**
         * Updates the queue with a new timeline.
         */
        @SuppressWarnings("ReferenceEquality")
        public void onTimelineChanged(q0_2 timeline) {
            // Records are rebound in place; each id keeps its key but maps to the new object, so
            // map and queue stay identical.
            for (int i = 0; i < queue.size(); i++) {
                MediaPeriodInfo newMediaPeriodInfo =
                        resolvePeriodTimeline((MediaPeriodInfo) queue.get(i), timeline);
                queue.set(i, newMediaPeriodInfo);
                periodByMediaId.put(newMediaPeriodInfo.mediaPeriodId, newMediaPeriodInfo);
            }
            if (readingPeriod != null) {
                readingPeriod = resolvePeriodTimeline(readingPeriod, timeline);
            }
            // Stored after rebinding; updatePlayingPeriod then points playingPeriod at the rebound
            // head instead of the old record.
            this.timeline = timeline;
            updatePlayingPeriod();
        }

        private void updatePlayingPeriod() {
            if (!queue.isEmpty()) {
                playingPeriod = (MediaPeriodInfo) queue.get(0);
            }
        }

        /**
         * Returns the info bound to the window of its period in the new timeline, or the info
         * itself if the period is not in that timeline.
         */
        private MediaPeriodInfo resolvePeriodTimeline(MediaPeriodInfo info, q0_2 newTimeline) {
            // A period missing from the new timeline (-1) keeps its old record and timeline;
            // otherwise its window index is read from f(periodIndex, tempPeriod).c.
            int periodIndex = newTimeline.b(info.mediaPeriodId.a);
            if (periodIndex == -1) {
                return info;
            }

            int windowIndex = newTimeline.f(periodIndex, tempPeriod).c;
            return new MediaPeriodInfo(info.mediaPeriodId, newTimeline, windowIndex);
        }

        public MediaPeriodInfo findPeriodByWindowIndex(int windowIndex) {
            MediaPeriodInfo foundMediaPeriodInfo = null;
            // Every record is checked against the queue's current timeline, not its own. Records A
            // and B both in window 1 give null, only A gives A, none gives null.
            for (int i = 0; i < queue.size(); i++) {
                MediaPeriodInfo mediaPeriodInfo = (MediaPeriodInfo) queue.get(i);
                int periodIndex = timeline.b(mediaPeriodInfo.mediaPeriodId.a);
                if (periodIndex != -1
                        && timeline.f(periodIndex, tempPeriod).c == windowIndex) {
                    if (foundMediaPeriodInfo != null) {
                        // Ambiguous window index match.
                        return null;
                    }
                    foundMediaPeriodInfo = mediaPeriodInfo;
                }
            }
            return foundMediaPeriodInfo;
        }
    }

    /**
     * A media period id with the timeline and window index it belongs to.
     */
    private static final class MediaPeriodInfo {

        /**
         * The media period id of the media period this info refers to.
         */
        public final q_2.a_2 mediaPeriodId;
        /**
         * The timeline of the media period the info refers to.
         */
        public final q0_2 timeline;
        /**
         * The window index of the timeline the info refers to.
         */
        public final int windowIndex;

        /**
         * Creates a new media period info.
         *
         * @param mediaPeriodId The media period id of the timeline and period index the media period
         *                      corresponds to.
         * @param timeline      The timeline the media period belongs to.
         * @param windowIndex   The index of the window in the timeline.
         */
        public MediaPeriodInfo(q_2.a_2 mediaPeriodId, q0_2 timeline, int windowIndex) {
            // Fields are final, so a timeline change creates a new record; with no equals defined,
            // queue.remove in removePeriod matches this exact object.
            this.mediaPeriodId = mediaPeriodId;
            this.timeline = timeline;
            this.windowIndex = windowIndex;
        }
    }

    /**
     * Factory for creating {@link AnalyticsCollector} instances.
     */
    public static class Factory {

        /**
         * Creates an analytics collector for the specified player.
         */
        public AnalyticsCollector createAnalyticsCollector(
                h0_2 player, p7.b_2 clock) {
            // Lets code outside exoplayer.analytics get a collector without subclassing, since the
            // constructor is protected.
            return new AnalyticsCollector(player, clock);
        }
    }
}
