/*
 * Every toast goes through showToast, which cancels the Toast held in the shared Refer before
 * showing the new one, so quick messages replace each other instead of queuing. getHttpUIDelegate
 * passes the same Refer to each delegate it builds, so the delegate's messages also replace the
 * screen's toasts.
 */
package com.obroro.mingyao.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.DefaultHttpUIDelegate;
import com.obroro.mingyao.http.HttpUIDelegate;
import com.obroro.mingyao.util.Refer;

/**
 * 所有界面的基类：网络接口 apiHelper、请求时的加载框与提示 getHttpUIDelegate()、Toast 提示。
 */
public class BaseActivity extends FragmentActivity {

    protected ApiHelper apiHelper;
    /** 当前显示的 Toast，新的提示会先取消旧的 */
    protected Refer<Toast> toast = new Refer<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apiHelper stays null until this runs, so subclasses can only use it from onCreate
        // onward.
        apiHelper = new ApiHelper(this);
    }

    public HttpUIDelegate getHttpUIDelegate() {
        return new DefaultHttpUIDelegate(this, toast);
    }

    public void toast(int resId) {
        toast(getString(resId));
    }

    public void toast(String msg) {
        showToast(this, toast, msg);
    }

    /**
     * Package-private and static so BaseFragment can use it with its own Refer and its host
     * activity.
     */
    static void showToast(Context context, Refer<Toast> ref, String msg) {
        Toast old = ref.get();
        if (old != null) {
            old.cancel();
        }
        Toast t = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        ref.set(t);
        t.show();
    }
}
