/*
 * Drives a music service through five ordered lifecycle levels, from no media player up to
 * playing, moving one level at a time. Tracked requests enter through transitionTo, which updates
 * the player and starts a watchdog thread, or requestTransition, which does neither. Both reach
 * requestStateChange on the main thread. changeStateStep asks performStateChange for one adjacent
 * move, and each move reports a status (0 for success) through a callback that recurses until the
 * target is reached or a step fails. While a tracked change runs, mLastStateChangeStarted is
 * nonzero, so only one runs at once. Track preparation continues asynchronously through renderer
 * status listeners and the helper callback classes.
 */
package com.evdelin.mediarenderer.service;

import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import app.ContentApplication;
import app.model.QueueItem;
import app.player.PlaybackStates;
import app.upnp7.Renderer;
import app.util.IntStringCallback;
import app.util.Logger2;
import app.util.ThreadUtils;

import java.util.concurrent.CountDownLatch;

class MediaServiceStateMachine {
    static final String TAG = "c";
    /**
     * Gates the verbose logging and the extra detail in trace labels.
     */
    static final boolean DEBUG = ContentApplication.assertionsEnabled();
    /**
     * Shared by all instances. Each tracked change from transitionTo
     * replaces it with a fresh latch, and that change's callback counts it down.
     */
    static CountDownLatch mStateChangeLatch = null;

    /**
     * Set by init and cleared by destroy; most actions report status 1 when it is null.
     */
    MusicService mService;
    /**
     * Holds the SystemClock.uptimeMillis value at which a tracked change began; isTransitioning
     * treats any nonzero value as busy.
     */
    long mLastStateChangeStarted = 0;           // 0 when no state change is in progress
    LifecycleState mMusicServiceState = LifecycleState.MSS_UNITIALISED;

    /**
     * A request that arrives while busy and more than 10000 ms after the start clears the
     * timestamp, but that request is still dropped.
     */
    private long mStateChangeTimeoutInMs = 10000;

    /**
     * stepToward relies on neighbouring levels differing by exactly one.
     */
    enum LifecycleState {
        MSS_UNITIALISED(0),     // No media player created
        MSS_STOPPED(1),         // Media player created, session inactive
        MSS_PAUSED(2),          // Session active
        MSS_PREPARING(3),       // Audio focus requested, preparing playback
        MSS_PLAYING(4);         // Playing track, noisy receiver registered

        /**
         * Returns the neighbour one level nearer the target, or current when they are equal; for
         * example, MSS_STOPPED (1) toward MSS_PLAYING (4) gives fromLevel(2), which is MSS_PAUSED.
         */
        static LifecycleState stepToward(LifecycleState current, LifecycleState target) {
            if(current.level() == target.level()) {
                return current;
            } else if (current.level() < target.level()) {
                return fromLevel(current.level() + 1);
            } else {
                return fromLevel(current.level() - 1);
            }
        }

        /**
         * Levels outside 0..4 throw; stepToward only asks for neighbours of existing levels, so it
         * stays in range.
         */
        static LifecycleState fromLevel(int level) {
            switch(level) {
                case 0: return MSS_UNITIALISED;
                case 1: return MSS_STOPPED;
                case 2: return MSS_PAUSED;
                case 3: return MSS_PREPARING;
                case 4: return MSS_PLAYING;
            }
            throw new IllegalStateException();
        }

        private final int level;

        LifecycleState(int level) {
            this.level = level;
        }

        int level() { return level; }
    }

    /**
     * Status 0 means success and anything else is failure; updateMediaPlayer travels with the
     * result because some steps report false after skipping player work.
     */
    interface ResultCallback {
        void onResult(int statusCode, boolean updateMediaPlayer);
    }

    /**
     * On failure, newState is whatever state the machine stopped in, not the requested one.
     */
    interface StateChangeCallback {
        void onStateChanged(int statusCode, LifecycleState newState);
    }

