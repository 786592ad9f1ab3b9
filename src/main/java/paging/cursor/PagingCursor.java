/*
 * Presents a result of getCount() rows as an Android cursor while holding only a window of them:
 * rows holds consecutive rows starting at firstLoadedPosition. Subclasses fetch ranges through
 * getMoreRowsFromProvider. computeRowsToLoad chooses the range that brings a position into the
 * window, and mergeRows splices the fetched rows in, trimming the window when it would pass
 * maxRows. Column reads index the window with the cursor position minus firstLoadedPosition; only
 * getLong, getString and getObject are supported, and the other typed getters throw. Count changes
 * reach a PagingListener.
 */
package paging.cursor;

import android.database.AbstractCursor;

import java.util.Arrays;

import app.ContentApplication;
import app.error.BrowseResponse;
import app.util.Logger2;
import app.util.SyncHolders;

public abstract class PagingCursor extends AbstractCursor {
    private static final String TAG;
    private static final boolean DEBUG;
    /**
     * Total row count, which can exceed the loaded window; updateCount changes it and tells the
     * PagingListener.
     */
    private volatile int count;
    private PagingListener pagingListener;
    private boolean loading = false;
    private String errorMessage;
    private int errorCode = 0;

    /**
     * Defaults for the rows fetched per load and the most rows kept in the window; mergeRows
     * requires maxRows to be larger than batchSize.
     */
    int batchSize = 50;
    int maxRows = 500;

    private int firstLoadedPosition; // position of the first row in rows below
    private RowData[] rows;
    private final String[] columnNames;
    private boolean fullyLoaded;
    private volatile SerializableRowIndex lastResult;

    static {
        TAG = "b";
        DEBUG = ContentApplication.assertionsEnabled();
    }

    public PagingCursor(BrowseResponse browseResponse, String[] columnNames, RowData[] rows, int count) {
        this.rows = rows;
        this.columnNames = columnNames;
        this.count = count;
        // -1 marks an empty window; every initial row must be non-null, or construction fails.
        firstLoadedPosition = (rows.length == 0 ? -1 : 0);
        errorMessage = null;
        for (RowData rowData : rows) {
            if (rowData == null) {
                throw new IllegalStateException("Row data is null");
            }
        }
    }

    protected abstract RowData[] getMoreRowsFromProvider(int offset, int limit, SyncHolders.ObjectHolder syncHolder);

    private int relativePosition() {
        // A position outside the window gives an index outside rows, so a column read there throws
        // ArrayIndexOutOfBoundsException; the row has to be loaded first.
        return getPosition() - firstLoadedPosition;
    }

    /**
     * Returns the offset and the number of rows to load so that the given position gets loaded.
     */
    protected int[] computeRowsToLoad(int position) {
        if (position >= count)
        {
            throw new IndexOutOfBoundsException();
        }
        if (isRowLoaded(position)) {
            throw new IllegalStateException();
        }

        if (DEBUG) {
            Logger2.i(TAG, "Checking if we need to load more rows to move to position=" + position);
        }

        // With batchSize 50 and count 200, a window of 0 to 49 and position 60 give {50, 50}, and
        // position 150 gives {150, 50}. Position 170 is pulled back from the end of the result to
        // {150, 50}. With a window of 100 to 149, position 80 gives {50, 50} and position 20 gives
        // {0, 71}.
        int start = position;
        int end;
        int lastLoadedRowPos = getLastLoadedPosition();
        if (lastLoadedRowPos < 0) {
            lastLoadedRowPos = -1;
        }

        if (DEBUG) {
            Logger2.i(TAG, "  mRows includes positions " + firstLoadedPosition + " to " + lastLoadedRowPos);
        }

        if (position > lastLoadedRowPos) {
            int nextPosition = lastLoadedRowPos + 1;
            end = nextPosition + batchSize - 1;
            if (position >= nextPosition && position <= end) {
                // The batch right after the loaded rows covers the position
                if (end >= count) {
                    end = count - 1;
                }
                start = nextPosition;
            } else {
                // Otherwise the batch starts at the position itself. It is shifted back when it
                // would run past count, but never so far that it overlaps the loaded rows.
                end = position + batchSize - 1;
                if (end >= count) {
                    end = count - 1;
                    start = end - batchSize + 1;
                    if (start <= lastLoadedRowPos) {
                        throw new IllegalStateException();
                    }
                }
            }
        } else if (position < firstLoadedPosition) {
            end = firstLoadedPosition - 1;
            int batchStart = end - batchSize + 1;
            if (position >= batchStart) {
                // The batch right before the loaded rows covers the position
                start = batchStart;
            } else {
                // A position far before the window gets a batch around it: up to batchSize - 1
                // rows before it and batchSize after, cut at 0 and just before the window.
                start = Math.max(0, position - batchSize + 1);
                end = Math.min(firstLoadedPosition - 1, position + batchSize);
            }
        } else {
            throw new IllegalStateException();
        }

        // This clamps a batch before the window near the start. For example, window start 20,
        // batch 50 and position 5 give batchStart -29, clamped here to {0, 20}.
        if (start < 0) {
            start = 0;
        }
        if (end < start) {
            throw new IllegalStateException();
        } else {
            int rowCount = end - start + 1;
            if (rowCount == -1) {
                throw new IllegalStateException();
            } else {
                return new int[]{start, rowCount};
            }
        }
    }

