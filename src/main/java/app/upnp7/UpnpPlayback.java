/*
 * Drives a UPnP/DLNA renderer behind the Renderer interface. A connect call binds the service,
 * waits for the device on the shared executor, then creates the connection, the monitor and, once
 * per instance, the route provider. Each command goes through run(), which counts begun and
 * finished commands; onDeviceStateChanged uses those counts to ignore state polled before a
 * command took effect. Requested state is set at once on the calling thread, and the renderer's
 * reports later confirm or replace it. Teardown in detachService disconnects before shutting down
 * the monitor and unbinding the service.
 */
package app.upnp7;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.fourthline.cling.android.AndroidUpnpService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.ContentApplication;
import app.cast.CastPlayback;
import app.media2.DeviceLookup;
import app.model.QueueItem;
import app.settings.RendererSettings;
import app.upnp2.RendererApi;
import app.upnp2.RendererConnection;
import app.upnp5.UpnpUtils;
import app.util.CompletionListener;
import app.util.Logger2;
import app.util.ThreadUtils;

import com.evdelin.mediarenderer.service.MusicService;

/**
 * Plays the queue on a UPnP/DLNA renderer: binds the UPnP service, waits for the renderer in the
 * registry (DeviceWaitTask), opens a RendererConnection, and runs UpnpCommandRunner's commands one
 * at a time; AvTransportMonitor reports the renderer's state through onDeviceStateChanged. The
 * Renderer members keep the meanings MusicService gives them (getVolume is the position,
 * setVolume seeks, getVolumeLevel is the PlaybackStateCompat state).
 */
public class UpnpPlayback extends Renderer {
    public static final String TAG = Logger2.tagFor(UpnpPlayback.class);
    /**
     * Sent on every connectionState change; receivers read the static field for the value.
     */
    public static final String CONN_STATUS_CHANGE_ACTION = "app.upnp7.UpnpPlayback.CONN_STATUS_CHANGE";
    /** Shared by the device waits of all renderers. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /** 3 connected, 2 disconnected, 1 connecting, 0 none. */
    public static volatile int connectionState;

    /**
     * Parsed by DeviceLookup when waiting for the device; it is the key used for per-device volume
     * settings.
     */
    final String deviceId;
    private final String controllerId;
    /**
     * Non-null once the device was found and until disconnect; ensureConnected treats any non-null
     * value as done.
     */
    volatile RendererConnection connection;
    private AvTransportMonitor monitor;
    /**
     * Builds the command objects and their tasks; release is called in detachService.
     */
    private final UpnpCommandRunner runner = new UpnpCommandRunner(this);
    private RendererProvider routeProvider;
    private ServiceConnection serviceConnection;
    private volatile AndroidUpnpService upnpService;

    /** Renderer URI to queue item id, so the renderer's current URI tells which item plays. */
    final Map<String, Object> prepareDevice = new ConcurrentHashMap<>();
    /** Null until a Seek answered; false when the renderer does not implement it. */
    Boolean seekTo;
    /** Time played in the current track, paused while the renderer pauses. */
    final ElapsedTimer pauseAndKeep = new ElapsedTimer();
    /**
     * Set when the device wait succeeds and cleared by disconnect.
     */
    volatile boolean deviceUp;

    private volatile int state = PlaybackStateCompat.STATE_NONE;
    /** Commands begun on the main thread, where the state they ask for is set, and commands the renderer has answered. */
    private volatile int commandsBegun;
    volatile int commandsDone;
    private volatile QueueItem currentItem;
    private volatile long position;
    private volatile String currentUri;
    /**
     * volume is -1 until the renderer reports it; maxVolume 0 means no range, so volume requests
     * are ignored.
     */
    private volatile int volume = -1, minVolume, maxVolume;
    /** The renderer's sink formats, set once PrepareForConnection has read them. */
    volatile DeviceCaps deviceInfo;
    private EventListener callback;

    public UpnpPlayback(MusicService service, String controllerId, RouteDevice device) {
        super(service, device);
        this.controllerId = controllerId;
        this.deviceId = device.getDeviceId();
    }

    // --- parts' calls ---

    AvTransportMonitor getListener() {
        return monitor;
    }