    LifecycleState getState() { return mMusicServiceState; }

    /**
     * Only transitionTo and requestTransition set the timestamp; direct requestStateChange calls
     * leave it untouched.
     */
    boolean isTransitioning() { return mLastStateChangeStarted != 0; }

    /**
     * Substituted for a null callback so continuations can call it unconditionally.
     */
    private final StateChangeCallback mNoOpCallback = (statusCode, newState) -> {};

    public void init(MusicService musicService) {
        mService = musicService;
    }

    public void destroy() {
        mService = null;
    }

    /**
     * Entry point; must be called on the main thread
     */
    void requestStateChange(LifecycleState targetState, boolean updateMediaPlayer, StateChangeCallback callback) {
        if(DEBUG) Logger2.info(TAG, "REQUEST STATE CHANGE FROM " + mMusicServiceState + " TO " + targetState);
        ThreadUtils.assertMainThread();

        // Continuations elsewhere re-enter this method for nested changes, often passing null.
        if(callback == null) {
            callback = mNoOpCallback;
        }

        // Same-state cases
        if((mMusicServiceState == LifecycleState.MSS_PLAYING) && (targetState == LifecycleState.MSS_PLAYING)) {
            // Playing-to-playing restarts the current track rather than doing nothing; the
            // restart's status is reported with the state it reaches.
            StateChangeCallback finalCallback = callback;
            restartPlayback(updateMediaPlayer, (statusCode, updateMediaPlayer1) -> {
                finalCallback.onStateChanged(statusCode, mMusicServiceState);
            });
            return;
        }
        // Stopped-to-stopped and paused-to-paused rerun the stop or pause on the player (only when
        // updateMediaPlayer is true) without changing state.
        if((mMusicServiceState == LifecycleState.MSS_STOPPED) && (targetState == LifecycleState.MSS_STOPPED)) {
            callback.onStateChanged(stopForState(updateMediaPlayer), mMusicServiceState);
            return;
        }
        if((mMusicServiceState == LifecycleState.MSS_PAUSED) && (targetState == LifecycleState.MSS_PAUSED)) {
            callback.onStateChanged(pauseForState(updateMediaPlayer), mMusicServiceState);
            return;
        }

        // Normal cases
        if(mMusicServiceState == targetState) {
            // The remaining same-state cases, MSS_UNITIALISED and MSS_PREPARING, succeed at once.
            callback.onStateChanged(0, mMusicServiceState);
        } else {
            // Allows up to 10 single-level steps; the longest path, level 0 to 4 or back, needs 4.
            changeStateStep(targetState, 10, updateMediaPlayer, callback);
        }
    }

    /**
     * Writes the trace label to the renderer through setUri, with " (start)" appended in debug
     * builds; does nothing if the service or renderer is missing.
     */
    private void markTraceStart(String traceName) {
        if(mService != null) {
            Renderer renderer = mService.getPlayback();
            if(renderer != null) {
                if(DEBUG) traceName += " (start)";
                renderer.setUri(traceName);
            }
        }
    }

    /**
     * Ends a trace through the renderer's setDeviceName; called from transitionTo's internal
     * callback and from ErrorCallbackPoster.
     */
    final void markTraceEnd(String traceName) {
        if(mService != null) {
            Renderer renderer = mService.getPlayback();
            if(renderer != null) {
                if(DEBUG) traceName += " (end)";
                renderer.setDeviceName(traceName);
            }
        }
    }

