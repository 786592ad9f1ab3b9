/*
 * Tracks a UPnP renderer's transport state, current track URI, playback position and volume by
 * merging evented LastChange values with polling. The two ValueCallback fields store event values
 * in the cached fields under stateLock. A single-thread executor runs monitor2 every second, which
 * passes those cached values to pollDueUpdates and then clears them. pollDueUpdates queries the
 * renderer only for values that no event supplied and whose update time has passed, then hands the
 * result to onInfoReceived, which reschedules each poll and event deadline from the new state and
 * the track's remaining time and reports to the host. Too many consecutive errors or a long idle
 * stretch make it disconnect through the host.
 */
package app.upnp7;

import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.renderingcontrol.lastchange.ChannelVolume;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

import app.ContentApplication;
import app.media.Item2;
import app.model.QueueItem;
import app.upnp.InstanceLastChange;
import app.upnp2.AvTransportClient;
import app.upnp2.RendererConnection;
import app.upnp2.RenderingControl;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.SyncHolders;
import app.util.ThreadUtils;
import app.util.ValueCallback;

public class AvTransportMonitor {
    public static final String LOG_TAG = Logger2.forClass(AvTransportMonitor.class);
    /**
     * Besides gating logs and thread assertions, DEBUG turns off the idle-limit extension in
     * pollDueUpdates and makes monitor2 rethrow non-Exception throwables on the main thread.
     */
    public static final boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * Event deadlines in wall-clock millis: -1 means no event is expected, so the value is polled;
     * Long.MAX_VALUE means an event arrived and no deadline is pending. In the shown code only a
     * received event moves them off -1.
     */
    private volatile  long  nextCurrentUriEventDeadline = -1;
    private volatile  long  nextTransportStateEventDeadline = -1;
    /**
     * Last URI passed through onInfoReceived; a different incoming URI counts as a change and
     * resets the idle clock.
     */
    private volatile      String currentUri;
    /**
     * Last reported state, updated only in onInfoReceived; the idle check and URI scheduling read
     * it before the current cycle's update.
     */
    private volatile TransportState transportState = TransportState.STOPPED;
    /**
     * Time of the last state or URI change; the idle check in pollDueUpdates measures from it.
     */
    private volatile long transportStateChangedTime = System.currentTimeMillis();
    /**
     * Wall-clock millis at which each value becomes due for polling; Long.MAX_VALUE parks that
     * poll until onInfoReceived or a command callback pulls it earlier.
     */
    private volatile long    nextPositionUpdateTime;
    private volatile long     nextTransportStateUpdateTime;
    private volatile long     nextCurrentUriUpdateTime;
    private volatile long    nextVolumeUpdateTime;

    /**
     * Both flags must be true for monitor2 and onInfoReceived to act. The main flag is set on the
     * main thread and the cmd flag off it; disconnect clears both and resetDeadlines sets both.
     */
    private volatile boolean mainEnabled         = true;
    private volatile boolean cmdEnabled        = true;

    /**
     * onInfoReceived uses the eventing intervals while the matching event deadline is not -1, and
     * the plain ones while polling.
     */
    private volatile int       eventingStatePollInterval       = 19;  //secs
    private volatile int statePollInterval       = 1; //secs
    private volatile int       eventingUriPollInterval         = 21; //secs
    private volatile int        uriPollInterval                 = 1; //secs
    /**
     * Applies while PLAYING; in other states the position poll is rescheduled 60 seconds out.
     */
    private volatile int       positionPollInterval            = 23; //secs
    private volatile int       volumePollInterval              = 27; //secs
    /**
     * Shared by every action: any successful action resets it and each failure adds one. Above 30
     * the failing value's poll is pushed back, and above 200 the monitor disconnects.
     */
    private volatile int       consecutiveErrors               = 0;
    /**
     * null until decided; true when the track URI is read from GetPositionInfo, false when
     * GetMediaInfo's CurrentURI is used. It is never set back to null in this class.
     */
    private          Boolean   getUriFromPositionInfo = null;
    /**
     * When true, a polled PLAYING state also forces a position poll, which feeds the stall
     * detection below.
     */
    private          boolean   forcePositionPoll         = false;
    /**
     * Position and time of the last PLAYING sample that moved; both are reset to -1 on a
     * non-PLAYING state or a successful play.
     */
    private          long      lastPlayingPosition       = -1;
    private          long      lastPlayingPositionTime   = -1;
    /**
     * Used only as the idle limit for PAUSED_PLAYBACK; the other states use fixed limits.
     */
    private static  long      idleTimeoutMillis         = 600000;//10 minutes
    private          UpnpPlayback host;
    /**
     * Set at the start of each cycle and passed to host.onDeviceStateChanged: -1 when the state
     * came from an event, otherwise the host's command count.
     */
    private          int       stateReadAfter = -1;

    //Accessed by events
    private volatile TransportState cachedTransportState = null;
    /**
     * Values delivered by events since the last cycle; null or -1 means none arrived, so
     * pollDueUpdates polls that value once it is due.
     */
    private volatile String         cachedCurrentUri     = null;
    private volatile long           cachedPosition      = -1;
    private volatile int            cachedVolume = -1;

    /**
     * Supplies the AVTransport and RenderingControl clients; a null client makes a cycle skip
     * those actions.
     */
    private final RendererConnection avServiceProvider;

    /**
     * null when no cycle is scheduled; startMonitor and stopMonitor change it on the main thread.
     */
    ScheduledFuture monitorFuture;

    private final Object stateLock = new SyncHolders(); //Guards the cached event values and the polling state

    /**
     * Scheduled at a fixed rate by startMonitor; each run is one monitor2 cycle.
     */
    final Runnable monitorTask = new  Runnable() {
        @Override
        public void run() {
            monitor2();
        }
    };

    /**
     * A single thread, so scheduled cycles run one after another and never overlap.
     */
    private final ScheduledExecutorService monitorExecutor = Executors.newScheduledThreadPool(1);


    /**
     * State, position and URI start out due, so the first cycle polls them; volume stays parked
     * until scheduleVolumePoll or onVolumeSuccess moves it.
     */
    public AvTransportMonitor(UpnpPlayback host, RendererConnection avServiceProvider) {
        this.host      = host;
        this.avServiceProvider = avServiceProvider;
        nextPositionUpdateTime = nextTransportStateUpdateTime = nextCurrentUriUpdateTime =System.currentTimeMillis();
        nextVolumeUpdateTime = Long.MAX_VALUE;
        ThreadUtils.assertMainThread();
    }

