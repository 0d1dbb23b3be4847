/*
 * Reserves a gap to the right of and below every item and paints it in the frame_divider colour,
 * 8dp by default. getItemOffsets and onDraw both read getItemWidth and getItemHeight, so a
 * subclass that overrides them changes the reserved space and the painted area together.
 */
package com.obroro.mingyao.common.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obroro.mingyao.R;
import com.obroro.mingyao.util.DisplayUtil;

/**
 * 列表项分割线：每项右侧宽 getItemWidth()、下方高 getItemHeight() 的分割线（像素），子类可改尺寸。
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int size;

    public DividerItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.frame_divider));
        // Converted to pixels once. On a screen with density 2.0, size is 16 px.
        size = DisplayUtil.dip2px(context, 8);
    }

    protected int getItemWidth() {
        return size;
    }

    protected int getItemHeight() {
        return size;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, getItemWidth(), getItemHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            // This rect spans from the item's top to the bottom of the lower gap, so it also
            // paints the corner square where the two gaps meet. Example: an item with left 0, top
            // 0, right 100 and bottom 50, with size 16, gets the rect (100,0)-(116,66).
            c.drawRect(v.getRight(), v.getTop(), v.getRight() + getItemWidth(), v.getBottom() + getItemHeight(), paint);
            // Fills the bottom gap under the item's own width; for the same item that is
            // (0,50)-(100,66).
            c.drawRect(v.getLeft(), v.getBottom(), v.getRight(), v.getBottom() + getItemHeight(), paint);
        }
    }
}