    /**
     * Performs one step, and its callback either reports 0 when the target is reached or recurses
     * with one fewer step allowed. Example: MSS_UNITIALISED to MSS_PAUSED runs createPlayerState
     * (to STOPPED), recurses with 9, runs activateSession (to PAUSED), then reports 0. Any nonzero
     * status stops the walk and is reported with the current state.
     */
    private void changeStateStep(final LifecycleState targetState, int maxTransitions, boolean updateMediaPlayer, StateChangeCallback callback) {
        // When the budget is used up, it throws if assertions are enabled and otherwise reports
        // status 1.
        if(maxTransitions <= 0) {
            if(ContentApplication.assertionsEnabled()) {
                throw new IllegalStateException("too much recursion");
            }
            callback.onStateChanged(1, mMusicServiceState);
            return;
        }

        LifecycleState nextState = LifecycleState.stepToward(mMusicServiceState, targetState);
        // The flag each step returns, not the original one, is carried into the next step, so a
        // step that returns false turns off player updates for the rest of the walk. targetState
        // is passed as finalState for enterPaused.
        performStateChange(nextState, updateMediaPlayer, (status, updateMediaPlayer1) -> {
            if(status == 0) {
                if(mMusicServiceState == targetState) {
                    // Normal exit
                    callback.onStateChanged(0, mMusicServiceState);
                } else {
                    changeStateStep(targetState, maxTransitions - 1, updateMediaPlayer1, callback);
                }
            } else {
                if(DEBUG) Logger2.info(TAG, "non-success. mMusicServiceState="+mMusicServiceState+", finalState="+targetState);
                callback.onStateChanged(status, mMusicServiceState);
            }
        }, targetState);
    }


    /**
     * Reports 1 with a message when the track or service is missing; otherwise the service answers
     * asynchronously through selectResourceCallback.
     */
    final void selectPlayableResource(QueueItem currentTrack, IntStringCallback selectResourceCallback) {
        if(currentTrack == null) {
            String logError = "Cannot play song";
            // The extra detail is appended only when assertions are enabled.
            if(ContentApplication.assertionsEnabled()) logError += ": No currently selected track";
            selectResourceCallback.onResult(1, logError);
            return;
        }
        if(mService == null) {
            ContentApplication.assertFail();
            selectResourceCallback.onResult(1, "Music service not available (48953)");
            return;
        }

        if(DEBUG) Logger2.info(TAG, "calling selectPlayableResource(): track="+currentTrack.getPlaybackSource().getTitle());
        mService.selectResource(currentTrack, selectResourceCallback);
    }

    /**
     * Every adjacent move that stepToward can produce has a branch here, and every other pair logs
     * an error and reports 1. All moves except PAUSED to PREPARING report synchronously; that one
     * finishes later through prepareForPlayback.
     */
    private void performStateChange(LifecycleState nextState, boolean updateMediaPlayer, ResultCallback callback, LifecycleState finalState) {
        if(DEBUG) Logger2.info(TAG, "  PERFORMING STATE CHANGE FROM " + mMusicServiceState + " TO " + nextState);

        if(mMusicServiceState == LifecycleState.MSS_UNITIALISED) {
            // MSS_UNITIALISED => ?
            if(nextState == LifecycleState.MSS_STOPPED) {
                callback.onResult(createPlayerState(updateMediaPlayer), updateMediaPlayer);
                return;
            }
        } else if(mMusicServiceState == LifecycleState.MSS_STOPPED) {
            // MSS_STOPPED => ?
            if(nextState == LifecycleState.MSS_UNITIALISED) {
                callback.onResult(cleanupMediaPlayer(updateMediaPlayer), updateMediaPlayer);
                return;
            } else if(nextState == LifecycleState.MSS_PAUSED) {
                callback.onResult(activateSession(updateMediaPlayer), updateMediaPlayer);
                return;
            }
        } else if(mMusicServiceState == LifecycleState.MSS_PAUSED) {
            // MSS_PAUSED => ?
            if(nextState == LifecycleState.MSS_STOPPED) {
                callback.onResult(enterStopped(updateMediaPlayer), updateMediaPlayer);
                return;
            } else if(nextState == LifecycleState.MSS_PREPARING) {
                prepareForPlayback(updateMediaPlayer, (statusCode, updateMediaPlayer1) -> {
                    callback.onResult(statusCode, updateMediaPlayer1);
                });
                return;
            }
        } else if(mMusicServiceState == LifecycleState.MSS_PREPARING) {
            // MSS_PREPARING => ?
            if(nextState == LifecycleState.MSS_PLAYING) {
                callback.onResult(enterPlaying(updateMediaPlayer), updateMediaPlayer);
                return;
            } else if(nextState == LifecycleState.MSS_PAUSED) {
                // finalState is forwarded so that a descent toward MSS_STOPPED or lower makes
                // enterPaused treat the player as being stopped.
                callback.onResult(enterPaused(updateMediaPlayer, true, finalState), updateMediaPlayer);
                return;
            }
        } else if(mMusicServiceState == LifecycleState.MSS_PLAYING) {
            // MSS_PLAYING => ?
            if(nextState == LifecycleState.MSS_PREPARING) {
                callback.onResult(enterPreparing(updateMediaPlayer), updateMediaPlayer);
                return;
            }
        }
        Log.e(TAG, "Invalid state transition from: " + mMusicServiceState + " to " + nextState);
        callback.onResult(1, updateMediaPlayer);
    }

