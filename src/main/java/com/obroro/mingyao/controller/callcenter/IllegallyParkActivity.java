/*
 * Sends an illegal-parking report of type "park". The trimmed free text is the whole content, and
 * the location comes from the extras.
 */
package com.obroro.mingyao.controller.callcenter;

import android.view.View;
import android.widget.EditText;

import com.obroro.mingyao.R;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 违停举报（extras "latitude"/"longitude"：当前位置）
 */
@EActivity(R.layout.activity_illegally_park)
public class IllegallyParkActivity extends ReportActivity {
    @ViewById(R.id.et_bike_no)
    EditText mEtBikeNo;
    @ViewById(R.id.et_content)
    EditText mEtContent;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click(R.id.btn_submit)
    @Override
    public void onClick(View v) {
        // The base class handles iv_back; only btn_submit goes on to submit.
        super.onClick(v);
        if (v.getId() != R.id.btn_submit) return;
        // If the location extras are missing, both coordinates are sent as 0.0.
        submit(mEtBikeNo, "park", mEtContent.getText().toString().trim(),
                getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
    }
}
