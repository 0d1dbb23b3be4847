package com.obroro.mingyao.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.obroro.mingyao.R;

/**
 * The share sheet: WeChat friends, WeChat moments, QQ and QQ zone. A tap closes it and hands the
 * icon to the listener.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    private final OnClickDialogListener mListener;

    public interface OnClickDialogListener {
        void back(View view);
    }

    public ShareDialog(Context context, OnClickDialogListener listener) {
        super(context);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_share);
        for (int id : new int[]{R.id.iv_weixin, R.id.iv_pengyou, R.id.iv_qq, R.id.iv_qq_zone}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (mListener != null) mListener.back(v);
    }
}
