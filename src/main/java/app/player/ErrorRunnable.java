/*
 * Runnable whose run method always throws a bare java.lang.Error.
 */
package app.player;

public class ErrorRunnable implements Runnable {
    @Override
    public void run() {
        throw new Error();
    }
}
