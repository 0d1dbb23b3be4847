/*
 * Adds setBigImageURL to the list library's ViewHolder. It finds the view by id inside the item
 * and passes the URL to ImageLoaderManager's big-image loader.
 */
package com.obroro.mingyao.common.quickadapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.mingyao.util.ImageLoaderManager;

/**
 * 列表项 ViewHolder，可按 URL 加载图片。
 */
public class BaseRvViewHolder extends BaseViewHolder {

    public BaseRvViewHolder(View view) {
        super(view);
    }

    public BaseRvViewHolder setBigImageURL(int viewId, String url) {
        // The view must be an ImageView, or the cast throws ClassCastException; returning this
        // lets calls chain.
        ImageLoaderManager.setLoadBigImg(url, (ImageView) itemView.findViewById(viewId));
        return this;
    }
}
