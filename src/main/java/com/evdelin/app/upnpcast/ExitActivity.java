/*
 * Ends the app by launching this activity in a fresh task; during onCreate it removes that task
 * and then kills the process.
 */
package com.evdelin.app.upnpcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Ends the app: started on a cleared task, it removes that task and ends the process.
 */
public class ExitActivity extends Activity {

    public static void exit(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        // NEW_TASK allows a non-activity context to start it, and CLEAR_TASK drops the task's
        // other activities before this one runs.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
        Process.killProcess(Process.myPid());
    }
}
