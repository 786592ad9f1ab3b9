/*
 * Base activity for screens about one device. createIntent puts the device id in an Intent extra,
 * and getUdn reads it back from the launching intent.
 */
package app.renderer;

import android.content.Context;
import android.content.Intent;

import app.ContentApplication;
import app.lifecycle.ThemedActivity;

public abstract class DeviceActivity extends ThemedActivity {
    /**
     * The "KEY_DEVICE_ID" extra must match the key read in getUdn.
     */
    protected static Intent createIntent(Context c, String deviceId, Class type) {
        Intent i = new Intent(c, type);
        i.putExtra("KEY_DEVICE_ID", deviceId);
        return i;
    }

    protected static void startDeviceActivity(Context c, String deviceId, Class type) {
        c.startActivity(createIntent(c, deviceId, type));
    }

    /**
     * A missing or empty id triggers assertFail and returns "???" instead of null.
     */
    public String getUdn() {
        String value = getIntent().getStringExtra("KEY_DEVICE_ID");
        if (value == null || value.isEmpty()) {
            ContentApplication.assertFail();
            value = "???";
        }
        return value;
    }

}