    public String getDeviceId() {
        return deviceId;
    }

    DeviceCaps getDeviceInfo() {
        return deviceInfo;
    }

    /** The controller drives the renderer through the control point unless it is another app. */
    boolean usesControlPoint() {
        // With a controller id and MCP mode on, another app controls the renderer and this one
        // does not use the control point.
        return controllerId == null || !RendererSettings.isMcpMode(ContentApplication.getAppContext());
    }

    void setVolumeRange(int current, int min, int max) {
        minVolume = min;
        // The max comes from RendererSettings for this device, which may replace the renderer's
        // own max with a stored or derived limit.
        maxVolume = RendererSettings.initMaxVolume(ContentApplication.getAppContext(), deviceId, current, min, max);
        volume = current;
    }

    boolean hasVolumeRange() {
        return maxVolume > 0;
    }

    int getCurrentVolume() {
        return volume;
    }

    int getMaxVolume() {
        return maxVolume;
    }

    int getMinVolume() {
        return minVolume;
    }

    boolean isMediaDaoReady() {
        return connection != null;
    }

    void setVolumeTo(int vol) {
        if (!hasVolumeRange()) return;
        // Clamped into range, for example 120 with a range of 0–100 becomes 100. The field changes
        // before the command runs, so getCurrentVolume shows the request at once.
        volume = Math.max(minVolume, Math.min(maxVolume, vol));
        run(runner.new SetVolumeCommand(volume), null);
    }

    void adjustVolume(int delta) {
        setVolumeTo(volume + delta);
    }

    QueueItem getCurrentMedia() {
        return currentItem;
    }

    boolean isConnected() {
        RendererConnection c = connection;
        return c != null && c.isConnected();
    }

    void refreshRendererState() {
        // 3 when connected, 2 otherwise; either way monitoring restarts if a monitor exists.
        setConnectionState(isConnected() ? 3 : 2);
        AvTransportMonitor m = monitor;
        if (m != null) m.startMonitor();
    }

    /**
     * From AvTransportMonitor's thread: the renderer's state, position (ms), URI and volume; -1/null when unknown. The
     * service hears of them on the main thread, where its state machine runs and the commands set the state they ask for.
     * doneBefore is commandsDone when the state was polled (-1 for an evented state): a state polled while a command was
     * pending, or before one began, may be from before it, and is dropped; the next read tells.
     */
    void onDeviceStateChanged(int newState, long pos, String uri, int newVolume, boolean notify, int doneBefore) {
        // Volume and position are applied straight away on the monitor's thread; only the play
        // state waits for the main thread.
        if (newVolume >= 0) volume = newVolume;
        if (pos >= 0) {
            position = pos;
            // The timer restarts at the polled position, so getVolume counts forward from what the
            // renderer reported.
            pauseAndKeep.restartFrom(pos);
        }
        // Pausing after the restart keeps the timer at the polled position while the renderer is
        // paused.
        if (newState == PlaybackStateCompat.STATE_PAUSED) pauseAndKeep.pause();
        // currentUri is updated even when notify is false; only the callback is skipped.
        if (uri != null && !uri.equals(currentUri)) {
            currentUri = uri;
            if (notify) ThreadUtils.postToMain(() -> { if (callback != null) callback.onUriChanged(controllerId); });
        }
        // STATE_NONE means the state is unknown, so nothing is posted.
        if (newState != PlaybackStateCompat.STATE_NONE) ThreadUtils.postToMain(() -> {
            // A repeat of the current state is dropped, and so is a polled state whose doneBefore
            // differs from commandsBegun. A value of -1 marks an evented state, which always
            // passes this check.
            if (newState == state || doneBefore >= 0 && doneBefore != commandsBegun) return;
            state = newState;
            if (notify && callback != null) callback.onProgress(controllerId, newState);
        });
    }

    /** Asks the renderer for the queue again: the current track's URI is set anew. */
    public void reloadDeviceQueue() {
        QueueItem item = currentItem;
        // getVolume returns the playback position here, so the item restarts from where it was.
        if (item != null) playFrom(item, getVolume(), null);
    }

    // --- connection ---

