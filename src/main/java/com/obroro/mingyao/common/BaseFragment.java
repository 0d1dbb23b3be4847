/*
 * Fragment counterpart of BaseActivity. onAttach builds the ApiHelper from the attaching context,
 * while toasts and the HTTP delegate use whatever activity is current. When the fragment is
 * detached, toasts are dropped and getHttpUIDelegate returns null, so callers must accept a null
 * delegate.
 */
package com.obroro.mingyao.common;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.DefaultHttpUIDelegate;
import com.obroro.mingyao.http.HttpUIDelegate;
import com.obroro.mingyao.util.Refer;

/**
 * Fragment 基类：apiHelper、getHttpUIDelegate()、Toast 提示。未附着到界面时没有加载框，也不提示。
 */
public class BaseFragment extends Fragment {

    protected ApiHelper apiHelper;
    protected Refer<Toast> toast = new Refer<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Null before the first attach; a new helper is built on every attach.
        apiHelper = new ApiHelper(context);
    }

    public Activity getAppActivity() {
        return getActivity();
    }

    public HttpUIDelegate getHttpUIDelegate() {
        Activity activity = getActivity();
        // A detached fragment has no activity to show a dialog on, so callers get null.
        return activity == null ? null : new DefaultHttpUIDelegate(activity, toast);
    }

    public void toast(int resId) {
        Activity activity = getActivity();
        if (activity != null) {
            toast(activity.getString(resId));
        }
    }

    public void toast(String msg) {
        Activity activity = getActivity();
        if (activity != null) {
            BaseActivity.showToast(activity, toast, msg);
        }
    }
}
