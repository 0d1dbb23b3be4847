/*
 * Base class for screens with a back arrow. Each time a layout is set, onContentChanged looks up
 * iv_back and routes its clicks to onClick, which runs the back() hook and then finishes the
 * screen. getUnlockHttpDelegate builds a silent HTTP delegate for network unlock. That delegate
 * shows no dialog, and on any failure it asks the unlock screen's handler to poll the lock status.
 */
package com.obroro.mingyao.common;

import android.os.Handler;
import android.view.View;

import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.lock.LockingActivity;
import com.obroro.mingyao.http.HttpUIDelegate;
import com.obroro.mingyao.http.core.HttpResponse;

/**
 * 带标题栏返回键（iv_back）的界面的基类。点返回键先调用 back()（子类在此传回结果），再关闭界面。
 */
public class BaseBackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Uses the runtime class, so in a generated subclass the tag is that subclass's name.
     */
    protected String TAG = getClass().getSimpleName();
    /** 为 false 时隐藏返回键；须在 onCreate 中、布局设置之前赋值 */
    protected boolean backVisible = true;

    /** 布局设置后（AndroidAnnotations 在生成的子类里设置）接上返回键 */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View back = findViewById(R.id.iv_back);
        // Layouts without iv_back are skipped, so screens with no title bar can still extend this
        // class.
        if (back != null) {
            back.setOnClickListener(this);
            if (!backVisible) {
                back.setVisibility(View.GONE);
            }
        }
    }

    protected void back() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            back();
            finish();
        }
    }

    /**
     * 网络开锁用：不弹加载框；请求失败时让开锁界面继续查询锁的状态（CHECK_LOCK，带锁号），
     * 已有查询在排队时不再另起一轮。
     */
    public HttpUIDelegate getUnlockHttpDelegate(final Handler handler, final String lockNum) {
        return new HttpUIDelegate() {
            @Override
            public void showDialog(String msg) {
            }

            @Override
            public void hideDialog(HttpResponse response, String msg) {
                // A null response counts as a failure, so network errors and unsuccessful replies
                // both fall through to the poll.
                if (response != null && response.isSuccessful()) {
                    return;
                }
                // The check runs on the handler's own thread. If a CHECK_LOCK is already queued,
                // nothing is added, so repeated failures don't start extra polling rounds.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!handler.hasMessages(LockingActivity.CHECK_LOCK)) {
                            handler.obtainMessage(LockingActivity.CHECK_LOCK, lockNum).sendToTarget();
                        }
                    }
                });
            }
        };
    }
}
