/*
 * Dialog that shows the ride red-packet amount it is given, in an untitled, transparent window.
 * Its close button only reports code 2 to the listener and does not dismiss, so closing is left to
 * the listener.
 */
package com.obroro.mingyao.controller.lock;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obroro.mingyao.R;

/**
 * The opened ride red packet: the amount credited. Its close button calls back(2).
 */
public class GiftDialog extends Dialog {

    public interface OnCustomDialogListener {
        void back(int code);
    }

    private final String giftAmount;
    private final OnCustomDialogListener listener;

    /**
     * giftAmount is shown as given. listener must not be null, since the close button calls it
     * without a check.
     */
    public GiftDialog(Context context, String giftAmount, OnCustomDialogListener listener) {
        super(context);
        this.giftAmount = giftAmount;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, so the calls run in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gift);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) findViewById(R.id.tv_gift_amount)).setText(giftAmount);
        findViewById(R.id.btn_gift_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.back(2);
            }
        });
    }
}
