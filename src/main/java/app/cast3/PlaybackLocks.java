/*
 * Keeps one Wi-Fi lock and one partial wake lock for MusicService playback; create builds them
 * once, and getInstance returns that instance, or null before create runs. acquire and release
 * toggle both locks. Each step checks isHeld under the lock's monitor, records the expected state
 * and publishes "held" or "released" into ContentApplication.lockStates. describe reports actual
 * against expected for both locks.
 */
package app.cast3;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import app.ContentApplication;
import app.upnp4.DescriptorSettings;

import com.evdelin.mediarenderer.service.MusicService;

public class PlaybackLocks {

    private final WifiManager.WifiLock wifiLock;
    private final PowerManager.WakeLock wakeLock;
    /**
     * The state this class last asked for, which describe shows beside isHeld(), so an expired
     * timeout or an outside release shows up as a mismatch.
     */
    private boolean wakeHeldExpected;
    private boolean wifiHeldExpected;

    private static PlaybackLocks instance;

    private PlaybackLocks(WifiManager.WifiLock wifiLock_, PowerManager.WakeLock wakeLock_) {
        super();
        this.wifiLock = wifiLock_;
        this.wakeLock = wakeLock_;
    }

    private void acquireWakeLock() {
        synchronized (wakeLock) {
            // The timeout of 172,800,000 ms makes the wake lock lapse on its own if release never
            // comes.
            if (!wakeLock.isHeld()) {
                // 48 hours
                wakeLock.acquire(172800000L);
            }
        }

        wakeHeldExpected = true;
        reportWakeLockState();
    }

    private void acquireWifiLock() {
        synchronized(wifiLock) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }

        wifiHeldExpected = true;
        reportWifiLockState();
    }

    public static PlaybackLocks getInstance() {
        return instance;
    }

    public static PlaybackLocks create(MusicService service) {
        int wifiMode;

        // Legacy mode uses WIFI_MODE_FULL; otherwise the high-performance mode is used.
        if (DescriptorSettings.isLegacyMode()) {
            wifiMode = WifiManager.WIFI_MODE_FULL;
        } else {
            wifiMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(wifiMode, "HiFiCast_MusicService");
        // With reference counting off, repeated acquire calls need only one release to free each
        // lock.
        wifiLock.setReferenceCounted(false);

        PowerManager.WakeLock wakeLock = ((PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HiFiCast:MusicServiceWakeLock");
        wakeLock.setReferenceCounted(false);

        instance = new PlaybackLocks(wifiLock, wakeLock);
        return instance;
    }

    private void releaseWakeLock() {
        synchronized (wakeLock) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        wakeHeldExpected = false;
        reportWakeLockState();
    }

    private void releaseWifiLock() {
        synchronized (wifiLock) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        wifiHeldExpected = false;
        reportWifiLockState();
    }

    public void acquire() {
        acquireWakeLock();
        acquireWifiLock();
    }

    public String describe() {
        StringBuilder message = new StringBuilder();
        synchronized (wakeLock) {
            message
                    .append("WakeLock.isHeld()=").append(wakeLock.isHeld())
                    .append(", expected=").append(wakeHeldExpected);
        }
        message.append("\n");
        synchronized (wifiLock) {
            message
                    .append("WifiLock.isHeld()=").append(wifiLock.isHeld())
                    .append(", expected=").append(wifiHeldExpected);
        }

        return message.toString();
    }

    /**
     * Releases in the reverse order of acquire: Wi-Fi first, then the wake lock.
     */
    public void release() {
        releaseWifiLock();
        releaseWakeLock();
    }

    void reportWakeLockState() {
        String status = wakeLock.isHeld() ? "held" : "released";
        ContentApplication.lockStates.put("WakeLock-Playback", status);
    }

    void reportWifiLockState() {
        String status = wifiLock.isHeld() ? "held" : "released";
        ContentApplication.lockStates.put("WifiLock-Playback", status);
    }
}
