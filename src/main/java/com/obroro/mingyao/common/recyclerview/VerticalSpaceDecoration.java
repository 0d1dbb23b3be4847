/*
 * Adds space pixels below every item, including the last, and leaves the other sides at zero. The
 * value is in pixels, so callers convert from dp first.
 */
package com.obroro.mingyao.common.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表项之间的纵向间距（每项下方留 space 像素）。
 */
public class VerticalSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public VerticalSpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
    }
}