    /**
     * Prepares the track, and on success issues a nested requestStateChange to MSS_PLAYING from
     * whatever state the machine is in. The nested result is reported with the flag returned by
     * the prepare step.
     */
    private void doPlay(boolean updateMediaPlayer, ResultCallback callback) {
        doPrepare(updateMediaPlayer, (statusCode, updateMediaPlayer1) -> {
            if(statusCode == 0) {
                requestStateChange(LifecycleState.MSS_PLAYING, updateMediaPlayer1, (statusCode1, newState) -> {
                    callback.onResult(statusCode1, updateMediaPlayer1);
                });
            } else {
                callback.onResult(statusCode, updateMediaPlayer1);
            }
        });
    }

    private void restartPlayback(final boolean updateMediaPlayer, ResultCallback callback) {
        if(mService == null) {
            ContentApplication.assertFail();
            return;
        }

        QueueItem currentTrack = mService.getCurrentTrack();
        // With no current track, it drops to paused without touching the player and reports 1.
        if(currentTrack == null) {
            // Paused state
            if(DEBUG) Logger2.info(TAG, "    no current track...move back to paused state without updating media player");
            enterPaused(false, true, LifecycleState.MSS_PAUSED);
            callback.onResult(1, updateMediaPlayer);
            return;
        }

        // This branch walks the machine PLAYING to PREPARING to PAUSED by hand, pauses the
        // transport, sets repeat to 0, then prepares again. PlayAfterPrepareCallback then requests
        // MSS_PLAYING.
        if(mService.isSleepTimerActive()) {
            // Gapless playback?
            if(DEBUG) Logger2.info(TAG, "    gapless...move from playing to preparing state");
            enterPreparing(false);

            if(DEBUG) Logger2.info(TAG, "    gapless...move from preparing to paused state");
            // Passes false for startServiceIfRequired, so no service stop is scheduled in the
            // middle of the restart.
            enterPaused(false, false, LifecycleState.MSS_PAUSED);

            if(DEBUG) Logger2.info(TAG, "    gapless...actually pause playback");
            mService.getPlayback().updateTransport(false, false);
            mService.getPlayback().setRepeat(0);

            if(DEBUG) Logger2.info(TAG, "    gapless...move from paused to preparing");
            prepareForPlayback(updateMediaPlayer, new PlayAfterPrepareCallback(this, callback, updateMediaPlayer));
        } else {
            // Resuming
            enterPreparing(updateMediaPlayer);
            // The state was set to MSS_PREPARING first, so doPlay's nested request to MSS_PLAYING
            // is a single PREPARING-to-PLAYING step.
            doPlay(updateMediaPlayer, callback);
        }
    }

