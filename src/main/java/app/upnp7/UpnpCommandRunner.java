/*
 * Runs playback commands against a UPnP/DLNA media renderer for one UpnpPlayback. Each command is
 * a PlaybackCommand subclass wrapped in a CommandTask. Its call() checks that the playback, device
 * id, connection, device and state monitor are present, connects the renderer first when the
 * command needs it, then dispatches by command kind to the device, the AVTransport service or the
 * RenderingControl service, and folds the outcome or any exception into a CommandResult. Transport
 * commands read renderer state through the playback's AvTransportMonitor and clear its cache
 * around transport changes. PrepareTrack and PrepareNextTrack build renderer URIs and DIDL-Lite
 * metadata for queue items and record each URI against the item id in the playback's prepareDevice
 * map.
 */
package app.upnp7;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.Protocol;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.item.AudioBroadcast;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.item.VideoItem;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.media.Item2;
import app.media.Session;
import app.media.TrackInfo;
import app.model.QueueItem;
import app.mediaqueue.PlaybackManager;
import app.player.Bookmarks;
import app.player.RendererRegistry;
import app.settings.PlaylistNavigator;
import app.settings.RendererSettings;
import app.http.NetworkUtils2;
import app.http.UriSpec;
import app.http.UriUtils;
import app.upnp.DidlSerializer;
import app.upnp2.AvTransportClient;
import app.upnp2.RendererConnection;
import app.upnp2.RenderingControl;
import app.upnp2.UpnpDao;
import app.util.AndroidUtils;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.ThreadUtils;
import chromecast.profiles.TranscodingRequest;

/**
 * All helpers and commands reach the renderer through the single playback field; once release()
 * has nulled it, CommandTask returns an error result and the state helpers return null.
 */
class UpnpCommandRunner {
    private static final String LOG_TAG = Logger2.tagFor(UpnpCommandRunner.class);
    /**
     * Follows whether assertions are enabled; it gates every debug log line and the setUserId
     * marker in PrepareTrack.
     */
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();
    /**
     * Not final because release() nulls it; readers copy it into a local before the null check so
     * it cannot change between the check and the use.
     */
    private UpnpPlayback playback;
    private final boolean active = true;

    /** Creates a command runner for the given {@code playback}. */
    UpnpCommandRunner(UpnpPlayback playback) {
        this.playback =  playback;
    }

    /**
     * Clears the monitor's cached transport data. It is a no-op when the playback has been
     * released or has no monitor. Play calls it before and after its transport actions, and Pause
     * calls it before pausing.
     */
    private void refreshTransport() {
        AvTransportMonitor state = getStateMonitor();
        if (state == null) {
            return;
        }
        state.clearCache();
    }

    /**
     * Returns null when there is no monitor. PauseCommand treats null the same as PLAYING and
     * still sends the pause.
     */
    private TransportState getTransportState() {
        AvTransportMonitor state = getStateMonitor();
        if (state == null) {
            return null;
        }
        return state.getTransportState();
    }

    /**
     * Returns null when there is no monitor. PrepareTrack treats a null MediaInfo as "renderer
     * state unknown" and always calls setAvTransportUri in that case.
     */
    private MediaInfo getMediaInfo() {
        AvTransportMonitor state = getStateMonitor();
        if (state == null) {
            return null;
        }
        return state.getMediaInfo2();
    }

    /**
     * Shared lookup behind every state helper. It returns null both after release() and when the
     * playback's getListener() yields nothing.
     */
    private AvTransportMonitor getStateMonitor() {
        UpnpPlayback playback = this.playback;
        if (playback == null) {
            return null;
        }
        AvTransportMonitor ret = playback.getListener();
        return ret;
    }

    /**
     * Polled by PrepareTrack's wait loop; a null result there counts as still waiting rather than
     * as an error.
     */
    private TransportInfo getTransportInfo() {
        AvTransportMonitor m = getStateMonitor();
        if (m == null) {
            return null;
        }
        return m.getTransportInfo2();
    }

    /**
     * Wraps one command so it can run as a Callable. The result code is 0 on success and 1 on
     * failure. On failure the message is whatever the command stored through fail(), an
     * internal-error text, or the exception message.
     */
    class CommandTask implements Callable {
        private PlaybackCommand command;

        CommandTask(PlaybackCommand command) {
            this.command = command;
        }

