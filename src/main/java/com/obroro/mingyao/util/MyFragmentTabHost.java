/*
 * Subclasses FragmentTabHost without adding behaviour, and keeps the code and XML-inflation
 * constructors so it can be used in either.
 */
package com.obroro.mingyao.util;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * 主界面的 Tab 容器（布局中 id 为 android:id/tabhost）。
 */
public class MyFragmentTabHost extends FragmentTabHost {

    public MyFragmentTabHost(Context context) {
        super(context);
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