    /**
     * When the service is missing, it records an error label through setUserId and reports 1 with
     * the state unchanged.
     */
    private int createPlayerState(boolean updateMediaPlayer) {
        if(DEBUG) Logger2.info(TAG, "    creating media player");
        if(mService == null) {
            ContentApplication.setUserId("error (6847374)");
            return 1;
        }

        mService.createMediaPlayer();
        mMusicServiceState = LifecycleState.MSS_STOPPED;
        logState(updateMediaPlayer);
        return 0;
    }

    /**
     * Detaches playback and returns the machine to level 0.
     */
    private int cleanupMediaPlayer(boolean updateMediaPlayer) {
        if(mService == null) {
            ContentApplication.assertFail();
            return 1;
        }

        if(DEBUG) Logger2.info(TAG, "    cleaning up media player");
        mService.detachPlayback();
        mMusicServiceState = LifecycleState.MSS_UNITIALISED;
        logState(updateMediaPlayer);
        return 0;
    }

    /**
     * Activates the session, refreshes metadata and playback state, then records MSS_PAUSED;
     * reports 0.
     */
    private int activateSession(boolean updateMediaPlayer) {
        if(DEBUG) Logger2.info(TAG, "    activating session");
        mService.activateSession();
        if(DEBUG) Logger2.info(TAG, "    setting playback state and actions");
        mService.updateMetadataAndState();
        mMusicServiceState = LifecycleState.MSS_PAUSED;
        logState(updateMediaPlayer);
        return 0;
    }

    /**
     * Stops the player only when updateMediaPlayer is true; the session, renderer and metadata
     * calls that follow run in both cases before MSS_STOPPED is recorded.
     */
    private int enterStopped(boolean updateMediaPlayer) {
        if(mService == null) {
            ContentApplication.assertFail();
            return 1;
        }

        if(updateMediaPlayer) {
            if(DEBUG) Logger2.info(TAG, "    stopping media player");
            mService.getPlayback().stopPlayer(true);
        } else {
            if(DEBUG) Logger2.info(TAG, "    NOT stopping media player");
        }

        if(DEBUG) Logger2.info(TAG, "    deactivating session");
        mService.querySessionActive();

        Renderer renderer = mService.getPlayback();
        if(renderer != null) renderer.setPaused(false);

        if(DEBUG) Logger2.info(TAG, "    unregistering noisy handler");
        mService.getPlayback().resume();

        if(DEBUG) Logger2.info(TAG, "    abandoning audio focus - entering stopped state");
        mService.getPlayback().start();

        if(DEBUG) Logger2.info(TAG, "    setting playback state and actions");
        mService.updateMetadataAndState();

        mMusicServiceState = LifecycleState.MSS_STOPPED;
        logState(updateMediaPlayer);
        return 0;
    }

