/*
 * Divider decoration whose items have a fixed width and height of 1, passed to the parent divider
 * drawing code through the two overrides.
 */
package com.obroro.mingyao.common.recyclerview;

import android.content.Context;

/**
 * 线条分割线 1px
 */
public class DividerLineItemDecoration extends DividerItemDecoration {

    public DividerLineItemDecoration(Context context) {
        super(context);
    }

    @Override
    protected int getItemWidth() {
        return 1;
    }

    @Override
    protected int getItemHeight() {
        return 1;
    }

}
