/*
 * Measures running time in milliseconds as an accumulated total plus the span since the last
 * start, with startedAt set to -1 while stopped. The mutating methods and getElapsed hold lock, so
 * start and pause may be called from different threads.
 */
package app.upnp7;

/**
 * Timer to measure elapsed time.
 *
 */
public class ElapsedTimer {
    long startedAt = -1;
    long accumulated = 0;
    private final Object lock = new Object();

    /**
     * Caller must hold lock. While running, the live span is added; e.g. accumulated 5000 with a
     * start 2000 ms ago gives 7000.
     */
    private long currentElapsed() {
        long elapsed = this.accumulated;
        if (startedAt > 0) {
            elapsed += System.currentTimeMillis() - startedAt;
        }
        return elapsed;
    }

    public long getElapsed() {
        synchronized (lock) {
            return currentElapsed();
        }
    }

    public long getAccumulated() {
        return accumulated;
    }

    public void pause() {
        synchronized (lock) {
            if (startedAt != -1) {
                accumulated = currentElapsed();
                startedAt = -1;
            }
        }
    }

    public void reset() {
        synchronized (lock) {
            accumulated = 0;
            startedAt = -1;
        }
    }

    public void start() {
        synchronized (lock) {
            if (startedAt == -1) {
                startedAt = System.currentTimeMillis();
            }
        }
    }

    public void setElapsed(long elapsed) {
        synchronized (lock) {
            accumulated = elapsed;
            startedAt = -1;
        }
    }

    public void restartFrom(long elapsed) {
        synchronized (lock) {
            accumulated = elapsed;
            startedAt = System.currentTimeMillis();
        }
    }

}
