/*
 * Shows a first-launch guide. Each string in guide_pages becomes a centred TextView page in the
 * ViewPager. The start button and the back key both go through goToMain, which stores the "first"
 * flag in ACache, starts MainActivity_ and finishes.
 */
package com.obroro.mingyao.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseActivity;
import com.obroro.mingyao.controller.main.MainActivity_;
import com.obroro.mingyao.pref.ACache;

/**
 * 首次启动的引导页；离开后写入 "first"，下次启动直接进入首页
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Final so the anonymous adapter can read it. The page count is the array length; an empty
        // array gives no pages, but the start button still works.
        final String[] pages = getResources().getStringArray(R.array.guide_pages);
        ((ViewPager) findViewById(R.id.vp_guide)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new TextView is built for each page and removed again in destroyItem, so only
                // the pages near the current one stay in the container.
                TextView page = new TextView(GuideActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(22);
                // ARGB colour: fully opaque dark grey.
                page.setTextColor(0xFF333333);
                page.setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });
    }

    @Override
    public void onBackPressed() {
        goToMain();
    }

    private void goToMain() {
        // The flag is written before the next screen starts, whichever way the user leaves.
        ACache.get(this).put("first", "1");
        startActivity(new Intent(this, MainActivity_.class));
        // Finishing removes the guide, so pressing back on the main screen does not return here.
        finish();
    }
}
