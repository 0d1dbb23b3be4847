/*
 * Shows a web page with a title bar, both taken from the "url" and "title" intent extras.
 */
package com.obroro.mingyao.controller.my;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 网页：协议、规则、消息详情（extras "url" 和 "title"）
 */
@EActivity(R.layout.activity_user_guide)
public class UserGuideActivity extends BaseBackActivity {
    @ViewById(R.id.tv_title)
    TextView mTvTitle;
    @ViewById(R.id.web_view)
    WebView mWebView;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        // 有的调用方传入 CharSequence
        mTvTitle.setText(getIntent().getCharSequenceExtra("title"));
        // With a WebViewClient set, links the user follows load inside this WebView instead of
        // going to an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no "url" extra the WebView stays blank; a missing title leaves the title view
        // empty.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

}
