/*
 * Loading dialog set up in its constructor: an untitled, transparent window with the loading
 * layout and the given message in its text view.
 */
package com.obroro.mingyao.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.obroro.mingyao.R;

/**
 * A loading dialog: a spinner and a message.
 */
public class CustomAlertDialog extends Dialog {
    public CustomAlertDialog(Context context, String message) {
        super(context);
        // The title feature is requested before setContentView, as Dialog requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.tv_dialog_loading)).setText(message);
    }
}
