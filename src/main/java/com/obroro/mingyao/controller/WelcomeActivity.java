/*
 * Splash screen that shows its layout under a transparent status bar, then opens the next screen
 * after a delay. The runnable picks the guide screen when the cache has no "first" value and the
 * main screen otherwise, then closes the splash. Back presses are swallowed while it shows.
 */
package com.obroro.mingyao.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.jaeger.library.StatusBarUtil;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseActivity;
import com.obroro.mingyao.controller.main.MainActivity_;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

public class WelcomeActivity extends BaseActivity {
    private Handler mHandler = new Handler();
    private ACache mACache;

    /**
     * Runs once after the delay; an empty or absent "first" value sends the user to the guide.
     */
    private Runnable mActRunnable = new Runnable() {
        @Override
        public void run() {
            String isFirst = mACache.getAsString("first");
            if(TextUtils.isEmpty(isFirst)){
                startActivity(new Intent(WelcomeActivity.this, GuideActivity.class));
            }else {
                startActivity(new Intent(WelcomeActivity.this, MainActivity_.class));
            }
            // Finishing removes the splash from the back stack, so back on the next screen does
            // not return to it.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        StatusBarUtil.setTransparent(this);
        StatusUtil.setMiuiStatusBarDarkMode(this, true);
        mACache=ACache.get(WelcomeActivity.this);
        initData();
        // Written on every creation, after the delayed switch has been scheduled.
        mACache.put("showpic","true");
    }


    private void initData() {
        // The 3000 ms delay is the splash duration; onDestroy removes the runnable, and a
        // recreated splash posts its own.
        mHandler.postDelayed(mActRunnable, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mActRunnable);
    }
    /**
     * 监听返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by returning true without calling super, so it cannot close the
        // splash; other keys keep default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }



}
