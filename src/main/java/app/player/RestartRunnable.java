/*
 * Runnable that relaunches the app through BaseApplication when run.
 */
package app.player;

import app.media3.BaseApplication;

public class RestartRunnable implements Runnable {
    @Override
    public void run() {
        BaseApplication.relaunch();
    }
}
