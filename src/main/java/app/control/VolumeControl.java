package app.control;

import app.paging.CursorPagingAdapter;

/**
 * A paging adapter that remembers the adapter position of the row last shown as playing
 * (RecyclerView.NO_POSITION for none).
 */
public abstract class VolumeControl extends CursorPagingAdapter {
    public abstract void setLastSelectedPosition(int position);
    public abstract int getLastSelectedPosition();
}
