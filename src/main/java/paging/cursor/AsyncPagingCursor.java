/*
 * Adds background loading to the paging cursor. requestRow answers at once when a row is in the
 * window; otherwise it joins or starts a LoadTask, which fetches a range on an AsyncTask worker
 * and merges it back in its main-thread callback. Pending tasks sit in a set ordered by task id,
 * shared by requestRow and the task callbacks, and a RowLoadListener hears whether each requested
 * row became available or failed. With predictive loading on, cursor moves can also start a load
 * of the batch right after the loaded rows.
 */
package paging.cursor;

import com.evdelin.app.upnpcast.R;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import app.ContentApplication;
import app.error.BrowseResponse;
import app.util.Logger2;
import app.util.SyncHolders;
import app.util.ThreadUtils;

public abstract class AsyncPagingCursor extends PagingCursor {
    private static final String TAG;
    private static final boolean DEBUG;
    /**
     * Rises with every started task and resets to 0 only when the last pending task removes
     * itself, so the ids of pending tasks stay unique and increasing.
     */
    private int nextTaskId = 0;
    private RowLoadListener listener;
    private boolean predictiveLoad = false;
    /**
     * In the data constructor this set is ordered by id, so first() is the oldest pending task and
     * last() the newest.
     */
    private SortedSet<LoadTask> pendingTasks;

    static {
        TAG = "a";
        DEBUG = ContentApplication.assertionsEnabled();
    }

    public AsyncPagingCursor(BrowseResponse browseResponse, String[] columnNames, RowData[] rows, int count) {
        super(browseResponse, columnNames, rows, count);
        pendingTasks = new TreeSet<AsyncPagingCursor.LoadTask>(new Comparator<LoadTask>() {
            public int compareTasks(LoadTask first, LoadTask second) {
                return first.getId() - second.getId();
            }

            @Override
            public int compare(LoadTask first, LoadTask second) {
                return compareTasks(first, second);
            }
        });
    }

    private void maybePredictiveLoad(int oldPosition, int newPosition) {
        // Skips when the cursor has an error, is empty, already holds every row, lacks row 0, or
        // when another batch would reach maxRows. For example, with count 200, rows 0 to 49
        // loaded, batch 50 and maxRows 500, 50 + 50 < 500, so rows from 50 are loaded next.
        if (getErrorMessage() != null || getErrorCode() != 0 || getCount() == 0 || getCount() <= getLoadedRowCount() || !isRowLoaded(0) || getLoadedRowCount() + getBatchSize() >= getMaxRows()) {
            return;
        }

        if (DEBUG) {
            Logger2.log(TAG, "Executing predictive load");
        }
        startLoadTask(getLastLoadedPosition() + 1);
    }

    private void startLoadTask(int position) {
        // computeRowsToLoad returns {offset, limit}. It throws if the position is already loaded
        // or not below the count, so tasks are only started for missing rows.
        int[] range = computeRowsToLoad(position);
        int taskId = nextTaskId;
        nextTaskId = taskId + 1;
        LoadTask task = new LoadTask(taskId, range[0], range[1]);
        task.addPosition(position);
        // The task is registered before execute so that requestRow and isPendingRow already see
        // its range while the load runs.
        pendingTasks.add(task);

        Void[] params = new Void[]{};
        if (DEBUG) {
            Logger2.i(TAG, "Executing task to load rows: task=" + task + ", offset=" + range[0] + ", limit=" + range[1] + ", id=" + taskId);
        }

        task.execute(params);
    }

    public void setListener(RowLoadListener listener) {
        this.listener = listener;
    }

    public void setPredictiveLoad(boolean predictiveLoad) {
        this.predictiveLoad = predictiveLoad;
    }

    @Override
    public void close() {
        listener = null;
        super.close();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        if (!predictiveLoad) {
            return true;
        }

        // Only try a predictive load on every 10th position while no task is running
        if (pendingTasks.size() > 0 || newPosition % 10 != 0) {
            return true;
        }
        maybePredictiveLoad(oldPosition, newPosition);

        return true;
    }

