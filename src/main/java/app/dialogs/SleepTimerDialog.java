/*
 * Lets the user pick a sleep-timer duration and two options, starts or cancels the shared
 * SleepTimer singleton, and shows the remaining time while the timer is active. setupView restores
 * the last choices from the default shared preferences and gives the positive button its own click
 * handler, so the button toggles the timer without closing the dialog. It also registers a finish
 * listener, which onDismiss removes. onStart and onStop add and remove a status listener that
 * redraws the panels while the dialog is visible. When the timer reports status 2 or 4,
 * timerFinished keeps the countdown panel showing, and the dialog closes itself one second later.
 */
package app.dialogs;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.ContentApplication;
import app.dialog.AlertDialogFragment;
import app.media3.SleepTimer;
import app.util.CompletionListener;
import app.util.ThreadUtils;

public class SleepTimerDialog extends AlertDialogFragment {

    private View activePanel;
    private View idlePanel;
    private Button positiveButton;
    private TextView remainingTimeText;
    private RadioGroup timerGroup;
    private CheckBox stopPlaybackCheck;
    private CheckBox finishTrackCheck;

    /**
     * Once true, updateUi keeps the active panel even after the timer stops, so the final time
     * stays visible until the dialog closes. It is set at "0:00" or on status 2 or 4, and cleared
     * only when the user cancels an active timer.
     */
    private volatile boolean timerFinished = false;

    /**
     * The result value is ignored; every status change redraws from the singleton's current state.
     */
    private CompletionListener timerUpdateListener = new CompletionListener() {
        @Override
        public void onComplete(int result) {
            updateUi(SleepTimer.getInstance());
        }
    };

