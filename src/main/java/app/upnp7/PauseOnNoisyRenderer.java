/*
 * Base renderer for the local default device that pauses playback when audio output becomes noisy.
 * A broadcast receiver sends a pause command to the music service; subclasses register and
 * unregister it through the paired protected methods. A boolean flag keeps it from being
 * registered twice. Device capabilities are fixed to an HTTP-only instance for the default device,
 * and the paused state is only stored here.
 */
package app.upnp7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.media.TrackInfo;
import app.util.Logger2;

import com.evdelin.mediarenderer.service.MusicService;

public abstract class PauseOnNoisyRenderer extends Renderer {
    private final String tag = Logger2.tagFor(Renderer.class);
    /**
     * Volatile so a registration done on one thread is seen on another. It pairs register and
     * unregister calls, since Android throws when unregistering a receiver that is not registered.
     */
    private volatile boolean isReceiverRegistered = false;
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Intent start = new Intent(context, MusicService.class);
                start.setAction("com.evdelin.musicservice.ACTION_CMD");
                start.putExtra("com.evdelin.musicservice.CMD_NAME", "com.evdelin.musicservice.CMD_PAUSE");
                try {
                    // detachService can clear the service field, so it is copied to a local before
                    // the null check.
                    Context weakRef = service;
                    if (weakRef != null) {
                        weakRef.startService(start);
                    }
                } catch (IllegalStateException e) {
                    Logger2.error(tag, "Error starting service for pause cmd: " + e.toString());
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // headset plug events are ignored
            } else {
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                }
            }
        }
    };
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final DeviceCaps deviceCaps;

    private boolean paused;

    public PauseOnNoisyRenderer(MusicService service) {
        super(service, RouteDevice.getDefault());
        // The filter also receives headset plug broadcasts, which onReceive ignores.
        noisyFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        deviceCaps = DeviceCaps.createHttpOnly(RouteDevice.getDefault());
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    protected void registerNoisyReceiver() {
        if (!isReceiverRegistered) {
            Context weakRef = service;
            if (weakRef != null) {
                weakRef.registerReceiver(noisyReceiver, noisyFilter);
            }
            // The flag is set even when no service was present, so further register calls do
            // nothing until unregister resets it.
            isReceiverRegistered = true;
        }
    }

    public void playQueueItem(TrackInfo item) {
        MusicService weakRef = service;
        if (weakRef != null) {
            weakRef.refreshLocalContent(item.getCurrent());
        }
    }

    protected void unregisterNoisyReceiver() {
        if (isReceiverRegistered) {
            Context weakRef = service;
            if (weakRef != null) {
                weakRef.unregisterReceiver(noisyReceiver);
            }
            isReceiverRegistered = false;
        }
    }

    @Override
    public DeviceCaps getDeviceCaps() {
        return deviceCaps;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}