    public boolean hasError() {
        return errorMessage != null || errorCode != 0;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isRowLoaded(int position) {
        // The window is the half-open range [firstLoadedPosition, firstLoadedPosition +
        // rows.length).
        return position >= firstLoadedPosition && position < firstLoadedPosition + rows.length;
    }

    public void requestMore() {
        PagingListener listener = pagingListener;
        if (listener != null) {
            listener.onRequestMore();
        }
    }

    /**
     * Merges newly loaded rows next to the loaded ones, trimming old rows beyond maxRows,
     * or replaces the loaded rows when the new ones are not adjacent.
     */
    protected void mergeRows(RowData[] rowData, int offset) {
        if (rowData.length == 0) {
            return;
        }
        // An empty window takes the new rows as they are, wherever they start.
        if (rows.length == 0) {
            rows = rowData;
            firstLoadedPosition = offset;
            return;
        }
        if (firstLoadedPosition < 0) {
            throw new IllegalStateException();
        }
        if (maxRows <= batchSize) {
            throw new IllegalStateException();
        }
        int lastNewPosition = offset + rowData.length - 1;
        int lastLoadedRowPos = getLastLoadedPosition();
        // With maxRows 500, 480 loaded rows and 50 new ones give 530, which is over 500. So the
        // oldest 320 rows are dropped and 160 kept, the window becomes 210 rows, and
        // firstLoadedPosition moves forward by 320.
        if (offset == lastLoadedRowPos + 1) {
            // Append, dropping the oldest two thirds when over the limit
            int keptCount = this.rows.length;
            int newLength = rowData.length + keptCount;
            int dropCount;
            if (newLength > this.maxRows) {
                dropCount = this.rows.length * 2 / 3;
                keptCount = this.rows.length - dropCount;
                newLength = rowData.length + keptCount;
                int droppedCount = this.rows.length - keptCount;
                if (droppedCount + keptCount != this.rows.length) {
                    throw new IllegalStateException();
                }
                this.firstLoadedPosition += droppedCount;
            } else {
                dropCount = 0;
            }
            RowData[] data = new RowData[newLength];
            System.arraycopy(this.rows, dropCount, data, 0, keptCount);
            System.arraycopy(rowData, 0, data, keptCount, rowData.length);
            this.rows = data;
        } else if (lastNewPosition == this.firstLoadedPosition - 1) {
            // Prepend, keeping only the first third of the old rows when over the limit
            int keptCount = this.rows.length;
            int newLength = keptCount + rowData.length;
            // With 480 loaded rows and 50 prepended, only the first 160 old rows stay, so the
            // window holds 210 rows starting at offset.
            if (newLength > this.maxRows) {
                keptCount = this.rows.length / 3;
                newLength = keptCount + rowData.length;
            }
            RowData[] data = Arrays.copyOf(rowData, newLength);
            System.arraycopy(this.rows, 0, data, rowData.length, keptCount);
            this.rows = data;
            this.firstLoadedPosition = offset;
        } else if (offset >= this.firstLoadedPosition && offset <= lastLoadedRowPos) {
            if (DEBUG) {
                Logger2.d(TAG, String.format("Discarding loaded rows (1): firstLoadedPos=%d, lastLoadedRowPos=%d, offset=%d, numNewRows=%d",
                        this.firstLoadedPosition, lastLoadedRowPos, offset, rowData.length));
            }
            this.rows = rowData;
            this.firstLoadedPosition = offset;
        } else {
            if (DEBUG) {
                Logger2.d(TAG, String.format("Discarding loaded rows (2): firstLoadedPos=%d, lastLoadedRowPos=%d, offset=%d, numNewRows=%d",
                        this.firstLoadedPosition, lastLoadedRowPos, offset, rowData.length));
            }
            this.rows = rowData;
            this.firstLoadedPosition = offset;
        }
        int length = this.rows.length;
        if (length > 0 && this.rows[length - 1] == null) {
            throw new IllegalStateException();
        }
    }

    public void setPagingListener(PagingListener pagingListener) {
        this.pagingListener = pagingListener;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void clearError() {
        errorCode = 0;
        errorMessage = null;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void close() {
        super.close();
        pagingListener = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public double getDouble(int column) {
        throw new IllegalStateException();
    }

    @Override
    public float getFloat(int column) {
        throw new IllegalStateException();
    }

    @Override
    public int getInt(int column) {
        throw new IllegalStateException();
    }

    @Override
    public long getLong(int column) {
        // The value is read through RowData, which yields -1 for a null value.
        return rows[relativePosition()].getLong(column);
    }

    @Override
    public short getShort(int column) {
        throw new IllegalStateException();
    }

    @Override
    public String getString(int column) {
        return rows[relativePosition()].getString(column);
    }

    @Override
    public boolean isNull(int column) {
        throw new IllegalStateException();
    }

    public Object getObject(int column) {
        return rows[relativePosition()].getObject(column);
    }

    public int getFirstLoadedPosition() {
        return firstLoadedPosition;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public int getLastLoadedPosition() {
        // Clamped so that an empty window reports -1: with firstLoadedPosition -1 and no rows, the
        // sum would be -2.
        int lastPosition = firstLoadedPosition + rows.length - 1;
        int result = lastPosition;
        if (lastPosition < -1) {
            result = -1;
        }
        return result;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getMaxRows() {
        return maxRows;
    }

    /**
     * The listener gets both values. It is called without comparing them, so it fires even when
     * the count is unchanged.
     */
    public void updateCount(int newCount) {
        int oldCount = count;
        count = newCount;
        PagingListener pagingListener = this.pagingListener;
        if (pagingListener != null) {
            pagingListener.onCountChanged(oldCount, newCount);
        }
    }

    public void setLastResult(SerializableRowIndex lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * Positions are absolute. The swap happens only when both fall inside the window; otherwise
     * the rows stay as they are.
     */
    public void swapRows(int from, int to) {
        int fromIndex = from - firstLoadedPosition;
        int toIndex = to - firstLoadedPosition;
        if (fromIndex >= 0 && fromIndex < rows.length) {
            if (toIndex < 0 || toIndex >= rows.length) {
                if (DEBUG) {
                    ContentApplication.setUserId("PC[451]");
                }
                return;
            }
            RowData row = rows[fromIndex];
            rows[fromIndex] = rows[toIndex];
            rows[toIndex] = row;
        } else {
            if (DEBUG) {
                ContentApplication.setUserId("PC[446]");
            }
        }
    }

    public String getErrorDescription() {
        String errorMessage;
        // A message set explicitly wins over the error code, which is read as a string resource
        // id; with neither, a fixed text is returned.
        if ((errorMessage = this.errorMessage) != null) {
            return errorMessage;
        }
        if (errorCode != 0) {
            return ContentApplication.getAppContext().getString(errorCode);
        }
        return "Unknown error";
    }

    public int getLoadedRowCount() {
        return rows.length;
    }

    public SerializableRowIndex getLastResult() {
        return lastResult;
    }

    /**
     * Error cursor: no rows, no column names, count 0 and an empty window, so it reports an error
     * but holds nothing to read.
     */
    public PagingCursor(String errorMessage) {
        this.rows = new RowData[0];
        this.columnNames = null;
        this.count = 0;
        this.firstLoadedPosition = -1;
        this.errorMessage = errorMessage;
    }

    public PagingCursor(int errorCode) {
        this.rows = new RowData[0];
        this.columnNames = null;
        this.count = 0;
        this.firstLoadedPosition = -1;
        this.errorCode = errorCode;
    }

    /**
     * onRequestMore is reached through requestMore, and onCountChanged through updateCount with
     * the previous and the new count.
     */
    public interface PagingListener {
        void onRequestMore();
        public void onCountChanged(int oldCount, int newCount);
    }
}