    public void onRowsChanged() {
    }

    public boolean requestRow(int position, Object tag) {
        ThreadUtils.isMainThread();

        if (isRowLoaded(position)) {
            if (listener != null) {
                // afterLoad is false because the row was already in the window and nothing was
                // fetched.
                listener.onRowAvailable(position, tag, false);
            }
            return true;
        }

        // If there is already an outstanding task to load this row, return immediately
        for (LoadTask loadTask : pendingTasks) {
            // Joining a running task adds the position to that task's set, so the listener is told
            // again when the task ends; onRowLoaded here only means the row is on its way.
            if (loadTask.covers(position) && !loadTask.isCancelled()) {
                loadTask.addPosition(position);
                if (listener != null) {
                    listener.onRowLoaded(position, tag);
                }
                return true;
            }
        }

        // Hard cap: with more than 100 pending tasks the request fails at once, and the listener
        // gets the tooManyTasks string resource as the error code.
        if (pendingTasks.size() > 100) {
            Log.e(TAG, "Way too many paging tasks already in progress. Num=" + pendingTasks.size());
            if (listener != null) {
                listener.onRowLoadFailed(position, tag, R.string.tooManyTasks);
            }
            return false;
        }

        // From two pending tasks on, at most one is cancelled: the oldest task not yet cancelled,
        // unless that is the newest task, in which case none is. cancel(false) lets a running
        // worker finish, and its result then goes to onCancelled instead of being merged.
        if (pendingTasks.size() >= 2) {
            Log.i(TAG, "Too many paging tasks already in progress. Num=" + pendingTasks.size());
            for (LoadTask loadTask : pendingTasks) {
                if (loadTask.isCancelled()) {
                    Log.i(TAG, "  Task already cancelled, task=" + loadTask + ", id=" + loadTask.getId());
                    continue;
                }
                if (pendingTasks.last() == loadTask) {
                    Log.i(TAG, "  Task is last in list, not cancelling, task=" + loadTask + ", id=" + loadTask.getId());
                    break;
                }
                Log.i(TAG, "  Calling task.cancel on task=" + loadTask + ", id=" + loadTask.getId());
                loadTask.cancel(false);
                break;
            }
        }

        startLoadTask(position);
        if (listener != null) {
            listener.onRowLoaded(position, tag);
        }
        return true;
    }

    /**
     * Unlike requestRow, this also counts cancelled tasks that have not yet removed themselves.
     */
    public boolean isPendingRow(int position) {
        for (LoadTask loadTask : pendingTasks) {
            if (loadTask.covers(position)) {
                return true;
            }
        }
        return false;
    }

    public interface RowLoadListener {
        /**
         * @param position The index of the row in the cursor
         */
        void onRowAvailable(int position, Object tag, boolean afterLoad);

        /**
         * @param position The index of the row in the cursor
         */
        public void onRowLoaded(int position, Object tag);

        /**
         * @param position The index of the row in the cursor
         */
        public void onRowLoadFailed(int position, Object tag, int errorCode);
    }

    public class LoadResult {
        final RowData[] rows;
        final BrowseResponse.BrowseResult info;

        public LoadResult(RowData[] rows, BrowseResponse.BrowseResult info) {
            this.rows = rows;
            this.info = info;
        }
    }

    public class LoadTask extends AsyncTask {
        /**
         * Holds the positions that callers asked for while this task was pending. Each gets one
         * listener call when the load ends, always with a null tag, because tags are not kept.
         */
        private Set<Integer> positions;
        private int id;
        private int offset;
        private int limit;

        public LoadTask(int id, int offset, int limit) {
            this.id = id;
            this.offset = offset;
            this.limit = limit;
            positions = new HashSet<Integer>();
        }

        private void removeSelf() {
            // Resetting the id counter only when the set is empty keeps new ids from colliding
            // with those of tasks still pending.
            pendingTasks.remove(this);
            if (pendingTasks.size() == 0) {
                nextTaskId = 0;
            }
        }

