/*
 * Vertical fast-scroll control; touches do nothing until both setViews and setRecyclerView have
 * been called. A touch maps the finger's height in this view to an adapter position, and a list
 * scroll maps the scroll offset back to a handle position. The handle's selected flag marks a drag
 * so the two do not fight.
 */
package com.evdelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A drag handle beside a list: dragging it scrolls the list to the same proportion, and scrolling
 * the list moves the handle. The bubble is shown while the handle is dragged.
 */
public class RecyclerViewFastScroller extends LinearLayout {
    private RecyclerView recyclerView;
    private View handle;
    private View bubble;

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public void setViews(int layoutId, int handleId, int bubbleId) {
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        handle = findViewById(handleId);
        bubble = findViewById(bubbleId);
        if (bubble != null) bubble.setVisibility(INVISIBLE);
    }

    public View getHandle() {
        return handle;
    }

    public void setRecyclerView(RecyclerView view) {
        recyclerView = view;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // The finger places the handle during a drag, so scroll events are ignored then.
                if (handle == null || handle.isSelected()) return;
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                // With a scroll range of 3000 and an extent of 1000, range is 2000, and an offset
                // of 500 puts the handle at 0.25. Content that fits gives 0 and leaves the handle
                // still.
                if (range > 0) setHandlePosition((float) rv.computeVerticalScrollOffset() / range);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) return super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            handle.setSelected(true);
            if (bubble != null) bubble.setVisibility(VISIBLE);
            float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            setHandlePosition(proportion);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null && adapter.getItemCount() > 0) {
                // In a 1000-pixel view, y 250 gives 0.25; with 101 items that scrolls to
                // round(0.25 × 100) = 25.
                recyclerView.scrollToPosition(Math.round(proportion * (adapter.getItemCount() - 1)));
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            handle.setSelected(false);
            if (bubble != null) bubble.setVisibility(INVISIBLE);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setHandlePosition(float proportion) {
        // The handle's height is subtracted so that at 1 its bottom meets this view's bottom; the
        // bubble sits above the handle but never above the top.
        float y = proportion * (getHeight() - handle.getHeight());
        handle.setY(y);
        if (bubble != null) bubble.setY(Math.max(0, y - bubble.getHeight()));
    }
}
