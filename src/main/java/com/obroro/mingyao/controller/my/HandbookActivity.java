/*
 * Shows the riding handbook screen: initUI sets a white status bar, and a click on the
 * all-questions row opens AllQuestionActivity_ after the base class's onClick has run.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.view.View;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.callcenter.AllQuestionActivity_;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 骑行手册
 */
@EActivity(R.layout.activity_handbook)
public class HandbookActivity extends BaseBackActivity {

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    /**
     * Only the all-questions row is bound to this handler, so the switch has a single case.
     */
    @Click({
            R.id.layout_allquestion
    })
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_allquestion:
                startActivity(new Intent(this, AllQuestionActivity_.class));
                break;
        }
    }

}