    private void setConnectionState(int s) {
        // The static value is set even when the service is gone; only the broadcast is skipped.
        connectionState = s;
        MusicService svc = service;
        if (svc != null) {
            LocalBroadcastManager.getInstance(svc).sendBroadcast(new Intent(CONN_STATUS_CHANGE_ACTION));
        }
    }

    /** Binds the UPnP service, waits for the renderer and opens the connection; answers 0 when connected. */
    private void ensureConnected(final CompletionListener done) {
        // A connection that exists but is not yet connected still counts, so repeated calls
        // neither rebind nor wait a second time.
        if (isConnected() || connection != null) {
            done.onComplete(0);
            return;
        }
        final Context context = ContentApplication.getAppContext();
        setConnectionState(1);
        if (upnpService == null) {
            // The device wait starts only once the bound service hands over a non-null renderer;
            // clear drops the service so that a later connect binds again.
            serviceConnection = UpnpUtils.bindUpnpService(context, new RendererApi.Listener() {
                RendererApi renderer;

                @Override
                public void setRenderer(RendererApi r) {
                    renderer = r;
                    if (r == null) return;
                    upnpService = r.getUpnpService();
                    waitForDevice(context, done);
                }

                @Override
                public RendererApi getRenderer() {
                    return renderer;
                }

                @Override
                public void clear() {
                    upnpService = null;
                }
            });
        } else {
            waitForDevice(context, done);
        }
    }

    private void waitForDevice(Context context, final CompletionListener done) {
        final DeviceLookup record = DeviceLookup.parse(deviceId);
        // Runs on the shared single-thread EXECUTOR and is given the service that was current when
        // it was queued.
        new DeviceWaitTask(context, record, device.getDisplayName(), new CompletionListener() {
            @Override
            public void onComplete(int code) {
                // The service must still be bound when the wait ends; if it was cleared meanwhile,
                // no connection is made.
                if (code == 0 && upnpService != null) {
                    connection = new RendererConnection(ContentApplication.getAppContext(), upnpService, record);
                    monitor = new AvTransportMonitor(UpnpPlayback.this, connection);
                    deviceUp = true;
                    // Created once per instance and kept through disconnects, so reconnecting does
                    // not register a second provider.
                    if (routeProvider == null) {
                        routeProvider = RendererProvider.create(ContentApplication.getAppContext(), UpnpPlayback.this, device.getDisplayName());
                        RouteUtil.dispatchCommand(routeProvider);
                    }
                }
                // Failure leaves the connection null, which reports state 2 and completes with 1.
                setConnectionState(connection != null ? 3 : 2);
                done.onComplete(connection != null ? 0 : 1);
            }
        }).executeOnExecutor(EXECUTOR, upnpService);
    }