    /**
     * Pauses the media player (if updateMediaPlayer is true) and transitions the state machine to paused state.
     * @param updateMediaPlayer                 If true, the media player is paused as well.
     * @param startServiceIfRequired            If true, stopping the music service is scheduled in case it is no longer required.
     * @param targetFinalState  Final target state; a level below MSS_PAUSED means the media player is being stopped.
     */
    final int enterPaused(boolean updateMediaPlayer, boolean startServiceIfRequired, LifecycleState targetFinalState) {
        if(mService == null) {
            ContentApplication.assertFail();
            return 1;
        }

        if(updateMediaPlayer) {
            if(DEBUG) Logger2.info(TAG, "    cancelling media player preparing");
            mService.getPlayback().stopPlayback();
            // Example: a target of MSS_STOPPED (1) is below MSS_PAUSED (2), so updateTransport is
            // told the player is stopping; a target of MSS_PAUSED gives false.
            boolean isStoppingPlayer = targetFinalState.level() < LifecycleState.MSS_PAUSED.level();
            if(DEBUG) Logger2.info(TAG, "    pausing media player: isStopping="+isStoppingPlayer);
            boolean success = mService.getPlayback().updateTransport(true, isStoppingPlayer);
            // On failure it makes a nested, untracked request to MSS_STOPPED without player
            // updates, then reports 1. The nested change runs synchronously downward, so the
            // caller sees the state it reached.
            if(!success) {
                if(DEBUG) Logger2.info(TAG, "    pausing failed. reverting to stopped state.");
                requestStateChange(LifecycleState.MSS_STOPPED, false, null);
                return 1;
            }
        } else {
            if(DEBUG) Logger2.info(TAG, "    NOT cancelling media player preparing");
            if(DEBUG) Logger2.info(TAG, "    NOT pausing media player");
        }

        Renderer mp = mService.getPlayback();
        // resume is called only when the renderer is not already paused.
        if((mp != null) && !mp.isPaused()) {
            if(DEBUG) Logger2.info(TAG, "    unregistering noisy handler");
            mService.getPlayback().resume();
        }

        if(DEBUG) Logger2.info(TAG, "    abandoning audio focus : entering paused state");
        mService.getPlayback().start();
        mMusicServiceState = LifecycleState.MSS_PAUSED;
        logState(updateMediaPlayer);
        if(startServiceIfRequired) {
            if(DEBUG) Logger2.info(TAG, "    calling scheduleStopServiceIfRequired so the music service can go away");
            mService.scheduleStopServiceIfRequired();
        }
        return 0;
    }

    /**
     * Only records the state and does no player work; used for the PLAYING-to-PREPARING step and
     * by restartPlayback.
     */
    private int enterPreparing(boolean updateMediaPlayer) {
        mMusicServiceState = LifecycleState.MSS_PREPARING;
        logState(updateMediaPlayer);
        return 0;
    }

    /**
     * A missing track together with updateMediaPlayer drops the machine to PAUSED and reports 1;
     * without updateMediaPlayer a missing track is allowed, because prepare2 is skipped.
     */
    private int enterPlaying(boolean updateMediaPlayer) {
        if(mService == null) {
            ContentApplication.assertFail();
            return 1;
        }

        QueueItem currentTrack = mService.getCurrentTrack();
        if((currentTrack == null) && updateMediaPlayer) {
            if(DEBUG) Logger2.info(TAG, "    no current track...move back to paused state but not updating media player");
            enterPaused(false, true, LifecycleState.MSS_PAUSED);
            return 1;
        }

        if(updateMediaPlayer) {
            if(DEBUG) Logger2.info(TAG, "    playing track on media player");
            mService.getPlayback().prepare2(currentTrack);
        } else {
            if(DEBUG) Logger2.info(TAG, "    NOT playing track on media player");
        }

        if(DEBUG) Logger2.info(TAG, "    registering noisy handler");
        // play2 runs whether or not the track was handed to the player.
        mService.getPlayback().play2();
        mMusicServiceState = LifecycleState.MSS_PLAYING;
        logState(updateMediaPlayer);
        return 0;
    }

    /**
     * Handles the paused-to-paused request: the state stays the same, and the player is paused
     * only when updateMediaPlayer is true and a renderer exists.
     */
    private int pauseForState(boolean updateMediaPlayer) {
        if(mService == null) {
            ContentApplication.assertFail();
            return 1;
        }

        if(mService.getPlayback() != null) {
            if(updateMediaPlayer) {
                if(DEBUG) Logger2.info(TAG, "    pausing media player");
                mService.getPlayback().updateTransport(true, false);
            } else {
                if(DEBUG) Logger2.info(TAG, "    NOT pausing media player");
            }
        }

        logState(updateMediaPlayer);

        return 0;
    }

    /**
     * Handles the stopped-to-stopped request; it calls stopPlayer(false), whereas enterStopped
     * calls stopPlayer(true).
     */
    private int stopForState(boolean updateMediaPlayer) {
        if(mService == null) {
            ContentApplication.assertFail();
            return 1;
        }

        if(mService.getPlayback() != null) {
            if(updateMediaPlayer) {
                if(DEBUG) Logger2.info(TAG, "    stopping media player");
                mService.getPlayback().stopPlayer(false);
            } else {
                if(DEBUG) Logger2.info(TAG, "    NOT stopping media player");
            }
        }

        logState(updateMediaPlayer);

        return 0;
    }

