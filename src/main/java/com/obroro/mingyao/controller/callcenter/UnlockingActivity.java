/*
 * Report screen for an unlocking problem. It sets a white status bar once its views are bound. On
 * submit, it hands ReportActivity's submit the bike number field, the type "unlocking", the value
 * checkedOptions builds from the options layout and the content field, and coordinates 0,0.
 */
package com.obroro.mingyao.controller.callcenter;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obroro.mingyao.R;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 开锁问题上报
 */
@EActivity(R.layout.activity_unlocking_report)
public class UnlockingActivity extends ReportActivity {
    @ViewById(R.id.et_bike_no)
    EditText mEtBikeNo;
    @ViewById(R.id.et_content)
    EditText mEtContent;
    @ViewById(R.id.layout_options)
    LinearLayout mLayoutOptions;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click(R.id.btn_submit)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The superclass handles every click first, and any view other than the submit button
        // stops here.
        if (v.getId() != R.id.btn_submit) return;
        // 没有位置时传 0,0
        submit(mEtBikeNo, "unlocking", checkedOptions(mLayoutOptions, mEtContent), 0, 0);
    }
}
