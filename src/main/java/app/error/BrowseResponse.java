/*
 * Carries the outcome of one browse request: either a page of RowData items with a reported count,
 * or an error held as a message or a string resource id with an empty item array. Pages merge
 * through concat or grow by one row through append. Index, source, target and the cancelled and
 * finished flags are set afterwards through setters. requireValue returns the count only for an ok
 * result and otherwise throws with the resolved message.
 */
package app.error;

import android.content.Context;
import android.text.TextUtils;

import app.ContentApplication;
import app.util.SeededRandom;

import paging.cursor.RowData;
import paging.cursor.SerializableRowIndex;

public interface BrowseResponse {
    public static class BrowseResult {

        private final String message;
        private final int errorResId;
        private final boolean ok;
        /**
         * Reported by the producer and can differ from items.length; append replaces it instead of
         * adding one.
         */
        private int count;

        private int index;
        private SerializableRowIndex source;
        private RowData[] items;
        private SeededRandom target;
        private boolean cancelled;
        // Set while more items follow this page; the browsers set it and the paging cursor reads
        // it so.
        private boolean finished;

        public BrowseResult(RowData[] initialItems, int initialCount) {
            this.cancelled = false;
            this.finished = false;
            this.index = -1;
            this.count = initialCount;
            this.items = initialItems;
            this.ok = true;
            this.message = null;
            this.errorResId = 0;
            initialize();
        }


        public BrowseResult(String message) {
            this.cancelled = false;
            this.finished = false;
            this.index = -1;
            // A null message becomes a default text, so hasError stays true and resolveMessage
            // returns that text directly.
            this.message = message == null ? "Error: Unknown Reason" : message;
            this.errorResId = 0;
            this.items = new RowData[0];
            this.ok = false;
            initialize();
        }

        public BrowseResult(int errorResId) {
            this.cancelled = false;
            this.finished = false;
            this.index = -1;
            this.errorResId = errorResId;
            this.message = null;
            this.items = new RowData[0];
            this.ok = false;
            initialize();
        }

        private void initialize() {

        }

        public static BrowseResult empty() {
            return new BrowseResult(new RowData[0], 0);
        }

        /**
         * Sums the item lengths first, then copies each array in argument order; pages of 2 and 3
         * rows give 5 rows and count 5. Input counts are ignored, error inputs add nothing, and
         * the merged result is always ok.
         */
        public static BrowseResult concat(BrowseResult... result) {
            int count = 0;

            for (BrowseResult res : result) {
                count += res.getItems().length;
            }

            RowData[] retVal = new RowData[count];

            int index = 0;
            for (BrowseResult res : result) {
                System.arraycopy(res.getItems(), 0, retVal, index, res.getItems().length);
                index += res.getItems().length;
            }

            return new BrowseResult(retVal, count);
        }

        /**
         * Builds a new array one slot longer on every call; count takes the given value.
         */
        public void append(RowData child, int count) {
            final RowData[] container = new RowData[items.length + 1];
            System.arraycopy(items, 0, container, 0, items.length);
            container[items.length] = child;
            this.items = container;
            this.count = count;
        }

        public int requireValue() {
            if (ok) {
                return count;
            }

            // Kept as the text when resolving the message throws, such as when no app context is
            // available.
            String value = "Internal error";
            try {
                value = resolveMessage(ContentApplication.getAppContext());
            } catch (Exception ignore) {

            }

            throw new IllegalStateException("Error IPP[83]: " + value);
        }

        public String getMessage() {
            return message;
        }

        public int getErrorResId() {
            return errorResId;
        }

        /**
         * Prefers a non-empty message, then the resource id looked up through the context; an ok
         * result, or an error built with id 0, reaches the assertion and the fixed text.
         */
        public String resolveMessage(Context context) {
            if (!TextUtils.isEmpty(message)) {
                return message;
            }

            if (errorResId != 0) {
                return context.getString(errorResId);
            }

            ContentApplication.assertFail();
            return "Error IPP[138]";
        }

        public int getIndex() {
            return index;
        }

        public SerializableRowIndex getSource() {
            return source;
        }

        public RowData[] getItems() {
            return items;
        }

        public SeededRandom getTarget() {
            return target;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * Derived from message and resource id rather than ok, so an error built with id 0 reports
         * false.
         */
        public boolean hasError() {
            return getErrorResId() != 0 || !TextUtils.isEmpty(message);
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setSource(SerializableRowIndex source) {
            this.source = source;
        }

        public void setTarget(SeededRandom target) {
            this.target = target;
        }
    }
}
