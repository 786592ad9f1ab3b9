/*
 * Holds a partial CPU wake lock and a Wi-Fi lock for the HTTP server through one process-wide
 * instance built on DelayedAction with a 900000 ms delay. onStart takes both locks and onRun
 * releases them. Each acquire or release then records "held" or "released" in
 * ContentApplication.lockStates.
 */
package app.httpserver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import app.ContentApplication;
import app.ads.DelayedAction;
import app.upnp4.DescriptorSettings;

public class HttpWakeLocks extends DelayedAction {

  private static HttpWakeLocks instance;
  
  private final PowerManager.WakeLock wakeLock;
  private final WifiManager.WifiLock wifiLock;

  private HttpWakeLocks() {
    // 15 minutes
    super(900000L);
    
    Context context = ContentApplication.getAppContext();
    
    // WifiLock
    {
      // Legacy mode selects WIFI_MODE_FULL; otherwise the high-performance Wi-Fi mode is
      // requested.
      int wifiLockMode = DescriptorSettings.isLegacyMode() ? WifiManager.WIFI_MODE_FULL : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
      WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      wifiLock = wm.createWifiLock(wifiLockMode, "HiFiCast_HttpServer");      
      // With reference counting off, one release() frees the lock however many times acquire()
      // ran, so repeated onStart calls cannot leave it held.
      wifiLock.setReferenceCounted(false);
    }

    // WakeLock
    {
      int wakeLockMode = PowerManager.PARTIAL_WAKE_LOCK;
      PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
      wakeLock = pm.newWakeLock(wakeLockMode, "HiFiCast_HttpServer");
      wakeLock.setReferenceCounted(false);
    }
  }
  
  private void acquireWakeLock() {
    // Synchronizing on the lock object makes the isHeld check and the acquire one step across
    // threads; the status is recorded after the block.
    synchronized(wakeLock) {
      if(!wakeLock.isHeld()) {
        wakeLock.acquire();
      }
    }
    updateWakeLockStatus();
  }
  
  private void acquireWifiLock() {
    synchronized(wifiLock) {
      if(!wifiLock.isHeld()) {
        wifiLock.acquire();
      }
    }
    updateWifiLockStatus();
  }

  /**
   * Creates the single instance on first call; synchronized so two threads cannot build two sets
   * of locks.
   */
  public static synchronized HttpWakeLocks getInstance() {
    if (instance == null) {
      instance = new HttpWakeLocks();
    }
    return instance;
  }

  private void releaseWakeLock() {
    synchronized(wakeLock) {
      if(wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
    updateWakeLockStatus();
  }
  
  private void releaseWifiLock() {
    synchronized(wifiLock) {
      if(wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
    updateWifiLockStatus();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    acquireWakeLock();
    acquireWifiLock();
  }
  
  @Override
  protected void onRun() {
    // Both locks are released here, and each release updates its status entry.
    super.onRun();
    releaseWifiLock();
    releaseWakeLock();
  }
  
  /**
   * Overwrites the same key each time, so lockStates holds only the latest state.
   */
  void updateWakeLockStatus() {
    String status = wakeLock.isHeld() ? "held" : "released";
    ContentApplication.lockStates.put("WakeLock-Httpd", status);    
  }
  
  void updateWifiLockStatus() {
    String status = wifiLock.isHeld() ? "held" : "released";
    ContentApplication.lockStates.put("WifiLock-Httpd", status);    
  }

}
