/*
 * Holds the shared values for cast preparation: a feedback id and a serial executor that runs
 * submitted jobs one at a time.
 */
package app.upnp7;

import java.util.concurrent.Executor;

import app.util.ThreadUtils;

/**
 * Shared constants of the playback service's cast preparation: the feedback category its
 * progress and errors are posted under, and the executor its jobs run on one after another.
 */
public class ServiceConstants
{
    public static final String CAST_FEEDBACK_ID = "cast";
    public static final Executor CAST_EXECUTOR = new ThreadUtils.SerialExecutor();
}
