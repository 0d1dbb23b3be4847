/*
 * Makes ViewPager page vertically without changing its paging logic. Touch coordinates are swapped
 * so a vertical drag looks horizontal to the pager. A page transformer then cancels each page's
 * horizontal offset and shifts the page by its height instead.
 */
package com.obroro.mingyao.common.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 上下翻页的 ViewPager：页面按纵向排列，上下滑动翻页。
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewPager's edge glow would appear on the left and right edges, which no longer match
        // the scroll direction, so it is switched off.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // cancel the horizontal slide and move the page vertically instead
                page.setTranslationX(page.getWidth() * -position);
                // Example: the next page (position 1) gets translationX -width, which cancels its
                // place to the right, and translationY +height, which puts it below.
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    /** 把纵向的手势换成 ViewPager 能识别的横向手势 */
    private MotionEvent swapXY(MotionEvent ev) {
        float w = getWidth(), h = getHeight();
        // Each axis is scaled to the other, so the full height maps to the full width. On a
        // 1080x1920 view, a touch at (540, 480) becomes (270, 960).
        ev.setLocation(ev.getY() / h * w, ev.getX() / w * h);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swaps back because the same event object is passed on to the children when it is not
        // intercepted; swapping twice restores the original coordinates.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Left swapped, since here the pager itself consumes the event.
        return super.onTouchEvent(swapXY(ev));
    }
}
