/* Stand-in for org.fourthline.cling.registry.RegistryMaintainer: written for this app from its calls. */
package org.fourthline.cling.registry;

import java.util.logging.Logger;

/** Runs the registry's upkeep (expiry, subscription renewal) every interval until stopped. */
public class RegistryMaintainer implements Runnable {
    private static final Logger log = Logger.getLogger(RegistryMaintainer.class.getName());

    private final RegistryImpl registry;
    private final int sleepIntervalMillis;
    private volatile boolean stopped;
    /**
     * status belongs to this stub only; Cling's maintainer keeps just the stopped flag.
     */
    private volatile String status = "not started";

    public RegistryMaintainer(RegistryImpl registry, int sleepIntervalMillis) {
        this.registry = registry;
        this.sleepIntervalMillis = sleepIntervalMillis;
    }

    public void stop() {
        stopped = true;
        status = "stopped";
    }

    public boolean isStopped() {
        return stopped;
    }

    /** What the maintainer did last. */
    public String getStatus() {
        return status;
    }

    @Override
    public void run() {
        status = "running";
        while (!stopped) {
            try {
                registry.maintain();
                Thread.sleep(sleepIntervalMillis);
            } catch (InterruptedException e) {
                stopped = true;
                status = "interrupted";
            } catch (RuntimeException e) {
                log.warning("Registry maintenance failed: " + e);
                status = "failed: " + e;
            }
        }
    }
}
