package app.control;

import app.paging.CursorPagingAdapter;

/**
 * Subclasses define the volume scale used by setVolume and getVolume.
 */
public abstract class VolumeControl extends CursorPagingAdapter {
    public abstract void setVolume(int volume);
    public abstract int getVolume();
}