    /** Runs a command off the main thread; the listener hears 0 or the failure through onStatus. */
    private void run(final UpnpCommandRunner.PlaybackCommand command, final StatusListener listener) {
        // The counter goes up before the job is queued, so any poll made before this command
        // finishes carries an older done count and is ignored.
        final UpnpCommandRunner.CommandTask task = runner.new CommandTask(command);
        commandsBegun++;
        // Runs on the Renderer's executor; task.call blocks that thread until the renderer
        // answers.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // While a command changes the renderer, the monitor applies no poll answered before it (a PLAYING read
                // as Pause goes out would undo the pause and hide the renderer's next event); after Play or Pause it
                // reads the renderer's state at once.
                AvTransportMonitor polling = monitor;
                if (polling != null) polling.disableCmdMonitor(command.getCommandName());
                final UpnpCommandRunner.CommandResult result = task.call();
                // Incremented before the monitor is re-enabled, so the first poll after it carries
                // the new count.
                commandsDone++;
                if (polling != null) polling.enableCmdMonitor(command.getCommandName());
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        AvTransportMonitor m = monitor;
                        // On success Play and Pause make the monitor read the state at once, and
                        // any other command restarts regular monitoring.
                        if (result.code == 0) {
                            if (m != null && command instanceof UpnpCommandRunner.PlayCommand) m.onPlaySuccess2();
                            else if (m != null && command instanceof UpnpCommandRunner.PauseCommand) m.onPauseSuccess2();
                            else if (m != null) m.startMonitor();
                            if (listener != null) listener.onComplete2();
                        } else {
                            Logger2.warn(TAG, command.getCommandName() + ": " + result.message);
                            if (listener != null) listener.onStatus(result.message);
                            else if (callback != null) callback.onError(result.message, null, result.code);
                        }
                    }
                });
            }
        });
    }

    // --- Renderer ---

    @Override
    public void setCallback(final CompletionListener oms) {
        // The callback only learns whether the connection opened; no command is sent.
        ensureConnected(oms);
    }

    @Override
    public void addStatusListener(final StatusListener listener) {
        ensureConnected(new CompletionListener() {
            @Override
            public void onComplete(int code) {
                // The state machine's prepareDevice: the connection is opened and the sink formats read before a resource is
                // chosen; then the renderer's route is selected, so the session's volume goes to it.
                if (code == 0) run(runner.new PrepareForConnectionCommand(), new StatusListener() {
                    @Override
                    public void onComplete2() {
                        handleCommand(routeProvider);
                        listener.onComplete2();
                    }

                    @Override
                    public void onStatus(String status) {
                        listener.onStatus(status);
                    }
                });
                else listener.onStatus("Could not connect to " + device.getDisplayName());
            }
        });
    }

    @Override
    public void playFrom(final QueueItem item, final long pos, final StatusListener listener) {
        // The item, position and BUFFERING state are set before the command runs, so the state
        // machine sees them at once.
        currentItem = item;
        position = Math.max(0, pos);
        state = PlaybackStateCompat.STATE_BUFFERING;
        run(runner.new PrepareTrackCommand(item, item, null), new StatusListener() {
            @Override
            public void onComplete2() {
                // A seek is tried when seekTo is null (not yet known) or true, and skipped once
                // the renderer has said it does not support it. The listener completes without
                // waiting for the seek.
                if (pos > 0 && !Boolean.FALSE.equals(seekTo)) run(runner.new SeekCommand(pos), null);
                if (listener != null) listener.onComplete2();
            }

            @Override
            public void onStatus(String status) {
                // Only a failed prepare sets ERROR, which isPrepared reports.
                state = PlaybackStateCompat.STATE_ERROR;
                if (listener != null) listener.onStatus(status);
            }
        });
    }

    @Override
    public void prepare2(QueueItem queueItem) {
        if (queueItem != null) currentItem = queueItem;
        // PLAYING is set optimistically and the timer started before the renderer confirms;
        // PlayCommand's -1 is passed as is.
        state = PlaybackStateCompat.STATE_PLAYING;
        pauseAndKeep.start();
        run(runner.new PlayCommand(-1), null);
        if (callback != null) callback.onProgress(null, state);
    }

    @Override
    public boolean updateTransport(boolean playIfNotPlaying, boolean positionKnown) {
        // Returns false without changing state when not connected; otherwise it pauses, and both
        // flags are ignored.
        if (!isConnected()) return false;
        state = PlaybackStateCompat.STATE_PAUSED;
        pauseAndKeep.pause();
        run(runner.new PauseCommand(), null);
        if (callback != null) callback.onProgress(null, state);
        return true;
    }

    @Override
    public void stopPlayer(boolean notifyListeners) {
        state = PlaybackStateCompat.STATE_STOPPED;
        // The timer goes back to zero, and Stop is sent only when connected.
        pauseAndKeep.reset();
        if (isConnected()) run(runner.new StopCommand(), null);
        if (notifyListeners && callback != null) callback.onProgress(null, state);
    }

    @Override
    public void setVolume(int positionMillis) {
        // In this class this member seeks: position and timer move at once, and the command is
        // sent only when connected with an item.
        position = positionMillis;
        pauseAndKeep.restartFrom(positionMillis);
        if (isConnected() && currentItem != null) run(runner.new SeekCommand(positionMillis), null);
    }

    @Override
    public boolean isSupported(int positionMillis) {
        // Seeks and returns true unless disconnected, without an item, or known not to support
        // Seek.
        if (!isConnected() || currentItem == null || Boolean.FALSE.equals(seekTo)) return false;
        setVolume(positionMillis);
        return true;
    }

    @Override
    public int getVolume() {
        // While playing, the timer gives a live position, for example 30000 polled and then 5 s of
        // play gives about 35000; otherwise it is the last stored or polled position.
        return (int) (state == PlaybackStateCompat.STATE_PLAYING ? pauseAndKeep.getElapsed() : position);
    }

    @Override
    public int getVolumeLevel() {
        return state;
    }

    @Override
    public void setShuffle(int newState) {
        // These two setters set the state and the position directly, with the position floored at
        // 0.
        state = newState;
    }

    @Override
    public void setRepeat(int pos) {
        position = Math.max(0, pos);
    }

    @Override
    public void addEventListener(EventListener eventListener) {
        callback = eventListener;
    }

    @Override
    public void queueTrack(QueueItem queueItem) {
        currentItem = queueItem;
    }

    @Override
    public QueueItem getCurrentTrack() {
        return currentItem;
    }

    @Override
    public DeviceCaps getDeviceCaps() {
        return deviceInfo;
    }

    @Override
    public long getDuration() {
        QueueItem item = currentItem;
        // The item's duration is in seconds, so 215 becomes 215000 ms; with no item the result is
        // -1.
        return item == null ? -1 : item.getDuration() * 1000L;
    }

    @Override
    public boolean isConnected2() {
        return isConnected();
    }

    @Override
    public void disconnect() {
        final RendererConnection c = connection;
        // The field is cleared first so isConnected is false at once, and the blocking disconnect
        // runs on the executor.
        connection = null;
        deviceUp = false;
        AvTransportMonitor m = monitor;
        if (m != null) m.stopMonitor();
        setConnectionState(2);
        if (c != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        c.disconnect();
                    } catch (Exception e) {
                        Logger2.warn(TAG, "disconnect: " + e);
                    }
                }
            });
        }
    }

    @Override
    public void detachService() {
        // The disconnect must come first, because it uses the monitor that is shut down and
        // cleared below.
        disconnect();
        AvTransportMonitor m = monitor;
        if (m != null) m.stopAndShutdown();
        monitor = null;
        runner.release();
        if (serviceConnection != null) {
            UpnpUtils.unbindUpnpService(ContentApplication.getAppContext(), serviceConnection);
            serviceConnection = null;
        }
        callback = null;
        super.detachService();
    }

    @Override
    public boolean isReady() {
        // Starts playback when connected with an item and answers whether it did.
        if (!isConnected() || currentItem == null) return false;
        prepare2(null);
        return true;
    }

    @Override
    public boolean isLoaded() {
        // Sends a pause, and is true only when connected with an item and the pause was sent.
        return isConnected() && currentItem != null && updateTransport(false, false);
    }

    /** The state machine asks for audio focus by this name before it prepares; the renderer plays elsewhere, so it is granted, as CastPlayback's. */
    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isPaused() {
        return state == PlaybackStateCompat.STATE_PAUSED;
    }

    @Override
    public boolean isBuffering() {
        return state == PlaybackStateCompat.STATE_BUFFERING;
    }

    @Override
    public boolean isIdle() {
        return state == PlaybackStateCompat.STATE_NONE || state == PlaybackStateCompat.STATE_STOPPED;
    }

    @Override
    public boolean isPrepared() {
        // True only in the ERROR state.
        return state == PlaybackStateCompat.STATE_ERROR;
    }

    @Override
    public boolean isSeekable() {
        // Seeking is offered while connected unless a Seek has already been refused.
        return isConnected() && !Boolean.FALSE.equals(seekTo);
    }

    @Override
    public int getState() {
        return 100;
    }

    @Override
    public void seekTo2(int percentageSought) {
    }

    @Override
    public void start() {
    }

    @Override
    public void play2() {
    }

    @Override
    public void stop2() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause2() {
    }

    @Override
    public void connect2() {
    }

    @Override
    public void stopPlayback() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setPaused(boolean playOnFocusGain) {
    }

    @Override
    public void setUri(String streamUrl) {
    }

    @Override
    public void setDeviceName(String routeName) {
    }

    @Override
    public void sendCommand(CastPlayback playback, Object o) {
    }
}
