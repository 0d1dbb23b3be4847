/*
 * A ScrollView with the two constructors Android uses when building the view in code and when
 * inflating it from XML. It also declares a listener interface for scroll offsets.
 */
package com.obroro.mingyao.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动的 ScrollView。
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        /**
         * l and t are the new horizontal and vertical scroll positions; oldl and oldt are the
         * previous ones.
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