    private void disconnect() {
        // Runs on the monitor thread. Both flags are cleared first, so any cycle or onInfoReceived
        // call before the posted stop is ignored.
        ThreadUtils.assertNotMainThread();

        Logger2.info(LOG_TAG, "disabling monitor event notifications (main|cmd): disconnect");
        mainEnabled = false;cmdEnabled   = false;

        //Disconnect in the main thread
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                stopMonitor();
                host.disconnect();
            }
        });
    }

    //Polls the renderer for every value whose update time is past due and that no event supplied
    @SuppressWarnings("UnusedAssignment")
    private synchronized void pollDueUpdates(TransportState oldTransportState, long oldPos, String oldUri, int oldVolume) {
        if (DEBUG) ThreadUtils.assertNotMainThread();

        boolean isUriQueried = false; //Set once the current URI was queried, so it needs no further polling
        // The host's commands done before the state is asked for, so it drops a state a command may have changed since
        stateReadAfter = oldTransportState != null ? -1 : host.commandsDone;
        // Start from the event values; each one stays as it is unless a poll below replaces it.
        TransportState newTransportState = oldTransportState;
        long           newPos            = oldPos;
        String         newUri            = oldUri;
        int newVolume = oldVolume;
        // Read once for the deadline, idle and eventing-mode checks below; stall detection
        // refreshes it.
        long now                      = System.currentTimeMillis();

        boolean isGetTransportInfoRequired = false;
        boolean isGetPositionInfoRequired = false;
        boolean isGetMediaInfoRequired = false;
        boolean isGetVolumeRequired = false;

        // A value is polled only when no event supplied it and its update time has passed; a
        // parked Long.MAX_VALUE never passes.
        if (oldTransportState == null && now > nextTransportStateUpdateTime) {
            if (DEBUG) Logger2.info(LOG_TAG, "  nextTransportStateUpdateTime past-due by " + (now - nextTransportStateUpdateTime) + " millis. GetTransportInfo required.");
            isGetTransportInfoRequired = true;
        }

        if (oldPos == -1 && now > nextPositionUpdateTime) {
            if (DEBUG) Logger2.info(LOG_TAG, "  nextTrackPositionUpdateTime past-due by " + (now - nextPositionUpdateTime) + " millis. GetPositionInfo required.");
            isGetPositionInfoRequired = true;
        }

        if (oldUri == null && now > nextCurrentUriUpdateTime) {
            if (DEBUG) Logger2.info(LOG_TAG, "  nextCurrentUriUpdateTime past-due by " + (now - nextCurrentUriUpdateTime) + " millis. GetMediaInfo required.");

            // Once the URI is known to come from GetPositionInfo, the position poll also supplies
            // the URI and GetMediaInfo is skipped.
            if (getUriFromPositionInfo != null && getUriFromPositionInfo) {
                if (DEBUG) Logger2.debug(LOG_TAG, "isGetPositionInfoRequired==true because mGetCurrentUriFromPositionInfo=true");
                isGetPositionInfoRequired = true;
            }
            else {
                isGetMediaInfoRequired = true;
            }
        }

        if (oldVolume == -1 && now > nextVolumeUpdateTime) {
            if (DEBUG) Logger2.info(LOG_TAG, "  nextVolumeUpdateTime past-due by " + (now - nextVolumeUpdateTime) + " millis. GetVolume required.");
            isGetVolumeRequired = true;
        }

        //Volume monitor
        if (isGetVolumeRequired) {
            // With no RenderingControl client nothing changes, so the volume deadline stays past
            // due and the poll is retried next cycle.
            RenderingControl rcp = avServiceProvider.getRenderingControl();
            if (rcp != null) {
                try {
                    if (host.hasVolumeRange()) {
                        if (DEBUG) Logger2.info(LOG_TAG, "  calling GetCurrentVolume action");
                        newVolume = rcp.getVolume();
                        if (DEBUG) Logger2.info(LOG_TAG, "    current volume=" + newVolume);
                        consecutiveErrors = 0;
                    } else {
                        if (DEBUG) Logger2.info(LOG_TAG, "  NOT calling GetCurrentVolume action: volume is not adjustable");
                        // Parks volume polling when the renderer reports no volume range.
                        nextVolumeUpdateTime = Long.MAX_VALUE;
                    }
                } catch (Exception e) {
                    consecutiveErrors++;
                    // Unlike the AVTransport actions, every volume failure pushes the next volume
                    // poll at least volumePollInterval seconds out, not only after 30 errors.
                    nextVolumeUpdateTime = laterDeadline(nextVolumeUpdateTime, volumePollInterval);
                    Logger2.error(LOG_TAG, "UPSVM: Error in GetCurrentVolume(): " + e);
                }
            }
        }
        //End volume monitor

        if (isGetTransportInfoRequired ||  isGetPositionInfoRequired || isGetMediaInfoRequired) {
            // With no AVTransport client nothing is polled and the deadlines stay past due for the
            // next cycle.
            AvTransportClient cp = avServiceProvider.getAvTransport();

            if (cp != null) {
                if (isGetTransportInfoRequired) {
                    try {
                        if (DEBUG) Logger2.info(LOG_TAG, "  calling TransportInfo action");
                        TransportInfo newTransportInfo = cp.getTransportInfo();
                        newTransportState = newTransportInfo.getCurrentTransportState();
                        if (DEBUG) Logger2.info(LOG_TAG, "    newTransportState=" + newTransportState);
                        consecutiveErrors = 0;

                        // A PLAYING state with the URI source still undecided forces GetMediaInfo
                        // so the decision below can be made this cycle.
                        if (newTransportState==TransportState.PLAYING) {
                            if (getUriFromPositionInfo == null) isGetMediaInfoRequired = true;

                            if(forcePositionPoll) isGetPositionInfoRequired = true;
                        }
                    }
                    catch (Exception e) {
                        consecutiveErrors ++;
                        // After more than 30 consecutive errors the state poll is pushed at least
                        // 5 seconds out; below that it stays due and is retried every cycle.
                        if (consecutiveErrors > 30) {
                            nextTransportStateUpdateTime = laterDeadline(nextTransportStateUpdateTime, 5);
                        }
                        Logger2.error(LOG_TAG, "UPSVM: Error in getTransportInfo(): " + e);
                    }
                }

                PositionInfo posInfo = null;
                if (isGetPositionInfoRequired) {
                    try {
                        if (DEBUG) Logger2.info(LOG_TAG, "  calling getPositionInfo action");
                        posInfo = cp.getPositionInfo();
                        newPos    = UpnpUtils.getPositionMillis(posInfo);

                        // The filtered track URI replaces the URI only when the position info is
                        // the chosen URI source.
                        if (getUriFromPositionInfo != null && getUriFromPositionInfo) {
                            String positionInfoUri = filterUri(posInfo.getTrackURI());
                            newUri = positionInfoUri;
                            isUriQueried = true;
                        }

                        //A position that does not advance while playing means playback has stopped
                        if (forcePositionPoll && newTransportState != null && newTransportState == TransportState.PLAYING) {
                            now = System.currentTimeMillis();
                            if (DEBUG) Logger2.debug(LOG_TAG, "mLastPlayingPosition=" + lastPlayingPosition + ", newPosition=" + newPos
                                + ", mLastPlayingPositionTime=" + lastPlayingPositionTime +", now=" + now);
                            // Example: 45000 ms is seen at time T and again at T+2500, so since is
                            // 2500, which is over 2000, and STOPPED is reported. A zero position
                            // or the first sample never counts, and a moved position restarts the
                            // clock.
                            if (newPos == lastPlayingPosition && lastPlayingPositionTime > 0 && lastPlayingPosition > 0) {
                                long since = now - lastPlayingPositionTime;
                                if (DEBUG) Logger2.debug(LOG_TAG, "    since=" + since);
                                if (since > 2000) {
                                    if (DEBUG) Logger2.debug(LOG_TAG, "      setting transport state to STOPPED");
                                    newTransportState = TransportState.STOPPED;
                                }
                            } else {
                                if (DEBUG) Logger2.debug(LOG_TAG, "    resetting mLastPlayingPositionTime to " + now);
                                lastPlayingPositionTime = now;
                                lastPlayingPosition = newPos;
                            }
                        }

                        consecutiveErrors = 0;
                    }
                    catch (Exception e) {
                        consecutiveErrors ++;
                        if (consecutiveErrors > 30) {
                            // The position poll backs off at least 15 seconds after more than 30
                            // consecutive errors.
                            nextPositionUpdateTime = laterDeadline(nextPositionUpdateTime, 15);
                        }
                        Logger2.error(LOG_TAG, "UPSVM: Error in getPositionInfo(): " + e);
                    }
                }

                if (isGetMediaInfoRequired) {
                    try {
                        if (DEBUG) Logger2.info(LOG_TAG, "  calling getMediaInfo action");
                        MediaInfo mediaInfo = cp.getMediaInfo();

                        if (DEBUG) {
                            Logger2.info(LOG_TAG, "    getMediaInfo: currentUri=" + mediaInfo.getCurrentURI());
                            Logger2.info(LOG_TAG, "    getMediaInfo: nextUri=" + mediaInfo.getNextURI());
                        }

                        // Filtering may turn the reported URI into null; isUriQueried still stops
                        // further URI polling this cycle.
                        newUri = filterUri(mediaInfo.getCurrentURI());
                        isUriQueried = true;

                        //Decide once whether the current URI has to come from the position info
                        if (getUriFromPositionInfo == null) {
                            if (newUri == null) {
                                if (newTransportState != null && transportState == TransportState.PLAYING) {
                                    if (DEBUG) Logger2.debug(LOG_TAG, "mGetCurrentUriFromPositionInfo == NULL");
                                    // Reuses the position info polled this cycle if there is one;
                                    // an exception from this extra call is counted as a
                                    // GetMediaInfo failure.
                                    if (posInfo == null) {
                                        posInfo = cp.getPositionInfo();
                                        newPos    = UpnpUtils.getPositionMillis(posInfo);
                                    }

                                    // Only a position past zero settles the choice, so a zero
                                    // position leaves it undecided for a later cycle.
                                    if (newPos > 0) {
                                        String positionInfoUri = filterUri(posInfo.getTrackURI());
                                        if (positionInfoUri == null) {
                                            if (DEBUG) Logger2.debug(LOG_TAG, "set mGetCurrentUriFromPositionInfo=false: positionInfoUri == NULL");
                                            getUriFromPositionInfo = false;
                                        }
                                        else {
                                            if (DEBUG) Logger2.debug(LOG_TAG, "set mGetCurrentUriFromPositionInfo=true");
                                            getUriFromPositionInfo = true;
                                            newUri = positionInfoUri;
                                        }
                                    }
                                }
                            }
                            else {
                                if (DEBUG) Logger2.debug(LOG_TAG, "set mGetCurrentUriFromPositionInfo=false: newCurrentUri != NULL");
                                getUriFromPositionInfo = false;
                            }
                        }

                        consecutiveErrors = 0;
                    }
                    catch (Exception e) {
                        consecutiveErrors++;
                        if (consecutiveErrors > 30) {
                            // The URI poll backs off at least 10 seconds after more than 30
                            // consecutive errors.
                            nextCurrentUriUpdateTime = laterDeadline(nextCurrentUriUpdateTime, 10);
                        }
                        Logger2.error(LOG_TAG, "UPSVM: Error in getMediaInfo(): " + e);
                    }
                }
            }
            else {
                if (DEBUG) Logger2.debug(LOG_TAG, "AvtServiceDao not available");
            }
        }

        // Values obtained this cycle park their polls at Long.MAX_VALUE; onInfoReceived then pulls
        // each one back to now plus its interval through earlierDeadline.
        if (newTransportState != null) {
            nextTransportStateUpdateTime = Long.MAX_VALUE;

            // Stall tracking only spans continuous PLAYING samples.
            if (newTransportState!=TransportState.PLAYING) {
                lastPlayingPosition = -1;
                lastPlayingPositionTime = -1;
            }
        }
        if (newPos != -1)  {
            nextPositionUpdateTime = Long.MAX_VALUE;
        }
        // The URI poll is also parked when the stored state is NO_MEDIA_PRESENT, even if no URI
        // was found.
        if (isUriQueried || newUri != null || getTransportState() == TransportState.NO_MEDIA_PRESENT) {
            nextCurrentUriUpdateTime = Long.MAX_VALUE;
        }
        if (newVolume != -1) {
            nextVolumeUpdateTime = Long.MAX_VALUE;
        }

        // More than 200 failures in a row disconnect at once, and nothing is reported for this
        // cycle.
        if (consecutiveErrors > 200) {
            Logger2.error(LOG_TAG, "Disconnecting because too many consecutive errors");
            disconnect();
            return;
        }

        //Disconnect when neither state nor URI changed for too long
        if (newTransportState == null || transportState == newTransportState) {
            if (newUri == null || newUri.equals(currentUri)) {
                // Measured from the last state or URI change, using the state as it was before
                // this cycle's update.
                long idleInterval = now - transportStateChangedTime;
                long idleLimit;

                // Fixed limits: five minutes for TRANSITIONING, idleTimeoutMillis for
                // PAUSED_PLAYBACK, two hours for PLAYING and ten minutes for any other state.
                if (transportState == TransportState.TRANSITIONING) idleLimit = 300000; //five minutes
                else if (transportState == TransportState.PAUSED_PLAYBACK) idleLimit = idleTimeoutMillis;
                else if (transportState == TransportState.PLAYING) idleLimit = 7200000; //two hours
                else idleLimit = 600000; //ten minutes

                //Longer limit while both event types are expected
                if (isStateEventExpected() && isCurrentUriEventExpected() && !DEBUG) {
                    // With both events expected and DEBUG off, PLAYING is doubled to four hours
                    // and the other limits are multiplied by five; for example PAUSED_PLAYBACK's
                    // ten minutes becomes fifty.
                    idleLimit *= (transportState == TransportState.PLAYING) ? 2 : 5;
                }

                if (idleInterval > idleLimit) {
                    if (DEBUG) Logger2.info(LOG_TAG, "Disconnecting because idle time exceeded: state=" + transportState);
                    disconnect();
                    return;
                }
            }
        }

        //Now we check for eventing mode exit
        if (isStateEventExpected()) {
            // A missed event deadline drops back to polling: the deadline becomes -1 and the state
            // becomes due within statePollInterval seconds. A MAX_VALUE deadline can never be
            // missed.
            if (now > nextTransportStateEventDeadline) {
                if (DEBUG) Logger2.debug("EVENTINGMODE", "Event for TransportState not recvd within required time. Reverting to polling mode!!!!");
                nextTransportStateEventDeadline = -1;
                nextTransportStateUpdateTime = earlierDeadline(nextTransportStateUpdateTime, statePollInterval);
            }
        }

        if (isCurrentUriEventExpected()) {
            // Same fallback for the URI: back to polling and due within uriPollInterval seconds.
            if (now > nextCurrentUriEventDeadline) {
                if (DEBUG) Logger2.debug("EVENTINGMODE", "Event for CurrentUri not recvd within required time. Reverting to polling mode!!!!");
                nextCurrentUriEventDeadline = -1;
                nextCurrentUriUpdateTime = earlierDeadline(nextCurrentUriUpdateTime, uriPollInterval);
            }
        }

        // Reports only when at least one value is known; onInfoReceived reschedules only the
        // values it receives.
        if (newTransportState != null || newPos != -1 || newUri != null || newVolume != -1) {
            onInfoReceived(newTransportState, newPos, newUri, newVolume);
        }
    }


    private String parseCurrentUriEvent(InstanceLastChange lastChange) {
        return parseUriEvent(lastChange, currentUriVariables, "CurentTrackURI");
    }

    /**
     * Checked in this order by parseUriEvent; the first variable that yields a usable URI wins.
     */
    private final Class[] currentUriVariables = new Class[] {
            AVTransportVariable.AVTransportURI.class,
            AVTransportVariable.CurrentTrackURI.class
    };

    private int parseVolumeEvent(InstanceLastChange lastChange) {
        // Only a Volume value on the master channel counts; any other channel or a missing value
        // gives -1.
        EventedValue value  = lastChange.getEventedValue(RenderingControlVariable.Volume.class);
        if (value != null) {
            ChannelVolume volArray = (ChannelVolume)value.getValue();
            if (volArray != null) {
                return getMasterVolume(volArray.getChannel(), volArray.getVolume());
            }
        }

        return -1;
    }

    private int getMasterVolume(Channel channel, Integer currentVol) {
        if (channel != null && currentVol != null) {
            String name = channel.name();
            // The channel name is compared case-insensitively, with Locale.US so that lowercasing
            // does not depend on the device locale.
            if (name != null && TextUtils.equals(name.toLowerCase(Locale.US), "master")) {
                return currentVol;
            }
        }
        return -1;
    }


    //Get from 'RelativeTimePosition' and fallback to 'AbsoluteTimePosition'
    private long parsePositionEvent(InstanceLastChange lastChange)
    {
        // A relative value that parses to a negative number falls through to the absolute one; a
        // cast or parse exception is logged and gives -1.
        try {
            EventedValue value = lastChange.getEventedValue(AVTransportVariable.RelativeTimePosition.class);
            if (value != null) {
                String relTimePos = (String) value.getValue();
                if (DEBUG) Logger2.verbose(LOG_TAG, "  relativeTimePos=" + relTimePos);
                long pos = UpnpUtils.parseTimeMillis(relTimePos);
                if (pos >= 0)  return pos;
            }

            value = lastChange.getEventedValue(AVTransportVariable.AbsoluteTimePosition.class);
            if (value != null) {
                String absTimePos = (String) value.getValue();
                if (DEBUG) Logger2.verbose(LOG_TAG, "  absTimePos=" + absTimePos);
                long pos = UpnpUtils.parseTimeMillis(absTimePos);
                if (pos >= 0)  return pos;
            }
        }
        catch (Exception e) {
            Logger2.error(LOG_TAG, "UPSVM: getPosition: " + e);
        }

        return -1;
    }

    private long getRemainingSeconds(String expectedUrl) {
        // Returns the seconds left in the host's current track, -1 when it cannot tell, and 9999
        // for a live source with no duration.
        QueueItem r = host.getCurrentMedia();
        if (r == null) {
            return -1;
        }

        if (expectedUrl == null) {
            if (DEBUG) Logger2.info("EVENTING","Can't get remaining seconds for unknown url");
            return -1;
        }

        Item2 item = r.getPlaybackSource().getCurrent();
        if (item == null) {
            if (DEBUG) Logger2.info("EVENTING","Can't get remaining seconds for unknown playable resource");
            return -1;
        }

        Uri url;
        try {
            // Builds the current item's URL (the artwork URI for streaming items) to compare with
            // the reported URI; a failure is rethrown unchecked and reaches the monitor2 handler
            // when called from a cycle.
            url = r.isStreaming() ? item.getArtwork().getUri() :
                UpnpCommandRunner.buildRendererUri(host, item, r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // A mismatch means the renderer and the queue disagree on the track, so no estimate is
        // given.
        if (!(expectedUrl.equals(url.toString()))) {
            if (DEBUG) Logger2.info("EVENTING","Can't get remaining seconds: queue item not yet updated");
            return -1;
        }

        long seconds = r.getPlaybackSource().getTimestamp();

        if (seconds <= 0 && r.getPlaybackSource().isLive()) {
            return 9999; //Live stream
        }

        long elapsedSeconds;
        // getElapsed() is divided by 1000 and truncated to whole seconds.
        elapsedSeconds = host.pauseAndKeep.getElapsed() / 1000;

        // Example: 240 from getTimestamp() and 230500 elapsed gives 240 - 230 = 10; a result below
        // zero is clamped to 0.
        long remaining = seconds - elapsedSeconds;
        return remaining >= 0 ? remaining : 0;
    }


    private TransportState parseTransportStateEvent(InstanceLastChange lastChange) {
        // Returns null when the event carries no TransportState.
        EventedValue value = lastChange.getEventedValue(AVTransportVariable.TransportState.class);
        if (value != null) {
            return (TransportState) value.getValue();
        }

        return null;
    }

    private String parseUriEvent(InstanceLastChange lastChange, Class[] list, String type) {
        // Empty or filtered-out values are skipped, so the next variable can still supply the URI.
        for(Class variable : list) {

            EventedValue value = lastChange.getEventedValue(variable);

            if (value != null) {
                URI uri = (URI)value.getValue();
                if (DEBUG) Logger2.verbose("EVENTING", "    " + type + ": " + variable.getSimpleName() +"=" + uri);
                String newCurrentUri = uri != null ? filterUri(uri.toString()) : null;
                if (!TextUtils.isEmpty(newCurrentUri)) return newCurrentUri;
            }
        }

        return null;
    }


    /**
     * Receives AVTransport LastChange events: onResult passes them to dispatch, and onStatus is
     * told how many events were missed.
     */
    public final ValueCallback avTransportCallback = new ValueCallback() {
        @Override
        public void onResult(Object cargo) {
            dispatch((InstanceLastChange)cargo);
        }

        @Override
        public void onStatus(int status) {
            if (DEBUG) Logger2.info("EVENTING", "mAvtServiceCallback.onEventsMissed(): numMissed=" + status);
            if (DEBUG) Logger2.info("EVENTING", "  need to get transportState, currentUri and trackPos");
            // After missed events every value may be stale, so state, URI and position become due
            // within one, two and three seconds.
            nextTransportStateUpdateTime = earlierDeadline(nextTransportStateUpdateTime, 1);
            nextCurrentUriUpdateTime = earlierDeadline(nextCurrentUriUpdateTime, 2);
            nextPositionUpdateTime = earlierDeadline(nextPositionUpdateTime, 3);
        }

        public void dispatch(InstanceLastChange lastChange) {
            if (lastChange==null) return;

            // Holding stateLock keeps an event from writing the cache while a cycle reads or
            // clears it; an event that has to wait lands after the clear and is used by the next
            // cycle.
            synchronized(stateLock) {
                onUpdate(lastChange);
            }
        }

        private void onUpdate(InstanceLastChange lastChange) {
            if (DEBUG) Logger2.info("EVENTING", "mAvtServiceCallback.onUpdate()");
            if (DEBUG) ThreadUtils.assertNotMainThread();

            TransportState nowTransportState = null;

            try {
                nowTransportState = parseTransportStateEvent(lastChange);
                if (nowTransportState != null) {
                    // Any TransportState event switches state tracking to event mode with no
                    // deadline; onInfoReceived sets a real deadline later when one applies.
                    cachedTransportState = nowTransportState;
                    if (!isStateEventExpected()) {
                        if (DEBUG) Logger2.debug("EVENTINGMODE", "Recv event for TransportState: Entering event mode.");
                    }
                    if (DEBUG) Logger2.info("EVENTING", "Got TransportState event: setting next expected time=MAX");
                    nextTransportStateEventDeadline = Long.MAX_VALUE;
                }
                if (DEBUG) Logger2.verbose("EVENTING", "  transportState=" + nowTransportState);

                String uri = parseCurrentUriEvent(lastChange);
                if (DEBUG) Logger2.info("EVENTING", "  CurrentURI=" + uri);
                if (uri != null) {
                    // Only URIs starting with http, which includes https, are accepted; any other
                    // value puts the URI back in polling mode.
                    if (uri.startsWith("http")) {
                        cachedCurrentUri = uri;
                        if (!isCurrentUriEventExpected()) {
                            if (DEBUG) Logger2.debug("EVENTINGMODE","Recv event for CurrentURI: Entering event mode.");
                        }
                        if (DEBUG) Logger2.info("EVENTING","Got CurrentUri event: setting next expected time=MAX");
                        nextCurrentUriEventDeadline = Long.MAX_VALUE;
                    }
                    else {
                        if (DEBUG) Logger2.debug("EVENTINGMODE","Recv event for CurrentURI: URI is invalid...ignoring and reverting to polling mode");
                        nextCurrentUriEventDeadline = -1;
                    }
                }

                long pos = parsePositionEvent(lastChange);
                // A position that could not be parsed (-1) leaves any earlier cached position in
                // place.
                if (pos != -1) cachedPosition = pos;
                if (DEBUG) Logger2.verbose("EVENTING", "  pos=" + pos);

            }
            catch (Exception e) {
                Logger2.error("EVENTING", "AvtServiceCallback: " + e.toString());
            }
        }

    };

    /**
     * Receives RenderingControl events; unlike the AVTransport callback, missed events are only
     * logged and nothing is rescheduled.
     */
    public final ValueCallback renderingControlCallback = new ValueCallback() {
        @Override
        public void onResult(Object cargo) {
            dispatch((InstanceLastChange)cargo);
        }

        @Override
        public void onStatus(int status) {
            if (DEBUG) Logger2.info("EVENTING","mRenderingControlServiceCallback.onEventsMissed(): numMissed=" + status);
        }

        public void dispatch(InstanceLastChange lastChange) {
            if (lastChange==null) return;

            synchronized(stateLock) {
                onUpdate(lastChange);
            }
        }

        private void onUpdate(InstanceLastChange lastChange) {
            if (DEBUG) Logger2.info("EVENTING", "mRenderingControlServiceCallback.onUpdate()");
            if (DEBUG) ThreadUtils.assertNotMainThread();

            try {
                int vol = parseVolumeEvent(lastChange);
                // Only a master volume of zero or more is cached.
                if (vol >= 0) {
                    if (DEBUG) Logger2.info("EVENTING", "Got Volume event: vol=" + vol);
                    cachedVolume = vol;
                }
            }
            catch (Exception e) {
                Logger2.error("EVENTING", "RcServiceCallback: " + e.toString());
            }
        }
    };

    private boolean isCurrentUriEventExpected() {
        // -1 marks polling mode; both MAX_VALUE and a real deadline count as expected.
        return nextCurrentUriEventDeadline != -1;
    }

    private boolean isStateEventExpected() {
        return nextTransportStateEventDeadline != -1;
    }

    private void monitor2 () {
        // Skipped entirely unless both flags are set; in that case the finally block does not run,
        // so the cached event values are kept for a later cycle.
        if (mainEnabled && cmdEnabled) {
            synchronized(stateLock) {
                try {
                    pollDueUpdates(cachedTransportState, cachedPosition, cachedCurrentUri, cachedVolume);
                } catch (Exception pe) {
                    Logger2.error(LOG_TAG, "monitor() exception: " + pe);
                } catch (final Throwable t) {
                    Logger2.error(LOG_TAG, "monitor() throwable exception: " + t);
                    // Errors that are not Exceptions are logged and, in DEBUG builds only,
                    // rethrown on the main thread.
                    if (DEBUG) ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            //Rethrow on the main thread so the failure is not swallowed
                            throwUnchecked(t);
                        }
                    });
                }
                finally {
                    //Clear the cached event values after every poll
                    cachedTransportState = null;
                    cachedTransportState = null;
                    cachedPosition = -1;
                    cachedCurrentUri = null;
                    cachedVolume = -1;
                }
            }
        }
        else {
            if (DEBUG) Logger2.debug(LOG_TAG, "Monitor not enabled (monitor): ignore message: mainEnabled=" + mainEnabled +", cmdEnabled=" + cmdEnabled);
        }
    }

    private long earlierDeadline(long lastTime, long interval) {
        // Moves a deadline closer by taking the sooner of the current deadline and interval
        // seconds from now. Example: a parked MAX_VALUE with interval 3 becomes now plus 3000 ms,
        // while a deadline already 1 second away is kept.
        return Math.min(lastTime, deadlineAfterSeconds(interval));
    }

    //Returns null for URIs that can't identify the current track
    private String filterUri(String in) {
        // Example: /media/a.mp3 has no :// and no leading //, so it gives null; //host/a.mp3
        // passes unchanged.
        if (in == null) return null;
        if (in.startsWith("qplay://") || in.startsWith("http://invalidHost.com/")) {
            return null;
        }
        else if (!in.contains("://") && !in.startsWith("//")) {
            //If there is no protocol or domain in the URL, treat it as though it were invalid
            return null;
        }
        else {
            return in;
        }
    }

    private long deadlineAfterSeconds(long interval) {
        // interval is in seconds and is added to the current wall clock as millis.
        return System.currentTimeMillis() + (interval * 1000);
    }

    private int toPlaybackCode(TransportState state) {
        // null, meaning no state this cycle, maps to STATE_NONE.
        if (state == null) return PlaybackStateCompat.STATE_NONE;

        switch (state) {
            case PLAYING:
                return PlaybackStateCompat.STATE_PLAYING;

            case STOPPED:
            // Both stopped and no-media report as STATE_STOPPED.
            case NO_MEDIA_PRESENT:
                return PlaybackStateCompat.STATE_STOPPED;

            case TRANSITIONING:
                return PlaybackStateCompat.STATE_BUFFERING;

            case PAUSED_PLAYBACK:
                return PlaybackStateCompat.STATE_PAUSED;

            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    /**
     * Pushes a deadline away by taking the later of the given deadline and interval seconds from
     * now; a parked MAX_VALUE stays parked.
     */
    private long laterDeadline(long now, long interval) {
        long newExpiryTime = deadlineAfterSeconds(interval);
        if (now > newExpiryTime) return now;
        else return newExpiryTime;
    }

    /**
     * Rethrows any Throwable without declaring it, because the type parameter is inferred as an
     * unchecked type at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public MediaInfo getMediaInfo2() {
        // A synchronous query outside the poll cycle; returns null when the client is missing or
        // the query fails.
        AvTransportClient cp = avServiceProvider.getAvTransport();
        if (cp == null) return null;
        MediaInfo result = null;


        // When the URI comes from position info, a MediaInfo is built from the filtered track URI
        // alone, and the cache is not touched.
        if (getUriFromPositionInfo != null && getUriFromPositionInfo) {
            try {
                String positionInfoUri = filterUri(cp.getPositionInfo().getTrackURI());
                if (positionInfoUri == null) {
                    return null;
                } else {
                    return new MediaInfo(positionInfoUri, null);
                }
            } catch (Exception geterr) {
                return null;
            }

        } else {
            result = cp.getMediaInfoSafe("getMediaInfoNow");
            if (result == null) return null;
            // Storing the filtered URI as if an event had sent it lets the next cycle report it
            // without polling GetMediaInfo; a filtered-out URI stores null, which leaves it to
            // polling.
            cachedCurrentUri = filterUri(result.getCurrentURI());
        }

        return result;
    }

    public TransportInfo getTransportInfo2() {
        AvTransportClient cp = avServiceProvider.getAvTransport();
        if (cp == null) return null;
        TransportInfo result = cp.getTransportInfoSafe("getTransportInfoNow");
        if (result == null) return null;
        // Cached the same way, so the next cycle reports this state and passes -1 as
        // stateReadAfter.
        cachedTransportState = result.getCurrentTransportState();
        return result;
    }

    public TransportState getTransportState() {
        return transportState;
    }

    public void onInfoReceived(TransportState newTransportState, long newPos, String newCurrentUri, int newVolume) {
        if (DEBUG) Logger2.info(LOG_TAG, "infoReceived() monitor() thread: transportState=" + newTransportState +", pos=" + newPos +", vol=" + newVolume +", uri=" + newCurrentUri);
        if (mainEnabled && cmdEnabled) {
            if (newCurrentUri != null && newCurrentUri.startsWith("fasthttp://")) {
                newCurrentUri = newCurrentUri.substring(4);
            }

            // Computed before transportState is updated below; a state change makes the URI poll
            // due at once in the PLAYING path.
            boolean transportStateChanged = newTransportState != null && newTransportState != transportState;

            if (newTransportState != null) {
                if (newTransportState == TransportState.PLAYING) {
                    // PLAYING restarts the schedule when no future is held; startMonitor must run
                    // on the main thread, so it is posted there.
                    if (monitorFuture == null) ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            startMonitor();
                        }
                    });
                }
                else {
                    // Outside PLAYING, the next state poll comes within 19 seconds in event mode
                    // and within 1 second when polling.
                    long polltime = isStateEventExpected() ? (long)eventingStatePollInterval : (long)statePollInterval;

                    if (newTransportState == TransportState.TRANSITIONING ) {
                        if (isStateEventExpected()) {
                            if (DEBUG) Logger2.info("EVENTING", "state==TRANSITIONING so expecting TransportState event within 10 secs");
                            // In event mode, TRANSITIONING sets a 10-second deadline for the next
                            // state event, and missing it returns state tracking to polling.
                            nextTransportStateEventDeadline = deadlineAfterSeconds(10);
                        }

                        if (isCurrentUriEventExpected()) {
                            // The URI event deadline is the remaining seconds plus 2; with no
                            // estimate (-1) the deadline is left as it was.
                            long secsLeft = getRemainingSeconds(newCurrentUri != null ? newCurrentUri : currentUri);
                            if (secsLeft >= 0) {
                                if (DEBUG) Logger2.info("EVENTING", "state==TRANSITIONING so expecting CurrentUri event within " + (secsLeft + 2) + " secs");
                                nextCurrentUriEventDeadline = deadlineAfterSeconds(secsLeft + 2);
                            }
                        }

                    }
                    else if (newTransportState == TransportState.PAUSED_PLAYBACK || newTransportState == TransportState.STOPPED || newTransportState == TransportState.NO_MEDIA_PRESENT) {
                        // Idle states park the event deadlines at MAX_VALUE, so no missed event
                        // forces polling while nothing is playing.
                        if (isStateEventExpected()) nextTransportStateEventDeadline = Long.MAX_VALUE;
                        if (isCurrentUriEventExpected()) nextCurrentUriEventDeadline  = Long.MAX_VALUE;
                    }

                    nextTransportStateUpdateTime =  earlierDeadline(nextTransportStateUpdateTime, polltime);
                }

                // The idle clock restarts only on a real change, not on a repeat of the same
                // state.
                if (transportState != newTransportState) {
                    transportState = newTransportState;
                    transportStateChangedTime = System.currentTimeMillis();
                }
            }

            if (newCurrentUri != null) {
                if (transportState != TransportState.PLAYING) {
                    if (transportState == TransportState.PAUSED_PLAYBACK || transportState == TransportState.STOPPED || transportState == TransportState.NO_MEDIA_PRESENT) {
                        // Outside PLAYING, the URI is polled again within 21 seconds in event mode
                        // and within 10 seconds when polling, whichever branch is taken.
                        long uriPollTime = isCurrentUriEventExpected() ? eventingUriPollInterval : (long) 10;
                        nextCurrentUriUpdateTime =  earlierDeadline(nextCurrentUriUpdateTime, uriPollTime);
                    }
                    else {
                        long polltime = isCurrentUriEventExpected() ? eventingUriPollInterval : 10;
                        nextCurrentUriUpdateTime =  earlierDeadline(nextCurrentUriUpdateTime, polltime);
                    }
                }

                // A URI change also restarts the idle clock.
                if (!newCurrentUri.equals(currentUri)) {
                    currentUri = newCurrentUri;
                    transportStateChangedTime = System.currentTimeMillis();
                }
            }

            // PLAYING path: runs when PLAYING is reported now, or when a URI arrives while the
            // stored state is PLAYING.
            if ((newTransportState  != null && newTransportState == TransportState.PLAYING) || newCurrentUri != null && transportState == TransportState.PLAYING) {
                long newStateInterval = isStateEventExpected() ? (long) eventingStatePollInterval : (long) statePollInterval;
                long newUriInterval = isCurrentUriEventExpected() ? (long) eventingUriPollInterval : (long) uriPollInterval;

                //Poll faster as the end of the track approaches
                String expectedUri = newCurrentUri != null ? newCurrentUri : currentUri;
                long timeRemainingSecs = getRemainingSeconds(expectedUri);

                if (timeRemainingSecs >= 0) {
                    if (isStateEventExpected()) {
                        // If the state event already arrived (MAX_VALUE) with under 5 seconds
                        // left, the deadline stays parked. Otherwise the next state event is due
                        // at remaining plus 2 seconds, and polling runs no slower than remaining
                        // plus 3. Example: 8 seconds left gives an event deadline 10 seconds out
                        // and an interval of min(11, 19) = 11.
                        if (nextTransportStateEventDeadline == Long.MAX_VALUE && timeRemainingSecs < 5) {
                            if (DEBUG) Logger2.info("EVENTING", "Got TransportState event near end of song...do nothing for now");
                        }
                        else {
                            if (DEBUG) Logger2.info("EVENTING", "state==PLAYING so expecting TransportState event within " + (timeRemainingSecs + 2) + " secs");
                            nextTransportStateEventDeadline = deadlineAfterSeconds(timeRemainingSecs + 2);
                            newStateInterval = Math.min(timeRemainingSecs + 3, newStateInterval);
                        }
                    }
                    else {
                        // When polling, the state interval shrinks as the track end nears: 45
                        // seconds left gives 5, 15 gives 2, and 10 or less gives 1.
                        if (timeRemainingSecs > 60) {
                            newStateInterval = 10;
                        }
                        else if (timeRemainingSecs > 20) {
                            newStateInterval  = 5;
                        }
                        else if (timeRemainingSecs > 10) {
                            newStateInterval  = 2;
                        }
                        else newStateInterval  = 1;
                    }

                    // The URI event deadline follows the same rule as the state event deadline
                    // above.
                    if (isCurrentUriEventExpected()) {
                        if (nextCurrentUriEventDeadline == Long.MAX_VALUE && timeRemainingSecs < 5) {
                            if (DEBUG) Logger2.info("EVENTING", "Got CurrentUri event near end of song...do nothing for now");
                        }
                        else {
                            if (DEBUG) Logger2.info("EVENTING", "state==PLAYING so expecting CurrentUri event within " + (timeRemainingSecs + 2) + " secs");
                            nextCurrentUriEventDeadline = deadlineAfterSeconds(timeRemainingSecs + 2);
                            newUriInterval = Math.min(timeRemainingSecs + 3, newUriInterval);
                        }
                    }
                    else {
                        // A state change makes the URI due at once; otherwise the interval is 11,
                        // 7, 3 or 1 second depending on the remaining time.
                        if (transportStateChanged)  {
                            newUriInterval  = 0;
                        }
                        else {
                            if (timeRemainingSecs > 60) {
                                newUriInterval = 11;
                            } else if (timeRemainingSecs > 20) {
                                newUriInterval = 7;
                            } else if (timeRemainingSecs > 10) {
                                newUriInterval = 3;
                            } else newUriInterval = 1;
                        }
                    }
                }

                // When getRemainingSeconds gave -1, the base intervals chosen above apply
                // unchanged.
                nextCurrentUriUpdateTime = earlierDeadline(nextCurrentUriUpdateTime, newUriInterval);
                nextTransportStateUpdateTime = earlierDeadline(nextTransportStateUpdateTime, newStateInterval);
            }

            if (newPos != -1) {
                if (transportState == TransportState.PLAYING) {
                    // While PLAYING the position is polled within positionPollInterval seconds; in
                    // other states within 60.
                    nextPositionUpdateTime = earlierDeadline(nextPositionUpdateTime, (long)positionPollInterval);
                } else {
                    nextPositionUpdateTime = earlierDeadline(nextPositionUpdateTime, (long) 60);
                }
            }

            if (newVolume != -1) {
                nextVolumeUpdateTime = earlierDeadline(nextVolumeUpdateTime, volumePollInterval);
            }

            // Every value is passed, including null or -1 for values not known this cycle; a null
            // state is sent as STATE_NONE.
            host.onDeviceStateChanged(toPlaybackCode(newTransportState), newPos, newCurrentUri, newVolume, true, stateReadAfter);
        }
        else {
            if (DEBUG) Logger2.debug(LOG_TAG, "Monitor not enabled (infoReceived): ignore message: mainEnabled=" + mainEnabled +", cmdEnabled=" + cmdEnabled);
        }
    }

    public void onPauseSuccess2() {
        if (DEBUG) Logger2.info(LOG_TAG, "onPauseSuccess()");
        ThreadUtils.assertMainThread();
        if (DEBUG) Logger2.info(LOG_TAG, "   expecting TransportState to be updated ASAP");
        // After a pause the state becomes due at once. The position ends up about 2 seconds out,
        // because the earlier call caps it at 2 seconds and the later call raises it to at least
        // 2.
        nextTransportStateUpdateTime = earlierDeadline(nextTransportStateUpdateTime, 0);
        nextPositionUpdateTime = earlierDeadline(nextPositionUpdateTime, 2);

        nextPositionUpdateTime = laterDeadline (nextPositionUpdateTime, 2);
        // URI and volume are only pushed back, so a parked MAX_VALUE stays parked.
        nextCurrentUriUpdateTime = laterDeadline (nextCurrentUriUpdateTime, 2);
        nextVolumeUpdateTime = laterDeadline (nextVolumeUpdateTime, 2);

        // Makes sure cycles run; startMonitor does nothing if a live schedule exists or the host
        // is not connected.
        startMonitor();
    }

    public void onPlaySuccess2() {
        if (DEBUG) Logger2.info(LOG_TAG, "onPlaySuccess()");
        ThreadUtils.assertMainThread();
        // Clears stall tracking and the cached event URI, so a URI cached before the play is not
        // reported.
        lastPlayingPositionTime = -1;
        lastPlayingPosition = -1;

        cachedCurrentUri = null;
        if (DEBUG) Logger2.info(LOG_TAG, "   expecting TransportState to be updated ASAP");
        nextTransportStateUpdateTime = earlierDeadline(nextTransportStateUpdateTime, 0);
        nextCurrentUriUpdateTime = earlierDeadline(nextCurrentUriUpdateTime, 2);
        // The position is capped at 3 seconds and then raised to at least 2, so a parked poll
        // lands 3 seconds out and an overdue one 2 seconds out.
        nextPositionUpdateTime = earlierDeadline(nextPositionUpdateTime, 3);

        nextPositionUpdateTime = laterDeadline (nextPositionUpdateTime, 2);
        nextCurrentUriUpdateTime = laterDeadline (nextCurrentUriUpdateTime, 2);
        nextVolumeUpdateTime = laterDeadline (nextVolumeUpdateTime, 2);

        startMonitor();
    }

    //Makes the volume due for polling right away when it is adjustable
    public void scheduleVolumePoll() {
        if (host.hasVolumeRange()) {
            nextVolumeUpdateTime = System.currentTimeMillis();
        }
    }

    public void onVolumeSuccess() {
        // After a volume command, the volume is polled within 3 seconds; this also unparks a
        // volume poll held at MAX_VALUE.
        nextVolumeUpdateTime = earlierDeadline(nextVolumeUpdateTime, 3);
    }

    public void onStopSuccess() {
        // Dropping the cached state and position keeps event values received before the stop from
        // being reported; the state becomes due within 1 second and the position at once.
        cachedTransportState = null;
        cachedPosition = -1;
        nextTransportStateUpdateTime = earlierDeadline(nextTransportStateUpdateTime,1);
        nextPositionUpdateTime = earlierDeadline(nextPositionUpdateTime,0);
    }

    public void clearCache() {
        // The cached volume is not cleared here.
        cachedTransportState = null;
        cachedCurrentUri     = null;
        cachedPosition       = -1;
    }

    public void enableCmdMonitor(String reason) {
        if (DEBUG) {
            Logger2.info(LOG_TAG, "enabling monitor event notifications (cmd): " + reason);
            ThreadUtils.assertNotMainThread();
        }

        cmdEnabled = true;
    }

    public void disableCmdMonitor(String reason) {
        if (DEBUG) {
            Logger2.info(LOG_TAG, "disabling monitor event notifications (cmd): " + reason);
            ThreadUtils.assertNotMainThread();
        }

        // While false, monitor2 skips cycles and onInfoReceived drops reports; cached event values
        // are kept.
        cmdEnabled = false;
    }

    public void disableMainMonitor(String reason) {
        if (DEBUG) {
            Logger2.info(LOG_TAG, "disabling monitor event notifications (main): " + reason);
            ThreadUtils.assertMainThread();
        }

        mainEnabled = false;
    }

    public void startMonitor() {
        ThreadUtils.assertMainThread();

        // After stopAndShutdown the executor is closed, so starting again does nothing.
        if (monitorExecutor.isShutdown()) {
            return;
        }

        // Schedules only when no live future exists and the host is connected; the first run comes
        // after 1 second, then one run every second.
        if (monitorFuture == null || monitorFuture.isCancelled() || monitorFuture.isDone()) {
            if (host.isConnected()) {
                if (DEBUG) Logger2.info(LOG_TAG, "Starting monitor");
                monitorFuture = monitorExecutor.scheduleAtFixedRate(monitorTask, 1, 1, TimeUnit.SECONDS);
            }
        }
    }

    public void enableMainMonitor(String reason) {
        if (DEBUG) {
            Logger2.info(LOG_TAG, "enabling monitor event notifications (main): " + reason);
            ThreadUtils.assertMainThread();
        }

        mainEnabled = true;
    }

    public void stopMonitor() {
        ThreadUtils.assertMainThread();
        if (monitorFuture != null) {
            if (DEBUG) Logger2.info(LOG_TAG, "Stopping monitor");
            // cancel(false) lets a cycle that is already running finish.
            monitorFuture.cancel(false);
            monitorFuture = null;
        }
    }

    public void stopAndShutdown() {
        ThreadUtils.assertMainThread();
        if (monitorFuture != null) {
            monitorFuture.cancel(false);
            monitorFuture      = null;
        }
        // shutdown stops all future scheduling; later startMonitor calls return at once.
        monitorExecutor.shutdown();
    }

    public void resetDeadlines() {
        // Makes the state due now and the position within 1 second, and restores both flags that
        // disconnect clears; it does not restart the schedule.
        nextTransportStateUpdateTime = earlierDeadline(nextTransportStateUpdateTime, 0);
        nextPositionUpdateTime = earlierDeadline(nextPositionUpdateTime, 1);
        cmdEnabled = true;
        mainEnabled = true;
    }
}
