/*
 * Runs a timed UPnP diagnostics session that binds the UPnP service, turns on verbose Cling
 * logging to a file, repeatedly searches the network, and then tells the user where the log file
 * is. The activity shows either help sections or log-collection sections depending on a boolean
 * extra, and it starts a DiagnosticsTask from a button handler. It attaches itself to the running
 * task in onStart and detaches in onStop. Static state (currentTask, pendingResult) lets a
 * recreated activity re-attach to the task, or pick up a result that was delivered while no
 * activity was attached. The message and file path are saved in the instance state, so a recreated
 * activity shows the result again.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.httpserver.UpnpServiceConfiguration2;
import app.lifecycle.ThemedActivity;
import app.upnp.FileLogHandler;
import app.upnp.LogSetup;
import app.media3.BaseApplication;
import app.http.NetworkUtils2;
import app.upnp5.UpnpUtils;

import upnpsettings.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;

import app.util.Logger2;
import app.util.ThreadUtils;

public class SelectDeviceHelpActivity extends ThemedActivity {
    private static final String LOG_TAG = "SODHA";
    private static String filePathKey = "lfp";
    private static String messageKey = "lm";
    /**
     * Set by the task only while its doInBackground runs and cleared in its finally block, so
     * onStart and onStop can reach a task that outlives the activity instance that started it.
     */
    private static volatile DiagnosticsTask currentTask;
    /** A result that arrived while no activity was attached; onStart shows it. */
    private static String[] pendingResult;
    private static String showHelpExtra = "ip";
    private TextView statusView;
    private ProgressBar progressBar;
    /**
     * The last result shown, kept so onSaveInstanceState can persist it; both stay null until a
     * result arrives.
     */
    private String filePath, message;

    /**
     * Passing true shows the help header, details, tips and footer; passing false shows the log
     * header and footer instead (see onCreate).
     */
    public static void start(Context context, boolean isTroubleshooting) {
        Intent i = new Intent(context, SelectDeviceHelpActivity.class);
        i.putExtra(SelectDeviceHelpActivity.showHelpExtra, isTroubleshooting);
        context.startActivity(i);
    }

    /**
     * Stores both values before checking the views, so a result that arrives after onDestroy
     * nulled statusView is still saved. An error message takes precedence over a path, and when
     * both are null a generic error is shown.
     */
    void showResult(String errorMessage, String filePath) {
        this.message = errorMessage;
        this.filePath = filePath;
        if (statusView == null) {
            return;
        }
        if (errorMessage != null) {
            statusView.setText(errorMessage);
        } else if (filePath != null) {
            String pathToReport = filePath;
            String expectedPrefix = "/storage/emulated/0/";
            // The labeled block shortens the path for display only when it has the
            // emulated-storage prefix. For example, "/storage/emulated/0/upnp-device-log.txt"
            // becomes "upnp-device-log.txt", while any other path is shown whole.
            stripPrefix:
            {
                if (!filePath.startsWith(expectedPrefix)) {
                    break stripPrefix;
                }
                pathToReport = filePath.substring(expectedPrefix.length());
            }

            statusView.setText("Done. The log file is located at: " + pathToReport + " on your device's internal storage."
                    + "\n\n" + "Open your email app, attach the log file and send it to support@app.example"
                    + "\n\n" + "If you are unable to attach the file using the email app on this device, copy the file to a computer and send the email from there.");
            statusView.append("\n" + "Please include the make/model and IP address of the missing device.");
        } else {
            statusView.setText("Oops. Error.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.activity_select_device_help,
                R.id.toolbar, R.string.select_device_help_title, false);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Determinate mode is needed so the values passed to updateProgress are actually drawn.
        progressBar.setIndeterminate(false);
        statusView = (TextView) findViewById(R.id.status_text);

        Intent intent = getIntent();
        boolean showHelp = intent.getBooleanExtra(SelectDeviceHelpActivity.showHelpExtra, false);

        findViewById(R.id.help_header).setVisibility(showHelp ? View.VISIBLE : View.GONE);
        findViewById(R.id.log_header).setVisibility(showHelp ? View.GONE : View.VISIBLE);

        findViewById(R.id.help_details).setVisibility(showHelp ? View.VISIBLE : View.GONE);
        findViewById(R.id.help_tips).setVisibility(showHelp ? View.VISIBLE : View.GONE);
        findViewById(R.id.help_footer).setVisibility(showHelp ? View.VISIBLE : View.GONE);
        findViewById(R.id.log_footer).setVisibility(showHelp ? View.GONE : View.VISIBLE);

        // Restores a result saved by onSaveInstanceState; when neither value was saved, the
        // layout's default text stays.
        if (savedInstanceState != null) {
            String message = savedInstanceState.getString(SelectDeviceHelpActivity.messageKey);
            String path = savedInstanceState.getString(SelectDeviceHelpActivity.filePathKey);
            if (message != null || path != null) {
                showResult(message, path);
            }
        }
    }

    public void showLoadingText() {
        statusView.setText(getString(R.string.collecting_logs_message) + "\n\n\n\n\n");
    }

    @Override
    protected void onDestroy() {
        // Once the views are nulled, late task callbacks reaching showResult or updateProgress
        // only store state or do nothing.
        progressBar = null;
        statusView = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(SelectDeviceHelpActivity.filePathKey, this.filePath);
        outState.putString(SelectDeviceHelpActivity.messageKey, this.message);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attaching in onStart and detaching in onStop means a stopped activity is never updated.
        // A result that arrived while no activity was attached is shown on the next start.
        DiagnosticsTask task = SelectDeviceHelpActivity.currentTask;
        if (task != null) {
            task.attach(this);
            showLoadingText();
        } else if (pendingResult != null) {
            showResult(pendingResult[0], pendingResult[1]);
            pendingResult = null;
        }
    }

    @Override
    protected void onStop() {
        DiagnosticsTask task = SelectDeviceHelpActivity.currentTask;
        if (task != null) {
            task.attach(null);
        }
        super.onStop();
    }

    /**
     * The field is read into a local once, and the call is skipped when the activity's views have
     * already been released.
     */
    void updateProgress(int progress, int max) {
        ProgressBar progBar = progressBar;
        if (progBar != null) {
            progBar.setProgress(progress);
            progBar.setMax(max);
        }
    }

    /**
     * Button handler (it takes a View). Attaching before execution lets onPreExecute reset the bar
     * on this activity.
     */
    public void startLogging(View view) {
        DiagnosticsTask longRunningTask = new DiagnosticsTask();
        longRunningTask.attach(this);
        longRunningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext());
        showLoadingText();
    }

    /**
     * Takes a Context, reports Integer progress, and returns {errorMessage, filePath}; the normal
     * paths set exactly one of the two.
     */
    static class DiagnosticsTask extends AsyncTask<Object, Integer, String[]> {
        private volatile CountDownLatch latch;
        private volatile AndroidUpnpService service;
        private SelectDeviceHelpActivity activity;
        /**
         * The full bar is stepSize * stepCount = 2 * 12 = 24 units, and each step also sleeps
         * stepSize seconds.
         */
        private int stepSize = 2;
        private int stepCount = 12;

        /**
         * Sleeps 2 s, then publishes progress + 2 and returns 2 for the caller to add; for
         * example, progress 2 publishes 4.
         */
        private int advance(int progress) {
            ThreadUtils.sleepQuietly(stepSize * 1000);
            publishProgress(progress + stepSize);
            return stepSize;
        }

        public synchronized void attach(SelectDeviceHelpActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the main thread; the max is recomputed each time so a newly attached activity
         * gets the right scale.
         */
        protected void deliverProgress(Integer... values) {
            SelectDeviceHelpActivity currentActivity = activity;
            if (currentActivity != null) {
                currentActivity.updateProgress(values[0], stepSize * stepCount);
            }
        }

        protected void deliverResult(String[] results) {
            String errorMessage = results[0];
            String logFilePath = results[1];
            finish(errorMessage, logFilePath);
        }

        /**
         * Runs on the main thread from onPostExecute or onCancelled. With no activity attached,
         * the result is parked in pendingResult for the next onStart. Success fills the bar, and
         * both values being null is reported as "Cancelled". The activity reference is dropped
         * afterwards so the finished task no longer holds it.
         */
        private void finish(String errorMessage, String filePath) {
            if (activity != null) {
                if (errorMessage == null) {
                    activity.updateProgress(getMaxProgress(), getMaxProgress());
                }
                if (errorMessage == null && filePath == null) {
                    errorMessage = "Cancelled";
                }
                activity.showResult(errorMessage, filePath);
            } else {
                pendingResult = new String[]{errorMessage, filePath};
            }
            activity = null;
        }

        @Override
        protected String[] doInBackground(Object... args) {
            // Requires a Context as the first argument; otherwise the fallback error at the end is
            // returned.
            if (args.length >= 1 && args[0] instanceof Context) {
                Context context = (Context) args[0];
                // Diagnostics are refused unless a non-mobile network connection is reported.
                if (!NetworkUtils2.isNonMobileConnected(context)) {
                    return new String[]{"Cannot run diagnostics. Not connected to local network.", null};
                }
                FileLogHandler logHandler = null;
                try {
                    // Published here so an activity recreated while the task runs can re-attach in
                    // onStart.
                    currentTask = this;
                    // The latch must exist before bindService, because onServiceConnected counts
                    // it down.
                    latch = new CountDownLatch(1);
                    final CountDownLatch finalLatch = latch;
                    if (finalLatch == null) {
                        return new String[]{"oops2, null"};
                    }

                    Intent service = new Intent(context, UpnpUtils.getUpnpServiceClass());
                    // Without a connection callback the latch would never be released
                    if (!context.bindService(service, this.connection, Context.BIND_AUTO_CREATE)) {
                        // A failed bind releases the wait at once; the null service check below
                        // then reports the error.
                        finalLatch.countDown();
                    }
                    try {
                        // Waits at most 30 seconds for onServiceConnected.
                        if (!finalLatch.await(30, TimeUnit.SECONDS)) {
                            return new String[]{"Timeout waiting for UPnP service to start", null};
                        }
                    } catch (Exception e) {
                        return new String[]{"Error waiting for UPnP service to start: " + e.toString(), null};
                    }
                    final AndroidUpnpService finalService = this.service;
                    if (finalService == null) {
                        return new String[]{"Error. UPnP service not started.", null};
                    }
                    int progress = stepSize;
                    publishProgress(progress);

                    logHandler = startLogging(context);

                    // Clearing the remote devices makes the later searches find devices again, so
                    // their descriptor retrieval happens while descriptor logging is on.
                    finalService.getRegistry().removeAllRemoteDevices();
                    String filePath = logHandler.getFilePath();
                    collectLogs(finalService, filePath, progress);
                    ThreadUtils.sleepQuietly(500);
                    return new String[]{null, filePath};
                } catch (Exception re) {
                    return new String[]{re.toString(), null};
                } finally {
                    // The cleanup always clears currentTask and resets the logging flags, and it
                    // unbinds only when a service was connected. Errors here are logged and never
                    // replace the result.
                    currentTask = null;
                    try {
                        stopLogging(logHandler);
                        if (this.service != null) {
                            context.unbindService(this.connection);
                            this.service = null;
                        }
                    } catch (Exception e) {
                        Logger2.error(LOG_TAG, e.toString());
                    }
                }
            }
            return new String[]{"oops1, null"};
        }

        private int getMaxProgress() {
            return stepSize * stepCount;
        }

        /**
         * Callbacks run on the main thread; they write the volatile service field and release the
         * latch that doInBackground waits on.
         */
        private ServiceConnection connection = new ServiceConnection() {

            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                service = (AndroidUpnpService) iBinder;
                CountDownLatch finalLatch = latch;
                if (finalLatch != null) {
                    finalLatch.countDown();
                }
            }

            public void onServiceDisconnected(ComponentName componentName) {
                service = null;
            }
        };

        /**
         * With an activity attached, finish(null, null) shows "Cancelled".
         */
        protected void onCancelled() {
            finish(null, null);
        }

        protected void onPostExecute(String[] results) {
            deliverResult(results);
        }

        @Override
        protected void onPreExecute() {
            SelectDeviceHelpActivity currentActivity = activity;
            if (currentActivity != null) {
                currentActivity.updateProgress(0, getMaxProgress());
            }
        }

        protected void onProgressUpdate(Integer... values) {
            deliverProgress(values);
        }

        /**
         * Progress starts at 2. Four fixed steps bring it to 10, alternating AV transport and
         * all-device searches, and the third step only waits. The loop then adds up to 7 more
         * steps, reaching 24, the bar's max.
         */
        private void collectLogs(AndroidUpnpService finalService, String filePath, int progress) {
            UpnpUtils.searchAvTransport(finalService);
            progress += advance(progress);

            UpnpUtils.searchAll(finalService);
            progress += advance(progress);

            progress += advance(progress);

            UpnpUtils.searchAvTransport(finalService);
            progress += advance(progress);

            UpnpUtils.searchAll(finalService);
            File file = new File(filePath);
            int requiredBytes = 5 * 1000 * 1000;
            int count = 7;
            // The loop stops early once the log file passes 5,000,000 bytes; otherwise it runs all
            // 7 steps, about 14 s.
            for (int index = 0; index < count && file.length() <= requiredBytes; index += 1) {
                progress += advance(progress);
            }
        }

        /**
         * Opens the file log at FINER. The diagnostics and build-variant header is written only
         * when an activity is attached. It also turns on two static switches, descriptor logging
         * and mutable services, which stopLogging turns off.
         */
        private FileLogHandler startLogging(Context context) throws IOException {
            FileLogHandler logHandler;
            logHandler = LogSetup.openClingLog(context, "upnp-device-log.txt", Level.FINER);
            if (activity != null) {
                logHandler.write(Level.INFO.intValue(), "SODHA", BaseApplication.getInstance2().buildDiagnostics(activity));

                logHandler.write(Level.INFO.intValue(), "SODHA", BaseApplication.getInstance2().getBuildVariant());
            }
            RetrieveRemoteDescriptors.setLogDescriptors(true);
            UpnpServiceConfiguration2.setUseMutableServices(true);
            return logHandler;
        }

        private void stopLogging(FileLogHandler logHandler) throws IOException {
            RetrieveRemoteDescriptors.setLogDescriptors(false);
            UpnpServiceConfiguration2.setUseMutableServices(false);

            // logHandler is null when the failure happened before startLogging returned, so only
            // the flags are reset.
            if (logHandler != null) {
                LogSetup.release(logHandler);
            }
        }
    }
}
