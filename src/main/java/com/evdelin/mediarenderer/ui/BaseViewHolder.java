/*
 * Base for queue list row holders: subclasses fill a row from an Entry through bind, and
 * TouchStartListener lets a row report when a touch starts, as the drag handles do.
 */
package com.evdelin.mediarenderer.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.image.GlideHelper;
import app.model.Entry;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder
{
    public BaseViewHolder(View view)
    {
        super(view);
    }

    public abstract void bind(AppCompatActivity activity, Entry childEntry,
                              View.OnClickListener itemClickListener, GlideHelper.ImageLoadListener imageLoadListener, boolean showNumber);

    public interface TouchStartListener
    {
        void onTouchStart(RecyclerView.ViewHolder viewHolder);
    }
}
