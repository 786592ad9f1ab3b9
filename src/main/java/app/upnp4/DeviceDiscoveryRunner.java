/*
 * Runs one burst of device discovery on its own thread. start spawns a thread that calls
 * runDiscoveryLoop. The loop queues one background discovery or ping task, then sends timed search
 * requests until the device registry grows, a stop is requested or six rounds pass, and ends with
 * one more content directory search. The running, searching and stopRequested flags are volatile
 * because the calling thread, the loop thread and the background task all read them.
 */
package app.upnp4;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpService;

import app.ContentApplication;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.ThreadUtils;

public class DeviceDiscoveryRunner {

    private static final String TAG = Logger2.getTag(DeviceDiscoveryRunner.class);

    private final AndroidUpnpService upnpService;

    /**
     * running is true while runDiscoveryLoop executes, and searching is true while the background
     * task is discovering or pinging.
     */
    private volatile boolean running = false;
    private volatile boolean searching = false;
    /**
     * Not reset between loops, so the every-third-time searchAll rhythm carries over from one run
     * to the next.
     */
    protected int cycleCount = 0;
    /**
     * Nothing in this class clears it. Once set, later runs skip the background task, the loop and
     * the final search.
     */
    private volatile boolean stopRequested = false;

    public DeviceDiscoveryRunner(AndroidUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public void requestStop() {
        stopRequested = true;
    }

    public void start() {
        // start does nothing while a loop is marked running.
        if (!running) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runDiscoveryLoop();
                }
            }).start();
        }
    }

    protected void runDiscoveryLoop() {
        // The loop sleeps between rounds, so it has to stay off the main thread.
        ThreadUtils.assertNotMainThread();
        running = true;
        try {
            // The task is queued only when no search is in progress. It checks both flags again
            // when it actually runs.
            if (!searching) {
                ThreadUtils.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (!searching && !stopRequested) {
                            try {
                                Context context = ContentApplication.getAppContext();
                                // Set before the work starts and cleared in finally, so a throwing
                                // discovery call cannot leave it stuck at true.
                                searching = true;

                                boolean isUpnpEnabled = DescriptorSettings.isUpnpEnabledForApp();
                                if (isUpnpEnabled) {
                                    UpnpUtils.discoverAll(upnpService);

                                } else {
                                    UpnpUtils.pingAllDevices(context);
                                }
                            } finally {
                                searching = false;
                            }

                        }
                    }
                });
            }

            // This is the baseline count. The loop ends as soon as upnpService.getRegistry().getDevices() grows past
            // it.
            int sizeInitial = upnpService.getRegistry().getDevices().size();


            int sizeAtLastCheck = sizeInitial;
            int searchIteration = 0;
            // Search until new devices show up, a stop is requested or six rounds have passed.
            while (!stopRequested && sizeAtLastCheck <= sizeInitial && searchIteration < 6) {
                // Round 0 searches content directories. Rounds 1 and 2 search media servers and
                // then run the round 3 step. Round 3 calls searchAll only when cycleCount was a
                // multiple of 3 before its increment. Round 4 searches content directories again,
                // and round 5 only waits. For example, starting from cycleCount 0, searchAll runs
                // in round 1 and cycleCount ends at 3.
                switch (searchIteration) {
                    case 0:
                        UpnpUtils.searchContentDirectory(upnpService);
                        break;
                    case 1:
                    case 2:
                        UpnpUtils.searchMediaServer(upnpService);
                        // intentional fall through to same block as case 3
                    case 3:
                        if (cycleCount++ % 3 == 0) {
                            UpnpUtils.searchAll(upnpService);
                        }
                        break;
                    case 4:
                        UpnpUtils.searchContentDirectory(upnpService);
                        break;
                    }
                // Sleep for 1 second in between each iteration.
                ThreadUtils.sleepQuietly(1000);

                searchIteration++;
                // Any growth of the registry ends the loop after the current round. Otherwise it
                // gives up after six one-second rounds.
                sizeAtLastCheck = upnpService.getRegistry().getDevices().size();
            }
            if (!stopRequested) {
                // One last search request.
                UpnpUtils.searchContentDirectory(upnpService);
            }
        } finally {
            // Reset in finally so start can launch a new loop even after an exception.
            running = false;
        }
    }
}
