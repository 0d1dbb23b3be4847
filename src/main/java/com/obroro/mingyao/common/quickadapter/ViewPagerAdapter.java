/*
 * Shows a list of ready-built views as pages. Each page's key object is the view itself: it is
 * added to the container when the page is created and removed when the page is destroyed. setList
 * swaps in a new list and notifies the pager.
 */
package com.obroro.mingyao.common.quickadapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 View 列表为页面的 PagerAdapter。
 */
public class ViewPagerAdapter extends PagerAdapter {

    private List<View> list = new ArrayList<>();

    public void setList(List<View> list) {
        // The list is kept by reference, so later changes to it need another notifyDataSetChanged
        // to reach the pager.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = list.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