        @Override
        public CommandResult call() {
            // Read once so the precondition checks and the command all see the same playback, even
            // if release() runs concurrently.
            final UpnpPlayback playback = UpnpCommandRunner.this.playback;
            if (playback == null) {
                // Each precondition failure returns code 1 with its own message, without
                // contacting the renderer.
                return new CommandResult(1, "Internal error: null UpnpPlayback");
            }
            if (playback.deviceId == null) {
                return new CommandResult(1, "Internal error: null device id");
            }
            final RendererConnection connection = playback.connection;
            if (connection == null) {
                return new CommandResult(1, "Internal error: null MediaRenderer device");
            }
            if (connection.getDevice() == null) {
                return new CommandResult(1, "Connection to device lost");
            }
            AvTransportMonitor monitor = playback.getListener();
            if (monitor == null) {
                return new CommandResult(1, "Internal error: null state monitor");
            }

            // Starts as failure; every branch below overwrites both values, and the catch block
            // handles exceptions.
            int resultCode = 1;
            String resultMessage = null;
            try {
                // Connects lazily. PrepareForConnectionCommand is itself exempt through
                // isConnectionRequired(). After connecting, refreshRendererState is handed to
                // ThreadUtils.postToMain instead of being called on this thread.
                if (command.isConnectionRequired() && !connection.isConnected()) {
                    new PrepareForConnectionCommand().execute(connection);
                    ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            playback.refreshRendererState();
                        }
                    });
                }
                int result;
                // For every command kind, a nonzero return sets the message to getName(), which
                // holds the text passed to fail(). For example, PrepareTrack with no current
                // resource returns fail("Missing resource uri"), giving code 1 and that message. A
                // nonzero return without fail() yields a null message.
                if (command instanceof DeviceCommand) {
                    result = ((DeviceCommand) command).execute(connection);
                    resultCode = result;
                    resultMessage = null;
                    if (result != 0) {
                        resultMessage = command.getName();
                    }
                } else if (command instanceof AvTransportCommand) {
                    // AVTransport commands need the renderer's AVTransport client; if it is
                    // missing, the command is not run and an internal error is reported.
                    AvTransportClient avt = connection.getAvTransport();
                    if (avt == null) {
                        resultCode = 1;
                        resultMessage = "Internal error: null AVT service";
                    } else {
                        result = ((AvTransportCommand) command).executeTransport(avt);
                        resultCode = result;
                        resultMessage = null;
                        if (result != 0) {
                            resultMessage = command.getName();
                        }
                    }
                } else if (command instanceof RenderingControlCommand) {
                    // RenderingControl commands likewise need that service, and report an internal
                    // error without running when it is missing.
                    RenderingControl rc = connection.getRenderingControl();
                    if (rc == null) {
                        resultCode = 1;
                        resultMessage = "Internal error: null RC service";
                    } else {
                        result = ((RenderingControlCommand) command).execute(rc);
                        resultCode = result;
                        resultMessage = null;
                        if (result != 0) {
                            resultMessage = command.getName();
                        }
                    }
                } else {
                    // Any PlaybackCommand that is not one of the three kinds is unexpected:
                    // assertFail flags it and a fixed internal error is returned.
                    ContentApplication.assertFail();
                    resultCode = 1;
                    resultMessage = "Internal error 97251";
                }
            } catch (Exception e) {
                // Every exception becomes code 1. For UPnP action failures the renderer's error
                // code is also logged when it is available.
                Logger2.error(LOG_TAG, "Cmd=" + command.getCommandName() + ", e=" + e.toString());
                if (e instanceof UpnpDao.ActionFailure) {
                    ActionException ae = ((UpnpDao.ActionFailure) e).getActionException();
                    if (ae != null) {
                        Logger2.warn(LOG_TAG, "  Cmd Error Code=" + ae.getErrorCode());
                    }
                }
                resultCode = 1;
                // Removes a known renderer prefix from the message, so "Current state of service
                // prevents invoking that action. Transition not available" is reported as
                // "Transition not available".
                resultMessage = e.getMessage();
                if (resultMessage != null) {
                    resultMessage = resultMessage.replace("Current state of service prevents invoking that action. ", "");
                }
                // Only Pause failures get the long-press hint. A null message becomes just the
                // hint; otherwise the hint is appended after a space.
                if ("Pause".equals(command.getCommandName())) {
                    if (resultMessage == null) {
                        resultMessage = "";
                    } else {
                        resultMessage = resultMessage + " ";
                    }
                    resultMessage += "Try long-pressing pause to stop playback";
                }
            }
            return new CommandResult(resultCode, resultMessage);
        }

    }

    /**
     * The no-argument constructor leaves a failure code with a generic message, so an unset result
     * never reads as success.
     */
    static class CommandResult {
        int code = 1;
        String message = "Internal error 78684";

        CommandResult() {
        }

        CommandResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

    }

    /**
     * Common base for all commands. name holds the failure text set by fail(), not the command's
     * identity; getCommandName() supplies the fixed identifier used in logs and in the Pause
     * check.
     */
    abstract class PlaybackCommand {
        private String name;

        public String getName() {
            return name;
        }

        public abstract String getCommandName();

        /**
         * Returning true makes CommandTask run PrepareForConnectionCommand first whenever the
         * connection is down.
         */
        public boolean isConnectionRequired() {
            return true;
        }

        /**
         * Stores the message for CommandTask and returns 1, so subclasses can write "return
         * fail(...)".
         */
        int fail(String msg) {
            this.name = msg;
            return 1;
        }
    }

    abstract class DeviceCommand extends PlaybackCommand {
        public abstract int execute(final RendererConnection dev) throws UpnpDao.NoSuchDevice, UpnpDao.NoSuchService;
    }

    abstract class AvTransportCommand extends PlaybackCommand {
        public abstract int executeTransport(final AvTransportClient trans) throws UpnpDao.UpnpDaoException, IOException;

        /**
         * Returns the given string unchanged when isDlnaInfoValid accepts it. Otherwise it builds
         * a DLNA fourth field from pn with one of two fixed flag strings; the streaming variant
         * omits DLNA.ORG_OP.
         */
        private String buildProtocolInfo(String pn, String ipr, boolean isStreaming) {
            String result;
            if (isDlnaInfoValid(ipr)) {
                result = ipr;
            } else {
                if (isStreaming) {
                    result = "DLNA.ORG_PN=" + pn + ";DLNA.ORG_FLAGS=0D300000000000000000000000000000";
                } else {
                    result = "DLNA.ORG_PN=" + pn + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                }
            }

            return result;
        }

        /**
         * Valid means non-null, containing both DLNA.ORG_PN and DLNA.ORG_FLAGS, with DLNA.ORG_OP
         * not appearing before DLNA.ORG_PN. Example:
         * "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=..." passes, but
         * "DLNA.ORG_OP=01;DLNA.ORG_PN=MP3;..." is rejected.
         */
        private boolean isDlnaInfoValid(String ipr) {
            boolean ret = false;
            if (ipr == null) {
                return ret;
            }
            // The do-while(false) block lets each failed check exit with break, leaving ret false.
            do {
                if (!ipr.contains("DLNA.ORG_PN")) {
                    break;
                }
                if (!ipr.contains("DLNA.ORG_FLAGS")) {
                    break;
                }

                // see if DLNA.ORG_OP occurs before DLNA.ORG_PN
                if (ipr.matches("^.*DLNA.ORG_OP=.*DLNA.ORG_PN=.*$")) {
                    break;
                }
                ret = true;
            } while (false);
            return ret;
        }

        /**
         * Builds a one-item DIDL-Lite document for the queue item. A res element is added only
         * when a current Item2 exists; any exception while building it is logged and the item is
         * emitted without a resource. Only the album-art step outside the try can throw from here.
         */
        String buildDidlXml(QueueItem queueItem) throws IOException {
            Res r = null;
            Item item = null;
            TrackInfo tri = queueItem.getPlaybackSource();
            String creator = tri.getArtistName();
            // An empty artist is turned into null so no empty creator is written.
            if (StringUtils.isNullOrEmpty(creator)) {
                creator = null;
            }
            Item2 m = tri.getCurrent();
            if (m != null) {
                try {
                    // Duration is formatted only when the timestamp is positive; otherwise null is
                    // passed and no duration is set on the resource.
                    String timestamp = tri.getTimestamp() > 0 ? ModelUtil.toTimeString(tri.getTimestamp()) : null;
                    Long length = m.getLength();
                    // Size fallback chain: the item's own length, then a HEAD probe of the artwork
                    // URI for non-downloaded sources, then the renderer's configured default file
                    // size. Example: length null, not downloaded, HEAD length 0 gives null, so
                    // RendererSettings supplies the size.
                    if ((length == null || length <= 0) && ! tri.isDownloaded()) {
                        long headLength = NetworkUtils2.headContentInfo(m.getArtwork().getUri(), 2, 3 * 1000).length;
                        length = headLength > 0 ? headLength : null;
                    }
                    if ((length == null || length <= 0) && playback != null) {
                        length = RendererSettings.getDefaultFileSize(ContentApplication.getAppContext(), playback.getDeviceId());
                    }

                    // Downloaded sources become an AudioBroadcast with parent "0" and the queue
                    // item id as DIDL id. All other sources get their item type chosen after the
                    // try block.
                    if (tri.isDownloaded()) {
                        AudioBroadcast ab = new AudioBroadcast();
                        item = ab;
                        ab.setId(queueItem.getId() + "");
                        ab.setParentID("0");
                        ab.setTitle(tri.getTitle());
                        if (creator != null)
                            ab.setCreator(creator);
                    }
                    String id = m.getId();
                    String ipr = m.getLabel();
                    String protocolInfo = ipr != null ? buildProtocolInfo(ipr, id, tri.isDownloaded()) :
                                        (tri.isDownloaded() ? "DLNA.ORG_FLAGS=0D300000000000000000000000000000" :
                                                "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    // The checksum fills the content-format (third) field of the protocol info;
                    // the URL is used when there is no checksum.
                    String chksm = m.getChecksum();
                    if (chksm == null) {
                        chksm = m.getUrl();
                    }
                    ProtocolInfo pi = new ProtocolInfo(Protocol.HTTP_GET, "*", chksm, protocolInfo);
                    // The referer becomes the resource's URI value. It is expected to be set on
                    // the queue item already; when it is missing, assertFail flags it and the
                    // renderer URI is rebuilt instead.
                    String referer = queueItem.getReferer();
                    if (referer == null) {
                        ContentApplication.assertFail();
                        referer = buildRendererUri(playback, m, queueItem).toString();
                    }
                    r = new Res(pi, length, timestamp, null, referer);
                } catch (Exception e) {
                    r = null;
                    Logger2.error(LOG_TAG, "UPC:MTERR: " + e.toString());
                }
            }
            // Reached when the source is not downloaded, or when building the AudioBroadcast
            // failed first. A getCount() of 104 gives a VideoItem, 105 an ImageItem, and any other
            // value a MusicTrack.
            if (item == null) {
                int objectType = tri.getCount();
                if (objectType == 104) {
                    item = new VideoItem(queueItem.getId() + "", "0", tri.getTitle(), creator);
                } else if (tri.getCount() == 105) {
                    item = new ImageItem(queueItem.getId() + "", "0", tri.getTitle(), creator);
                } else {
                    item = new MusicTrack(queueItem.getId() + "", "0", tri.getTitle(), creator, tri.getComment(), creator);
                }
            }
            // The image URI is converted through its string form. URI.create throws on a malformed
            // value, and because this is outside the try, that exception reaches CommandTask's
            // catch.
            UriSpec aa = tri.getImage();
            if (aa != null) {
                item.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(aa.getUri().toString())));
            }
            if (r != null) {
                item.addResource(r);
            }
            DIDLContent didl = new DIDLContent();
            didl.addItem(item);
            return new DidlSerializer().toXml(didl);
        }
    }

    abstract class RenderingControlCommand extends PlaybackCommand {
        public abstract int execute(final RenderingControl rc) throws UpnpDao.UpnpDaoException;
    }

    /**
     * Connects to the renderer, and on first use records the renderer's capabilities in the
     * playback. CommandTask runs it automatically before any command that needs a connection.
     */
    class PrepareForConnectionCommand extends DeviceCommand {
        private DeviceCaps mediaSource;

        @Override
        public String getCommandName() {
            return "PrepareForConnection";
        }

        @Override
        public boolean isConnectionRequired() {
            return false;
        }

        @Override
        public int execute(RendererConnection connection) throws UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
            UpnpPlayback playback = UpnpCommandRunner.this.playback;
            // Only the connect step depends on the connection state; the capability step below
            // runs on every call.
            if (! connection.isConnected()) {
                AvTransportMonitor monitor = getStateMonitor();
                if (monitor == null) {
                    return fail("Internal error: monitor is null");
                }
                // With no device id, eventing defaults to on and no ToPi value is passed.
                // Otherwise both come from RendererSettings for that device. When eventing is off,
                // null callbacks are passed to connect().
                String srvSettingsKey = playback == null ? null : playback.getDeviceId();
                boolean isEventingEnabled;
                String toPiValue;
                if (srvSettingsKey == null) {
                    isEventingEnabled = true;
                    toPiValue = null;
                } else {
                    Context context = ContentApplication.getAppContext();
                    isEventingEnabled = RendererSettings.isEventingEnabled(context, srvSettingsKey);
                    toPiValue = RendererSettings.getToPi(context, srvSettingsKey);
                }
                connection.connect(
                        isEventingEnabled ? monitor.avTransportCallback : null,
                        isEventingEnabled ? monitor.renderingControlCallback : null,
                        toPiValue, null);

                // read the volume range and the current volume from the renderer
                RenderingControl rc = connection.getRenderingControl();
                // The range is stored only when the minimum is 0 and the maximum is positive. For
                // example, 0..100 is stored, while 0..0 or 10..100 are skipped. The current volume
                // falls back to -1 when it cannot be read.
                if (playback != null && rc != null) {
                    int volMin = rc.getMinVolume();
                    int volMax = rc.getMaxVolume();
                    if (volMin == 0 && volMax > 0) {
                        int currentVol = rc.getVolumeOrDefault(-1);
                        playback.setVolumeRange(currentVol, volMin, volMax);
                    }
                }
            }
            // Capabilities are computed once per playback: only while getDeviceInfo() is null and
            // a ConnectionManager exists. The TranscodingRequest built from the protocol-info list
            // is both stored in the playback and kept for getSource().
            if (playback != null && playback.getDeviceInfo() == null && connection.getConnectionManager() != null) {
                List sources = connection.getConnectionManager().getProtocolInfoList();
                mediaSource = new TranscodingRequest(sources, playback.getDevice());
                playback.deviceInfo = mediaSource;
            }
            return 0;
        }

        public DeviceCaps getSource() {
            return mediaSource;
        }

    }

    /**
     * Sends the volume unchanged. Renderer errors surface as exceptions for CommandTask, so a
     * normal return is always 0.
     */
    class SetVolumeCommand extends RenderingControlCommand {
        private int volume;

        public SetVolumeCommand(int volume) {
            this.volume = volume;
        }

        @Override
        public String getCommandName() {
            return "SetVolume";
        }

        @Override
        public int execute(RenderingControl rc) throws UpnpDao.UpnpDaoException {
            if (DEBUG) Logger2.debug(LOG_TAG, "Entering SetVolume.run(): newVolume=" + volume);

            rc.setVolume(volume);

            if (DEBUG) Logger2.debug(LOG_TAG, "Leaving SetVolume.run(): newVolume=" + volume);
            return 0;
        }
    }

    /**
     * Passes the stored position to seekRelative. Errors propagate as exceptions; a normal return
     * is 0.
     */
    class SeekCommand extends AvTransportCommand {
        long position;

        SeekCommand(long position) {
            this.position = position;
        }

        @Override
        public String getCommandName() {
            return "Seek";
        }

        @Override
        public int executeTransport(AvTransportClient avTransportSvc) throws UpnpDao.UpnpDaoException {
            if (DEBUG) Logger2.debug(LOG_TAG, "Entering Seek.run(): newPos=" + position);

            avTransportSvc.seekRelative(position);

            return 0;
        }
    }

    /**
     * Pauses only when the transport state is PLAYING or unknown; in any other state it returns 0
     * without contacting the renderer.
     */
    class PauseCommand extends AvTransportCommand {

        @Override
        public String getCommandName() {
            return "Pause";
        }

        @SneakyThrows
        @Override
        public int executeTransport(AvTransportClient avTransportSvc) {
            if (DEBUG) Logger2.debug(LOG_TAG, "Entering Pause.run()");

            TransportState transportState = getTransportState();
            if (transportState == null || transportState == TransportState.PLAYING) {
                try {
                    refreshTransport();
                    avTransportSvc.pause();
                } catch (UpnpDao.ActionFailure af) {
                    ActionException ae = af.getActionException();
                    if (ae != null) {
                        // 701: transition not available
                        if (ae.getErrorCode() == 701) {
                            if (DEBUG) Logger2.debug(LOG_TAG, "   Ignoring 'Transition Not Available' exception");
                        } else {
                            throw ae;
                        }
                    } else {
                        throw new Exception("UPC[823]");
                    }
                }
            }
            return 0;
        }

    }

    /**
     * Issues skipToNext on the AVTransport client, with the same 701 handling as Pause; the
     * failure without an ActionException is tagged UPC[785].
     */
    class StopCommand extends AvTransportCommand {
        StopCommand() {
        }

        @Override
        public String getCommandName() {
            return "Stop";
        }

        @SneakyThrows
        @Override
        public int executeTransport(AvTransportClient avTransportSvc) {
            if (DEBUG) Logger2.debug(LOG_TAG, "Entering Stop.run()");

            try {
                avTransportSvc.skipToNext();
            } catch (UpnpDao.ActionFailure af) {
                ActionException ae = af.getActionException();
                if (ae != null) {
                    // 701: transition not available
                    if (ae.getErrorCode() == 701) {
                        if (DEBUG) Logger2.debug(LOG_TAG, "   Ignoring 'Transition Not Available' exception");
                    } else {
                        throw ae;
                    }
                } else {
                    throw new Exception("UPC[785]");
                }
            }
            return 0;
        }
    }

    /**
     * Starts playback, seeking first when the position is positive. The cache is cleared before
     * and after, so state read afterwards comes from the renderer instead of the old cache.
     */
    class PlayCommand extends AvTransportCommand {
        final long position;

        public PlayCommand(long seekpos) {
            this.position = seekpos;
        }

        @Override
        public String getCommandName() {
            return "Play";
        }

        @Override
        public int executeTransport(AvTransportClient avTransportSvc) throws UpnpDao.UpnpDaoException {
            if (DEBUG) Logger2.debug(LOG_TAG, "Entering Play.run()");

            refreshTransport();

            // Set only when the first seek throws. Some renderers reject a seek before playback
            // starts, so the seek is retried after play().
            boolean seekPending = false;
            if (position > 0) {
                try {
                    avTransportSvc.seekRelative(position);
                } catch (Exception e) {
                    // retried after playback has started
                    seekPending = true;
                }
            }

            avTransportSvc.play();

            // Example: position 30000 and the renderer rejects the first seek; play() is sent, the
            // thread sleeps 1000 ms, and the seek is retried. A second failure is logged only, so
            // Play still returns 0.
            if (position > 0 && seekPending) {
                try {
                    ThreadUtils.sleepQuietly(1000);
                    if (DEBUG) Logger2.debug(LOG_TAG, "  Play.run(): seeking to " + position);
                    avTransportSvc.seekRelative(position);
                } catch (Exception e) {
                    Logger2.error(LOG_TAG, "seek failed: " + e.toString());
                }
            }

            refreshTransport();

            return 0;
        }
    }

    /**
     * Loads media as the renderer's current track unless the renderer already holds it.
     * currentMedia and nextMedia are outputs read back through the getters. nextMedia is nulled
     * whenever PrepareNextTrack must queue the following item again.
     */
    class PrepareTrackCommand extends AvTransportCommand {
        private QueueItem media;
        QueueItem currentMedia;
        QueueItem nextMedia;

        PrepareTrackCommand(QueueItem media,
                            QueueItem currentMedia, QueueItem nextMedia) {
            this.media = media;
            this.currentMedia = currentMedia;
            this.nextMedia = nextMedia;
        }

        @Override
        public String getCommandName() {
            return "PrepareTrack";
        }

        @Override
        public int executeTransport(AvTransportClient avTransportSvc) throws UpnpDao.UpnpDaoException, IOException {
            if (DEBUG) Logger2.debug(LOG_TAG, "Entering PrepareTrack.run()");
            UpnpPlayback playback = UpnpCommandRunner.this.playback;
            if (playback == null) {
                Logger2.error(LOG_TAG, "Leaving PrepareTrack.run(): upnpPlayback == null");
                return 0;
            }

            Session tr = media.getPlaybackSource();
            // RendererRegistry.connectAll is called with the session before its current resource
            // is read.
            RendererRegistry.connectAll(tr);

            Item2 m = tr.getCurrent();
            if (m == null) {
                if (DEBUG) {
                    Logger2.debug(LOG_TAG, "Leaving PrepareTrack.run(): Missing resource uri");
                }
                return fail("Missing resource uri");
            }
            // The renderer URI is stored on the item before the comparison, so the item carries it
            // even when no prepare is needed.
            Uri newRendererUri = buildRendererUri(UpnpCommandRunner.this.playback, m, media);

            media.setLocalUri(newRendererUri.toString());
            MediaInfo mi = getMediaInfo();
            boolean doPrepare;
            if (mi == null) {
                if (DEBUG) Logger2.debug(LOG_TAG, "  mi==null, need to call setAvTransportUri to clear NextURI");
                doPrepare = true;
            } else {
                if (DEBUG) Logger2.debug(LOG_TAG, "  mi.getCurrentURI()=" + mi.getCurrentURI());
                if (DEBUG) Logger2.debug(LOG_TAG, "  mi.getNextURI()           =" + mi.getNextURI());
                if (DEBUG) Logger2.debug(LOG_TAG, "  newRendererUri=" + newRendererUri.toString());

                // Computed once per playback, from the first MediaInfo seen: false only when the
                // renderer reports NextURI as "NOT_IMPLEMENTED".
                if (playback.seekTo == null) {
                    playback.seekTo = !TextUtils.equals("NOT_IMPLEMENTED", mi.getNextURI());
                }

                // Decision table: an unknown MediaInfo or a different CurrentURI forces a prepare.
                // With a matching CurrentURI, a set NextURI still forces a prepare when no next
                // item is known, when it differs from the next item's URI, or when the next item
                // can be resumed from a bookmark.
                if (!TextUtils.equals(newRendererUri.toString(), mi.getCurrentURI())) {
                    if (DEBUG) Logger2.debug(LOG_TAG, "CurrentURI is different, need to call setAvTransportUri");
                    doPrepare = true;
                } else {
                    doPrepare = false;
                }

                if (!doPrepare) {
                    String nu = mi.getNextURI();
                    if (nu == null || "NOT_IMPLEMENTED".equals(nu)) {
                        // NextURI is not set on the device: forget the next item so PrepareNextTrack runs again
                        if (nextMedia != null) {
                            if (DEBUG)
                                Logger2.debug(LOG_TAG, "NextURI not set but mNextMedia IS set. NULLing mNextMedia to force PrepareNextTrack to be called (again)");
                            nextMedia = null;
                            if (DEBUG) {
                                ContentApplication.setUserId("Prevented prepare - check if subs failed");
                            }
                        }
                    } else {
                        if (nextMedia == null) {
                            doPrepare = true;
                            if (DEBUG)
                                Logger2.debug(LOG_TAG, "NextURI is set but mNextMedia is null, need to call setAvTransportUri to clear NextURI");
                        } else {
                            // When the next item has no resource, its URI stays null, so it
                            // differs from any NextURI that is set and a prepare follows.
                            Item2 nextResource = nextMedia.getPlaybackSource().getCurrent();
                            String nextRendererUri = null;
                            if (nextResource != null)
                                nextRendererUri = buildRendererUri(UpnpCommandRunner.this.playback, nextResource, nextMedia).toString();
                            if (DEBUG) Logger2.debug(LOG_TAG, "  newNextRendererUri=" + nextRendererUri);
                            if (!TextUtils.equals(nextRendererUri, mi.getNextURI())) {
                                doPrepare = true;
                                if (DEBUG)
                                    Logger2.debug(LOG_TAG, "NextURI is different, need to call setAvTransportUri to clear NextURI");
                            }
                            // A resumable next item must not start from the renderer's queued
                            // NextURI, so a prepare is forced; assertFail flags that this state
                            // was reached.
                            if (Bookmarks.canResume(ContentApplication.getAppContext(), nextMedia.getPlaybackSource())) {
                                if (DEBUG)
                                    Logger2.debug(LOG_TAG, "NextURI has a bookmark, need to call setAvTransportUri to clear NextURI");
                                ContentApplication.assertFail();
                                doPrepare = true;
                            }
                        }
                    }
                }
            }

            // Nothing is sent to the renderer in this case; media is only recorded as current.
            if (!doPrepare) {
                if (DEBUG) Logger2.debug(LOG_TAG, "Leaving PrepareTrack.run(): prepare not required");
                currentMedia = media;
                return 0;
            }
            // skipToNext is sent before the new URI. If it fails, only a warning is logged and the
            // prepare continues.
            try {
                avTransportSvc.skipToNext();
            } catch (Exception e) {
                Logger2.warn(LOG_TAG, "stop() failed as part of PrepareTrack. propbably ok");
            }

            // Maps the renderer URI to the queue item id before the URI is sent to the renderer.
            playback.prepareDevice.put(newRendererUri.toString(), media.getId());
            String didlXml = buildDidlXml(media);
            avTransportSvc.setAvTransportUri(newRendererUri, didlXml);
            if (DEBUG)
                Logger2.debug("MCURRENTMEDIA", "Setting to non-null cos setAvTransportUri just called: mCurrentMedia=" + currentMedia);
            if (DEBUG) Logger2.debug("MCURRENTMEDIA", "  metadata=" +  didlXml);
            currentMedia = media;
            if (DEBUG) Logger2.debug("MNEXTMEDIA", "Setting to null cos setAvTransportUri just called");
            // Cleared because setAvTransportUri replaces the renderer's NextURI; a later
            // PrepareNextTrack must queue the following item again.
            nextMedia = null;

            // wait for the renderer to leave NO_MEDIA_PRESENT
            int waitTimeout = 15;
            // The loop polls up to 15 times, but the 10000 ms total cap ends it first. It polls at
            // 0, 1000, …, 10000 ms and then breaks, making 11 polls with 10 sleeps and leaving
            // waitTimeout at 4, so the assertion holds.
            int waitIntval = 1000;
            int waitTotal = 0;
            TransportState tstate = TransportState.NO_MEDIA_PRESENT;
            while (waitTimeout-- > 0) {
                TransportInfo transportInfo = getTransportInfo();
                if (transportInfo != null) {
                    tstate = transportInfo.getCurrentTransportState();
                    if (tstate != TransportState.NO_MEDIA_PRESENT) {
                        break;
                    }
                }
                Logger2.warn(LOG_TAG, "   waiting for transport state to change from NO_MEDIA_PRESENT");
                if (waitTotal >= 10000) {
                    break;
                }
                ThreadUtils.sleepQuietly(waitIntval);
                waitTotal += waitIntval;
            }
            ContentApplication.checkAssertion(waitTimeout > 0);
            // The last state read is kept, so the loop times out if every poll returned null info
            // or NO_MEDIA_PRESENT. The thrown exception reaches CommandTask as code 1 with its
            // message.
            if (tstate == TransportState.NO_MEDIA_PRESENT) {
                // wait timeout - device stuck at NO_MEDIA_PRESENT
                throw new UpnpDao.UpnpDaoException("Timeout waiting for playback device to load media");
            }

            // Clears the monitor cache after a successful load.
            AvTransportMonitor monitor = UpnpCommandRunner.this.getStateMonitor();
            if (monitor != null) {
                monitor.clearCache();
            }

            if (DEBUG) Logger2.debug(LOG_TAG, "Leaving PrepareTrack.run(): prepared successfully");
            return 0;
        }

        /**
         * The caller reads the updated current and next items here after execution.
         */
        public QueueItem getCurrentMedia() {
            return currentMedia;
        }

        public QueueItem getNextMedia() {
            return nextMedia;
        }

    }

    /**
     * Queues the item after the current one on the renderer with setNextAvTransportUri. It returns
     * 0 without sending anything when: the playback is released; there is no current item; the
     * current item is streaming or resumable; the repeat mode is 1; the next item is resumable; or
     * the next item has no playable resource. queuedNext tracks what the renderer holds.
     */
    class PrepareNextTrackCommand extends AvTransportCommand {
        private QueueItem currentMedia;
        private QueueItem queuedNext;

        public PrepareNextTrackCommand(QueueItem currentMedia,
                                       QueueItem next) {
            this.currentMedia = currentMedia;
            this.queuedNext = next;
        }

        @Override
        public String getCommandName() {
            return "PrepareNextTrack";
        }

        @Override
        public int executeTransport(AvTransportClient avTransportSvc) throws UpnpDao.UpnpDaoException, IOException {
            if (DEBUG) Logger2.debug(LOG_TAG, "Entering PrepareNextTrack.run()");

            if (DEBUG) Logger2.debug(LOG_TAG, "  PrepareNextTrack: now in PrepareNextTrack");
            UpnpPlayback playback = UpnpCommandRunner.this.playback;
            if (playback == null) {
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "  PrepareNextTrack: mPlayback is null - do nothing");
                return 0;
            }
            if (this.currentMedia == null) {
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "  PrepareNextTrack: mCurrentMedia is null - do nothing");
                return 0;
            }
            if (DEBUG)
                Logger2.debug(LOG_TAG, "  PrepareNextTrack: mCurrentMedia =" + currentMedia.getTag());
            if (currentMedia.isStreaming()) {
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "  PrepareNextTrack: current queue item is fake - do nothing");
                return 0;
            }

            if (Bookmarks.canResume(ContentApplication.getAppContext(), currentMedia.getPlaybackSource())) {
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "  PrepareNextTrack: current queue item has a bookmark - do nothing");
                return 0;
            }
            if (PlaybackManager.getInstance().getRepeatMode() == 1) {
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "  PrepareNextTrack: repeat mode == REPEAT_MODE_TRACK - do nothing");
                return 0;
            }
            // The next track comes from PlaylistNavigator; the constructor's next argument only
            // describes what is already queued on the device.
            QueueItem next = PlaylistNavigator.getNextTrack();
            if (next != null && Bookmarks.canResume(ContentApplication.getAppContext(), next.getPlaybackSource())) {
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "  PrepareNextTrack: next queue item has a bookmark - do nothing");
                return 0;
            }
            Item2 m = null;
            if (next != null) {
                Session tr = next.getPlaybackSource();
                m = tr.getCurrent();
                // When the next session has no resource chosen, the renderer's capabilities are
                // used to select one with selectPreferredResource3; without capabilities, the item
                // is skipped.
                if (m == null && UpnpCommandRunner.this.playback != null) {
                    DeviceCaps src = UpnpCommandRunner.this.playback.getDeviceInfo();
                    if (src != null) {
                        ResourceSelector sel = new ResourceSelector();
                        sel.selectPreferredResource3(tr, src, false);
                        m = tr.getCurrent();
                    }
                }
                if (m == null) {
                    if (DEBUG)
                        Logger2.info(LOG_TAG, "  PrepareNextTrack: next item does not have a playable resource selected - do nothing");
                    return 0;
                }

                RendererRegistry.connectAll(tr);
            }
            if (DEBUG)
                Logger2.debug(LOG_TAG, "  PrepareNextTrack: nextQueueItem =" + ((next == null) ? "null" : next.getTag()));
            QueueItem nextDeviceItem = queuedNext;
            if (DEBUG)
                Logger2.debug(LOG_TAG, "  PrepareNextTrack: nextDeviceItem =" + ((nextDeviceItem == null) ? "null" : nextDeviceItem.getTag()));
            // With no next track, only the local record is cleared; the renderer's NextURI is left
            // as it is.
            if (next == null) {
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "  PrepareNextTrack: would like to set NextAvTransportUri to null but renderers don't seem to support it");
                queuedNext = null;
                return 0;
            } else if (nextDeviceItem != null && nextDeviceItem.getId() == next.getId()) {
                if (DEBUG)
                    Logger2.debug(LOG_TAG, "  PrepareTrack: nextQueueItem has already been queued on device - do nothing");
                return 0;
            } else {
                // Steps: build the URI, store it on the item, build the DIDL, map the URI to the
                // item id, then send. queuedNext changes only after setNextAvTransportUri returns,
                // so on an exception it keeps its old value.
                Uri newRendererUri = buildRendererUri(UpnpCommandRunner.this.playback, m, next);
                next.setLocalUri(newRendererUri.toString());
                String didlXml = buildDidlXml(next);

                playback.prepareDevice.put(newRendererUri.toString(), next.getId());
                if (DEBUG) {
                    Logger2.debug(LOG_TAG, "  PrepareNextTrack: about to call setNextAvTransportUri: " + newRendererUri.toString());
                }
                avTransportSvc.setNextAvTransportUri(newRendererUri, didlXml);
                queuedNext = next;
            }

            if (DEBUG) Logger2.debug(LOG_TAG, "  PrepareNextTrack: done");
            return 0;
        }

        /**
         * The caller reads back which item is now queued on the renderer.
         */
        public QueueItem getQueuedNext() {
            return queuedNext;
        }
    }

    /**
     * Starts from the Item2 artwork URI and returns it as is when the playback is null or uses no
     * control point. Otherwise it wraps the URI in a MediaPlayUri with the app instance id, a
     * label built from the phone's model, and the queue item id as a string; for example, id 42
     * becomes "42".
     */
    public static Uri buildRendererUri(UpnpPlayback playback, Item2 m, QueueItem queueItem) {
        Uri uri = m.getArtwork().getUri();
        if (playback == null) {
            return uri;
        }

        if (playback.usesControlPoint()) {
            String mediaUri = "" + queueItem.getId();

            MediaPlayUri mp = new MediaPlayUri(
                    uri, ContentApplication.getInstanceId(),
                    "Hi-Fi Cast: " + AndroidUtils.getDeviceModel(), mediaUri);
            uri = mp.getUri();
        }
        return uri;
    }

    /**
     * For control-point playbacks, reduces a URI string to the MediaPlayUri base URI. An
     * unparsable string is logged and returned unchanged, as it is for a null or non-control-point
     * playback.
     */
    public static String toPlayableUri(UpnpPlayback playback, String str, DeviceRecord device) {

        if (playback == null) {
            return str;
        }

        if (playback.usesControlPoint()) {
            Uri uri = UriUtils.parseUri(str);
            if (uri == null) {
                Logger2.error(LOG_TAG, "Cannot parse uri (UPC:994): " + str);
                return str;
            }
            String baseUri = new MediaPlayUri(uri).getBaseUri().toString();
            return baseUri;
        }
        return str;
    }


    /**
     * Detaches the playback. Tasks created earlier then return a null-UpnpPlayback error, and
     * PrepareTrack and PrepareNextTrack return 0 without doing anything.
     */
    public void release() {
        playback = null;
    }
}
