/*
 * Drag-to-reorder support for a vertical RecyclerView. Subclasses supply the item count, binding,
 * view holders, a drag-handle id and the move and finish callbacks, while the controller builds
 * the adapter and an ItemTouchHelper. attach adds a DividerDecoration, a linear layout and the
 * adapter; before it runs, getAdapter returns null and no drag can start. A touch-down on the
 * handle starts a drag. Each onMove shifts the item one neighbour at a time through moveItem and
 * then notifies the adapter, and onDragFinished fires when the dragged view is cleared.
 * ListController implements the count and the move for a CopyOnWriteArrayList.
 */
package app.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.Logger2;

/**
 * Drag and drop reordering for the items of a RecyclerView list.
 */
public abstract class ReorderableListController {

    /**
     * Implemented internally to hand a touched holder to the ItemTouchHelper.
     */
    public interface DragStartListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    /**
     * Simplified ListController managing CopyOnWriteArrayList items.
     */
    public static abstract class ListController<T> extends ReorderableListController {

        /**
         * Reordered in place by moveItem; setItems replaces the reference.
         */
        private CopyOnWriteArrayList<T> items;

        public ListController(RecyclerView view, CopyOnWriteArrayList<T> items) {
            super(view);
            this.items = items;
        }

        protected int getItemCount() {
            return items.size();
        }
        /**
         * Swaps neighbours only, since onMove calls it with adjacent positions. Moving from 0 to 2
         * on [A, B, C] gives [B, A, C], then [B, C, A].
         */
        protected void moveItem(int fromPosition, int toPosition) {
            Collections.swap(items, fromPosition, toPosition);
        }

        public CopyOnWriteArrayList<T> getItems() { return items; }
        /**
         * Out-of-range positions give null instead of throwing.
         */
        protected T getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        /**
         * Before attach there is no adapter, so only the reference changes; after attach the whole
         * list is redrawn.
         */
        public void setItems(CopyOnWriteArrayList<T> items) {
            this.items = items;
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    private static final String logTag = Logger2.getTag(ReorderableListController.class);

    /**
     * touchHelper is assigned in setupAdapter before the adapter exists, so it is set by the time
     * any holder's touch listener can fire.
     */
    private DragStartListener dragStartListener = new DragStartListener() {
        public void onStartDrag(final RecyclerView.ViewHolder viewHolder) {
            touchHelper.startDrag(viewHolder);
        }
    };

    private ItemTouchHelper touchHelper;
    private final RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    public ReorderableListController(final RecyclerView view) {
        this.recyclerView = view;
    }

    /**
     * Null turns the drag handle off. Otherwise each item view must contain a view with this id,
     * because the lookup result is used without a null check.
     */
    protected abstract Integer getTouchTargetId();

    protected abstract int getItemCount();
    protected abstract void bindItem(RecyclerView.ViewHolder holder, int position);
    protected abstract RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    // Callbacks
    protected abstract void moveItem(int fromPosition, int toPosition);
    protected abstract void onDragFinished(Context context);

    public RecyclerView.Adapter getAdapter() { return adapter; }

    protected void setupAdapter() {

        DragCallback touchCallback = new DragCallback();
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

    }

    public void attach(FragmentActivity activity) {
        recyclerView.addItemDecoration(new DividerDecoration(activity.getApplicationContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        setupAdapter();
    }

    public class ItemAdapter extends RecyclerView.Adapter {

        public int getItemCount() {
            return ReorderableListController.this.getItemCount();
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            final RecyclerView.ViewHolder holder = createItemViewHolder(layoutInflater, parent, viewType);
            Integer touchTargetId = getTouchTargetId();
            if (touchTargetId != null) {
                View v = holder.itemView.findViewById(touchTargetId);
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.performClick();
                        // Dragging starts on the first touch-down on the handle, with no long
                        // press. Returning false leaves the event to the view's normal handling.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            dragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });
            }
            return holder;
        }

    }

    private class DragCallback extends ItemTouchHelper.SimpleCallback {

        DragCallback() {
            // 3 is ItemTouchHelper.UP (1) combined with DOWN (2).
            super(
                    3, // Drag up and down.
                    0); // No swipe support.
        }

        public boolean canDropOver(RecyclerView view, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Drag support.
            return true;
        }

        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            // Swipe not supported.
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // onDragFinished runs once the dragged view is released, before the helper restores
            // the view.
            onDragFinished(recyclerView.getContext());
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // Not yet initialized.
                return false;
            }

            // getAdapterPosition gives -1 (NO_POSITION) while a layout update is pending, so such
            // moves are refused.
            int positionActive = source.getAdapterPosition();
            int positionOver = target.getAdapterPosition();

            // Only move between valid adapter positions.
            if (positionActive >= 0 && positionOver >= 0) {

                // Shift the item one step at a time towards its new position.
                if (positionActive < positionOver) {
                    int pos = positionActive;
                    while (pos < positionOver) {
                        moveItem(pos, pos + 1);
                        pos = pos + 1;
                    }
                } else {
                    // Moving up from 3 to 1 calls moveItem(3, 2) then moveItem(2, 1), so the items
                    // at 1 and 2 each shift down one place.
                    int pos = positionActive;
                    while (pos > positionOver) {
                        moveItem(pos, pos - 1);
                        pos = pos - 1;
                    }
                }

                Logger2.log(logTag, "onMove => adapter.notifyItemMoved(): from=" + positionActive + ", to=" + positionOver);
                // One notifyItemMoved covers the whole jump, matching the net effect of the
                // adjacent swaps.
                adapter.notifyItemMoved(positionActive, positionOver);

            } else {
                return false;
            }

            // Returning true tells ItemTouchHelper the move was applied.
            return true;
        }

    }
}