        public void addPosition(int position) {
            positions.add(position);
        }


        protected LoadResult loadRows(Void... params) {
            // A task cancelled before its worker starts skips the provider call, and AsyncTask
            // passes the null result to onCancelled rather than onPostExecute.
            if (isCancelled()) {
                if (DEBUG) {
                    Logger2.i(TAG, "doInBackground cancelled for task=" + this);
                }
                return null;
            }

            if (DEBUG) {
                Logger2.i(TAG, "doInBackground started for task=" + this);
            }

            SyncHolders.ObjectHolder holder = new SyncHolders.ObjectHolder();
            // Runs on the background thread. getMoreRowsFromProvider may leave a BrowseResult in the holder.
            RowData[] rows = getMoreRowsFromProvider(offset, limit, holder);

            LoadResult result = new LoadResult(rows, (BrowseResponse.BrowseResult) holder.value);
            if (DEBUG) {
                Logger2.i(TAG, "doInBackground completed for task=" + this);
            }
            return result;
        }

        public int getId() {
            return id;
        }

        public boolean covers(int position) {
            // Covers the half-open range [offset, offset + limit); for example, offset 50 with
            // limit 50 covers positions 50 to 99.
            return position >= offset && position < offset + limit;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            return loadRows((Void[]) objects);
        }

        protected void onCancelledWithRows(LoadResult result) {
            if (DEBUG) {
                Logger2.i(TAG, "task onCancelled(RowData[]) called for task=" + this);
            }
            // Rows fetched by a cancelled task are dropped; only the task itself is unregistered.
            removeSelf();
        }

        protected void onLoadFinished(LoadResult loadResult) {
            if (DEBUG) {
                Logger2.i(TAG, "onPostExecute started for task=" + this);
            }
            RowData[] rows = loadResult.rows;
            if (rows != null) {
                // Rows are merged before any listener call, so they can already be read when
                // onRowAvailable fires.
                mergeRows(rows, offset);
                for (Integer position : positions) {
                    if (listener == null) {
                        continue;
                    }
                    // The provider may return fewer rows than asked. For example, offset 50 with
                    // 30 rows answers positions 50 to 79, and a waiting position 85 fails with
                    // missingRows.
                    if (position - offset < rows.length) {
                        listener.onRowAvailable(position, null, true);
                        continue;
                    }
                    Log.i(AsyncPagingCursor.TAG, "  rowData[] smaller than expected: length=" + rows.length);
                    listener.onRowLoadFailed(position, null, R.string.missingRows);
                }
            } else {
                for (Integer position : positions) {
                    if (listener == null) {
                        continue;
                    }
                    // When no rows array comes back, every waiting position fails with the
                    // cursor's current error code.
                    listener.onRowLoadFailed(position, null, getErrorCode());
                }
                Log.e(AsyncPagingCursor.TAG, "  null rowData passed to onPostExecute for task=" + this);
            }

            removeSelf();
            BrowseResponse.BrowseResult info = loadResult.info;
            // An index of -1 or below leaves the count alone. Otherwise the count becomes that
            // index when it is larger than the current count, or when the result is not marked
            // finished.
            if (info != null && info.getIndex() > -1) {
                if (info.getIndex() > getCount()
                        || !info.isFinished()) {
                    updateCount(info.getIndex());
                }
            }
            onRowsChanged();
            if (DEBUG) {
                Logger2.i(TAG, "onPostExecute completed for task=" + this);
            }
        }

        @Override
        protected void onCancelled(Object result) {
            onCancelledWithRows((LoadResult) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((LoadResult) result);
        }

        @Override
        protected void onCancelled() {
            if (DEBUG) {
                Logger2.i(TAG, "task onCancelled() called for task=" + this);
            }
            removeSelf();
        }
    }

    public AsyncPagingCursor(String errorMessage) {
        super(errorMessage);
        pendingTasks = new TreeSet<LoadTask>();
    }

    public AsyncPagingCursor(int errorCode) {
        super(errorCode);
        pendingTasks = new TreeSet<LoadTask>();
    }
}
