/*
 * Feeds a RecyclerView from an asynchronously loaded paging cursor, with placeholder rows ahead of
 * the data rows. Binding a data row marks its holder pending and requests the row, and
 * ItemCallbacks later binds either the result or the failure code. A pending holder that is
 * reattached after its row has finished loading is bound again. ChangeObserver turns cursor count
 * changes into insert and remove notifications, and insertNext reveals rows in steps while
 * insertOffset is set.
 */
package app.paging;

import com.evdelin.app.upnpcast.R;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.cursor.ResultCursor;
import paging.cursor.AsyncPagingCursor;
import paging.cursor.PagingCursor;

public abstract class CursorPagingAdapter extends RecyclerView.Adapter {
	private int insertOffset = -1;  // no staged insertion runs unless one is started: the full count shows
	/**
	 * One listener is shared by every row request; it is set on the cursor again before each
	 * request.
	 */
	private final AsyncPagingCursor.RowLoadListener dataListener = this.new ItemCallbacks();
	
	public static abstract class PagingViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Set when a row request is issued, and cleared only when the cursor reports the row as
		 * loaded.
		 */
		boolean pending = false;
		
		public PagingViewHolder(View view) {
			super(view);
		}
		
		public boolean getPending() { return pending; }
		public void setPending(boolean pend) { this.pending = pend; }
	}
	
	@Override
	public abstract int getItemViewType(int position);
	public abstract void bindPlaceholder(PagingViewHolder holder, int position);
	public abstract void bindProgress(PagingViewHolder holder, int position);
	public abstract void bindDataItem(PagingViewHolder holder, int position, int reason);
	public abstract void bindInsertedItem(PagingViewHolder holder, int position);
	public abstract void bindReloadedItem(PagingViewHolder holder, int position);
	public abstract PagingViewHolder getViewHolder(int position);
	public abstract int getHeaderCount();
	public abstract int getPlaceholderCount();
	public abstract RecyclerView getRecyclerView();
	public abstract ResultCursor getAdapter2();
	
	@Override
	public int getItemCount() {
		int count = this.getDataCount();
		// For example, 20 data rows and 2 placeholders give 22; with insertOffset at 5, only 7
		// rows are reported.
		int offset = this.insertOffset;
		// while rows are still being inserted, only the inserted part is counted
		return (offset >= 0 ? offset : count) + this.getPlaceholderCount();
	}
	
	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder vholder) { this.onPagingBind((PagingViewHolder) vholder); }
	
	/**
	 * Placeholders lead the list: with 2 of them, adapter position 3 is data row 1, and data row 1
	 * maps back to 3.
	 */
	public int toDataPosition(int adapterPosition) { return adapterPosition - this.getPlaceholderCount(); }
	public int toAdapterPosition(int dataPosition) { return dataPosition + this.getPlaceholderCount(); }
	
	private int minCount() { return Math.min(0, this.getDataCount()); }
	public AsyncPagingCursor getDataSource() { return this.getAdapter2().getSource(); }
	public Cursor getCursor() { return this.getDataSource(); }
	/**
	 * Cursor rows plus header rows, so 30 rows and 1 header give 31; the result is 0 while the
	 * adapter or its cursor is missing.
	 */
	public int getDataCount() {
		var adp = this.getAdapter2();
		return (adp != null && adp.getCursor() != null) ? (this.getAdapter2().getCount() + this.getHeaderCount()) : 0;
	}
	
	public void registerChangeObserver() {
		var cursor = this.getDataSource();
		// Does nothing when there is no source yet, so observation starts only from a call made
		// once a cursor exists.
		if (cursor != null) cursor.setPagingListener(this.new ChangeObserver());
	}
	
	public void bindViewHolder(PagingViewHolder vholder, int position) {
		// View type 2 is a progress row, 1 is a placeholder and 3 is left unbound; any other type
		// is a data row.
		if (this.getItemViewType(position) == 2) {
			this.bindProgress(vholder, position);
		} else if (this.getItemViewType(position) == 1) {
			this.bindPlaceholder(vholder, position);
		} else if (this.getItemViewType(position) == 3) {
			// do nothing
		} else {
			vholder.setPending(true);
			var cursor = this.getDataSource();
			cursor.setListener(this.dataListener);
			// The holder is passed along as a token and comes back in the listener callbacks.
			cursor.requestRow(this.toDataPosition(position), vholder);
		}
	}
	
	public void onPagingBind(PagingViewHolder asyncH) {
		super.onViewAttachedToWindow(asyncH);
		if (asyncH == null) return;
		if (asyncH.getPending()) {
			int adpPos = asyncH.getAdapterPosition();
			// rebind once the row is no longer being loaded
			int dataPos = this.toDataPosition(adpPos);
			if (!this.getDataSource().isPendingRow(dataPos)) this.bindViewHolder(asyncH, adpPos);
		}
	}
	
	public class ItemCallbacks implements AsyncPagingCursor.RowLoadListener {
		@Override
		public void onRowLoaded(int dataPos, Object holder) { this.onItemInserted(dataPos, (PagingViewHolder) holder); }
		@Override
		public void onRowAvailable(int dataPos, Object holder, boolean more) { this.onItemLoaded(dataPos, (PagingViewHolder) holder, more); }
		@Override
		public void onRowLoadFailed(int dataPos, Object holder, int code) { this.onItemUpdated(dataPos, (PagingViewHolder) holder, code); }
		
		public void onItemInserted(int dataPos, PagingViewHolder holder) {
			CursorPagingAdapter.this.bindInsertedItem(holder, dataPos);
		}
		
		public void onItemUpdated(int dataPos, PagingViewHolder holder, int code) {
			// If the cursor returned no holder, the one currently showing that row is looked up; a
			// row scrolled off screen has none and is skipped.
			if (holder == null && CursorPagingAdapter.this.getRecyclerView() != null) {
				holder = (PagingViewHolder) CursorPagingAdapter.this.getRecyclerView().findViewHolderForAdapterPosition(CursorPagingAdapter.this.toAdapterPosition(dataPos));
			}
			if (holder != null) CursorPagingAdapter.this.bindDataItem(holder, dataPos, code);
		}
		
		public void onItemLoaded(int dataPos, PagingViewHolder holder, boolean more) {
			if (holder == null && CursorPagingAdapter.this.getRecyclerView() != null) {
				holder = (PagingViewHolder) CursorPagingAdapter.this.getRecyclerView().findViewHolderForAdapterPosition(CursorPagingAdapter.this.toAdapterPosition(dataPos));
			}
			if (holder != null) {
				var loaded = CursorPagingAdapter.this.getDataSource().isRowLoaded(dataPos);
				// Only a loaded row clears pending. Otherwise the row is bound with the unknown
				// reason and stays pending, so a later attach can bind it again.
				if (loaded) {
					CursorPagingAdapter.this.bindReloadedItem(holder, dataPos);
					holder.setPending(false);
				} else {
					CursorPagingAdapter.this.bindDataItem(holder, dataPos, R.string.REASON_UNKNOWN);
				}
			}
		}
	}
	
	public class ChangeObserver implements PagingCursor.PagingListener {
		@Override
		public void onRequestMore() {
			// Only the leading placeholder positions are scanned, rebinding each progress row that
			// has a holder.
			for (int i = 0; i < CursorPagingAdapter.this.getPlaceholderCount(); i++) {
				if (CursorPagingAdapter.this.getItemViewType(i) == 2) {
					var vh = CursorPagingAdapter.this.getViewHolder(i);
					if (vh != null) CursorPagingAdapter.this.bindProgress(vh, i);
				}
			}
		}
		
		@Override
		public void onCountChanged(int fromCount, int toCount) {
			// With getItemCount() at 12 and the count going from 8 to 10, notifyItemRangeInserted receives (10, 2). Equal counts
			// take the else branch and pass 0 to notifyItemRangeRemoved.
			int count = CursorPagingAdapter.this.getItemCount();
			int diff = toCount - fromCount;
			if (diff > 0) {
				CursorPagingAdapter.this.notifyItemRangeInserted(count - diff, diff);
			} else {
				CursorPagingAdapter.this.notifyItemRangeRemoved(count, diff * -1);
			}
		}
	}

	public boolean insertNext() {
		if (this.insertOffset < 0) return true;
		
		int countMin = this.minCount();
		// Each call made while below minCount announces one row at the end of the revealed part
		// and returns false, so the caller keeps calling until it gets true.
		if (this.insertOffset < countMin) {
			int pos = this.getPlaceholderCount() + this.insertOffset;
			this.notifyItemRangeInserted(pos, 1);
			this.insertOffset++;
			return false;
		} else {
			// The remaining rows past minCount are announced in one range, and true marks the
			// staged insertion as done.
			int diff = this.getDataCount() - countMin;
			int pos = this.getPlaceholderCount() + this.insertOffset;
			// Set to -1 before calling notifyItemRangeInserted so that getItemCount() already reports the full count.
			this.insertOffset = -1;
			if (diff > 0) this.notifyItemRangeInserted(pos, diff);
			return true;
		}
	}
}
