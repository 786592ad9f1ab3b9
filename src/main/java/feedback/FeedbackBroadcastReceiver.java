/*
 * Sends feedback events inside the app through LocalBroadcastManager and turns each received event
 * back into a typed callback on a subclass. The static send methods tag an Intent with an integer
 * action type (1 info, 2 warning, 3 cancel, 4 extras, 5 id, 6 error) and pass through
 * dispatchFeedback. dispatchFeedback also records the last action in static fields that every
 * instance shares. A subclass calls register(), receives the Intent in onReceive, and
 * dispatchAction maps the type to onNotify, onCancel or one of the optional hooks. resendLast and
 * isActionPending read the recorded action, so a receiver can replay the last info or extras event
 * without a new broadcast.
 */
package feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class FeedbackBroadcastReceiver extends BroadcastReceiver {
    /**
     * Last recorded action type, shared by all instances and all senders; it is 0 before any send
     * and after clearState.
     */
    public static int actionType;
    public static String category;
    public static String message;
    public static int messageId;
    public static Bundle customExtra;

    private static void sendMessage(Context context, int type, String category, String message) {
        // Plain messages carry message id 0 and no extras.
        dispatchFeedback(context, type, category, message, 0, null);
    }

    private static void dispatchFeedback(Context context, int type, String category, String message, int messageId, Bundle customExtra) {
        // A null context returns before anything is recorded, so the stored last action stays
        // unchanged.
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.fhdm.br.FeedbackReceiver.BROADCAST_ACTION").putExtra("KEY_ACTION_TYPE", type).putExtra("KEY_CATEGORY", category).putExtra("KEY_MESSAGE", message).putExtra("KEY_MESSAGE_ID", messageId);
        if (customExtra != null) {
            intent.putExtra("KEY_CUSTOM_EXTRA_ID", customExtra);
        }
        // Remember the last action for resendLast(); a cancel does not replace a stored type-4 action
        if (type != 3 || actionType != 4) {
            actionType = type;
            // Qualified with the class name because the parameters shadow the static fields.
            FeedbackBroadcastReceiver.category = category;
            FeedbackBroadcastReceiver.message = message;
            FeedbackBroadcastReceiver.messageId = messageId;
            FeedbackBroadcastReceiver.customExtra = customExtra;
        }
        // Delivered only within this process, to receivers registered through register().
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendWithId(Context context, String category, String message, int messageId) {
        // Passes null extras, so onIdentifiedMessage always gets a null Bundle from this path.
        dispatchFeedback(context, 5, category, message, messageId, null);
    }

    public static void sendDefault(Context context, String category, String message) {
        sendWithExtras(context, category, message, 0, null);
    }

    public static void sendWithExtras(Context context, String category, String message, int messageId, Bundle customExtra) {
        dispatchFeedback(context, 4, category, message, messageId, customExtra);
    }

    public static void sendCancel(Context context, String category) {
        sendMessage(context, 3, category, null);
    }

    public static void sendInfo(Context context, String category, String message) {
        sendMessage(context, 1, category, message);
    }

    public static void sendWarning(Context context, String category, String message) {
        sendMessage(context, 2, category, message);
    }

    public static void sendError(Context context, String category, String message) {
        sendMessage(context, 6, category, message);
    }

    public abstract void onCancel(String category);

    public void onErrorMessage(String category, String message, int messageId, Bundle customExtra) {
    }

    public boolean isActionPending() {
        // Any later send of another type replaces the stored one: sendWithExtras stores 4,
        // sendCancel keeps 4 and this stays true, then sendWarning stores 2 and this turns false.
        return actionType == 4 || actionType == 1;
    }

    public void onObjectFeedback(String category, int messageId, Object data) {
    }

    public void onIdentifiedMessage(String category, String message, int messageId, Bundle customExtra) {
    }

    public void onMessageWithExtras(String category, String message, int messageId, Bundle customExtra) {
    }

    public abstract void onNotify(String category, String message, boolean warning);

    public void dispatchAction(int type, String category, String message, int messageId, Bundle customExtra) {

        // Type 0, the default when the extra is missing, and any type above 6 fall through with no
        // callback.
        switch (type) {
            case 1:
                onNotify(category, message, false);
                break;
            case 2:
                onNotify(category, message, true);
                break;
            case 3:
                onCancel(category);
                break;
            case 4:
                onMessageWithExtras(category, message, messageId, customExtra);
                break;
            case 5:
                onIdentifiedMessage(category, message, messageId, customExtra);
                break;
            case 6:
                onErrorMessage(category, message, messageId, customExtra);
                break;
        }
    }

    public void resendLast() {
        // Calls this receiver's hooks directly, without a broadcast, and leaves the stored action
        // as it is; after sendWithExtras(ctx, "sync", "x", 7, b) it calls
        // onMessageWithExtras("sync", "x", 7, b).
        int type = actionType;
        if (type == 1 || type == 4) {
            dispatchAction(type, category, message, messageId, customExtra);
        }
    }

    public void clearState() {
        // messageId and customExtra keep their values, but with type 0 resendLast ignores them.
        actionType = 0;
        category = null;
        message = null;
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter("com.fhdm.br.FeedbackReceiver.BROADCAST_ACTION");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dispatchAction(intent.getIntExtra("KEY_ACTION_TYPE", 0), intent.getStringExtra("KEY_CATEGORY"), intent.getStringExtra("KEY_MESSAGE"), intent.getIntExtra("KEY_MESSAGE_ID", 0), intent.getBundleExtra("KEY_CUSTOM_EXTRA_ID"));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