    /**
     * MUST BE CALLED ON UI THREAD
     */
    private void prepareForPlayback(boolean updateMediaPlayer, ResultCallback callback) {
        if(DEBUG) Logger2.info(TAG, "    requesting audio focus");
        // The renderer's isPlaying result decides whether to continue; false reports status 300
        // with updateMediaPlayer false and leaves the state unchanged.
        boolean audioFocusOk = mService.getPlayback().isPlaying();

        if(!audioFocusOk) {
            if(DEBUG) Logger2.info(TAG, "      requesting audio focus failed. No state transition.");
            callback.onResult(300, false);
            return;
        }

        if(DEBUG) Logger2.info(TAG, "    calling startService so the music service doesn't go away");
        // The service is started before the state moves, so it stays alive while preparation runs
        // asynchronously.
        mService.startServiceIfRequired();

        mMusicServiceState = LifecycleState.MSS_PREPARING;
        logState(updateMediaPlayer);

        // The result of this step arrives only when doPrepare's callback chain completes.
        doPrepare(updateMediaPlayer, callback);
    }

    /**
     * Prepares the device and then the current track.
     * Reports success straight away when the media player is not to be updated.
     */
    private void doPrepare(boolean updateMediaPlayer, ResultCallback callback) {
        // With no player update there is nothing to prepare, so it reports success at once with
        // false.
        if(!updateMediaPlayer) {
            callback.onResult(0, false);
            return;
        }

        // A zero timestamp means this prepare is outside a tracked change; it only warns, and
        // preparation goes on.
        if(mLastStateChangeStarted == 0) {
            Logger2.warn(TAG, "doPrepare called when mLastStateChangeStarted==0");
        }
        if(DEBUG) Logger2.info(TAG, "calling getMediaPlayer().prepareDevice()");
        // The chain continues when the renderer calls onComplete2 or onStatus on the registered
        // PrepareDeviceCallback.
        mService.getPlayback().addStatusListener(new PrepareDeviceCallback(this, callback, updateMediaPlayer));
    }

    final void logState(boolean updateMediaPlayer) {
        if(!DEBUG) return;

        // -999 marks a value that could not be read and is printed as NULL; the player figure is
        // taken from getVolumeLevel.
        int statePlayer = -999;
        int statePbsc = -999;
        if(mService != null) {

            Renderer r = mService.getPlayback();
            if(r != null) {
                statePlayer = r.getVolumeLevel();
            }

            if((mService.getMediaSession() != null) && (mService.getMediaSession().getController() != null)) {
                PlaybackStateCompat pbsc = mService.getMediaSession().getController().getPlaybackState();
                if(pbsc != null) {
                    statePbsc = pbsc.getState();
                }
            }
        }
        String stateNamePlayer = (statePlayer != -999) ? PlaybackStates.stateName(statePlayer) : "NULL";
        String stateNamePbsc = (statePbsc != -999) ? PlaybackStates.stateName(statePbsc) : "NULL";
        Logger2.info(TAG, "  STATE IS NOW " + mMusicServiceState
                + " (Player State=" + stateNamePlayer
                + ", PlaybackStateCompat=" + stateNamePbsc + ", updateMediaPlayer=" + updateMediaPlayer + ")");
    }

