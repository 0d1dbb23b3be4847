/*
 * Sheet of four rows set up in its constructor. All rows share one click handler that dismisses
 * the sheet and then passes the tapped row to the listener, which tells them apart by id.
 */
package com.obroro.mingyao.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.obroro.mingyao.R;

/**
 * The customer-service sheet: unlocking, trouble, illegal parking and more. A tap closes it and
 * hands the row to the listener.
 */
public class ServiceDialog extends Dialog implements View.OnClickListener {
    private final OnClickDialogListener mListener;

    public interface OnClickDialogListener {
        void back(View view);
    }

    public ServiceDialog(Context context, OnClickDialogListener listener) {
        super(context);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_service);
        // Each id here must exist in dialog_service, or findViewById returns null and
        // setOnClickListener throws.
        for (int id : new int[]{R.id.layout_unlocking, R.id.layout_trouble, R.id.layout_illegally_park, R.id.layout_more}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The sheet is dismissed before the listener runs; with a null listener a tap only closes
        // it.
        dismiss();
        if (mListener != null) mListener.back(v);
    }
}
