/*
 * Two-button question dialog built entirely in its constructor. It sets the title, the message and
 * the two labels taken from buttons. Both buttons share one handler that dismisses first and then
 * passes the tapped view to the listener, which tells them apart by id.
 */
package com.obroro.mingyao.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obroro.mingyao.R;

/**
 * A question with two buttons, btn_canceld (buttons[0]) and btn_confirmd (buttons[1]). A tap on
 * either closes the dialog and hands the button to the listener.
 */
public class MyCustomDialog extends Dialog implements View.OnClickListener {
    private final OnCustomDialogListener mListener;

    public interface OnCustomDialogListener {
        void back(View view);
    }

    /**
     * buttons needs at least two entries, or setText throws ArrayIndexOutOfBoundsException. A null
     * listener is allowed.
     */
    public MyCustomDialog(Context context, String[] buttons, String title, String message, OnCustomDialogListener listener) {
        super(context);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_custom);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        Button cancel = (Button) findViewById(R.id.btn_canceld);
        Button confirm = (Button) findViewById(R.id.btn_confirmd);
        cancel.setText(buttons[0]);
        confirm.setText(buttons[1]);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Because the dialog dismisses itself before the callback, the listener never has to close
        // it.
        dismiss();
        if (mListener != null) mListener.back(v);
    }
}
