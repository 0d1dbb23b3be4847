package com.obroro.mingyao.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.util.Refer;

/**
 * A small dialog with the loading text while a call runs (only on an Activity, and only for a
 * non-empty text), and a toast through the shared holder when the call failed on the network.
 * Usable from any thread: the work is done on the main looper.
 */
public class DefaultHttpUIDelegate implements HttpUIDelegate {

    private final Context context;
    private final Refer<Toast> toast;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private TextView text;

    public DefaultHttpUIDelegate(Context context, Refer<Toast> toast) {
        this.context = context;
        this.toast = toast;
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    /** Whether the screen behind the call is finishing or destroyed. */
    public boolean isGone() {
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    @Override
    public void showDialog(final String msg) {
        if (TextUtils.isEmpty(msg) || !(context instanceof Activity)) return;
        onMain(() -> {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (dialog == null) {
                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                text = new TextView(activity);
                int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
                text.setPadding(pad, pad, pad, pad);
                dialog.setContentView(text);
                dialog.setCanceledOnTouchOutside(false);
            }
            text.setText(msg);
            dialog.show();
        });
    }

    @Override
    public void hideDialog(final HttpResponse response, String msg) {
        onMain(() -> {
            if (dialog != null && dialog.isShowing() && !((Activity) context).isDestroyed()) {
                dialog.dismiss();
            }
            if (response != null && !response.isSuccessful()) {
                Toast old = toast.get();
                if (old != null) old.cancel();
                Toast t = Toast.makeText(context.getApplicationContext(), "网络连接失败，请检查网络后重试", Toast.LENGTH_SHORT);
                toast.set(t);
                t.show();
            }
        });
    }
}