    /**
     * Starts a tracked change that updates the player. If a change is already running, this
     * request is dropped and its callback is never called. Example: started at 1000 and requested
     * at 12000, the gap of 11000 exceeds 10000, so the timestamp is cleared but the caller must
     * retry.
     */
    void transitionTo(LifecycleState finalState, final StateChangeCallback callback) {
        if(DEBUG) Logger2.info(TAG, "### requestLifecycleAndMediaPlayerStateChange(): finalState="+finalState.name());
        if (isTransitioning()) {
            long timeSinceLastStateChangeStarted = SystemClock.uptimeMillis() - mLastStateChangeStarted;
            final String logMessage = "Request to change state while still transitioning! ";
            if (timeSinceLastStateChangeStarted > mStateChangeTimeoutInMs) {
                mLastStateChangeStarted = 0;
                Logger2.alert(TAG, logMessage + "Resetting lastStateChange timestamp.");
            } else {
                Logger2.alert(TAG, logMessage + "Ignoring.");
            }
            return;
        }

        ContentApplication.checkAssertion(mLastStateChangeStarted == 0);
        mLastStateChangeStarted = SystemClock.uptimeMillis();

        String traceName = "STATE CHANGE: ";
        if(DEBUG) traceName += getState().name() + " > " + finalState.name();
        markTraceStart(traceName);
        // The static latch must be replaced before the waiter thread starts, because the thread
        // reads the field when it runs.
        mStateChangeLatch = new CountDownLatch(1);
        // The watchdog waits up to 20 seconds; on timeout it posts status 5 to the main thread
        // through ErrorCallbackPoster.
        new Thread(new StateChangeWaiter(this, callback, traceName)).start();

        final String fTraceName = traceName;
        StateChangeCallback internalCallback = (statusCode, newState) -> {
            // Counting down first releases the watchdog before the caller's callback runs.
            mStateChangeLatch.countDown();
            if(DEBUG) Logger2.info(TAG, "### internalCallback => zeroing mLastStateChangeStarted from " + mLastStateChangeStarted);
            mLastStateChangeStarted = 0;
            if(callback != null) {
                callback.onStateChanged(statusCode, newState);
            }
            markTraceEnd(fTraceName);
        };

        if(DEBUG) Logger2.info(TAG, "   calling requestStateChange at " + mLastStateChangeStarted);
        requestStateChange(finalState, true, internalCallback);
    }

    /**
     * Uses the same busy guard as transitionTo, but with no watchdog or trace and with
     * updateMediaPlayer false, so player calls gated on that flag are skipped. Past the timeout it
     * also calls assertFail.
     */
    void requestTransition(LifecycleState finalState, StateChangeCallback callback) {
        if(DEBUG) Logger2.debug(TAG, "## requestLifecycleStateChange(): from "+mMusicServiceState.name()+" to "+finalState.name());
        // Only one state change at a time, and don't do any calls until previous state change completed
        if (isTransitioning()) {
            long timeSinceLastStateChangeStarted = SystemClock.uptimeMillis() - mLastStateChangeStarted;
            final String logMessage = "Request to change state while still transitioning! ";
            if (timeSinceLastStateChangeStarted > mStateChangeTimeoutInMs) {
                ContentApplication.assertFail();
                mLastStateChangeStarted = 0;
                Logger2.alert(TAG, logMessage + "Resetting lastStateChange timestamp.");
            } else {
                Logger2.alert(TAG, logMessage + "Ignoring.");
            }
            return;
        }

        ContentApplication.checkAssertion(mLastStateChangeStarted == 0);
        mLastStateChangeStarted = SystemClock.uptimeMillis();

        if(DEBUG) Logger2.debug(TAG, "    calling requestStateChange() at " + mLastStateChangeStarted);
        requestStateChange(finalState, false, (statusCode, newState) -> {
            if(DEBUG) Logger2.debug(TAG, "## zeroing mLastStateChangeStarted from " + mLastStateChangeStarted);
            mLastStateChangeStarted = 0;

            if (callback != null) {
                callback.onStateChanged(statusCode, newState);
            }
        });
    }

    /**
     * Clears the in-progress marker without touching the state or the latch.
     */
    void reset() {
        mLastStateChangeStarted = 0;
    }

}
