/*
 * Completion screen after deposit and identity verification, whose one button returns to the main
 * screen.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.view.View;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.main.MainActivity_;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 押金已交、实名认证完成
 */
@EActivity(R.layout.activity_verify_finish)
public class VerifyFinishActivity extends BaseBackActivity {

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click(R.id.btn_start_ride)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_start_ride) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity_ and finishes the
            // verification screens above it, so back does not return to them.
            startActivity(new Intent(this, MainActivity_.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }
    }
}
