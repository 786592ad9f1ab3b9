/*
 * Keeps one shared JobListenerBroadcaster that runs CastConnectTask on the cast executor and
 * relays its progress and outcome. prepare either attaches a new listener to the job already
 * running or starts a fresh CastConnectTask with that listener. The listener turns job messages
 * into feedback warnings, and turns the finish into a feedback cancel, an optional error and a
 * result code for the caller. clearInstance cancels the current job and drops the shared instance.
 */
package app.cast3;

import android.content.Context;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

import java.util.concurrent.Executor;

import app.ContentApplication;
import app.jobs.BackgroundJob;
import app.jobs.JobListenerBroadcaster;
import app.settings.CastHelper;
import app.upnp7.RouteStore;
import app.upnp7.RouteUtil;
import app.upnp7.ServiceConstants;
import app.util.CompletionListener;
import app.util.Logger2;

import feedback.FeedbackBroadcastReceiver;

public class CastPrepareTask
    extends JobListenerBroadcaster
{
    private static final String TAG = "b";
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();
    private static CastPrepareTask instance;

    static String getTag()
    {
        return TAG;
    }

    public static void clearInstance()
    {
        if (instance != null) {
            instance.cancelCurrent();
            instance.clearListeners();
            instance = null;
        }
    }

    /**
     * True only when a cast session exists and the router's selected route id equals the saved
     * wanted route id.
     */
    public static boolean isCastRouteActive(Context context)
    {
        if (context == null) {
            ContentApplication.assertFail();
            return false;
        }

        if (!CastHelper.hasSession(CastHelper.getCurrentSession())) {
            // There is currently no cast session
            return false;
        }

        String wantedId = RouteStore.getWantedRouteId(context);
        return routeIdEquals(RouteUtil.getRouter(), wantedId);
    }

    public static boolean isPrepareRunning()
    {
        return instance != null && instance.isRunning();
    }

    public static boolean routeIdEquals(MediaRouter router, String wantedId)
    {
        String selectedId = router.getSelectedRoute().getId();
        return TextUtils.equals(wantedId, selectedId);
    }

    /**
     * Result codes are 0 on a clean finish and 1 when cancelled or when an error message is
     * present; only a non-empty message also produces a default feedback broadcast.
     */
    public static void prepare(CompletionListener completion)
    {
        final Context context = ContentApplication.getAppContext();
        if (context == null) {
            ContentApplication.assertFail();
            return;
        }

        if (instance == null) {
            instance = new CastPrepareTask();
        }

        final CastPrepareTask task = instance;
        final BackgroundJob.JobListener listener = new BackgroundJob.JobListener()
        {
            @Override
            public void onJobFinished(boolean cancelled, String errorMessage)
            {
                // Clears the progress feedback before any error feedback is sent.
                FeedbackBroadcastReceiver.sendCancel(context, ServiceConstants.CAST_FEEDBACK_ID);

                int resultCode = 0;
                if (cancelled || !TextUtils.isEmpty(errorMessage)) {
                    resultCode = 1;
                    if (!TextUtils.isEmpty(errorMessage)) {
                        FeedbackBroadcastReceiver.sendDefault(context, ServiceConstants.CAST_FEEDBACK_ID,
                            errorMessage);
                    }
                }
                if (completion != null) {
                    completion.onComplete(resultCode);
                }
                // Each listener detaches itself after its single finish, so repeated prepare calls
                // do not pile up listeners.
                task.removeListener(this);
            }

            @Override
            public void onJobMessage(String msgType, String title, String... args)
            {
                if (DEBUG) Logger2.info(getTag(), "CastPrepareTask.onStatusUpdate(): msgType=" + msgType);
                FeedbackBroadcastReceiver.sendWarning(context, ServiceConstants.CAST_FEEDBACK_ID,
                    title);
            }
        };

        // A second call while the job is running shares that job instead of starting another
        // connect loop.
        if (instance.isRunning()) {
            Logger2.warn(TAG, "... the cast prepare task is already running: attaching callback");
            instance.addListener(listener);
        }
        else {
            BackgroundJob primaryTask = new CastConnectTask();
            instance.startTask(context, primaryTask, listener);
        }
    }

    @Override
    protected Executor getExecutor()
    {
        return ServiceConstants.CAST_EXECUTOR;
    }
}
