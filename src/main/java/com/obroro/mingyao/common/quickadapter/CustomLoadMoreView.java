/*
 * Tells the list library's load-more footer which layout to inflate. It also names the ids of the
 * views inside frame_load_more that show the loading, failed and ended states, which the library
 * switches between.
 */
package com.obroro.mingyao.common.quickadapter;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.obroro.mingyao.R;

/**
 * 列表底部“加载更多”的样式（布局 frame_load_more）。
 */
public class CustomLoadMoreView extends LoadMoreView {

    @Override
    public int getLayoutId() {
        return R.layout.frame_load_more;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.load_more_loading;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.load_more_fail;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.load_more_end;
    }
}