    // For statuses 2 and 4 the dialog closes itself one second later.
    private CompletionListener timerFinishListener = new CompletionListener() {
        @Override
        public void onComplete(int result) {
            if (result == 2 || result == 4) {
                timerFinished = true;
                Handler handler = ThreadUtils.getMainHandler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        // The delayed dismiss is skipped if the activity has gone away during the
                        // second. dismissAllowingStateLoss still closes the dialog after the
                        // activity's state has been saved.
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            dismissAllowingStateLoss();
                        }
                    }
                }, 1000L);
            }
        }
    };

    /**
     * Only the finish listener is removed here; the status listener is handled in onStop.
     */
    private void unregisterTimerListener() {
        SleepTimer timer = SleepTimer.getInstance();
        timer.removeListener(timerFinishListener);
    }

    private String getStopPlaybackKey(Context context) {
        return context.getString(R.string.pref_sleep_stop_playback_key);
    }

    private String getTimerDurationKey(Context context) {
        return context.getString(R.string.pref_sleep_duration_key);
    }

    // Falls back to 15 seconds when no option is checked.
    private int radioIdToSeconds(int radioViewId) {
        if (radioViewId == R.id.sleep_option_15_min) {
            return 900;
        } else if (radioViewId == R.id.sleep_option_30_min) {
            return 1800;
        } else if (radioViewId == R.id.sleep_option_60_min) {
            return 3600;
        } else if (radioViewId == R.id.sleep_option_90_min) {
            return 5400;
        } else {
            return 15;
        }
    }

    /**
     * Picks the first option whose length is at least the saved seconds: 15 and 900 both give the
     * 15-minute option, and 2000 gives the 60-minute option. Values above 5400 wrap back to the
     * 15-minute option.
     */
    private int secondsToRadioId(int seconds) {
        if (seconds <= 900) {
            return R.id.sleep_option_15_min;
        } else if (seconds <= 1800) {
            return R.id.sleep_option_30_min;
        } else if (seconds <= 3600) {
            return R.id.sleep_option_60_min;
        } else if (seconds <= 5400) {
            return R.id.sleep_option_90_min;
        } else {
            return R.id.sleep_option_15_min;
        }
    }

    public static void show(AppCompatActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        SleepTimerDialog dialog = new SleepTimerDialog();
        dialog.show(manager, "sleeptimer.dialog.tag");
    }

    private void updateUi(SleepTimer timer) {
        // Needs the views bound in setupView. The status listener also calls this, so the views
        // must be set before it fires.
        if (timer.isActive() || timerFinished) {
            activePanel.setVisibility(View.VISIBLE);
            idlePanel.setVisibility(View.GONE);
            showRemainingTime(timer);
        } else {
            activePanel.setVisibility(View.GONE);
            idlePanel.setVisibility(View.VISIBLE);
            showStartButton();
        }
    }

    private void showStartButton() {
        positiveButton.setText(R.string.sleep_timer_start_label);
    }

    private void showRemainingTime(SleepTimer timer) {
        positiveButton.setText(R.string.sleep_timer_stop_label);
        String text = timer.getRemainingText();
        // A null text shows a placeholder, and an exact "0:00" marks the timer as finished so the
        // countdown panel is kept.
        if (text == null) {
            remainingTimeText.setText("-- -- : -- --");
        } else {
            if ("0:00".equals(text)) {
                timerFinished = true;
            }
            remainingTimeText.setText(text);
        }
    }

    public int getSavedTimerSeconds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getTimerDurationKey(context);
        // Defaults to 900, which selects the 15-minute option when nothing has been saved.
        return prefs.getInt(key, 900);
    }

    public synchronized boolean isFinishTrackSaved(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_sleep_finish_track_key);
        return prefs.getBoolean(key, false);
    }

    public synchronized boolean isStopPlaybackSaved(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getStopPlaybackKey(context);
        // Stop playback defaults to on, while the finish-track option above defaults to off.
        return prefs.getBoolean(key, true);
    }

    protected void saveAndStart(FragmentActivity activity) {
        SleepTimer timer = SleepTimer.getInstance();
        // The same button both starts and stops: an active timer is cancelled and the idle panel
        // is shown again.
        if (timer.isActive()) {
            timer.cancel2();
            timerFinished = false;
            updateUi(timer);
        } else if (timerGroup != null && stopPlaybackCheck != null) {
            RadioGroup radioGroup = timerGroup;
            int checkedId = radioGroup.getCheckedRadioButtonId();
            int seconds = radioIdToSeconds(checkedId);
            boolean checked = stopPlaybackCheck.isChecked();
            boolean checked2 = finishTrackCheck.isChecked();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(getTimerDurationKey(activity), seconds);
            editor.putBoolean(getStopPlaybackKey(activity), checked);
            editor.putBoolean(activity.getString(R.string.pref_sleep_finish_track_key), checked2);
            // These saved values are what setupView restores the next time the dialog opens.
            editor.apply();

            // The UI is not redrawn here; the switch to the countdown panel comes from the status
            // listener.
            timer.start(seconds, checked, checked2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SleepTimer timer = SleepTimer.getInstance();
        // Registered only while the dialog is started, so no redraws happen while it is stopped.
        timer.addStatusListener(timerUpdateListener);
    }

    @Override
    public void onStop() {
        SleepTimer timer = SleepTimer.getInstance();
        timer.removeStatusListener(timerUpdateListener);
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        unregisterTimerListener();
        super.onDismiss(dialog);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.sleep_timer_dialog;
    }

    @Override
    public void configureBuilder(AlertDialog.Builder builder) {
        Context context = ContentApplication.getAppContext();
        String start = context.getString(R.string.sleep_timer_start_label);
        // The title string is shown in upper case.
        String cancel = context.getString(R.string.sleep_timer_title).toUpperCase();
        // No listener is given here; setupView sets the button's own click listener, which
        // replaces the default one that would close the dialog after a click.
        builder.setPositiveButton(start, null);
        builder.setNegativeButton(R.string.sleep_timer_dismiss_label, null);
        builder.setTitle(cancel);
    }

    @Override
    public void setupView(AlertDialog dialog, View view, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Without an activity no views are bound and no listeners are registered.
        if (activity == null) {
            return;
        }

        Button topView = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity current = getActivity();
                if (current != null) {
                    saveAndStart(current);
                }
            }
        });

        activePanel = view.findViewById(R.id.sleep_active_panel);
        idlePanel = view.findViewById(R.id.sleep_idle_panel);
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        remainingTimeText = view.findViewById(R.id.sleep_remaining_time);
        timerGroup = view.findViewById(R.id.sleep_duration_group);

        int seconds = getSavedTimerSeconds(activity);
        int id = secondsToRadioId(seconds);
        // Restores the last saved duration through secondsToRadioId.
        timerGroup.check(id);

        stopPlaybackCheck = view.findViewById(R.id.sleep_stop_playback_check);
        boolean stopPlaybackSaved = isStopPlaybackSaved(activity);
        stopPlaybackCheck.setChecked(stopPlaybackSaved);

        finishTrackCheck = view.findViewById(R.id.sleep_finish_track_check);
        boolean finishTrackSaved = isFinishTrackSaved(activity);
        finishTrackCheck.setChecked(finishTrackSaved);

        SleepTimer timer = SleepTimer.getInstance();
        // Registered once per setup and removed in onDismiss.
        timer.addListener(timerFinishListener);

        // Sets which panel shows first, before any status callback arrives.
        updateUi(timer);
    }

}
