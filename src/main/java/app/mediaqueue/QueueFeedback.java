/*
 * Turns queue operation results into user feedback. ToastQueueCallback shows toasts for queue
 * results and errors, sends an info broadcast when a queue is saved, and cancels that broadcast on
 * detach. A callback is armed by attachResource or attachMessage, which set the context and tag,
 * and disarmed by detach; after that every callback does nothing until it is attached again.
 */
package app.mediaqueue;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

import feedback.FeedbackBroadcastReceiver;

public abstract class QueueFeedback {

    public static class ToastQueueCallback implements PlaybackManager.QueueListener {
        protected Context context;
        protected String queueTag;

        /**
         * One key serves both sendInfo in onSaved and sendCancel in detach, so the cancel matches
         * the earlier info.
         */
        private static final String QUEUE_KEY = QueueFeedback.class.getSimpleName() + ".QUEUE";

        public void attachResource(Context newContext, final int queueTagRes) {
            // The context must be set before the tag, because the resource string is read through
            // the context field.
            setContext(newContext);
            setQueueTag(context.getString(queueTagRes));
        }

        public void attachMessage(Context newContext, final String queueTag) {
            setContext(newContext);
            setQueueTag(queueTag);
        }

        @Override
        public void onQueued(final List successful, final List failures) {
            if (context == null) {
                return;
            }
            // When both lists are empty, the long no-songs error toast is shown; otherwise the
            // added toast shows only when a tag is set, even if some items failed.
            if (successful.size() == 0 && failures.size() == 0) {
                Toast.makeText(context, R.string.err_no_playlist_songs_available, Toast.LENGTH_LONG).show();
            } else if (!TextUtils.isEmpty(queueTag)) {
                Toast.makeText(context, R.string.msg_songs_added_to_queue, Toast.LENGTH_SHORT).show();
            }
            detach();
        }

        @Override
        public void onQueueFull() {
            if (context == null) {
                return;
            }
            String msg = "Queue is already full";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            detach();
        }

        @Override
        public void onError(final String errorMessage) {
            if (context == null) {
                return;
            }
            String msg = "Could not add songs(s) to queue: " + errorMessage;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            detach();
        }

        @Override
        public void onSaved() {
            if (context == null) {
                return;
            }
            // onSaved leaves the callback attached, so a later result callback can still show its
            // toast and detach.
            if (!TextUtils.isEmpty(queueTag)) {
                FeedbackBroadcastReceiver.sendInfo(context, QUEUE_KEY, queueTag);
            }
        }

        @Override
        public void onComplete() {
            if (context == null) {
                return;
            }
            detach();
        }

        protected void detach() {
            // The cancel broadcast is sent only when a tag was set and the context is still
            // attached; both fields are then cleared.
            if (!TextUtils.isEmpty(queueTag) && context != null) {
                FeedbackBroadcastReceiver.sendCancel(context, QUEUE_KEY);
            }
            this.context = null;
            this.queueTag = null;
        }

        public void setContext(final Context context) {
            this.context = context;
        }

        protected void setQueueTag(String queueTag) {
            this.queueTag = queueTag;
        }
    }
}
