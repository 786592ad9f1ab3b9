/*
 * Paints one drawable beneath each child a RecyclerView has laid out, spanning the parent's width
 * inside its left and right padding. The single drawable instance is loaded in the constructor and
 * re-positioned for each child.
 */
package app.tree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ThemeUtils;

/**
 * Draws a divider below each child of a RecyclerView.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration
{
  private Drawable divider;

  public DividerDecoration(Context context)
  {
    divider = ContextCompat.getDrawable
    (context, ThemeUtils.getThemeTextStyle(context)); 
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
  {
    int left = parent.getPaddingLeft();
    int right = parent.getWidth() - parent.getPaddingRight();

    int childCount = parent.getChildCount();

    for (int i = 0; i < childCount; i++)
    {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      // The divider starts just under the child's bottom margin and is as tall as the drawable's
      // intrinsic height; e.g. a child ending at 120 px with an 8 px margin and a 2 px drawable
      // gets a divider from 128 to 130.
      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

}
