// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base.listener.OnItemClickListener):
// a RecyclerView touch listener; a tap (down and up on the same row) on a row of a BaseQuickAdapter
// calls onItemChildClick when it hits a view the row registered with addOnClickListener, else
// onSimpleItemClick, with the row's index in the adapter's data.
package com.chad.library.adapter.base.listener;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {
    private View downRow;

    public abstract void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position);

    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downRow = rv.findChildViewUnder(e.getX(), e.getY());
        } else if (action == MotionEvent.ACTION_UP) {
            View row = rv.findChildViewUnder(e.getX(), e.getY());
            // Any down and up on the same row count as a tap, even after a drag or a long hold;
            // the library reports only a gesture detector's single tap.
            if (row != null && row == downRow) {
                tap(rv, row, (int) e.getX(), (int) e.getY());
            }
            downRow = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            downRow = null;
        }
        return false;
    }

    private void tap(RecyclerView rv, View row, int x, int y) {
        if (!(rv.getAdapter() instanceof BaseQuickAdapter)) {
            return;
        }
        BaseQuickAdapter adapter = (BaseQuickAdapter) rv.getAdapter();
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(row);
        // With no header views, the layout position is passed unchanged; the library subtracts the
        // header count.
        int position = holder.getLayoutPosition();
        int type = holder.getItemViewType();
        if (position < 0 || type == BaseQuickAdapter.LOADING_VIEW || type == BaseQuickAdapter.FOOTER_VIEW
                || type == BaseQuickAdapter.EMPTY_VIEW) {
            return;
        }
        if (holder instanceof BaseViewHolder) {
            for (Integer id : ((BaseViewHolder) holder).getChildClickViewIds()) {
                View child = row.findViewById(id);
                if (child != null && child.isShown()) {
                    Rect r = new Rect(0, 0, child.getWidth(), child.getHeight());
                    rv.offsetDescendantRectToMyCoords(child, r);
                    if (r.contains(x, y)) {
                        onItemChildClick(adapter, child, position);
                        return;
                    }
                }
            }
        }
        onSimpleItemClick(adapter, row, position);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
