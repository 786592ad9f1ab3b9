/*
 * Posts and cancels notifications by integer id from one process-wide instance that holds the
 * application context. Each post first calls getChannelId, which on API 26 and later creates the
 * single channel when it is missing, and then builds and posts the notification. applyUserId only
 * writes to the log.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Posts the app's notifications: the playback notification's channel, and messages the user
 * must act on (for example a rejected Last.fm login), each under its own notification id so it
 * can be cancelled again.
 */
public final class Notifier {
    private static final String CHANNEL_ID = "app";
    private static final String TAG = "Notifier";
    private static Notifier instance;

    private final Context context;

    private Notifier(Context context) {
        // The application context is kept instead of the caller's, since the static instance
        // outlives any one activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized Notifier getInstance(Context context) {
        if (instance == null) {
            instance = new Notifier(context);
        }
        return instance;
    }

    public static Notifier forContext(Context context) {
        return getInstance(context);
    }

    /** The channel that notifications with this id are posted on, created when missing. */
    public String getChannelId(int notificationId) {
        // Channels exist from API 26; on older releases creation is skipped and the builder
        // ignores the id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Every notification id gets this same channel, and the check makes creation happen
            // only once.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                // The channel is named after the app label and has low importance, so posts make
                // no sound.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
            }
        }
        return CHANNEL_ID;
    }

    /** Shows the message as a notification with the given id, replacing one with that id. */
    public void applyUserLevel(Context context, String message, int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(id))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true);
        context.getSystemService(NotificationManager.class).notify(id, builder.build());
    }

    /** Records a diagnostic note in the log; it is not shown to the user. */
    public void applyUserId(Context context, String note) {
        Log.w(TAG, note);
    }

    public void cancel(Context context, int id) {
        context.getSystemService(NotificationManager.class).cancel(id);
    }
}
