/*
 * Immutable record of how many events were dropped and why. Both constructors are package-private,
 * so other code builds it through builder(). Each DropReason carries a fixed number code from 0 to
 * 6, which getNumber returns.
 */
package events;

import encoding.NumberedEnum;

public final class DroppedEvents {
    private static final DroppedEvents DEFAULT = new DroppedEvents.Builder().build();

    private final long eventsDropped;
    private final DroppedEvents.DropReason reason;

    DroppedEvents(long eventsDropped, DroppedEvents.DropReason reason) {
        this.eventsDropped = eventsDropped;
        this.reason = reason;
    }

    public static DroppedEvents.Builder builder() {
        return new DroppedEvents.Builder();
    }

    public long getEventsDropped() {
        return eventsDropped;
    }

    public DroppedEvents.DropReason getReason() {
        return reason;
    }

    public enum DropReason implements NumberedEnum {
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        /**
         * The code is stored explicitly instead of using the ordinal, so getNumber does not change
         * if the constants are reordered.
         */
        private final int code;

        DropReason(int code) {
            this.code = code;
        }

        @Override
        public int getNumber() {
            return this.code;
        }
    }

    public static final class Builder {
        /**
         * Unset fields build a record of zero dropped events with REASON_UNKNOWN, the same values
         * that DEFAULT holds.
         */
        private long eventsDropped = 0L;
        private DroppedEvents.DropReason reason = DroppedEvents.DropReason.REASON_UNKNOWN;

        Builder() {}

        public DroppedEvents build() {
            return new DroppedEvents(eventsDropped, reason);
        }

        /**
         * Each setter returns the builder so calls can be chained, for example
         * builder().setEventsDropped(3).setReason(CACHE_FULL).build().
         */
        public DroppedEvents.Builder setEventsDropped(long value) {
            eventsDropped = value;
            return this;
        }

        public DroppedEvents.Builder setReason(DroppedEvents.DropReason value) {
            reason = value;
            return this;
        }
    }
}
